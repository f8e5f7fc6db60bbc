/*
 * Worker thread that keeps asking its pool for a task and running it, and stops when the pool
 * returns null or the worker is cancelled. The previous task is passed back to takeTask so the
 * pool can update its per-task bookkeeping.
 */
package app.threadpool;

/**
 * {@link PoolWorker }是<code>{@link Pool}</code>的工作线程。
 * 它从线程池中取出任务执行它的<code>run</code>方法直到没有新任务为止
 * 
 */
public class PoolWorker extends Thread {
    AbstractPool pool;

    long timeout;

    Task task;

    /**
     * Volatile so that a cancel from another thread is seen by the run loop.
     */
    volatile boolean stopped = false;

    /**
     * The thread is named after the pool name, _WT_ and the index; the pool must be an
     * AbstractPool, as the cast requires.
     */
    PoolWorker(ThreadGroup group, Pool pool, long timeout, int index) {
        super(group, pool.getName() + "_WT_" + index);
        this.pool = (AbstractPool) pool;
        this.timeout = timeout;
        this.task = null;
    }

    public Task getTask() {
        return task;
    }

    void cancel() {
        stopped = true;
        if (task != null) {
            task.cancel();
        }
    }

    public void run() {
        task = pool.takeTask(this, timeout, task);
        while (task != null && !stopped) {
            // 执行任务，如果有异常则调用线程组的异常处理代码
            if (task.canRun()) {
                try {
                    task.run();
                } catch (Throwable tt) {
                    // Any throwable goes to the thread group, so one failing task does not end the
                    // worker.
                    this.getThreadGroup().uncaughtException(this, tt);
                }
            }

            // 继续取下一个任务
            if (!stopped) {
                // Checked again because cancel may arrive while the task runs; a cancelled worker
                // ends without taking another task.
                task = pool.takeTask(this, timeout, task);
            }
        }
    }
}
