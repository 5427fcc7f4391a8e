/*
 * Loads packed sprite sheets, each a list of frame rectangles plus one or more images, and caches
 * them by id in a ten-entry static table. Marks control release: clearCacheMarks sets every mark
 * except 1 to 0, loadSheet and markCache mark again the sheets still wanted, and releaseUnused
 * disposes those still at 0, so the three are called in that order. drawFrame clips to one frame's
 * rectangle and draws that region of one image.
 */
package app.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private int    imageWidth, imageHeight;
    private short    frameCount;
    public short    imageCount;
    private short[]  regionX;
    private short[]  regionY;
    private short[]  regionWidth;
    private short[]  regionHeight;
    /**
     * Indexed by sheet id, so ids run from 0 to 9.
     */
    private static SpriteSheet[] cache = new SpriteSheet[10];
    /**
     * 0 means releasable and 1 permanent; other values survive releaseUnused until clearCacheMarks
     * zeroes them.
     */
    private static int[]       cacheMarks = new int[10];
    private short    tileSize;
    private Image  currentImage;
    private Image[] images;

    private SpriteSheet() {}

    /**
     * Leaves the clip set to the frame's rectangle, so later drawing must reset it; transform 0
     * draws the region unrotated.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int image) {
        int width = regionWidth[frame];
        int height = regionHeight[frame];
        currentImage = images[image];
        g.setClip(x, y, width, height);
        g.drawRegion(currentImage, regionX[frame], regionY[frame], width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void clearCacheMarks() {
        for (int i = 0; i < cacheMarks.length; i++)
            if (cacheMarks[i] != 1) cacheMarks[i] = 0;
    }

    public static void releaseUnused() {
        for (int i = 0; i < cacheMarks.length; i++) {
            if (cacheMarks[i] == 0 && cache[i] != null) {
                cache[i].dispose();
                cache[i] = null;
                cacheMarks[i] = 0;
            }
        }
    }

    /**
     * Drops regions and images; only releaseUnused calls it here, and it also removes the sheet
     * from the cache.
     */
    public void dispose() {
        regionX = null; regionY = null; regionWidth = null; regionHeight = null;
        currentImage = null;
        for (int i = 0; i < images.length; i++) images[i] = null;
        images = null;
    }

    public final int getFrameCount()          { return frameCount; }
    public final int getRegionWidth(int f)   { return regionWidth[f]; }
    public final int getRegionHeight(int f)  { return regionHeight[f]; }

    // a mark of 1 is permanent and is never overwritten
    public static void markCache(int id, int flag) {
        if (cacheMarks[id] != 1)
            cacheMarks[id] = flag;
    }

    /**
     * Returns a cached sheet with its mark updated; otherwise it parses and caches a new sheet, or
     * returns null on any error without caching.
     */
    public static SpriteSheet loadSheet(int id, int flag) {
        if (cache[id] != null) {
            markCache(id, flag);
            return cache[id];
        }
        SpriteSheet sheet = new SpriteSheet();
        try {
            String imagePath;
            // Sheet 4 always comes from the level1 resources; the others come from the current
            // level's path.
            if (id == 4) {
                imagePath = "/res/level1/t.bin";
            } else {
                imagePath = GameMIDlet.getLevelPath("/t.bin");
            }
            InputStream in = GameUtil.openResourceAt(imagePath, id);
            GameUtil.readByte(in);
            sheet.tileSize = GameUtil.readByte(in);
            sheet.frameCount = GameUtil.readShort(in);
            sheet.regionX = new short[sheet.frameCount];
            sheet.regionY = new short[sheet.frameCount];
            sheet.regionWidth = new short[sheet.frameCount];
            sheet.regionHeight = new short[sheet.frameCount];
            for (int f = 0; f < sheet.frameCount; f++) {
                sheet.regionX[f] = GameUtil.readShort(in);
                sheet.regionY[f] = GameUtil.readShort(in);
                sheet.regionWidth[f] = GameUtil.readByte(in);
                // Sizes are unsigned bytes, so -56 read as a signed byte becomes 200.
                if (sheet.regionWidth[f] < 0) sheet.regionWidth[f] += 256;
                sheet.regionHeight[f] = GameUtil.readByte(in);
                if (sheet.regionHeight[f] < 0) sheet.regionHeight[f] += 256;
            }
            sheet.imageCount = GameUtil.readByte(in);
            short splitOffset = 0, splitLength = 0;
            byte[] buf = null;
            sheet.images = new Image[sheet.imageCount];
            // Only multi-image sheets carry a patch offset and length.
            if (sheet.imageCount > 1) {
                splitOffset = GameUtil.readShort(in);
                splitLength = GameUtil.readShort(in);
            }
            String imgBinPath;
            if (id == 4) {
                imgBinPath = "/res/level1/apng.bin";
            } else {
                imgBinPath = GameMIDlet.getLevelPath("/apng.bin");
            }
            byte[] all = GameUtil.loadResourceBytes(imgBinPath, id);
            // Image 0 decodes the base bytes as loaded. Each later image first overwrites
            // splitLength bytes at splitOffset with the next block from this stream, and since
            // every block lands on the same range, each image is the base with only its own block.
            for (int i = 0; i < sheet.imageCount; i++) {
                if (i > 0) {
                    if (buf == null) buf = new byte[splitLength];
                    new DataInputStream(in).readFully(buf);
                    System.arraycopy(buf, 0, all, splitOffset, splitLength);
                }
                sheet.images[i] = Image.createImage(all, 0, all.length);
            }
            in.close();
            all = null;
            buf = null;
            // The sheet's size is taken from the first image.
            sheet.imageWidth = sheet.images[0].getWidth();
            sheet.imageHeight = sheet.images[0].getHeight();
            cache[id] = sheet;
            cacheMarks[id] = flag;
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }
}
