package daltatra.lanmeLio.namespace;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Activity principal (de un solo panel) con las preferencias de Tracker.
 */
public class TrackerSettingsActivity extends PreferenceActivity {

	/** 
	 * Inicializo el objeto con las preferencias siguiendo los valores en las SharedPreferences y configurando para que al finalizar la activity, las aplique a las mismas. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.trackerpreferences);
	} 

	//#region - Menu Cycle & Eventhandlers

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 must match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, getString(R.string.settings_activity_btnsave));
		menu.add(0, 1, 1, getString(R.string.back));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {  
			case 0:
				setResult(Activity.RESULT_OK);
				finish();
				return true;

			case 1:
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
		}
		// Unknown ids return false so the framework can still handle them.
		return false;
	}

	//#endregion

}
