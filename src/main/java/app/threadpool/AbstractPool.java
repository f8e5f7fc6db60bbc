/*
 * Declares the two hooks that pool workers and the periodic adjuster call into.
 */
package app.threadpool;

/**
 * 线程池抽象基类，负责管理任务的执行
 * 
 */
public abstract class AbstractPool implements Pool {
    protected abstract Task takeTask(PoolWorker worker, long timeout,
            Task lastTask);

    protected abstract void adjustPool();
}
