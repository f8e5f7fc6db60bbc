/*
 * Runs submitted tasks on PoolWorker threads, using a growable circular array as the queue and
 * this object's monitor for all coordination. submit enqueues a task, may start extra workers when
 * none is idle and the backlog passes the threshold, then wakes one waiting worker. Workers call
 * takeTask, which waits for work and dequeues from head. The workers set holds started workers and
 * those running a task, longTaskWorkers holds those running a long task, and idleCount counts the
 * waiters. adjustPool, called periodically, adds one worker when tasks wait but none has been
 * taken since the previous call.
 */
package app.threadpool;

import java.util.HashSet;
import java.util.Iterator;

/**
 * 线程池实现类，此类设计为<code>ManagedPool</code>服务使用，
 * 不提供线程调度和创建任务。
 * 
 */
public class SynchronizedPool extends AbstractPool {
    /**
     * The queue starts with this capacity and grows by this amount each time it fills.
     */
    private static final int QUEUE_CHUNK = 200;

    String name;

    ThreadGroup group;

    int minThreads;

    int maxThreads;

    int priority;

    long idleTimeout;

    int queueThreshold;

    int additionThreads;

    HashSet workers = new HashSet();

    HashSet longTaskWorkers = new HashSet();

    int idleCount = 0;

    boolean shutdownFlag = false;

    long lastTaskTime = System.currentTimeMillis();

    long lastGatherTime = System.currentTimeMillis();

    /**
     * Circular buffer: the live entries are the size slots starting at head, wrapping past the end
     * of the array.
     */
    Object[] queue = new Object[QUEUE_CHUNK];

    int head = 0;

    int size = 0;

    int workerSeq = 0;

    // 构造函数
    // name - 线程池的名称
    // minThreads - 最小线程数
    // maxThreads - 最大线程数
    // priority - 此线程池的线程优先级
    // idleTimeout - 允许线程闲置的毫秒数
    // -1为无限制等待
    // queueThreshold - 队列的阀值，没有空闲线程且队列长度超过此值时增加工作线程
    // additionThreads - 每次增加的工作线程数
    public SynchronizedPool(String name, int minThreads, int maxThreads,
            int priority, long idleTimeout, int queueThreshold,
            int additionThreads) {
        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.priority = priority;
        this.idleTimeout = idleTimeout;
        this.queueThreshold = queueThreshold;
        this.additionThreads = additionThreads;

        group = new ThreadGroup(name);
        group.setMaxPriority(priority);

        // 创建并启动工作线程
        synchronized (this) {
            // Holding the monitor keeps the started workers blocked at takeTask until every
            // initial worker has been added to workers.
            for (int i = 0; i < minThreads; i++) {
                addWorker(-1);
            }
        }
    }

    private void addWorker(long timeout) {
        // Wraps to 0 so the increment below gives 1 instead of overflowing; worker names can
        // repeat after that.
        if (this.workerSeq == Integer.MAX_VALUE) {
            this.workerSeq = 0;
        }
        this.workerSeq++;

        // 新建一个工作线程，将它保存至工作线程数组并启动它
        PoolWorker worker = new PoolWorker(group, this, timeout, this.workerSeq);
        this.workers.add(worker);
        worker.start();
    }

