package com.bravivo.Jafarcompletetafsiroffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running. The owner starts it by posting
 * task to handler and setting running.
 */
public class BlinkController {
	public boolean running = false;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final int interval = 500;
	public final Runnable task;

	public BlinkController(final Runnable blinkTask) {
		task = new Runnable() {
			@Override
			public void run() {
				blinkTask.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	/** Stops the repeats; a post still pending is removed. */
	public void stop() {
		handler.removeCallbacks(task);
		running = false;
	}
}
