/*
 * Shared presenter base that installs a process-wide uncaught exception handler, gets the
 * application's analytics tracker, reports a screen view on each resume and sends events on
 * request. isViewEnabled starts true and turns false in onDestroy, and subclasses check it before
 * touching their view.
 */
package daltatra.lanmeLio.namespace.mvp.presenters;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lanmeLio.namespace.common.util.ExceptionHandler;

import daltatra.lanmeLio.namespace.WSApplication;
import daltatra.lanmeLio.namespace.interfaces.presenters.BasePresenter;

public class BasePresenterImpl implements BasePresenter {

	private final Context context;
	private Tracker gaTracker;
	boolean isViewEnabled;

	public BasePresenterImpl(Context context) {
		this.context = context;
		this.isViewEnabled = true;

		// Setup the handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				context));

		// If the tracker cannot be obtained, gaTracker stays null; onResume and sendGAEvent then
		// fail inside their own try blocks and send nothing.
		try {
			gaTracker = WSApplication.getApplication()
					.getDefaultTracker();
		} catch (Exception e) {
		}

	}

	Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		try {
			gaTracker.setScreenName(context.getClass().getCanonicalName());
			gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		this.isViewEnabled = false;
	}

	@Override
	public void sendGAEvent(String category, String action) {
		try {
			gaTracker.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).build());
		} catch (Exception e) {
		}
	}
}
