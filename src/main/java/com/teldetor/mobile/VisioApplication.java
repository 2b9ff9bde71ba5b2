package com.teldetor.mobile;

import android.app.Application;

/**
 * Class responsible to handle uncaught exception
 */
public class VisioApplication extends Application implements Thread.UncaughtExceptionHandler {
	/**
	 * Default exception handler
	 */
	private Thread.UncaughtExceptionHandler mOldHandler;
	/**
	 * The method to be called on initialization
	 */
	@Override
	public void onCreate() {
		// parent
		super.onCreate();
		// get old uncaught exception handler
		mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// replace the default uncaught exception handler
	    Thread.setDefaultUncaughtExceptionHandler(this);
	}
	/**
	 * Called on uncaught exception
	 * @param thread thread
	 * @param e exception
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// Only logs. The previous handler is not called here, so the process is not ended by this
		// path.
		Log.c(e);
	}
	/**
	 * The method to be called to terminate the application (call the old handler)
	 */
	public void terminateApplication() {
		// Does nothing unless both a previous handler and a recorded thread exist. The previous
		// handler normally ends the process on Android.
		if (mOldHandler != null && Log.criticalErrorThread != null) {
			mOldHandler.uncaughtException(Log.criticalErrorThread, new Exception("Application requested to be terminated"));
		}
	}
	/**
	 * The method to be called to terminate the application with the given exception (call the old handler)
	 * @param e the exception
	 */
	public void terminateApplication(Throwable e) {
		if (mOldHandler != null && Log.criticalErrorThread != null) {
			mOldHandler.uncaughtException(Log.criticalErrorThread, e);
		}
	}
}
