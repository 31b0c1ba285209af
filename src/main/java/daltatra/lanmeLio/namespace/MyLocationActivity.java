/*
 * On creation, fills the latitude, longitude and altitude fields once from
 * LocationEngine.Location, or with a not-available string when there is no location. Nothing
 * updates the fields afterwards. The button only finishes the activity.
 */
package daltatra.lanmeLio.namespace;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import lanmeLio.namespace.common.engines.LocationEngine;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class MyLocationActivity extends BaseActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylocation_activity);
		
		if (LocationEngine.Location!=null)
		{
			// When CoordinateType is true, coordinates use Location.convert in
			// degrees:minutes:seconds, so 40.5 becomes 40 degrees, 30 minutes, 0 seconds.
			// Otherwise they are plain decimal text.
			if (LocationEngine.CoordinateType)
			{
				((EditText) findViewById(R.id.editTextLat)).setText(Location.convert(LocationEngine.Location.getLatitude(), Location.FORMAT_SECONDS));
				((EditText) findViewById(R.id.editTextLon)).setText(Location.convert(LocationEngine.Location.getLongitude(), Location.FORMAT_SECONDS));
			}
			else
			{
				((EditText) findViewById(R.id.editTextLat)).setText(((Double) LocationEngine.Location.getLatitude()).toString());
				((EditText) findViewById(R.id.editTextLon)).setText(((Double) LocationEngine.Location.getLongitude()).toString());
			}
			((EditText) findViewById(R.id.editTextAlt)).setText(((Integer) (int) LocationEngine.Location.getAltitude()).toString());
		}
		else
		{
			((EditText) findViewById(R.id.editTextLat)).setText(getString(R.string.app_main_location_notavaliable));
			((EditText) findViewById(R.id.editTextLon)).setText(getString(R.string.app_main_location_notavaliable));
			((EditText) findViewById(R.id.editTextAlt)).setText(getString(R.string.app_main_location_notavaliable));
		}
		findViewById(R.id.buttonRefreshBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
	}
}
