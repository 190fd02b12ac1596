/*
 * Runs performRequest on a worker thread, then posts notifyCompleted to the thread that called
 * execute, unless cancel was called by the time that post runs.
 */
package biz.ixdebex.ads.http;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncCommand extends BaseCommand {
	protected boolean cancelled = false;
	protected int priority = -1;

	public AsyncCommand() {
	}

	public abstract void performRequest();

	/**
	 * Only sets the flag. A running performRequest keeps going, and the flag is checked when the
	 * result is posted.
	 */
	public void cancel() {
		if (cancelled) {
			return;
		}

		synchronized(this) {
			cancelled = true;
		}
	}

	Handler handler;
	public void execute() {

		// new Handler() binds to the calling thread's Looper, so execute must be called from a
		// thread that has one, such as the main thread.
		handler = new Handler();

		ExecutorService es = Executors.newFixedThreadPool(10);
		es.execute(new Runnable() {
			public void run() {
				// -1 keeps the worker thread's default priority.
				if (priority != -1) {
					Thread.currentThread().setPriority(priority);
				}

				performRequest();
				handler.post(new Runnable() {
					public void run() {
						if(!cancelled){
							notifyCompleted();
						}
					}
				});
			}
		});
		// Lets the pool's thread end once its single task finishes.
		es.shutdown();

	}
}
