/*
 * Runs the game as a MIDlet: the constructor creates the GameScreen canvas, takes the Display and
 * starts a thread that repaints the canvas, and the lifecycle methods show the canvas, pass pauses
 * on to it, or clear it. The static canvas field is shared with that thread, and setting it to
 * null ends the repaint loop. getLevelPath picks a resource folder from the screen's density
 * level.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet instance;
    static Display display;
    static volatile GameScreen canvas;

    public GameMIDlet() {
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        new Thread(this).start();
        instance = this;
    }

    /**
     * Prepends the folder for the current density, so "/a.bin" becomes "/res/level1/a.bin" at high
     * or medium density and "/res/level3/a.bin" at low density.
     */
    public static final String getLevelPath(String fileName) {
        String basePath = null;
        switch (GameScreen.densityLevel) {
            case GameScreen.DENSITY_HIGH:
            case GameScreen.DENSITY_MEDIUM: {
                basePath = "/res/level1";
                break;
            }
            case GameScreen.DENSITY_LOW: {
                basePath = "/res/level3";
                break;
            }
        }
        return new StringBuffer().append(basePath).append(fileName).toString();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean flag) throws MIDletStateChangeException {
        display.setCurrent(null);
        // ends the repaint thread
        canvas = null;
        notifyDestroyed();
    }

    public void run() {
        try {
            long lastFrameTime = System.currentTimeMillis();

            // repaint at most once every 150 ms, until destroyApp or Exit clears canvas
            while (canvas != null) {
                if (canvas != null && canvas.isNotPainting()) {
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    if (elapsed < 150L) {
                        // Sleeps only for the rest of the 150 ms; 40 ms after the last repaint it
                        // waits 110 ms.
                        Thread.sleep(150L - elapsed);
                    }
                    canvas.repaint();
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
        }
    }
}
