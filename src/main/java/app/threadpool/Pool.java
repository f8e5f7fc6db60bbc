package app.threadpool;

/**
 * 线程池接口，负责管理任务的执行
 * 
 */
public interface Pool {
	/**
	 * 返回线程池名称
	 * 
	 * @return 线程池名称
	 */
	public String getName();

	/**
	 * 获取目前空闲线程的个数
	 * 
	 * @return 空闲线程个数
	 */
	public int getActiveCount();

	/**
     * 获取目前线程池中正在运行任务的线程个数
     * 
     * @return 正在运行任务的线程数
     */
    public int getWorkerCount();

	/**
	 * 提交任务
	 * 
	 * @param task
	 */
	public void submit(Task task);

	/**
	 * 关闭线程池
	 */
	public void shutdown();
}
