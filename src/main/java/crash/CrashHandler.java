package crash;

import com.zenvira.library.Log;

/**
 * Logs an uncaught exception (so it lands in the app's log files too) and hands it on to the
 * handler that was installed before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.exception("CrashHandler", "Uncaught exception in thread " + thread.getName(), ex);
		if(previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
