/*
 * Contract for MVP activities: a presenter arrives through initializePresenter, and the activity
 * lifecycle callbacks are exposed as public methods.
 */
package daltatra.lanmeLio.namespace.interfaces.views;

import android.content.Context;
import android.os.Bundle;

import daltatra.lanmeLio.namespace.interfaces.presenters.BasePresenter;

public interface IBaseActivity {
	public void initializePresenter(BasePresenter presenter);

	public void onCreate(Bundle savedInstanceState);

	public void onResume();

	public void onPause();

	public void onDestroy();

	public void attachBaseContext(Context newBase);

}
