/*
 * Runs submitted tasks on PoolWorker threads that pull from an unbounded blocking queue. submit
 * enqueues a task, may start extra workers when none is idle and the backlog exceeds the
 * threshold, then wakes every waiting worker. takeTask is the worker side: it parks idle workers
 * on this object's monitor until work arrives or the pool shuts down. The two sides share state
 * through atomics: idleCount counts parked workers and workers holds those running a task.
 * adjustPool, called periodically from outside, adds one worker when tasks wait but none has been
 * taken since the previous call.
 */
package app.threadpool;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.Iterator;

import macaddress.MessageList;

/**
 * 线程池实现类，此类设计为<code>ManagedPool</code>服务使用，
 * 不提供线程调度和创建任务。
 * 
 */
public class ConcurrentPool extends AbstractPool {
    String name;

    ThreadGroup group;

    int minThreads;

    int maxThreads;

    int priority;

    long idleTimeout;

    int queueThreshold;

    int additionThreads;

    /**
     * Holds newly started workers and workers running a task; a worker leaves it on entering
     * takeTask and rejoins when it gets a task, so idle threads are counted only through
     * idleCount.
     */
    MessageList workers = new MessageList();

    /**
     * Number of workers parked in takeTask; submit and adjustPool read it to decide whether to
     * grow the pool.
     */
    AtomicInteger idleCount = new AtomicInteger(0);

    AtomicBoolean shutdownFlag = new AtomicBoolean(false);

    /**
     * Time of the latest takeTask return; adjustPool compares it with lastGatherTime.
     */
    AtomicLong lastTaskTime = new AtomicLong(System.currentTimeMillis());

    AtomicLong lastGatherTime = new AtomicLong(System.currentTimeMillis());

    LinkedBlockingQueue queue = new LinkedBlockingQueue();

    /**
     * Source of the worker name suffixes, starting at 1.
     */
    AtomicInteger workerCounter = new AtomicInteger(0);

    // 构造函数
    // name - 线程池的名称
    // minThreads - 最小线程数
    // maxThreads - 最大线程数
    // priority - 此线程池的线程优先级
    // idleTimeout - 允许线程闲置的毫秒数
    // -1为无限制等待
    // queueThreshold - 队列的阀值，没有空闲线程且队列长度超过此值时增加工作线程
    // additionThreads - 每次增加的工作线程数
    public ConcurrentPool(String name, int minThreads, int threads,
            int priority, long idleTimeout, int queueThreshold,
            int additionThreads) {
        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = threads;
        this.priority = priority;
        this.idleTimeout = idleTimeout;
        this.queueThreshold = queueThreshold;
        this.additionThreads = additionThreads;

        group = new ThreadGroup(name);
        group.setMaxPriority(priority);

        //创建并启动工作线程
        for (int i = 0; i < minThreads; i++) {
            // Initial workers get timeout -1, so they wait without limit and are never retired for
            // idleness.
            this.addWorker(-1);
        }
    }

    private void addWorker(long timeout) {
        //新建一个工作线程，将它保存至工作线程数组并启动它
        PoolWorker worker = new PoolWorker(group, this, timeout, this.workerCounter.incrementAndGet());
        this.workers.add(worker);
        worker.start();
    }

    /**
     * 提交任务方法，此方法被<code>ThreadPoolManager</code>调用。
     * 
     * @param task 要提交的任务
     */
    public void submit(Task task) {
        if (shutdownFlag.get()) {
            return;
        }

        // 把任务入队
        this.queue.add(task);

        // 如果没有空闲工作线程且超过队列阀值则增加工作线程
        int qsize = this.queue.size();
        int idle = this.idleCount.get();
        // Idle workers plus those in workers approximates the total thread count.
        int threads = idle + this.workers.size();
        // A maxThreads of zero or less means no upper bound.
        if ((threads < this.maxThreads || this.maxThreads <= 0)
                // 如果没有空闲线程
                && idle <= 0
                // 如果对列长度已经超过阀值
                && qsize > this.queueThreshold) {
            // 计算需要增加的线程数
            int extraThreads;
            if (this.maxThreads <= 0) {
                extraThreads = this.additionThreads;
            } else {
                // Example: maxThreads 10, threads 8 and additionThreads 5 give fullspare 2, so
                // only 2 workers start.
                int fullspare = this.maxThreads - threads;
                extraThreads = (fullspare >= this.additionThreads)
                        ? this.additionThreads : fullspare;
            }

            // 增加工作线程
            for (int i = 0; i < extraThreads; ++i) {
                // Extra workers use idleTimeout, so a worker that waits that long without getting
                // a task returns null and its thread ends.
                this.addWorker(this.idleTimeout);
            }
        }

        // 唤醒所有等待的工作线程
        synchronized (this) {
            this.notifyAll();
        }
    }

    // 从对列中取出任务去执行
    protected Task takeTask(PoolWorker worker, long timeout, Task lastTask) {
        // Removing the worker first means it is counted in workers only while it holds a task.
        this.workers.remove(worker);

        // 如果对列中没有任务且线程池未shutdown，则等待其他任务入列
        if (this.queue.isEmpty() && this.shutdownFlag.get() == false) {
            this.idleCount.incrementAndGet();
            try {
                synchronized (this) {
                    // A timed wait happens only once; woken or timed out, the worker falls through
                    // to poll.
                    if (timeout > 0) {
                        // 等待 timeout时间
                        this.wait(timeout);
                    } else {
                        // 无限期等待
                        while (this.queue.isEmpty()
                                && this.shutdownFlag.get() == false) {
                            this.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
            this.idleCount.decrementAndGet();
        }

        // poll can return null when another woken worker took the task first.
        Task task = (Task) this.queue.poll();
        if (task == null && timeout <= 0 && this.shutdownFlag.get() == false) {
            // Untimed workers retry by recursion until they get a task or the pool shuts down.
            return this.takeTask(worker, timeout, lastTask);
        }
        if (task != null) {
            this.workers.add(worker);
        }
        // Updated even when null is returned.
        this.lastTaskTime.set(System.currentTimeMillis());
        return task;
    }

    // 调整线程池
    protected void adjustPool() {
        // 队列中有任务、没有空闲线程且自上次调整以来没有取出任务时增加一个线程
        int lcount;
        if (this.queue.size() > 0 && this.idleCount.get() <= 0) {
            lcount = this.workers.size();
            if ((this.maxThreads <= 0 || lcount < this.maxThreads)
                    && this.lastTaskTime.get() < this.lastGatherTime.get()) {
                this.addWorker(this.idleTimeout);
            }
        }

        // Marks this call so the next call can tell whether any task was taken in between.
        this.lastGatherTime.set(System.currentTimeMillis());
    }

    /**
     * 线程池关闭，取消所有工作线程并清空内部资源
     */
    public void shutdown() {
        // Set first so that later submit calls drop their tasks and woken workers see the flag and
        // return.
        this.shutdownFlag.set(true);
        Iterator iterator = this.workers.iterator();
        while (iterator.hasNext()) {
            PoolWorker worker = (PoolWorker) iterator.next();
            // Only workers running a task are in workers; idle workers leave through the notifyAll
            // below.
            worker.cancel();
        }
        this.workers.clear();
        // Pending tasks are discarded without running.
        this.queue.clear();
        synchronized (this) {
            this.notifyAll();
        }
    }

    public String getName() {
        return this.name;

    }

    public int getWorkerCount() {
        return this.workers.size();
    }

    public int getActiveCount() {
        // Returns the number of workers waiting in takeTask.
        return this.idleCount.intValue();
    }
}
