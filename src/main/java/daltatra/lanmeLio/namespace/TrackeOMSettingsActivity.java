package daltatra.lanmeLio.namespace;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.util.Log;

/**
 * Activity principal (de un solo panel) con las preferencias de Offline Maps.<br>
 * Gestiona las siguientes preferencias:
 * <p>
 * <ul>
 * <li>Tipo de mapa a usar
 * <li>Calidad con la que se deben descargar
 * </ul>
 */
public class TrackeOMSettingsActivity extends PreferenceActivity {

	private String selectedMapType;
	private String selectedMapQuality;
	/**
	 * Must be filled before this activity is created, or the map type list gets no entries.
	 * onDestroy clears it and sets it to null when the screen is closed (not when it is only
	 * recreated, as on a rotation), so it has to be filled again before every launch.
	 */
	public static HashMap<String, String> AvailableMaps = null;

	public static final String KEY_PREF_MAPTYPE = "offlineMaps_MapType";
	public static final String KEY_PREF_MAPQUALITY = "offlineMaps_MapQuality";	

	/** 
	 * Inicializo el objeto con las preferencias siguiendo los valores en las SharedPreferences y configurando para que al finalizar la activity, las aplique a las mismas. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);		
			addPreferencesFromResource(R.xml.trackerompreferences);

			selectedMapType = OfflineMapsMgr.GetSelectedMapType();
			selectedMapQuality = "MEDIUM";
			
			LoadFromLocal();
			
			ListPreference mapType = (ListPreference)findPreference(KEY_PREF_MAPTYPE);
			setOfflineMaps_MapType(mapType);
			
			ListPreference mapQuality = (ListPreference)findPreference(KEY_PREF_MAPQUALITY);
			setOfflineMaps_MapQuality(mapQuality);
			
			// The layout must contain textSize and btnRemoveAll. ShowSize and the button lookup
			// find them only after this call.
			setContentView(R.layout.offlinemaps_settings);
			
			ShowSize();
			
			Button btn = (Button) findViewById(R.id.btnRemoveAll);								
			btn.setOnClickListener(new View.OnClickListener() {					
				@Override public void onClick(View v) {					    	
					OfflineMapsMgr.GetInstance().RemoveAllMaps();
					ShowSize();					
				}
			});
			     
		} catch (Exception e) { Log.e("TrackeOMSettingsActivity.onCreate Error: ", e); }
	} 

	//#region - Preferences
	
	private void setOfflineMaps_MapType(ListPreference mapType) {
		if (mapType == null || AvailableMaps == null) return;
		
		mapType.setOnPreferenceChangeListener((preference, newValue) -> {
			selectedMapType = (String)newValue;
			SaveOnLocal();
			OfflineMapsMgr.SetSelectedMapType(selectedMapType, selectedMapQuality);
			return true;
		});
		
		// Keys and values come from the same unmodified map, so index i of both arrays refers to
		// the same entry. The list shows them in HashMap iteration order, not insertion order.
		Set<String> entryValues = AvailableMaps.keySet();
		String[] lentryValues = entryValues.toArray(new String[0]);
		String[] lentries = AvailableMaps.values().toArray(new String[0]);
		
		mapType.setEntries(lentries);
		mapType.setEntryValues(lentryValues);
		
		// If the saved type is not among the keys, no index is set and the list keeps its existing
		// value.
		String selected = OfflineMapsMgr.GetSelectedMapType();
		for (int x=0;x<lentryValues.length;x++) {
			if (selected.equals(lentryValues[x])) {
				mapType.setValueIndex(x);
				break;
			}
		}
	}
	private void setOfflineMaps_MapQuality(ListPreference mapQuality) {
		if (mapQuality == null) return;
		
		mapQuality.setOnPreferenceChangeListener((preference, newValue) -> {
			selectedMapQuality = (String)newValue;
			SaveOnLocal();
			// SetSelectedMapType takes both settings, so a quality change also sends the current
			// map type.
			OfflineMapsMgr.SetSelectedMapType(selectedMapType, selectedMapQuality);
			return true;
		});
	}
	
	//#endregion
	
	private void ShowSize() {
		TextView txt = (TextView) findViewById(R.id.textSize);												
		// Bytes are divided by 1048576 as a float to give megabytes with one decimal, e.g. 5242880
		// bytes shows "5.0".
		txt.setText(getBaseContext().getString(R.string.app_om_dirsize,String.format(Locale.getDefault(),"%.1f",(OfflineMapsMgr.GetInstance().GetSizeInBytes()/1048576f))));
	}
	
	//#region - Menu Cycle & Eventhandlers

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (isFinishing() && AvailableMaps != null) {
        	AvailableMaps.clear();
        	AvailableMaps = null;
        }
	}
	
	//#endregion
	
	//#region - Save / Load
	
	/** Guarda las preferencias en el almacenamiento local */
	private void SaveOnLocal() {
		try {

			SharedPreferences.Editor ed = WSApplication.AppSharedPrefs.edit();

			ed.putString(KEY_PREF_MAPTYPE, selectedMapType);
			ed.putString(KEY_PREF_MAPQUALITY, selectedMapQuality);
			
			// apply() writes in the background without waiting, so a read straight after still
			// sees the new values through the same SharedPreferences object.
			ed.apply();

		} catch (Exception e) { Log.e("SaveOnLocal Error: ", e); }
	}   

	/** Carga las preferencias guardadas en el almacenamiento local */
	public void LoadFromLocal() {
		try {

			selectedMapType = WSApplication.AppSharedPrefs.getString(KEY_PREF_MAPTYPE, selectedMapType);
			selectedMapQuality = WSApplication.AppSharedPrefs.getString(KEY_PREF_MAPQUALITY, selectedMapQuality);
			
		} catch (Exception e) { Log.e("LoadFromLocal Error: ", e); }
	}
	
	//#endregion

}
