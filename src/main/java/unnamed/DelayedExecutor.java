package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, later: execute and post queue the task behind what the main
 * thread is doing now, postDelayed after the given milliseconds. A task overrides run or execute.
 */
public class DelayedExecutor extends MainThreadUtils {

	public abstract static class DelayedTask extends MainThreadTask {

		@Override
		public void execute() {
		}
	}

	public static void execute(DelayedTask task) {
		post(task);
	}

	public static void post(DelayedTask task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void postDelayed(DelayedTask task, int delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}
}
