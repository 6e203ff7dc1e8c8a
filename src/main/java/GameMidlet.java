import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口 MIDlet - J2ME 手机游戏主类。
 * <p>
 * 负责创建并管理 {@link BattleCanvas} 游戏画布，
 * 处理应用程序的启动、暂停、销毁等生命周期事件。
 * 同时提供全局单例引用以便在多个类之间共享。
 * </p>
 */
public class GameMidlet extends MIDlet {

    /** 全局显示对象 */
    public static Display display = null;
    /** 游戏画布实例 */
    public static BattleCanvas canvas = null;
    /** MIDlet 自身单例引用 */
    private static GameMidlet instance;

    /**
     * 构造函数。
     * <p>
     * 初始化 MIDlet 单例引用，并创建 {@link BattleCanvas} 游戏画布实例。
     * </p>
     */
    public GameMidlet() {
        instance = this;
        // The canvas is built once here, before startApp, and the same instance serves every
        // start.
        canvas = new BattleCanvas(this);
    }

    /**
     * 应用程序启动回调。
     * <p>
     * 将游戏画布设为当前显示内容，并启动画布的运行线程。
     * </p>
     */
    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            // startApp runs again on each resume after a pause, so startThread is reached every
            // time, not only at launch.
            canvas.startThread();
        }
    }

    /**
     * 应用程序暂停回调。
     * <p>
     * 当前实现为空操作。
     * </p>
     */
    protected void pauseApp() {
    }

    /**
     * 应用程序销毁回调。
     * <p>
     * 设置退出标志并等待渲染完成后通知系统销毁。
     * </p>
     *
     * @param unconditional 是否无条件销毁
     */
    protected void destroyApp(boolean unconditional) {
        // 设置游戏画布的退出标志，通知渲染线程停止
        BattleCanvas.exitRequested = true;
        // 等待正在执行的渲染操作完成
        canvas.serviceRepaints();
        // 通知系统本 MIDlet 已销毁
        notifyDestroyed();
    }

    /**
     * 退出游戏。
     * <p>
     * 等同于 {@link #destroyApp(boolean)} 传入 false。
     * </p>
     */
    public void exitGame() {
        // destroyApp never reads its flag, so passing false still ends the MIDlet.
        destroyApp(false);
    }
}
