package app.game;

/**
 * 游戏内部接口，定义了特定事件的回调方法。
 */

public interface ViewportListener {
    /**
     * Called from TimedCaller's thread with the transition type it was given; arg is always 0.
     */
    void onTransition(int type, int arg);
}
