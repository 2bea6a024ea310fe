/*
 * Runs tasks on the Android main looper, inline when already on the main thread and otherwise
 * posted through a Handler. setPosted tells each task which path was taken.
 */
package unnamed;

public class MainThreadUtils {

	public abstract static class MainThreadTask implements Runnable {

		@Override
		public void run() {

			execute();
		}

		public void setPosted(boolean posted) {

		}

		public abstract void execute();
	}

	public static void runOnMainThread(MainThreadTask task) {

		if (Thread.currentThread() == android.os.Looper.getMainLooper()
				.getThread()) {
			task.setPosted(false);
			task.run();
		} else {
			task.setPosted(true);
			new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
		}
	}

	public static void runOnMainThreadDelayed(MainThreadTask task, long delay) {

		if (Thread.currentThread() == android.os.Looper.getMainLooper()
				.getThread()) {
			task.setPosted(false);
			// On the main thread, new Handler() binds to the main looper as well, so the task is
			// still queued even though setPosted receives false.
			new android.os.Handler().postDelayed(task, delay);
		} else {
			task.setPosted(true);
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(task,
					delay);
		}
	}

}
