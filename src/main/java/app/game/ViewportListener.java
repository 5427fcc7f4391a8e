package app.game;

/**
 * 游戏内部接口，定义了特定事件的回调方法。
 */

public interface ViewportListener {
    /**
     * Called with the new horizontal and vertical scroll offsets.
     */
    void onViewportChanged(int sx, int sy);
}
