package biz.ixdebex.ads.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A Handler-driven countdown. pause keeps the remaining time, and resume restarts from it with a
 * fresh deadline.
 */
public abstract class CountdownTimer {

	/**
	 * elapsedRealtime() value at which the countdown ends.
	 */
	private long deadline;

	private long pausedRemaining;

	private final long initialInterval;

	private long interval;

	private boolean autoStart;

	private final long tickInterval;

	 
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Locks the timer so a step cannot interleave with the synchronized start.
			synchronized (CountdownTimer.this) {
				final long millisLeft = getRemaining();

				if (millisLeft <= 0) {
					cancel();
					onFinish();
				} else if (millisLeft < tickInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(1), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// take into account user's onTick taking time to
					// execute
					long delay = lastTickStart + tickInterval - SystemClock.elapsedRealtime();

					// special case: user's onTick took more than tickInterval to
					// complete, skip to next interval
					while (delay < 0)
						delay += tickInterval;

					sendMessageDelayed(obtainMessage(1), delay);
				}
			}
		}
	};

	// ////////////////////////////////////////////////////////////////
	// constructor
	// ////////////////////////////////////////////////////////////////

	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to #start
	 *            until the countdown is done and onFinish is called.
	 * @param tickInterval
	 *            The interval along the way to receive onTick callbacks.
	 */
	public CountdownTimer(long millisInFuture, long tickInterval, boolean autoStart) {
		this.interval = millisInFuture;
		this.initialInterval = this.interval;
		this.tickInterval = tickInterval;
		this.autoStart = autoStart;
	}

	/**
	 * Callback fired on regular interval.
	 * 
	 * @param millisUntilFinished
	 *            The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();

	/**
	 * Cancel request for a delay callback .
	 */
	public final void cancel() {
		handler.removeMessages(1);
	}

	/**
	 * Start the countdown.
	 */
	public synchronized final CountdownTimer start() {
		// A restart drops the running chain and counts the whole duration again.
		cancel();
		interval = initialInterval;
		// A non-positive duration finishes at once, without any tick.
		if (interval <= 0) {
			onFinish();
		} else 
			pausedRemaining = interval;
		// Without autoStart, the countdown waits for an explicit resume.
		if (autoStart) {
			resume();
		}
		return this;
	}

	public final void pause() {
		// A second pause keeps the first stored remainder.
		if (!hasPausedTime()) {
			this.pausedRemaining = getRemaining();
			cancel();
		}
	}

	public final void resume() {
		if (hasPausedTime()) {
			interval = pausedRemaining;
			// Measured on elapsedRealtime, so wall-clock changes do not shift the deadline.
			deadline = SystemClock.elapsedRealtime() + interval;
			handler.sendMessage(handler.obtainMessage(1));
			// Clearing this switches getRemaining to deadline arithmetic.
			pausedRemaining = 0;
		}
	}

	public final long getRemaining() {
		if (hasPausedTime())
			return pausedRemaining;
		// time left until the deadline
		long millis = deadline - SystemClock.elapsedRealtime();
		// return 0, once remaining milli seconds comes to negative
		// value
		if (millis < 0) {
			return 0;
		}
		// else return remaining milli seconds as is
		return millis;
	}

	public final long getInitialInterval() {
		return initialInterval;
	}

	/**
	 * A zero value means running, finished or never started.
	 */
	private boolean hasPausedTime() {
		return pausedRemaining > 0;
	}
}
