package app.face.model;

import app.face.verify.TickReceiver;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Counts remaining down once per second on its own HandlerThread. Its listener is a TickReceiver.
 */
public final class CountdownTimer implements Handler.Callback {
    private int remaining;      // 剩余秒数
    private HandlerThread thread;
    private Handler handler;
    private volatile boolean finished = false;
    private TickListener listener;

    public interface TickListener extends TickReceiver {

    }

    // 构造函数，接受目标秒数和回调
    private CountdownTimer(int maxDelaySecond, TickListener listener) {
        // The first onTick runs synchronously on the creating thread before create returns, and
        // later ones run on CountdownUpdater. create(3) ticks 3, 2, 1, 0 about a second apart and
        // then calls onTimeout. create(0) ticks 0 and finishes inside the constructor.
        this.remaining = maxDelaySecond;
        this.listener = listener;

        // 创建独立线程
        thread = new HandlerThread("CountdownUpdater");
        thread.start();

        // 创建Handler
        handler = new Handler(thread.getLooper(), this);

        // 立即触发第一次更新
        handleMessage(handler.obtainMessage());
    }

    // 停止倒计时
    public final void stop() {
        // Set first so that a message already dequeued does nothing once handleMessage checks the
        // flag.
        finished = true;
        // 移除所有消息
        handler.removeMessages(0);
        handler.removeCallbacks(null);

        // 退出线程
        if (thread != null) {
            thread.quit();
        }
        synchronized (this) {
            // 清除监听器
            listener = null;
        }
    }

    /**
     * Drops queued ticks but leaves the thread running and finished unset, so tick() can resume
     * counting.
     */
    public final void cancelPending() {
        handler.removeMessages(0);
        handler.removeCallbacks(null);
    }

    @Override
    public final synchronized boolean handleMessage(Message msg) {
        // 如果已经停止，不处理消息
        if (finished) return false;

        // 通知监听器当前剩余秒数
        TickListener current = listener;
        if (current != null) {
            current.onTick(remaining);
        }

        // 减少剩余时间
        remaining--;

        // 只有在倒计时未结束时才安排下一次更新
        if (remaining >= 0) {
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // 倒计时结束，完成操作
            finished = true; // 标记完成

            // 通知监听器倒计时结束
            synchronized (this) {
                if (listener != null) {
                    listener.onTimeout();
                }
            }

            // 停止线程
            if (thread != null) thread.quit();

            // 清除监听器
            synchronized (this) {
                listener = null;
            }
        }
        return false;
    }

    // 创建倒计时，传入目标秒数和回调
    public static CountdownTimer create(int maxDelaySecond, TickListener listener) {
        return new CountdownTimer(maxDelaySecond, listener);
    }

    /**
     * Runs on the caller's thread, counts down like a scheduled tick, and queues another delayed
     * tick of its own.
     */
    public final void tick() {
        // 手动触发一次更新
        handleMessage(handler.obtainMessage());
    }
}
