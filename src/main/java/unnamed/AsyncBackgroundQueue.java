/*
 * Runs submitted tasks one at a time on a background thread that exists only while work is
 * pending. enqueue adds a task and starts a worker if none is running. The worker drains the queue
 * and clears its own reference when it finds the queue empty. Both steps lock this object, so a
 * task added just as the worker exits still gets a new thread.
 */
package unnamed;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncBackgroundQueue {

	private Thread worker;
	private Queue tasks;
	/**
	 * Used only as the tracing class for this queue's trace messages.
	 */
	private int priority;
	private String name;

	public AsyncBackgroundQueue(String name, int priority) {

		this.priority = priority;
		this.name = name;

		worker = null;
		tasks = new ConcurrentLinkedQueue<Runnable>();
	}

	private void startWorker() {

		if (worker == null) {
			if (Tracing.isClassEnabled(priority)) {
				Tracing.TRACE(
						priority,
						4,
						"creating worker thread for ASyncBackgroundQueue '"
								+ name + "'...");
			}

			worker = new Thread(new Runnable() {
				
				@Override
				public void run() {

					Runnable task;

					synchronized (AsyncBackgroundQueue.this) {
						task = (Runnable) tasks.poll();
					}
					while (task != null) {
						// Tasks run outside the lock, so a task can call enqueue without blocking
						// on it.
						task.run();

						synchronized (AsyncBackgroundQueue.this) {
							task = (Runnable) tasks.poll();
							if (task == null)
								worker = null;
						}
					}

					if (Tracing.isClassEnabled(priority)) {
						Tracing.TRACE(
								priority,
								4,
								"finishing worker thread for ASyncBackgroundQueue '"
										+ name + "'...");
					}
				}
			}, name);

			worker.start();
		}
	}

	// can either be run on main thread or on background thread
	public void enqueue(Runnable task) {

		synchronized (this) {
			tasks.add(task);

			if (Tracing.isClassEnabled(priority)) {
				Tracing.TRACE(priority, 4,
						"added runnable to ASyncBackgroundQueue '" + name
								+ "' resulting in a queue of length "
								+ tasks.size());
			}

			startWorker();
		}
	}
}
