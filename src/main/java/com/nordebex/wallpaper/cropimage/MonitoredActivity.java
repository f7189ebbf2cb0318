/*
 * Keeps a list of lifecycle listeners and calls each one after the platform's onStart, onStop and
 * onDestroy have run. This lets an object tied to the screen, such as a background job's progress
 * dialog, show, hide or drop itself along with the screen. A listener is added at most once and
 * removed by equality.
 */
package com.nordebex.wallpaper.cropimage;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells registered listeners when it starts, stops and is destroyed, so a
 * background job's progress dialog can follow it.
 */
public class MonitoredActivity extends Activity {

	/**
	 * Holds each listener at most once, because addLifeCycleListener checks contains before
	 * adding.
	 */
	private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

	public interface LifeCycleListener {
		void onActivityStarted(MonitoredActivity activity);

		void onActivityStopped(MonitoredActivity activity);

		void onActivityDestroyed(MonitoredActivity activity);
	}

	public void addLifeCycleListener(LifeCycleListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Iterates over a copy, so a listener that removes itself during the call does not break
		// the loop with a ConcurrentModificationException. The job cleanup does exactly that on
		// destroy.
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(mListeners)) {
			l.onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(mListeners)) {
			l.onActivityStopped(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(mListeners)) {
			l.onActivityDestroyed(this);
		}
	}
}