    /**
     * 提交任务方法，此方法被<code>ThreadPoolManager</code>调用。
     * 
     * @param task 要提交的任务
     */
    public synchronized void submit(Task task) {
        if (shutdownFlag) {
            return;
        }

        // enqueue the task
        if (size == queue.length) {
            Object[] newq = new Object[queue.length + QUEUE_CHUNK];
            int n = queue.length - head;
            System.arraycopy(queue, head, newq, 0, n);
            if (head != 0) {
                System.arraycopy(queue, 0, newq, n, head);
            }
            queue = newq;
            head = 0;
        }
        queue[(head + size) % queue.length] = task;
        size++;

        // 如果没有空闲工作线程且超过队列阀值则增加工作线程
        int threads = idleCount + workers.size();
        if ((threads < maxThreads || maxThreads <= 0)
                && idleCount <= 0
                && size > queueThreshold) {
            // 计算需要增加的线程数
            int extraThreads;
            if (maxThreads <= 0) {
                extraThreads = additionThreads;
            } else {
                int fullspare = maxThreads - threads;
                // Caps the increase at the room left under maxThreads.
                extraThreads = (fullspare >= additionThreads)
                        ? additionThreads : fullspare;
            }

            // 增加工作线程
            for (int i = 0; i < extraThreads; i++) {
                // New workers read the queue as soon as they start, so they need no notify.
                addWorker(idleTimeout);
            }
        }

        // 唤醒一个等待的工作线程
        if (idleCount > 0) {
            // One task was added, so waking one waiter is enough; when nobody waits the call is
            // skipped.
            notify();
        }

    }

    // 从对列中取出任务去执行
    protected synchronized Task takeTask(PoolWorker worker, long timeout,
            Task $lastTask) {
        workers.remove(worker);

        // 如果上一个任务是长任务，则将工作线程从longTaskWorkers中删除
        if ($lastTask != null && $lastTask.isLongTask()) {
            longTaskWorkers.remove(worker);
        }

        // 如果对列中没有任务且线程池未shutdown，则等待其他任务入列
        if (size == 0 && !shutdownFlag) {
            idleCount++;
            try {
                // A timed wait happens only once; a timed-out worker that finds the queue empty
                // gets null and its thread ends.
                if (timeout > 0) {
                    // 等待 timeout时间
                    wait(timeout);
                } else {
                    // 一直等待直到有任务
                    do {
                        // The loop re-waits when a worker wakes to an empty queue, as happens when
                        // another worker got the task first.
                        wait();
                    } while (size == 0 && !shutdownFlag);
                }
            } catch (InterruptedException e) {
            }
            idleCount--;
        }

        Task task = null;
        // 如果线程池shutdown则退出。
        if (!shutdownFlag && size != 0) {
            // dequeue the task
            task = (Task) queue[head];
            // Clearing the slot drops the queue's reference to the task.
            queue[head] = null;
            head++;
            size--;
            if (head == queue.length) {
                head = 0;
            }

            // 记录正在运行任务的工作线程
            workers.add(worker);
            if (task.isLongTask()) {
                // The mark stays until this worker's next takeTask call removes it.
                longTaskWorkers.add(worker);
            }
            lastTaskTime = System.currentTimeMillis();
        }
        return task;
    }

    // 调整线程池
    protected void adjustPool() {
        // 队列中有任务、没有空闲线程且自上次调整以来没有取出任务时增加一个线程
        int lcount;
        if (size > 0 && idleCount <= 0) {
            lcount = workers.size();
            if ((maxThreads <= 0 || lcount < maxThreads)
                    && lastTaskTime < lastGatherTime) {
                // addWorker changes workers, which the other methods guard with this monitor.
                synchronized (this) {
                    addWorker(idleTimeout);
                }
            }
        }

        lastGatherTime = System.currentTimeMillis();
    }

    /**
     * 线程池关闭，取消所有工作线程并唤醒等待的线程
     */
    public synchronized void shutdown() {
        shutdownFlag = true;
        Iterator it = workers.iterator();
        while (it.hasNext()) {
            PoolWorker worker = (PoolWorker) it.next();
            // Only workers in workers are cancelled; waiters are woken by notifyAll below and
            // return null because shutdownFlag is set.
            worker.cancel();
        }
        workers.clear();
        this.notifyAll();
    }

    public String getName() {
        return name;
    }

    public synchronized int getWorkerCount() {
        return this.workers.size();
    }

    /**
     * Returns the number of workers waiting in takeTask.
     */
    public synchronized int getActiveCount() {
        return idleCount;
    }
}
