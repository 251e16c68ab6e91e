/*
 * Runs a task repeatedly, or once, on a Handler's thread at a fixed interval in milliseconds.
 * start posts tick after one interval. Each tick posts the task and reposts itself while running
 * is set, so stop only has to clear the flag and remove any pending posts.
 */
package com.b.a.image;

import android.os.Handler;
import android.util.Log;

public class RepeatingTimer
{
	private Handler handler;

	private Runnable task;

	private int interval;

	private boolean running = false;

	// When set, the task runs only once and the timer then stops
	private boolean runOnce = false;

	public RepeatingTimer(Handler handler, Runnable task, int interval)
	{
		this.handler = handler;
		this.task = task;
		this.interval = interval;
	}

	public RepeatingTimer(Runnable task, int interval, boolean runOnce)
	{
		// new Handler() binds to the calling thread's looper, so this constructor needs a looper
		// thread.
		this(new Handler(), task, interval);
		this.runOnce = runOnce;
	}


	private Runnable tick = new Runnable() {
		public void run()
		{
			if (running) {
				handler.post(task);
				if (runOnce) {
					running = false;
				} else {
					handler.postDelayed(tick, interval);
				}
			}
		}
	};

	public void start()
	{
		if (!running) {
			// An interval below 1 ms is rejected with a log, and the timer stays stopped.
			if (interval < 1) {
				PlayerLog.log("timer start - Invalid interval:" + interval, Log.ERROR);
			} else {
				running = true;
				handler.postDelayed(tick, interval);
			}
		}
	}

	public void stop()
	{
		if (running) {
			running = false;
			handler.removeCallbacks(task);
			handler.removeCallbacks(tick);
		}
	}

	public boolean isRunning()
	{
		return running;
	}
}
