/*
 * Abstract subscriber that looks up pools by name and routes submitted tasks to them.
 */
package app.threadpool;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;

public abstract class ManagedPool extends AbstractSubscriber {
    public abstract String[] getPoolNames();

    public abstract Pool getPool(String name);

    /**
     * 提交任务
     * 
     * @param task
     */
    public abstract void submit(Task task);
}
