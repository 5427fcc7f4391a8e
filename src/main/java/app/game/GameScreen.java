/*
 * Runs the whole front end of a MIDP game on one full-screen Canvas as a state machine keyed by
 * screenState: each paint call draws the current screen, advances its animation and polls queued
 * input to choose the next state. Key and pointer events are mapped to bit-valued actions and
 * pushed into a small static ring buffer, which the screens drain with pollKey. Asset and level
 * loads go through a TimedCaller built with this canvas and a transition type that onTransition
 * handles. The loading screens keep walking a sprite across until the transitioning flag, set last
 * by resetGame or startLevel, lets them move on. During play the camera keeps a fixed-point view
 * origin that updateView eases toward the player and clampView keeps inside the map.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements ViewportListener {
    /**
     * Transition type used when a loader should load currentLevel; type 0 is used for the full
     * asset reset at start-up.
     */
    public static final int TRANSITION_START_LEVEL = 1;
    /**
     * Fixed-point shift for view and sprite positions: 10 fraction bits, so 1024 units make one
     * pixel and a pixel x of 30 is stored as 30720.
     */
    private static final int VIEW_SHIFT = 10;
    /**
     * Top-left of the map view in fixed point; clampView keeps it on a whole pixel inside the map.
     */
    private int viewX;
    private int viewY;
    /**
     * Screen width and map view height in fixed point, set in the constructor and halved to center
     * the view on the player.
     */
    private int viewWidthFp;
    private int viewHeightFp;
    /**
     * Fixed-point step that updateView applied on its last call, zero when the view snapped to its
     * target or stayed put.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * Fixed-point origin that updateView moves toward; it is recomputed from the player position
     * on each call unless followTarget is set.
     */
    private int targetX;
    private int targetY;
    private boolean followTarget;
    /**
     * Values of screenState that paint dispatches on; the numbers are not contiguous and only need
     * to be distinct.
     */
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_FIRST_LOADING = 1;
    public static final int SCREEN_MAIN_MENU = 2;
    public static final int SCREEN_PLAYING = 4;
    public static final int SCREEN_HELP = 9;
    public static final int SCREEN_ABOUT = 10;
    public static final int SCREEN_RANKING = 11;
    public static final int SCREEN_LOADING = 3;
    public static final int SCREEN_NEW_GAME = 14;
    public static final int SCREEN_TITLE_SLIDE = 16;
    public static final int SCREEN_TITLE_SHAKE = 17;
    public static final int SCREEN_SOUND_PROMPT = 18;
    public static final int SCREEN_VOLUME = 19;
    public static final int SCREEN_NO_RECORD = 100;
    /**
     * Step of the splash sequence in drawSplash, from 0 to 5; the menu and level code reset it to
     * 0 before starting a load.
     */
    private int splashStep;
    /**
     * Level to load; nextLevel increments it and stores it in record value 0, which the menu reads
     * back for new game and resume.
     */
    public int currentLevel;
    /**
     * Last mapped action from a key or pointer event, kept for getKeyAction apart from the queue;
     * in play it is cleared after more than 20 painted frames with no input.
     */
    private int keyAction;
    /**
     * Frames painted in play since the last key or pointer event; every input handler resets it to
     * 0.
     */
    private int idleTicks;
    /**
     * Action bits produced by mapKey and the pointer handlers; each is a distinct power of two,
     * with the soft keys at bits 18 and 19.
     */
    public static final int KEY_DOWN = 8;
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int KEY_UP = 4;
    public static final int KEY_FIRE =
        16;
    public static final int KEY_SOFT_LEFT =
        262144;
    public static final int KEY_SOFT_RIGHT =
        524288;
    /**
     * Set at the start of paint and cleared after its state switch completes; isNotPainting
     * reports the inverse, and volatile makes a read on another thread see the latest write.
     */
    private volatile boolean painting;
    /**
     * Largest per-call view move in fixed point: 10240 is 10 pixels, halved to 5 by the
     * constructor on low-density screens.
     */
    public static int maxScrollX = 10240;
    public static int maxScrollY = 10240;
    /**
     * Defaults only; the constructor overwrites them from its size table.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Height of the map area: the screen height less 28 pixels for the bottom bar, e.g. 208 - 28 =
     * 180.
     */
    public static int mapViewHeight = 208;
    /**
     * Set true as the last step of resetGame and startLevel, so a loading screen leaves only once
     * that load has finished; the loading screens clear it when they switch screens.
     */
    private boolean transitioning;
    /**
     * Whether a level has been created; startLevel uses it to choose between a first create, a
     * reload of the same level, and an unload before creating another.
     */
    private boolean loaded;
    /**
     * Touch hit box of the left soft key, set by layoutSoftKeys; pointerPressed tests it with
     * strict bounds on both axes.
     */
    public int leftSoftX0;
    public int leftSoftX1;
    public int leftSoftY0;
    public int leftSoftY1;
    /**
     * Menu item indexes matching mainMenuItems positions; index 0 sets SCREEN_PLAYING and can be
     * chosen only when enterMenu is given a menuTop of 0.
     */
    public static final int OPTION_NEW_GAME = 1;
    public static final int OPTION_RESUME_GAME = 2;
    public static final int OPTION_SOUND = 3;
    public static final int OPTION_RANKING = 4;
    public static final int OPTION_HELP = 5;
    public static final int OPTION_ABOUT = 6;
    public static final int OPTION_EXIT = 7;
    public int rightSoftX0;
    public int rightSoftX1;
    public int rightSoftY0;
    public int rightSoftY1;
    /**
     * Value of the platform application property; it selects key code mapping, soft key roles and
     * help text, and the constructor calls equals on it, so the property has to be present.
     */
    public static String platform;
    /**
     * Optional prefetch property as an int; it stays 0 when the property is absent or not a
     * number.
     */
    public static int prefetchCount = 0;
    /**
     * Current screen, one of the SCREEN_ constants; paint switches on it every frame.
     */
    public int screenState;
    /**
     * Incremented at every paint; handleMenuKey zeroes it so drawNoRecord can count its 12 frames.
     */
    public int frameCounter;
    /**
     * Index of the selected mainMenuItems entry, kept between menuTop and the last item by
     * handleMenuKey.
     */
    public int cursor;
    /** 菜单第一项的序号 */
    public int menuTop;
    /**
     * Menu labels indexed by the OPTION_ constants; paint also uses the first entry to measure the
     * average character width.
     */
    public static final String[] mainMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u58f0\u97f3",
        "\u6392\u884c\u699c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
    };
    /**
     * Soft key labels picked by index for drawLabels: 0 and 1 on the yes/no prompts, 2 and 4 for
     * paging forward and back to the start, 3 for going back.
     */
    public static String[] dialogButtons = {
        "是", "否", "下页", "返回", "首页", "继续"
    };
    /**
     * Lines for drawScrollText: index 0 is the heading drawn at the top, and paging starts from
     * index 1.
     */
    public static String[] aboutLines = {
        "关于", "", "版权所有 ", "晨光互动", "", "DAWN INTERACTIVE", "",
        "客服email:", "",  "support@mail.", "example"
    };
    /**
     * Help lines; the constructor rewrites entries 18 to 20 on some platforms so the soft key text
     * matches the key roles there, and entry 0 is the heading.
     */
    public static String[] helpLines = {
        "游戏描述", "可爱的史莱姆在", "森林里迷路，此", "时的他饥肠辘辘",
         "。你能否帮它躲", "掉敌人的同时吃", "掉所有的苹果？", "", "按键设置:", "上键/数字键2:",
        "向上移动", "左键/数字键4:", "向左移动", "右键/数字键6:", "向右移动",
        "下键/数字键8:", "向下移动", "左软键：", "弹出菜单/确定", "右软键:返回",
        "", "", "晨光移动", "代理发行",
        "", "客服电话：", "010-55500000", "", "客服email：", "support@mail.", "example"
    };
    public static String[] emptyLines = new String[0];
    int reservedValue = 0;
    protected GameMIDlet midlet;
    protected TimedCaller loader;
    protected Sprite leftMenuBar;
    protected Sprite rightMenuBar;
    protected PlayerActor loadingSprite;
    protected PathChaser[] menuChasers;
    public GameWorld world;
    public static final int[] scrollOffsets = {-10, 10};
    /**
     * Clock reads for the timed splash steps; a step ends on the first frame where the time since
     * stepStartMillis passes its limit.
     */
    private long nowMillis;
    private long stepStartMillis;
    private Image[] splashImages;
    private Image splashImage;
    /**
     * Ring buffer of pending actions shared by all instances; because head equal to tail means
     * empty, it holds at most two actions.
     */
    private static final int MAX_BUTTON_COUNT = 3;
    private static int[] keyQueue = new int[MAX_BUTTON_COUNT];
    private static int keyQueueHead = 0;
    private static int keyQueueTail = 0;
    /**
     * Resolution class chosen from the screen width by setDensity.
     */
    public static int densityLevel;
    public static final int DENSITY_HIGH = 1;
    public static final int DENSITY_MEDIUM = 2;
    public static final int DENSITY_LOW = 3;

    // 根据屏幕的宽度计算出来的当前屏幕分辨率级别
    private void setDensity(int screenWidth, int screenHeight) {
        // Only the width is compared, so e.g. every 176-wide size gives DENSITY_MEDIUM and every
        // 128-wide size gives DENSITY_LOW.
        if (screenWidth <= 168) {
            GameScreen.densityLevel = GameScreen.DENSITY_LOW; // 128*160,128*128
        } else if (screenWidth <= 252) {
            GameScreen.densityLevel = GameScreen.DENSITY_MEDIUM; // 176*208
        } else {
            GameScreen.densityLevel = GameScreen.DENSITY_HIGH; // 240*320
        }
    }

    /**
     * Reads the platform, build and prefetch application properties, then sizes the screen from
     * the build index and derives the density and the fixed-point view sizes.
     */
    public GameScreen(GameMIDlet midlet) {
        this.platform = midlet.getAppProperty("platform");
        // Supported width and height pairs; the build property is used as a direct index, so it
        // has to be 0 to 8, e.g. 2 selects 240 by 320.
        int[][] sizes = {{176, 208}, {128, 160}, {240, 320}, {128, 128},
            {176, 204}, {208, 208}, {128, 116}, {128, 148}, {176, 220}
        };
        // Parsed without a guard, unlike prefetch, so a missing or non-numeric build value throws
        // from the constructor.
        int sizeIndex = Integer.parseInt(midlet.getAppProperty("build"));
        try {
            // A bad number leaves prefetchCount at its previous value, 0 on the first
            // construction.
            if (midlet.getAppProperty("prefetch") != null) {
                this.prefetchCount =
                    Integer.parseInt(midlet.getAppProperty("prefetch"));
            }
        } catch (Exception exc) {
            // 参数无效时保留原值
        }
        // The soft key help lines are rewritten on these platforms so the text says which soft key
        // confirms and which opens the menu, matching keyPressed and mapKey there.
        if (this.platform.equals("moto")) {
            helpLines[18] = "弹出菜单/返回";
            helpLines[19] = "右软键：确定";
        } else if (this.platform.equals("se") || this.platform.equals("sum")) {
            helpLines[18] = "确定";
            helpLines[19] = "右软键：返回";
            helpLines[20] = "/弹出菜单";
        }
        // Full-screen mode is requested first; the sizes used afterwards come from the table, not
        // from getWidth or getHeight.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.painting = false;
        this.screenState = SCREEN_SPLASH;
        this.screenWidth = sizes[sizeIndex][0];
        this.screenHeight = sizes[sizeIndex][1];
        this.mapViewHeight = screenHeight - 28;
        this.setDensity(this.screenWidth, this.screenHeight);
        // Low-density screens are about half the size, so the camera step and the shared Sprite
        // speed and limits are halved; these are statics changed in place.
        if (this.densityLevel == DENSITY_LOW) {
            maxScrollX = maxScrollX / 2;
            maxScrollY = maxScrollY / 2;
            Sprite.defaultSpeed = Sprite.defaultSpeed / 2;
            Sprite.limitY = Sprite.limitY / 2;
            Sprite.limitX = Sprite.limitX / 2;
        }
        // E.g. 176 << 10 = 180224, and a map view of 180 pixels gives 184320.
        this.viewWidthFp = this.screenWidth << VIEW_SHIFT;
        this.viewHeightFp = this.mapViewHeight << VIEW_SHIFT;
        this.transitioning = false;
    }

    /**
     * Type 0 reloads all assets and type 1 (TRANSITION_START_LEVEL) loads currentLevel. Either way
     * the loader is stopped and dropped, so the next transition creates or re-arms one.
     */
    public void onTransition(int type, int arg) {
        switch (type) {
        case 0:
            // resetGame sets transitioning as its last step, so drawLoading moves on only after
            // this call has loaded everything.
            resetGame();
            if (this.loader != null) {
                this.loader.stop();
                this.loader = null;
            }
            break;
        case TRANSITION_START_LEVEL:
            startLevel(this.currentLevel);
            if (this.loader != null) {
                this.loader.stop();
                this.loader = null;
            }
            break;
        }
    }

    /**
     * Makes updateView aim at the player again on its next call.
     */
    public void resetFollow() {
        followTarget = false;
    }

    /** 进入游戏开始菜单
     * @param mTop 菜单第一项的序号
     * @param cursor 菜单选中的序号
     */
    public void enterMenu(int mTop, int cursor) {
        // Menu chasers and menu bars are created on first entry and reused. loadingSprite must
        // already exist (initResources creates it).
        if (this.menuChasers == null) {
            this.menuChasers = new PathChaser[3];
            this.menuChasers[0] = new PathChaser(1, LevelData.get(1));
            this.menuChasers[1] = new PathChaser(1, LevelData.get(1));
            this.menuChasers[2] = new PathChaser(1, LevelData.get(1));
        }
        // The slime and the three chasers start at x offsets of -5, -40, -66 and -100 on one row
        // from menuTopY, so the chasers follow it across the screen in a line.
        int startX = 0;
        int startY = menuTopY();
        int side = 0;
        this.loadingSprite.initAt(startX - 5, startY, 7);
        this.menuChasers[0].start(startX - 40, startY, side);
        this.menuChasers[1].start(startX - 66, startY, side);
        this.menuChasers[2].start(startX - 100, startY, side);
        // The selection bars are fetched from GameWorld on the first entry and reused on later
        // ones, with their animations restarted each time.
        if (this.leftMenuBar == null) {
            this.leftMenuBar = GameWorld.getObject(5, 0);
            this.rightMenuBar = GameWorld.getObject(5, 1);
        }
        this.leftMenuBar.looping = true;
        this.rightMenuBar.looping = true;
        this.leftMenuBar.setAnimation(0);
        this.rightMenuBar.setAnimation(1);
        this.menuCenter = (this.screenWidth / 2) ;
        this.screenState = SCREEN_MAIN_MENU;
        // menuTop is 0 when the menu is opened from play, which offers the return entry, and 1
        // otherwise.
        this.menuTop = mTop;
        this.cursor = cursor;
        // Dropping queued actions keeps the key that opened the menu from also acting on it.
        this.clearKeys();
    }

    /** 标题图片下方区域内的随机纵坐标
     */
    public int menuTopY() {
        // The lower bound sits below the title frame, region 33 of the panel sheet, plus 10; the
        // upper bound keeps the bottom text line and a margin clear. E.g. height 208, a 40-pixel
        // title and font height 12 give min 41 + 40 + 10 = 91 and a range of 180 - 91 = 89.
        int minVal = this.screenHeight / 5 + GameWorld.panelSheet.getRegionHeight(33) + 10;
        int maxVal = this.screenHeight - 6 - this.fontHeight - 10;
        maxVal -= minVal;

        return minVal + GameUtil.randomInt(maxVal);
    }

    public void paint(Graphics g) {
        // Counted before anything else, so a screen that zeroes it sees 1 on the next frame.
        frameCounter++;
        
        this.painting = true;

        // The small system font is fetched and set every frame, but its metrics are measured only
        // on the first paint, because fontHeight starts at -1.
        this.font = Font.getFont(0,0,Font.SIZE_SMALL);
        g.setFont(this.font);

        if (this.fontHeight < 0) {
            this.fontHeight = this.font.getHeight();
            int str_len = mainMenuItems[0].length();
            int str_width = font.stringWidth(mainMenuItems[0]);
            // Average width per character of the first menu label; drawMainMenu multiplies it by a
            // label's length to place the selection bars.
            this.charWidth = str_width / str_len; // 平均字符宽度
        }

        GameUtil.releaseSound();

        try {
            switch (this.screenState) {
            case SCREEN_SPLASH:
                this.drawSplash(g);
                break;
            case SCREEN_FIRST_LOADING:
                this.drawLoading(g);
                break;
            case SCREEN_MAIN_MENU:
                this.drawMainMenu(g);
                break;
            case SCREEN_LOADING:
                this.drawLoadingScreen(g);
                break;
            case SCREEN_PLAYING:
                // Play is the only state not drawn by a method of this class: the world updates
                // and renders itself each frame.
                this.idleTicks++;
                this.world.update();
                this.world.render(g);
                // After more than 20 frames without input the held action is dropped, so
                // getKeyAction stops reporting a stale key.
                if (this.idleTicks > 20) {
                    this.keyAction = 0;
                }
                break;
            case SCREEN_NEW_GAME:
                this.drawClearConfirm(g);
                break;
            case SCREEN_TITLE_SLIDE:
                this.drawTitleSlide(g);
                break;
            case SCREEN_TITLE_SHAKE:
                this.drawTitleShake(g);
                break;
            case SCREEN_SOUND_PROMPT:
                drawSoundPrompt(g);
                break;
            case SCREEN_VOLUME:
                this.drawVolume(g);
                break;
            case SCREEN_RANKING:
                this.drawRanking(g);
                break;
            case SCREEN_HELP:
                this.drawScrollText(g, this.helpLines);
                break;
            case SCREEN_ABOUT:
                this.drawScrollText(g, this.aboutLines);
                break;
            case SCREEN_NO_RECORD:
                this.drawNoRecord(g);
                break;
            }
            this.painting = false;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Computes where centerView would put the view, in whole pixels clamped to the map, and
     * compares it with the current fixed-point origin; true means the camera has not yet caught up
     * with the player.
     */
    public boolean isCameraMoved() {
        // The shift applies after the subtraction, so (posX - half view width) >> 10 gives whole
        // pixels.
        int targetX = GameWorld.player.posX - this.viewWidthFp / 2 >> VIEW_SHIFT;
        int targetY = GameWorld.player.posY - this.viewHeightFp / 2 >> VIEW_SHIFT;
        targetX = Math.min(targetX, this.world.board.getMapPixelWidth() - this.screenWidth - 1);
        targetX = Math.max(targetX, 0);
        targetY = Math.min(targetY, this.world.board.getMapPixelHeight() - this.mapViewHeight - 1);
        targetY = Math.max(targetY, 0);
        if (this.viewX != targetX << VIEW_SHIFT || this.viewY != targetY << VIEW_SHIFT) {
            return true;
        }
        return false;
    }

    /**
     * Jumps the view straight to the player without easing, drops any fixed target, clamps the
     * result and passes the pixel origin to the world.
     */
    public void centerView() {
        this.resetFollow();
        this.viewX = GameWorld.player.posX - this.viewWidthFp / 2;
        this.viewY = GameWorld.player.posY - this.viewHeightFp / 2;
        this.scrollDy = 0;
        this.scrollDx = 0;
        this.clampView();
        int mapPixelX = this.viewX >> VIEW_SHIFT;
        int mapPixelY = this.viewY >> VIEW_SHIFT;
        this.world.setViewport(mapPixelX, mapPixelY);
    }

    /**
     * Eases the view toward its target: a gap larger than maxScrollX moves one full step, a
     * smaller one snaps exactly. E.g. viewX 0 and targetX 30720 (30 px) with the default 10240
     * step go to 10 px, then 20 px, then the 10-pixel gap is not larger than the step and snaps to
     * 30.
     */
    public void updateView() {
        if (!this.followTarget) {
            this.targetX = GameWorld.player.posX - this.viewWidthFp / 2;
            this.targetY = GameWorld.player.posY - this.viewHeightFp / 2;
        }
        // The step is reset on each call, so it holds only this call's move.
        this.scrollDy = 0;
        this.scrollDx = 0;
        if (this.viewX < this.targetX) {
            if (this.targetX - this.viewX > maxScrollX) {
                this.scrollDx = maxScrollX;
            } else {
                this.viewX = this.targetX;
            }
        } else if (this.viewX > this.targetX) {
            if (this.viewX - this.targetX > maxScrollX) {
                this.scrollDx = -maxScrollX;
            } else {
                this.viewX = this.targetX;
            }
        }
        if (this.viewY < this.targetY) {
            if (this.targetY - this.viewY > maxScrollY) {
                this.scrollDy = maxScrollY;
            } else {
                this.viewY = this.targetY;
            }
        } else if (this.viewY > this.targetY) {
            if (this.viewY - this.targetY > maxScrollY) {
                this.scrollDy = -maxScrollY;
            } else {
                this.viewY = this.targetY;
            }
        }
        this.viewX += this.scrollDx;
        this.viewY += this.scrollDy;
        // Clamping after the move keeps the origin inside the map even when the player-centered
        // target lies past an edge, as it does near the map borders.
        this.clampView();
        int mapPixelX = this.viewX >> VIEW_SHIFT;
        int mapPixelY = this.viewY >> VIEW_SHIFT;
        // The world receives whole pixels; clampView has already dropped the fraction bits.
        this.world.setViewport(mapPixelX, mapPixelY);
    }

    /**
     * Rounds the origin down to whole pixels and keeps each axis between 0 and map size minus view
     * size minus 1; the lower bound is applied last, so a map smaller than the view pins the
     * origin to 0.
     */
    private void clampView() {
        int tileX = this.viewX >> VIEW_SHIFT;
        int tileY = this.viewY >> VIEW_SHIFT;
        tileX = Math.min(tileX, this.world.board.getMapPixelWidth() - this.screenWidth - 1);
        tileX = Math.max(tileX, 0);
        tileY = Math.min(tileY, this.world.board.getMapPixelHeight() - this.mapViewHeight - 1);
        tileY = Math.max(tileY, 0);
        this.viewX = tileX << VIEW_SHIFT;
        this.viewY = tileY << VIEW_SHIFT;
    }

    public int getViewX() {
        return this.viewX;
    }

    public int getViewY() {
        return this.viewY;
    }

    /**
     * Sets up records, sounds and level data, then creates the walking loading sprite once;
     * drawSplash calls this on its first step, before enterMenu and the loading screens use
     * loadingSprite.
     */
    public void initResources() {
        GameUtil.initRecords();
        GameUtil.loadRecords(15);
        GameUtil.initSounds(4);
        LevelData.load(0, 1);
        if (this.loadingSprite == null) {
            this.loadingSprite = new PlayerActor(0, LevelData.get(0));
        }
    }

    /**
     * Steps through start-up one frame at a time: step 0 loads, steps 1 and 2 show the first image
     * and then the other two for just over 1.7 seconds each, step 3 loads the logo, step 4 shows
     * it for just over 2 seconds, and the next frame starts the first load.
     */
    private void drawSplash(Graphics g) {
        // Clears a 500 by 500 area, which covers every size in the constructor's table, including
        // 240 by 320.
        g.setClip(0, 0, 500, 500);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 500, 500);
        if (this.splashStep == 0) {
            // Step 0 draws only the white fill and returns, so the loading cost falls on one blank
            // frame.
            this.initResources();
            this.splashImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                this.splashImages[i] = GameUtil.loadImage("/res/common/mlogo.bin", i);
            }
            // The soft key hit boxes depend on the font paint has just set, so they are laid out
            // from this Graphics.
            this.layoutSoftKeys(g);
            this.splashStep++;
            this.stepStartMillis = System.currentTimeMillis();
            return;
        }

        if (this.splashStep == 1) {
            g.drawImage(this.splashImages[0], this.screenWidth / 2, this.screenHeight * 3 / 10, Graphics.HCENTER | Graphics.TOP);
            if (this.screenWidth < 176) {
                g.setColor(0xEE1921);
                g.drawString("移动互连 无限可能", this.screenWidth / 2, this.screenHeight * 3 / 10 + this.splashImages[0].getHeight() + 5, Graphics.HCENTER | Graphics.TOP);
            }
            this.nowMillis = System.currentTimeMillis();
            // 2000 - 300 gives a 1700 ms threshold; the step changes on the first frame after it.
            if (this.nowMillis - this.stepStartMillis > 2000 - 300) {
                this.splashStep++;
                this.stepStartMillis = System.currentTimeMillis();
                // Each image is dropped once its step ends, so only what is still to be shown
                // stays referenced.
                this.splashImages[0] = null;
            }
        } else if (this.splashStep == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.splashImages[1], this.screenWidth * 5 / 100, this.screenWidth * 8 / 100, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.splashImages[2], this.screenWidth - 4, this.screenHeight >> 1, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0x9BA6AD);
            g.drawString("晨光移动代理发行", this.screenWidth - 4, (this.screenHeight >> 1) + this.splashImages[2].getHeight(), Graphics.RIGHT | Graphics.TOP);
            this.nowMillis = System.currentTimeMillis();
            if (this.nowMillis - this.stepStartMillis > 2000 - 300) {
                this.splashStep++;
                this.stepStartMillis = System.currentTimeMillis();
                this.splashImages[1] = null;
                this.splashImages[2] = null;
            }
        } else if (this.splashStep == 3) {
            // 装载LOGO图片
            int logoIndex = DENSITY_LOW == GameScreen.densityLevel ? 0 : 1;
            this.splashImage = GameUtil.loadImage("/res/common/logo.bin", logoIndex);

            this.splashStep++;
            this.stepStartMillis = System.currentTimeMillis();
        } else if (this.splashStep == 4) {
            // 画LOGO
            g.drawImage(this.splashImage, (this.screenWidth - this.splashImage.getWidth()) / 2,
                        (this.screenHeight - this.splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            this.nowMillis = System.currentTimeMillis();
            if (this.nowMillis - this.stepStartMillis > 2000) {
                this.splashStep++;
                this.splashImage = null;
            }
        } else {
            // Step 5 resets the counter for later loads, starts a loader with type 0, which
            // onTransition handles with resetGame, and shows the first loading screen.
            this.splashStep = 0;
            this.loader = TimedCaller.create(this, 0);
            this.loader.trigger();
            this.screenState = SCREEN_FIRST_LOADING;
            // Restarts the walker at x -5, just off the left edge, three quarters of the way down
            // the screen.
            this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                      7);
        }
    }

    /**
     * Shows the loading text above the walking sprite every frame. When the sprite passes
     * (screenWidth + 5) << 10, e.g. 181 * 1024 = 185344 on a 176-wide screen, it goes on to the
     * sound prompt if resetGame has finished, or else walks again from the left.
     */
    private final void drawLoading(Graphics g) {
        GameUtil.clearScreen(g);
        GameUtil.drawOutlinedString(g, "加载数据中", this.screenWidth / 2, (this.loadingSprite.posY >> VIEW_SHIFT) - this.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        this.loadingSprite.draw(g, 0, 0);
        this.loadingSprite.update();

        if (this.loadingSprite.posX > this.screenWidth + 5 << VIEW_SHIFT) {
            if (this.transitioning) {
                this.transitioning = false;
                screenState = SCREEN_SOUND_PROMPT; // 提示是否播放声音

            } else
                this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                          7);
        }
    }

    private final void resetGame() {
        // Cleared first and set last, so a loading screen painting in the meantime keeps walking
        // until everything in between is done.
        this.transitioning = false;

        GameWorld.loadAssets();

        this.currentLevel = 0;
        this.splashStep = 0;
        this.loaded = false;
        this.titleY = 0;
        // Title values for a fresh run: the slide starts at y 0 with a step of 5, and the shake
        // counts down from 5.
        this.titleStep = 5;
        this.introCountdown = 5;
        this.transitioning = true;
    }

    /**
     * Asks whether to play sound, with the left soft key as yes and the right as no; either answer
     * goes to the title slide.
     */
    private void drawSoundPrompt(Graphics g) {
        GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[0], this.dialogButtons[1]);
        GameUtil.drawOutlinedString(g, "是否播放声音", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        int action = pollKey();
        if (action == KEY_SOFT_LEFT) {
            clearKeys();
            // Setting 0 is the volume level from 0 to 5 used by drawVolume; a yes with the level
            // at 0 picks level 4 and master volume 80, matching drawVolume's 20 per level.
            if (GameUtil.getSetting(0) == 0) {
                GameUtil.setByteSetting(0, (byte) 4);
                GameUtil.setMasterVolume(80);
            }
            GameUtil.playSound(0, 1);
            this.screenState = SCREEN_TITLE_SLIDE;
            return;
        } else if (action == KEY_SOFT_RIGHT) {
            clearKeys();
            // No stores level 0, which the menu's return entry checks before it plays sound.
            GameUtil.setByteSetting(0, (byte) 0);
            this.screenState = SCREEN_TITLE_SLIDE;
            return;
        }
    }

    /**
     * Moves the cursor with up and down, scrolling the visible window through pageOffset, and on
     * fire or left soft switches screens or starts a load; it uses the visibleItems count from the
     * drawMainMenu frame that calls it.
     */
    private final void handleMenuKey() {
        int action = pollKey();
        if (action == KEY_UP) {
            this.cursor--;
            // The cursor never goes above menuTop, so with menuTop 1 the return entry at 0 cannot
            // be chosen.
            if (this.cursor < this.menuTop) {
                this.cursor = this.menuTop;
            }
            // The window scrolls back one item when the cursor moves above its first visible row,
            // e.g. menuTop 1, pageOffset 2 and cursor 3 moving to 2 gives pageOffset 1.
            if (this.cursor < this.menuTop + this.pageOffset) {
                this.pageOffset--;
                if (this.pageOffset < 0) {
                    this.pageOffset = 0;
                }
            }
        } else if (action == KEY_DOWN) {
            this.cursor++;
            final int max = mainMenuItems.length;
            if (this.cursor >= max) {
                this.cursor = max - 1;
            }
            // It scrolls forward only while items remain past the window, e.g. menuTop 1,
            // pageOffset 0, visibleItems 5 and the cursor moving to 6 give 6 >= 6, and since 6 < 8
            // pageOffset becomes 1.
            if (this.cursor >= this.menuTop + this.pageOffset + this.visibleItems) {
                if (this.menuTop + this.pageOffset + this.visibleItems < max) {
                    this.pageOffset++;
                }
            }
        } else if (action == KEY_FIRE || action == KEY_SOFT_LEFT) {
            this.clearKeys();
            switch (this.cursor) {
            case 0:
                // Back to play; the looping sound restarts only when the volume setting is above
                // 0.
                this.screenState = SCREEN_PLAYING;
                if (GameUtil.getSetting(0) > 0) {
                    GameUtil.playSound(1, -1);
                }
                break;
            case OPTION_NEW_GAME: //新游戏
                // Record value 0 holds the level nextLevel stored; a non-zero value means there is
                // progress, so wiping it goes through the confirm screen first.
                this.currentLevel = GameUtil.getValue(0, 0);
                this.splashStep = 0;
                if (this.currentLevel > 0) {
                    this.screenState = SCREEN_NEW_GAME;
                } else {
                    // Creates a loader when none is held, otherwise sets the level type on the
                    // existing one, then triggers it.
                    if (this.loader == null) {
                        this.loader = TimedCaller.create(this, TRANSITION_START_LEVEL);
                    } else {
                        this.loader.setType(TRANSITION_START_LEVEL);
                    }
                    this.loader.trigger();
                    this.screenState = SCREEN_LOADING;
                    this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                              7);
                    GameWorld.loadSettings();
                }

                GameUtil.stopSound();
                break;
            case OPTION_RESUME_GAME: // 继续
                this.currentLevel = GameUtil.getValue(0, 0);
                // A value of 20 or more resets the records and is treated as 0, so the resume
                // falls through to the no-record screen.
                if (this.currentLevel >= 20) {
                    GameUtil.resetRecords();
                    this.currentLevel = 0;
                }
                if (this.currentLevel == 0) {
                    this.screenState = SCREEN_NO_RECORD;
                    // frameCounter is zeroed so drawNoRecord can show its message for 12 painted
                    // frames.
                    this.frameCounter = 0;
                } else {
                    this.splashStep = 0;
                    if (this.loader == null) {
                        this.loader = TimedCaller.create(this, TRANSITION_START_LEVEL);
                    } else {
                        this.loader.setType(TRANSITION_START_LEVEL);
                    }
                    this.loader.trigger();
                    this.screenState = SCREEN_LOADING;
                    this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                              7);
                    GameWorld.loadSettings();
                    GameUtil.stopSound();
                }
                break;
            case OPTION_SOUND: // 声音
                this.screenState = SCREEN_VOLUME;
                break;
            case OPTION_RANKING: // 排行榜
                this.screenState = SCREEN_RANKING;
                break;
            case OPTION_HELP: // 帮助
                this.helpPage = 1;
                this.screenState = SCREEN_HELP;
                break;
            case OPTION_ABOUT: // 关于
                this.helpPage = 1;
                this.screenState = SCREEN_ABOUT;
                break;
            case OPTION_EXIT: // 退出
                GameUtil.saveRecords(1);
                // ends the repaint thread, as destroyApp does
                GameMIDlet.canvas = null;
                this.midlet.notifyDestroyed();
                break;
            }
        }
    }

    /**
     * Builds or reloads the level, resets it, then sets transitioning so drawLoadingScreen can
     * enter play. The first call only creates; later calls reload the board when the number
     * matches GameWorld.currentLevel, or unload the old world before creating the new one.
     */
    public void startLevel(int level) {
        this.transitioning = false;

        boolean sameLevel = GameWorld.currentLevel == level;
        if (this.loaded) {
            if (sameLevel) {
                this.world.board.reload();
            } else {
                // When switching levels, the old world is unloaded before the new one is created,
                // and both happen between LevelData.clearUnused and LevelData.releaseUnused.
                LevelData.clearUnused();
                GameWorld.getInstance();
                GameWorld.unload();
                GameWorld.createLevel(this, level);
                LevelData.releaseUnused();
            }
        } else {
            GameWorld.createLevel(this, level);
        }
        // The instance is fetched after creation, so world refers to the level just built or
        // reloaded.
        this.world = GameWorld.getInstance();
        this.world.resetLevel();
        this.loaded = true;
        this.transitioning = true;
    }

    /**
     * Enters the menu without the return entry, with the first item after it selected.
     */
    public void resetToMenu() {
        this.enterMenu(1, 1);
        this.menuTop = 1;
        this.cursor = 1;
        this.clearKeys();
    }

    /**
     * Draws a five-step bar for setting 0 and changes it with left and right or keys 4 and 6; the
     * right soft key goes back to the menu and applies the master volume.
     */
    private void drawVolume(Graphics g) {
        GameUtil.drawLabels(g, GameWorld.panelSheet, null, this.dialogButtons[3]);
        GameUtil.drawOutlinedString(g, "调节音量", this.screenWidth / 2, this.screenHeight / 2 - this.fontHeight, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        int barWidth = this.screenWidth / 2;
        int barHeight = 10;
        int barY = this.screenHeight / 2 + 4;
        int value = GameUtil.getSetting(0);
        int maxVolume = 5;
        g.setColor(0x90FFFB);
        g.drawRect((this.screenWidth - barWidth) / 2, barY, barWidth, barHeight);
        g.setColor(0x0837FF);
        g.drawRect((this.screenWidth - barWidth) / 2 - 1, barY - 1,
                   barWidth + 2, barHeight + 2);
        g.setColor(0x90FFFB);
        // The fill grows with the level: on a 176-wide screen barWidth is 88, so (88 - 3) * value
        // / 5 gives 17 pixels per step and 85 at level 5.
        g.fillRect((this.screenWidth - barWidth) / 2 + 2, barY + 2,
                   value * (barWidth - 3) / maxVolume, barHeight - 3);
        int action = pollKey();

        switch (action) {
        case KEY_LEFT:
        case KEY_NUM4:
            value--;
            // The level is clamped to 0 to 5 and stored at once; the master volume changes only on
            // leaving.
            value = Math.max(0, value);
            GameUtil.setByteSetting(0, (byte) value);
            break;
        case KEY_RIGHT:
        case KEY_NUM6:
            value++;
            value = Math.min(maxVolume, value);
            GameUtil.setByteSetting(0, (byte) value);
            break;
        case KEY_SOFT_RIGHT:
            // The menu is entered first; 100 / 5 is 20, so level 3 becomes master volume 60.
            this.enterMenu(this.menuTop, this.cursor);
            // 设置音量 [0, 100]
            GameUtil.setMasterVolume(value * (100 / maxVolume));
        }
    }

    /**
     * Lays out five ranking rows between the title and the soft key bar, splits them into pages
     * when they do not all fit, and pages forward with the left soft key.
     */
    private void drawRanking(Graphics g) {
        int axisY = 14;
        int rankCount = 5;
        // Rows that fit at fontHeight + 4 each, capped at 5; e.g. height 208 and font height 12
        // give (208 - 26 - 24) / 16 = 9, capped to 5.
        this.rowsPerPage = (screenHeight - (axisY + this.fontHeight) - (12 + this.fontHeight)) / (this.fontHeight + 4);
        this.rowsPerPage = Math.min(this.rowsPerPage, 5);
        // The free space is spread over the rows but capped at twice the font height: 158 / 5 = 31
        // becomes 24, while on 128 by 128 with font 12 the result 78 / 4 = 19 is kept, because 19
        // is not above 24.
        this.rowHeight = (screenHeight - (axisY + this.fontHeight) -
                          (12 + this.fontHeight)) / this.rowsPerPage;
        if (this.rowHeight > this.fontHeight + 4 && this.rowHeight > this.fontHeight * 2) {
            this.rowHeight = this.fontHeight * 2;
        }
        // Pages come from a ceiling division: 4 rows per page gives 5 / 4 = 1, plus 1 for the
        // remainder, so 2 pages.
        if (this.rowsPerPage < rankCount) {
            this.pageCount = rankCount / this.rowsPerPage;
            if (rankCount % this.rowsPerPage > 0) {
                this.pageCount++;
            }
        } else {
            this.pageCount = 1;
        }
        if (this.pageCount > 1) {
            // rankingPage is the index of the first row shown, not a page number; on the last page
            // the left label offers the first page, elsewhere the next one.
            if (this.rankingPage + this.rowsPerPage >=
                this.pageCount * this.rowsPerPage) {
                GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[4],
                                    this.dialogButtons[3]);
            } else {
                GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[2],
                                    this.dialogButtons[3]);
            }
        } else {
            GameUtil.drawLabels(g, GameWorld.panelSheet, null, this.dialogButtons[3]);
        }
        GameUtil.drawOutlinedString(g, "排行榜", this.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        int posX = this.screenWidth / 2;
        int posY = (this.screenHeight - (axisY + this.fontHeight) - (12 + this.fontHeight)) / 2;
        for (int row = 0, index = this.rankingPage; row < this.rowsPerPage &&
             index < rankCount; row++, index++) {
            // Rows are centered around posY, shifted up by half the row count and down by each
            // row's place on the page.
            int y = posY + (axisY + this.fontHeight) -
                    this.rowsPerPage / 2 * this.rowHeight +
                    (index - this.rankingPage) * this.rowHeight;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameUtil.drawOutlinedString(g, "名次 " + (index + 1), posX - 20, y, Graphics.RIGHT | Graphics.TOP, 0x0837FF, 0x90FFFB);
            // Record value 6 at the row's index; zero or less is shown as two dashes.
            int data = GameUtil.getValue(6, index);
            if (data > 0) {
                GameUtil.drawOutlinedString(g, String.valueOf(data), posX + 20, y, Graphics.LEFT | Graphics.TOP, 0x0837FF, 0x90FFFB);
            } else {
                GameUtil.drawOutlinedString(g, "--", posX + 20, y, Graphics.LEFT | Graphics.TOP, 0x0837FF, 0x90FFFB);
            }
        }
        int action = pollKey();
        if (action == KEY_SOFT_LEFT) {
            if (this.pageCount > 1) {
                // Advances by one page of rows and wraps: with 4 rows and 2 pages it goes 0, 4,
                // then 8 >= 8 back to 0.
                this.rankingPage += this.rowsPerPage;
                if (this.rankingPage >= this.pageCount * this.rowsPerPage) {
                    this.rankingPage = 0;
                }
                this.clearKeys();
            }
        } else if (action == KEY_SOFT_RIGHT) {
            this.enterMenu(this.menuTop, this.cursor);
        }

    }

    /**
     * Shows a page of text lines from helpPage on, joining an odd-numbered line with the next one
     * when both fit in one row, and pages with the left soft key.
     */
    private void drawScrollText(Graphics g, String[] helps) {
        this.rowHeight = this.fontHeight + 1;
        int maxVal = this.helpPage;
        this.rowsPerPage = 0;
        // 统计本页能显示的行数，奇数行与下一行宽度够时合并为一行
        while (maxVal < helps.length &&
               screenHeight - (15 + this.fontHeight) -
               (this.rowsPerPage + 1) * this.rowHeight >= 14 + this.fontHeight) {
            // Only odd indexes start a join, so a joined row is always an odd line followed by the
            // even one after it. E.g. height 208 and font 12 give rowHeight 13, and rows are added
            // while 181 - (rows + 1) * 13 >= 26, which allows 11 rows.
            if (maxVal % 2 > 0) {
                if (g.getFont().substringWidth(helps[maxVal], 0, helps[maxVal].length()) +
                    g.getFont().substringWidth(helps[maxVal + 1], 0,
                                               helps[maxVal + 1].length()) <
                    screenWidth - 3) {
                    maxVal += 2;
                } else {
                    maxVal++;
                }
            } else {
                maxVal++;
            }
            this.rowsPerPage++;
        }
        // One page only when everything fitted and this is the first page; any later page counts
        // as two so the left key keeps paging.
        if (maxVal >= helps.length && this.helpPage <= 1) {
            this.pageCount = 1;
        } else {
            this.pageCount = 2;
        }

        // The left label offers the next page while lines remain and the first page on the last
        // one.
        if (this.pageCount > 1) {
            if (maxVal < helps.length) {
                GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[2], this.dialogButtons[3]);
            } else {
                GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[4], this.dialogButtons[3]);
            }
        } else {
            GameUtil.drawLabels(g, GameWorld.panelSheet, null, this.dialogButtons[3]);
        }
        GameUtil.drawOutlinedString(g, helps[0], this.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        // maxVal is the first line that did not fit; it can reach helps.length after a joined pair.
        int end = maxVal > helps.length ? helps.length : maxVal;
        g.setColor(0xFFFFFF);
        // Redraws the rows the counting loop measured with the same joining test, so i stops where
        // maxVal did.
        int i = this.helpPage;
        for (int row = 0; i < end; row++) {
            if (i % 2 > 0) {
                if (g.getFont().substringWidth(helps[i], 0, helps[i].length()) + g.getFont().substringWidth(helps[i + 1], 0, helps[i + 1].length()) < screenWidth - 3) {
                    g.drawString(helps[i] + helps[i + 1], this.screenWidth / 2, 15 + this.fontHeight +
                                 row * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
                    i += 2;
                } else {
                    g.drawString(helps[i], this.screenWidth / 2, 15 + this.fontHeight +
                                 row * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
                    i++;
                }
            } else {
                g.drawString(helps[i], this.screenWidth / 2, 15 + this.fontHeight + row * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
                i++;
            }
        }

        int action = pollKey();
        if (action == KEY_SOFT_LEFT) {
            if (this.pageCount > 1) {
                if (i < helps.length) {
                    this.helpPage = i;
                } else {
                    this.helpPage = 1;
                }

            }
            this.clearKeys();
        } else if (action == KEY_SOFT_RIGHT) {
            this.enterMenu(this.menuTop, this.cursor);
        }
    }

    // 将各机型的按键码转换为内部按键动作
    private int mapKey(int nativeCode) {
        // A code not listed returns 0, which no screen compares against, so it acts as no key.
        int softwareCode = 0;
        // This group has its own arrow and soft key codes, and the first platform tested swaps the
        // two soft keys.
        if (this.platform.equals("moto") || this.platform.equals("K1")) {
            switch (nativeCode) {
            case 1:
            case -1:
            case KEY_NUM2:
                softwareCode = KEY_UP;
                break;
            case 6:
            case -6:
            case KEY_NUM8:
                softwareCode = KEY_DOWN;
                break;
            case 2:
            case -2:
            case KEY_NUM4:
                softwareCode = KEY_LEFT;
                break;
            case 5:
            case -5:
            case KEY_NUM6:
                softwareCode = KEY_RIGHT;
                break;
            case KEY_NUM5:
            case 20:
            case -20:
                softwareCode = KEY_FIRE;
                break;
            case -21:
            case 21:
                softwareCode = KEY_SOFT_LEFT;
                if (this.platform.equals("moto")) {
                    softwareCode = KEY_SOFT_RIGHT;
                }
                break;
            case -22:
            case 22:
                softwareCode = KEY_SOFT_RIGHT;
                if (this.platform.equals("moto")) {
                    softwareCode = KEY_SOFT_LEFT;
                }
                break;
            }
        } else {
            // Elsewhere -1 to -4 are up, down, left and right, -5 is fire, and -6 and -7 are the
            // left and right soft keys; the number keys 2, 4, 5, 6 and 8 map the same way in both
            // groups.
            switch (nativeCode) {
            case 1:
            case -1:
            case KEY_NUM2:
                softwareCode = KEY_UP;
                break;
            case 6:
            case -2:
            case KEY_NUM8:
                softwareCode = KEY_DOWN;
                break;
            case 2:
            case -3:
            case KEY_NUM4:
                softwareCode = KEY_LEFT;
                break;
            case 5:
            case -4:
            case KEY_NUM6:
                softwareCode = KEY_RIGHT;
                break;
            case -5:
            case KEY_NUM5:
            case 20:
            case -20:
                softwareCode = KEY_FIRE;
                break;
            case -6:
            case -21:
            case 21:
                softwareCode = KEY_SOFT_LEFT;
                if (this.platform.equals("moto")) {
                    softwareCode = KEY_SOFT_RIGHT;
                }
                break;
            case -7:
            case -22:
            case 22:
                softwareCode = KEY_SOFT_RIGHT;
                if (this.platform.equals("moto")) {
                    softwareCode = KEY_SOFT_LEFT;
                }
                break;
            }
        }
        return softwareCode;
    }

    /** 进入下一关并保存进度
     */
    public void nextLevel() {
        this.splashStep = 0;
        this.currentLevel++;
        this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                  7);
        this.screenState = SCREEN_LOADING;
        GameUtil.setValue(0, this.currentLevel);
        GameUtil.saveRecords(2);
        if (this.loader == null) {
            this.loader = TimedCaller.create(this, TRANSITION_START_LEVEL);
        } else {
            this.loader.setType(TRANSITION_START_LEVEL);
        }
        this.loader.trigger();
    }

    /**
     * Returns to the menu and writes the end of the run into the records: value 6 gets
     * GameWorld.score, values 0 and 2 are cleared, value 1 becomes 4, then all are saved.
     */
    public void restartGame() {
        enterMenu(1,1);
        GameUtil.setValue(6, GameWorld.score);
        GameUtil.setValue(2, 0);
        GameUtil.setValue(0, 0);
        GameUtil.setValue(1, 4);
        GameUtil.saveRecords(2);
        clearKeys();
    }

    /**
     * Maps the key, keeps it as the held action and queues it; the pause soft key during play
     * instead opens the menu with the return entry and stops sound, without queuing.
     */
    public void keyPressed(int keyCode) {
        this.keyAction = this.mapKey(keyCode);
        this.idleTicks = 0;
        // On these platforms the right soft key pauses play, on the others the left one.
        if (this.platform.equals("se") ||
            this.platform.equals("sum") ||
            this.platform.equals("moto")) {
            if (this.keyAction == KEY_SOFT_RIGHT) {
                if (this.screenState == SCREEN_PLAYING) {
                    this.enterMenu(0, 0);
                    GameUtil.stopSound();
                    return;
                }
            } else if (this.keyAction == KEY_SOFT_LEFT) {
                ;
            }
        } else {
            if (this.keyAction == KEY_SOFT_LEFT) {
                if (this.screenState == SCREEN_PLAYING) {
                    this.enterMenu(0, 0);
                    GameUtil.stopSound();
                    return;
                }
            } else if (this.keyAction == KEY_SOFT_RIGHT) {
                ;
            }
        }

        this.pushKey(this.keyAction);
    }

    public void keyReleased(int keyCode) {
    }

    public static boolean dragging;
    public static int pointerX;
    public static int pointerY;

    /**
     * Touch input: taps inside a soft key box act as that key, a tap in a 60 by 25 box near the
     * bottom center of the main menu acts as fire, and any other press arms a drag that
     * pointerDragged turns into one direction.
     */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;

        if (x > this.leftSoftX0 && x < this.leftSoftX1 &&
            y > this.leftSoftY0 && y < this.leftSoftY1) {
             this.keyAction = KEY_SOFT_LEFT;
            this.idleTicks = 0;
            this.pushKey(this.keyAction);
            // The left soft box pauses play whatever the platform's key roles; the queue is
            // cleared so the queued key does not also act on the menu.
            if (this.screenState == SCREEN_PLAYING) {
                this.enterMenu(0, 0);
                GameUtil.stopSound();
                this.clearKeys();
            }
        } else if (x > this.rightSoftX0 && x < this.rightSoftX1 &&
                   y > this.rightSoftY0 && y < this.rightSoftY1) {
            this.keyAction = KEY_SOFT_RIGHT;
            this.idleTicks = 0;
            this.pushKey(this.keyAction);
        } else {
            if (this.screenState == SCREEN_MAIN_MENU) {
                int centerX = screenWidth / 2;
                int left = centerX - 30;
                int right = centerX + 30;
                // E.g. on 176 by 208 the box spans x 58 to 118 and y 178 to 203, both bounds
                // exclusive.
                int upper = screenHeight - 30;
                int bottom = screenHeight - 5;
                if (x > left && x < right &&
                    y > upper && y < bottom) {
                    this.keyAction = KEY_FIRE;
                    this.idleTicks = 0;
                    this.pushKey(this.keyAction);
                    return;
                }
            }
            dragging = true;
        }
    }


    protected void pointerReleased(int x, int y) {
        dragging = false;
    }


    
    /**
     * Uses the first drag event after a press: the larger of |dx| and |dy| picks the axis and its
     * sign the direction, then dragging is cleared so one press gives one action. E.g. dx 12 and
     * dy -5 give KEY_RIGHT; equal sizes go vertical, and a zero move gives KEY_UP.
     */
    protected void pointerDragged(int x, int y) {
        if (dragging) {
            int dx = x - pointerX;
            int dy = y - pointerY;
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                if (dx > 0) {
                    this.keyAction = KEY_RIGHT;
                } else {
                    this.keyAction = KEY_LEFT;
                }
            } else {
                if (dy > 0) {
                    this.keyAction = KEY_DOWN;
                } else {
                    this.keyAction = KEY_UP;
                }
            }
            this.idleTicks = 0;
            dragging = false;
            this.pushKey(this.keyAction);
        }
    }

    /**
     * Small system font and its measured metrics; -1 marks them as not yet measured until paint
     * fills them on its first call.
     */
    static Font font;
    public static int charWidth = -1;
    public static int fontHeight = -1;

    /**
     * Sizes the soft key touch boxes from the width of one CJK glyph: four glyphs wide and two
     * high, at the two bottom corners. E.g. a 12-pixel glyph gives 48 by 24 boxes.
     */
    protected void layoutSoftKeys(Graphics g) {
        int w = g.getFont().charWidth('汉');
        this.leftSoftX0 = 0;
        this.leftSoftX1 = 4 * w;
        this.leftSoftY0 = this.screenHeight - 2 * w;
        this.leftSoftY1 = this.screenHeight;
        this.rightSoftX0 = this.screenWidth - 4 * w;
        this.rightSoftX1 = this.screenWidth;
        this.rightSoftY0 = this.screenHeight - 2 * w;
        this.rightSoftY1 = this.screenHeight;
    }

    /**
     * Empties the queue by setting head equal to tail; screens call it after acting so presses
     * made in the meantime are dropped.
     */
    protected void clearKeys() {
        keyQueueHead = keyQueueTail = 0;
    }

    /**
     * Writes at head and advances it; when head then meets tail the buffer was full, so tail moves
     * on and the oldest action is lost. E.g. pushing a, b, c from empty: after b head is 2 and
     * tail 0; after c head wraps to 0, equals tail, and tail becomes 1, leaving b then c.
     */
    protected void pushKey(int k) {
        keyQueue[keyQueueHead] = k;
        keyQueueHead++;
        if (keyQueueHead >= MAX_BUTTON_COUNT) {
            keyQueueHead = 0;
        }

        // 队列满时丢弃最早的按键
        if (keyQueueHead == keyQueueTail) {
            keyQueueTail++;
            if (keyQueueTail >= MAX_BUTTON_COUNT) {
                keyQueueTail = 0;
            }
        }
    }

    /**
     * Returns the oldest queued action, or 0 when empty, and advances tail with wrap-around.
     */
    public int pollKey() {
        if (keyQueueHead == keyQueueTail) {
            return 0;
        }

        int result = keyQueue[keyQueueTail];
        ++keyQueueTail;
        if (keyQueueTail == MAX_BUTTON_COUNT) {
            keyQueueTail = 0;
        }
        return result;
    }

    /**
     * Unlike pollKey, reading does not consume the action; it is cleared by clearKeyAction or
     * after 20 idle frames in play.
     */
    public int getKeyAction() {
        return this.keyAction;
    }

    public void clearKeyAction() {
        this.keyAction = 0;
    }

    /**
     * When the canvas is hidden during play, the game goes to the menu with the return entry and
     * sound stops, as with the pause key.
     */
    protected void hideNotify() {
        if (this.screenState == SCREEN_PLAYING) {
            this.enterMenu(0, 0);
            GameUtil.stopSound();
        }
    }

    protected void showNotify() {
    }

    public boolean isNotPainting() {
        return !this.painting;
    }

    /**
     * Title animation state: the title's y and its growing drop step for drawTitleSlide, and the
     * frames left for drawTitleShake; resetGame sets them to 0, 5 and 5.
     */
    public static int titleY = 0;
    public static int titleStep = 5;
    public static int introCountdown = 9;
    /**
     * Menu scroll offset from menuTop, and the number of items drawMainMenu fitted on its last
     * frame.
     */
    public static int pageOffset = 0;
    public static int visibleItems = 0;
    /**
     * Paging state shared by drawRanking and drawScrollText; rankingPage is the index of the first
     * row shown and helpPage that of the first line shown.
     */
    public static int pageCount = 0;
    public static int rankingPage = 0;
    public static int rowsPerPage = 0;
    public static int rowHeight = 0;
    public static int helpPage = 0;

    private int menuCenter;

    /**
     * Drops the title toward an eighth of the screen height with a step that grows by 2 each
     * frame, and snaps it into place once the gap is under the step. E.g. height 208 and target
     * 26: y goes 5, 12, 21, then the gap of 5 is under 11, so y becomes 26 and the shake starts.
     */
    private final void drawTitleSlide(Graphics g) {
        GameUtil.clearScreen(g);
        final SpriteSheet panelSheet = GameWorld.panelSheet;
        int panelBreakY = screenHeight / 8;
        if (Math.abs(panelBreakY - this.titleY) < this.titleStep) {
            this.titleY = panelBreakY;
            this.screenState = SCREEN_TITLE_SHAKE;
        } else {
            this.titleY += this.titleStep;
            this.titleStep += 2;
        }
        panelSheet.drawFrame(g, (this.screenWidth - panelSheet.getRegionWidth(33)) / 2, this.titleY, 33, 0);
    }

    /**
     * Bounces the title up on odd counts, 7 pixels while the count is above 5 and 4 pixels
     * otherwise. From resetGame's 5 the offsets are 4, 0, 4, 0, 4, 0, and the frame that takes the
     * count below 0 opens the menu.
     */
    private final void drawTitleShake(Graphics g) {
        GameUtil.clearScreen(g);

        final SpriteSheet panelSheet = GameWorld.panelSheet;
        int shakeX = introCountdown % 2;
        if (introCountdown > 5) {
            shakeX *= 7;
        } else {
            shakeX *= 4;
        }
        this.introCountdown--;
        panelSheet.drawFrame(g, (this.screenWidth - panelSheet.getRegionWidth(33)) / 2, this.screenHeight / 8 - shakeX, 33, 0);
        if (introCountdown < 0) {
            this.enterMenu(1, 1);
        }
    }

    /**
     * Draws the title, the walking slime and chasers, then the items from menuTop + pageOffset
     * down until one would pass screenHeight - fontHeight, counting visibleItems; the selected
     * item gets its own outline colour and the animated bars on both sides, and input is handled
     * last.
     */
    private final void drawMainMenu(Graphics g) {
        GameUtil.clearScreen(g);
        final SpriteSheet panelSheet = GameWorld.panelSheet;
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        this.visibleItems = 0;
        panelSheet.drawFrame(g, (this.screenWidth - panelSheet.getRegionWidth(33)) / 2, this.screenHeight / 8, 33, 0);
        // The slime and the chasers that enterMenu placed walk across below the title.
        this.loadingSprite.draw(g, 0, 0);
        this.loadingSprite.update();
        for (int i = 0; i < this.menuChasers.length; i++) {
            this.menuChasers[i].draw(g, 0, 0);
            this.menuChasers[i].update();
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int y = this.screenHeight / 8 + panelSheet.getRegionHeight(33) + 10;

        for (int i = this.menuTop + this.pageOffset; i < mainMenuItems.length; ) {
            // Each item first moves down fontHeight + 3, so the first one sits that far below the
            // title's lower edge plus 10.
            y += (fontHeight + 3);
            if (y > this.screenHeight - fontHeight) {
                break;
            }
            visibleItems++;
            if (this.cursor == i) {
                clipTop = y + 1 + 4;
                // The bars sit 15 pixels outside a width estimated from charWidth plus 10; e.g.
                // charWidth 12 and a 4-character label give 58, so on a 176-wide screen left is 59
                // - 15 = 44 and right is 44 + 30 + 58 = 132.
                int strWidth = this.charWidth * mainMenuItems[i].length() + 10;
                clipLeft = (this.screenWidth - strWidth) / 2 - 15;
                clipRight = clipLeft + 30 + strWidth;

                GameUtil.drawOutlinedString(g, mainMenuItems[ i], this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x00FF00);
            } else {
                GameUtil.drawOutlinedString(g, mainMenuItems[ i], this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
            }
            i++;
        }
        // If the cursor is not among the drawn items, both bars keep the zero values set above.
        this.leftMenuBar.posX = clipLeft << VIEW_SHIFT;
        this.leftMenuBar.posY = clipTop << VIEW_SHIFT;
        this.rightMenuBar.posX = clipRight << VIEW_SHIFT;
        this.rightMenuBar.posY = clipTop << VIEW_SHIFT;
        this.leftMenuBar.draw(g, 0, 0);
        this.rightMenuBar.draw(g, 0, 0);
        this.leftMenuBar.update();
        this.rightMenuBar.update();

        // Input is handled after drawing, so visibleItems is up to date for the scroll checks.
        handleMenuKey();
    }

    public void drawClearConfirm(Graphics g) {
        GameUtil.drawLabels(g, GameWorld.panelSheet, this.dialogButtons[0], this.dialogButtons[1]);
        GameUtil.drawOutlinedString(g, "确认清空记录？", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        // 提示是否清空原来记录
        int action = pollKey();
        // The left soft key confirms: the records are cleared and level 0 loads. The right soft
        // key returns to the menu.
        if (action == KEY_SOFT_LEFT) {
            // Starting over always loads level 0, whatever record value 0 held before the records
            // are reset below.
            this.currentLevel = 0;
            if (this.loader == null) {
                this.loader = TimedCaller.create(this, TRANSITION_START_LEVEL);
            } else {
                this.loader.setType(TRANSITION_START_LEVEL);
            }
            this.loader.trigger();
            this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                      7);
            this.screenState = SCREEN_LOADING;
            GameUtil.resetRecords();
            GameWorld.loadSettings();
        } else if (action == KEY_SOFT_RIGHT) {
            this.enterMenu(this.menuTop, this.cursor);
        }
    }

    /**
     * Shows the no-save message with both soft key labels empty, then returns to the menu once
     * frameCounter reaches 12 after handleMenuKey zeroed it.
     */
    public void drawNoRecord(Graphics g) {
        GameUtil.drawLabels(g, GameWorld.panelSheet, null, null);
        GameUtil.drawOutlinedString(g, "无存档", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0x0837FF, 0x90FFFB);
        if (this.frameCounter >= 12) {
            this.enterMenu(this.menuTop, this.cursor);
        }
    }

    /**
     * Same walk as drawLoading, but here the transitioning flag comes from startLevel and the next
     * screen is play.
     */
    public void drawLoadingScreen(Graphics g) {
        GameUtil.clearScreen(g);
        GameUtil.drawOutlinedString(g, "加载数据中", this.screenWidth / 2, (this.loadingSprite.posY >> VIEW_SHIFT) - this.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, 0x0837FF, 0x90FFFB);

        this.loadingSprite.draw(g, 0, 0);
        this.loadingSprite.update();

        if (this.loadingSprite.posX > this.screenWidth + 5 << VIEW_SHIFT) {
            if (this.transitioning) {
                this.transitioning = false;
                // 进入游戏
                this.screenState = SCREEN_PLAYING;
            } else {
                this.loadingSprite.initAt(-5, this.screenHeight * 6 / 8,
                                          7);
            }
        }
    }
}
