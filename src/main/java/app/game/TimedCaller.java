package app.game;

/**
 * Calls the listener from its own thread once per trigger. Triggers that arrive before the thread
 * sees the flag merge into a single onTransition(type, 0) call.
 */
public class TimedCaller implements Runnable {
    private volatile ViewportListener target;
    private volatile Thread thread;
    private volatile boolean pending;
    private int type;

    public static TimedCaller create(ViewportListener listener, int transitionType) {
        return new TimedCaller(listener, transitionType);
    }

    private TimedCaller(ViewportListener listener, int transitionType) {
        target = listener;
        type = transitionType;
        pending = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread makes the run loop exit on its next check, and clearing target suppresses
     * any call still pending.
     */
    public void stop() {
        target = null;
        thread = null;
    }

    public void setType(int transitionType) {
        type = transitionType;
    }

    public void trigger() {
        pending = true;
    }

    public void run() {
        try {
            while (thread != null) {
                if (pending) {
                    pending = false;
                    // Read once, so a stop() from another thread cannot clear it between the
                    // check and the call.
                    ViewportListener listener = target;
                    if (listener != null) {
                        listener.onTransition(type, 0);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
