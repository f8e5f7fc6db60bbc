package app.threadpool;

/**
 * 定义了线程池中要执行的任务的接口，继承自java.lang.Runnable
 * 
 */
public interface Task extends Runnable {
    /**
     * 返回此任务做好运行的准备了吗？这种方法可以用来限制任务的运行。
     * 返回false时工作线程跳过此任务的运行。
     * 
     * @return 返回true如果任务准备运行，否则返回false
     */
    public boolean canRun();

    /**
     * 返回此任务是否是长任务？
     * 
     * @return 返回true如果是长任务，否则返回false
     */
    public boolean isLongTask();

    /**
     * 返回此任务的线程池名称
     * 
     * @return 线程池名称
     */
    public String getPoolName();

    /**
     * 返回此任务的分类名称
     * 
     * @return 说明此任务的分类名称
     */
    public String getCategory();

    /**
     * 执行此任务
     */
    public void run();

    /**
     * 取消此任务
     */
    public void cancel();
}
