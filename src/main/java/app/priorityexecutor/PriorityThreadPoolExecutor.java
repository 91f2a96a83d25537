/*
 * Thread pool queued through a PriorityTaskQueue. execute passes commands accepted by
 * ExecutorDelegate straight to the pool and wraps all others as PriorityFutureTask through
 * newTaskFor. After each run, afterExecute marks the task finished, records any error and notifies
 * the queue. The create factories supply the queue and a factory of maximum-priority threads, and
 * the constructor starts every core thread at once.
 */
package app.priorityexecutor;

import android.annotation.TargetApi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutor running its tasks as PriorityFutureTask
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor
{
	
	//default thread pool sizes
	private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * On a 4-core device this gives 5 core threads and at most 9 threads.
	 */
	private final static int CORE_POOL_SIZE = CPU_COUNT + 1;
	private final static int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	
	<T extends Runnable & Cancellable & CompletionAware & Prioritized> PriorityThreadPoolExecutor(final int corePoolSize,
			final int maximumPoolSize, final long keepAliveTime,
			final TimeUnit unit,
			final PriorityTaskQueue<T> workQueue,
			final ThreadFactory threadFactory)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, (BlockingQueue) workQueue, threadFactory);
		// Core threads are started now rather than on the first submit.
		prestartAllCoreThreads();
	}
	
	/**
	 * Marks the task as finished and notifies the queue
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void afterExecute(final Runnable r, final Throwable t)
	{
		// The cast requires every executed Runnable to implement CompletionAware. The state is set
		// before the queue is told, so the queue sees the task as finished.
		CompletionAware completionAware = (CompletionAware)r;
		completionAware.setFinished(true);
		completionAware.setError(t);
		getQueue().notifyTaskFinished();
		super.afterExecute(r, t);
	}
	
	@Override
	@TargetApi(9)
	public void execute(final Runnable command)
	{
		// Accepted commands are queued as they are; others get a future wrapper.
		if(ExecutorDelegate.isProperDelegate(command))
		{
			super.execute(command);
		}
		else
			super.execute(newTaskFor(command, (Void)null));
	}
	
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
	{
		return new PriorityFutureTask<T>(runnable, value);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
	{
		return new PriorityFutureTask<T>(callable);
	}
	
	/**
	 * PriorityThreadFactory; spawned threads that reflect the correct priority
	 */
	protected final static class PriorityThreadFactory implements ThreadFactory
	{
		
		private final int priority;
		
		/**
		 * Constructor
		 */
		public PriorityThreadFactory(final int priority)
		{
			this.priority = priority;
		}
		
		@Override
		public Thread newThread(final Runnable r)
		{
			Thread th = new Thread(r);
			th.setPriority(priority);
			th.setName("Queue");
			return th;
		}
	}
	
	/**
	 * Factory method(s)
	 */
	public static PriorityThreadPoolExecutor createDefault()
	{
		return create(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE);
	}
	
	//create with core size and max size
	public static <T extends Runnable & Cancellable & CompletionAware & Prioritized> PriorityThreadPoolExecutor create(final int corePoolSize, final int maximumPoolSize)
	{
		int tPrio = Thread.MAX_PRIORITY;
		// Threads above the core size end after one idle second.
		return new PriorityThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, new PriorityTaskQueue<T>(), new PriorityThreadFactory(tPrio));
	}
	
	/**
	 * Alias of getQueue()
	 */
	@Override
	public PriorityTaskQueue getQueue()
	{
		return (PriorityTaskQueue)super.getQueue();
	}
	
}
