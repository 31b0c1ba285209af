/*
 * Runs the camera-overlay summit screen, where the camera preview shows nearby points of interest
 * with a compass and a tappable control panel on top. Location fixes come in from the GPS engine
 * or the route recorder through weak-reference handlers. When a fix is judged better than the
 * current one, it replaces LocationEngine.Location and the visible points are recomputed through
 * ArEngine.UpdateLocation, which then calls back into locationUpdated. Taps on the custom panel
 * are mapped to screen zones that open menus, child activities, zoom, screenshots or manual
 * orientation adjustment. Most state is shared through static fields on Metrics, ArEngine,
 * LocationEngine and OrientationEngine. The isWaitingFromActivity flag decides whether onPause
 * shuts GPS down and finishes the activity.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.UUID;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.orientation.Orientation;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.camera.ScreenShooter;
import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Ascent;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.views.CompassView;
import lanmeLio.namespace.common.views.CustomPanelView;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;

public class GoSummitActivity extends ArActivity {
	
	/**
	 * Static, so it outlives a single activity instance; GetViewReady clears it so each view
	 * set-up can offer one ascent confirmation.
	 */
	private static boolean _showConfirmAscentShowed;
	/**
	 * Also static, and nothing in this class clears either flag once it is set, so the calibration
	 * dialog and the view suggestion appear at most once for the life of the process.
	 */
	private static boolean CalibrateDialogShowed, suggestionShowed;	
	/**
	 * Radius handed to ArEngine.UpdateLocation on every reload of the visible points.
	 */
	private static double DistanceOfView = 50;
	
	/**
	 * Request code for child activities that need no follow-up; onActivityResult has no case for
	 * it.
	 */
	private static final int WAITING_ACTIVITY = 2;
	private static final int PHOTO_ACTIVITY = 4;
	private static final int SUGGEST_ACTIVITY = 5;
	
	/**
	 * Added to linearLayout4 in onCreate; it receives bearing updates in orientationUpdated and
	 * supplies its size and heading for the over-point hit test.
	 */
	private CompassView compassView;
	/**
	 * The custom panel is the only view given onTouchListener, so every tap zone below is measured
	 * in its coordinates.
	 */
	private CustomPanelView customPanelView;	
	
	private AdView adView;
	private long startMillis;
	/**
	 * Keeps LookForBetterLocations from subscribing twice; it is cleared only on the onPause path
	 * that finishes the activity.
	 */
	private boolean _lookingForBetterLocation = false;
	/**
	 * Each method that starts a child activity sets this to true, so the onPause that follows
	 * keeps GPS running and does not finish this screen.
	 */
	private boolean isWaitingFromActivity = false;
	private GpsImproverHandler gpsHandler;
	
	/**
	 * Passes route-recorder location messages back to the activity. The weak reference lets a
	 * finished activity be collected while messages are still queued.
	 */
	static class WsApiHandler extends Handler {
    	private final WeakReference<GoSummitActivity> mThis; 
    	
    	WsApiHandler(GoSummitActivity pThis){
    		mThis = new WeakReference<GoSummitActivity>(pThis);
    	}
    	
    	/**
    	 * Acts only on what == 0, and only while the AR engine is running. Any other message, or
    	 * one that arrives after the activity is gone, is dropped.
    	 */
    	public void handleMessage(Message msg) {
    		GoSummitActivity t = mThis.get();
    		if (t != null && ArEngine.IsRunning)
    		{
    			switch (msg.what)
    			{
	    			case 0:
	    				t.WsApiLocationRecived();
	    				break;
    			}
    		}
    	}    	
    }
	
	/**
	 * Receives screenshot progress from ScreenShooter.DoScreenShoot: what == -1 reports that the
	 * capture has started and what == 0 reports that it has finished.
	 */
	static class PhotoHandler extends Handler {
    	private final WeakReference<GoSummitActivity> mThis; 
    	
    	PhotoHandler(GoSummitActivity pThis){
    		mThis = new WeakReference<GoSummitActivity>(pThis);
    	}
    	
    	public void handleMessage(Message msg){
    		GoSummitActivity t = mThis.get();
    		if (t != null)
    		{
    			switch (msg.what)
    			{
	    			case 0:
	    				t.ShowConfirmWatchPhoto();
	    				break;
	    			case -1:
	    				t.PhotoStarted();
	    				break;
	    			}
    		}
    	}    	
    }
	
	/**
	 * Delivers GPS fixes requested in LookForBetterLocations; msg.what is ignored and every
	 * message triggers a comparison.
	 */
	static class GpsImproverHandler extends Handler {
    	private final WeakReference<GoSummitActivity> mThis; 
    	
    	GpsImproverHandler(GoSummitActivity pThis){
    		mThis = new WeakReference<GoSummitActivity>(pThis);
    	}
    	
    	/**
    	 * Checks GpsEngine.IsEnabled so that fixes arriving after onPause has called DisableGPS
    	 * are dropped.
    	 */
    	public void handleMessage(Message msg) {
    		GoSummitActivity t = mThis.get();
    		if (t != null && GpsEngine.IsEnabled){
    			t.BetterLocationRecived();
    		}
    	}    	
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		try{
	        super.onCreate(savedInstanceState);
	        
	    	// The panel is created here and attached to the layout, so the touch listener and
	    	// later SetText or invalidate calls depend on onCreate having succeeded.
	    	customPanelView = new CustomPanelView(this);
	    	((LinearLayout) findViewById(R.id.linearLayout3)).addView(customPanelView);
			customPanelView.setOnTouchListener(onTouchListener);
	    	
	    	compassView = new CompassView(this);
	    	((LinearLayout) findViewById(R.id.linearLayout4)).addView(compassView);
	        
	        // Sets the window to a 16-bit pixel format. Any failure in this block is only logged,
	        // which can leave the views null.
	        getWindow().setFormat(PixelFormat.RGB_565);
	        
	        // CreateAds runs again in GetViewReady; the null check on adView stops a second banner
	        // from being added.
	        CreateAds();
		}
		catch(Exception ex){
			Log.e("GoSummitActivity onCreate Error: ", ex);
		}
    }
	
	/**
	 * Does nothing when the zoom is unchanged. A request below 2 is treated as un-zoomed: the zoom
	 * becomes 1 and the zoom bar is turned off, so 0 and 1 both land at 1. The ratio is the value
	 * preview.setZoom returns divided by 100, so a return of 150 gives a ZoomRatio of 1.5. The
	 * ratio is left as it was when there is no preview.
	 */
	private void SetCameraZoom(int pZoom){
		if (Metrics.Zoom != pZoom)
		{
			if (pZoom < 2)
			{
				Metrics.IsZoomClicked = false;
				Metrics.Zoom = 1;
			}
			else{
				Metrics.IsZoomClicked = true;
				Metrics.Zoom = pZoom;
			}
			
			if (preview != null)
				Metrics.ZoomRatio = preview.setZoom(Metrics.Zoom) / (float)100;
			
			customPanelView.invalidate();
		}
	}

	/**
	 * Shows an auto-complete box filled from ArEngine.GetPointNames(). Every exit from the dialog
	 * reports to ArEngine.SetSelectedPointOfInterest: a name when the user picks or submits, and
	 * an empty name when the user backs out.
	 */
	private void ShowSearchDialog(){
		final Dialog dialog = new Dialog(this, R.style.SearchDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(getString(R.string.app_searchsummit));
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_dropdown_item_1line, ArEngine.GetPointNames());
		final AutoCompleteTextView atv = new AutoCompleteTextView(this);
		
		// No suggestions appear until the user has typed three characters.
		atv.setThreshold(3);
		atv.setText("");
		atv.setAdapter(adapter);
		// Any of the Go, Send, Search or Next keyboard actions submits the typed text exactly as
		// entered, even if it matches no point name.
		atv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_NEXT)
				{
		            dialog.dismiss();
		            ArEngine.SetSelectedPointOfInterest(atv.getText().toString());
		            return true;
		        }
		        return false;
		    }
		});
		// A picked suggestion is looked up in the adapter by position, so the name sent is exactly
		// as listed.
		atv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int pos, long id){ 
		        dialog.dismiss();
		        ArEngine.SetSelectedPointOfInterest(adapter.getItem(pos).toString());
			}      
		});
		layout.addView(atv);
		
		
		final Button button = new Button(this);
		button.setText(getString(R.string.back));
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				dialog.dismiss();
				ArEngine.SetSelectedPointOfInterest("");
			}		
		});	
		layout.addView(button);
		
		
		// Returns true for every key, so the dialog ignores all keys except Back, which dismisses
		// it like the back button.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        public boolean onKey(DialogInterface pDialog, int keyCode, KeyEvent event){                            
	            if (keyCode == KeyEvent.KEYCODE_BACK){
	            	dialog.dismiss();
	            	ArEngine.SetSelectedPointOfInterest("");
	            }
	            return true;
	        }
	    });
		
		dialog.setContentView(layout);
        dialog.show();
	}
	
	/**
	 * The child activity result comes back as WAITING_ACTIVITY, which only clears the waiting
	 * state in onResume.
	 */
	private void ShowLocation(){
		try{
			isWaitingFromActivity = true;			
			startActivityForResult(new Intent(getBaseContext(), MyLocationActivity.class), WAITING_ACTIVITY);
		}
		catch(Exception ex){
			Log.e("Error on ShowLocation,  ", ex);
		}
	}
		
	/**
	 * SUGGEST_ACTIVITY reloads points only when the suggest screen left a SuggestedPoi in its
	 * static field. Returning from the photo viewer (PHOTO_ACTIVITY) leads straight to the share
	 * prompt.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		try{			
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
			case SUGGEST_ACTIVITY:
				if (SuggestPoiActivity.SuggestedPoi != null)
					reloadVisiblePois();
				break;
			case PHOTO_ACTIVITY:
				ShowSharePhoto();
				break;
			}
		}
		catch(Exception ex){
			Log.e("Error on OnActivityResult,  ", ex);
		}
	}
	
	private void ShowSuggestSummit(){
		try{
			isWaitingFromActivity = true;
			
			// The suggest activity is set up through its static fields before it starts, with the
			// current location as the suggested position.
			SuggestPoiActivity.AutoPublish = true;
			SuggestPoiActivity.location = LocationEngine.Location;
			startActivityForResult(new Intent(getBaseContext(), SuggestPoiActivity.class), SUGGEST_ACTIVITY);
		}
		catch(Exception ex){}
	}
		
	/**
	 * After the flag changes, the panel is redrawn and the AR view is refreshed;
	 * orientationUpdated and the touch and back-key handlers read this flag.
	 */
	private void setIsOnCalibrateMode(boolean pValue){
		OrientationEngine.IsOnCalibrateMode = pValue;
		if (customPanelView != null)
			customPanelView.invalidate();
		ArEngine.RefreshView();
	}
	
	/**
	 * The first call only enters calibrate mode and shows the explanatory dialog. Manual
	 * adjustment starts only on a later call, once CalibrateDialogShowed is true.
	 */
	private void ShowAdjust(){
		try{			
			if (!CalibrateDialogShowed)
			{
				setIsOnCalibrateMode(true);
				ShowCalibrateDialog();
			}
			else{
				Toast.makeText(this, getString(R.string.main_activity_adjuststart), Toast.LENGTH_LONG).show();
				OrientationEngine.GetInstance().StartManualAdjust();
				customPanelView.SetShowAdjust(true);
			}
		}
		catch(Exception ex){}
	}
	
	/**
	 * Commits the manual adjustment and marks the camera angles as user-set, so loadSettings will
	 * restore the saved angles next time.
	 */
	private void SaveAdjust(){
		try{
			Toast.makeText(this, getString(R.string.main_activity_adjustsaved), Toast.LENGTH_LONG).show();
			OrientationEngine.GetInstance().SaveManualAdjust();
			customPanelView.SetAdjustSetted(true);
			customPanelView.SetShowAdjust(false);
			Metrics.CameraAnglesSetted = true;
			SaveCameraMetrics();
		}
		catch(Exception ex){}
	}
	
	/**
	 * Drops the adjustment in progress and resets any rotation chosen with RotateScreen to 0;
	 * nothing is written to preferences.
	 */
	private void CancelAdjust(){
		try{
			OrientationEngine.GetInstance().CancelManualAdjust();
			Metrics.SettedScreenOrientation = 0;
			customPanelView.SetShowAdjust(false);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Writes zero angles and false to preferences first, and only then sets the in-memory defaults
	 * of 50 and 40. Because loadSettings ignores stored angles unless both are above 0 and the
	 * flag is set, the saved zeros mean the runtime defaults are used on the next start.
	 */
	private void ResetAdjust(){
		try{
			Toast.makeText(this, getString(R.string.main_activity_adjustreset), Toast.LENGTH_LONG).show();
			OrientationEngine.GetInstance().ResetManualAdjust();
			customPanelView.SetAdjustSetted(false);
			customPanelView.SetShowAdjust(false);
			Metrics.CameraAnglesSetted = false;
			Metrics.HCameraAngle = 0;
			Metrics.VCameraAngle = 0;
			Metrics.SettedScreenOrientation = 0;
			SaveCameraMetrics();
			Metrics.HCameraAngle = 50;
			Metrics.VCameraAngle = 40;
		}
		catch(Exception ex){}
	}
	
	/**
	 * Steps through 0, 90, 180 and 270 and back to 0. The result stays in memory until SaveAdjust
	 * or ResetAdjust saves it.
	 */
	private void RotateScreen(){
		Metrics.SettedScreenOrientation = (Metrics.SettedScreenOrientation + 90) % 360;
	}
	
	/**
	 * The angles are stored as strings because loadSettings reads them back with getString and
	 * Float.parseFloat; the apply call writes them asynchronously.
	 */
	private void SaveCameraMetrics(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
 		edit.putBoolean("cameraAnglesSetted", Metrics.CameraAnglesSetted);
 		edit.putString("hCameraAngle", Float.valueOf(Metrics.HCameraAngle).toString());
 		edit.putString("vCameraAngle", Float.valueOf(Metrics.VCameraAngle).toString());
 		edit.putInt("settedScreenOrientation", Metrics.SettedScreenOrientation);
 		edit.apply();
	}
	
	/**
	 * Replaces the system options menu with the custom dialog each time the menu is about to open;
	 * returning true lets the empty platform menu proceed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		ShowMenuDialog();
		return true;
	}
	
	private void ShowMenuDialog(){
		final Dialog dialog = new Dialog(this);		

		// Padding of 12 density-independent units, converted to pixels through Metrics.Density.
		int padding = (int)(12 * Metrics.Density);
		LinearLayoutCompat layout = new LinearLayoutCompat(this);
		layout.setOrientation(LinearLayoutCompat.VERTICAL);
		layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		layout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundResource(R.drawable.button_dark_alpha);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(padding, padding, padding, padding);
		
		Button suggestButton = new Button(this);		
		suggestButton.setText(getString(R.string.menu_suggest_summit));
		suggestButton.setBackgroundResource(R.drawable.button_round_white_alpha);	
		suggestButton.setPadding(padding, padding, padding, padding);
		suggestButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				UITools.DismissDialog(dialog);
				ShowSuggestSummit();				
			}		
		});
		layout.addView(suggestButton);
		
        Button buttonLocation = new Button(this);        
        buttonLocation.setText(getString(R.string.menu_location));
        buttonLocation.setBackgroundResource(R.drawable.button_round_white_alpha);
        buttonLocation.setPadding(padding, padding, padding, padding);
        buttonLocation.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				UITools.DismissDialog(dialog);
				ShowLocation();
			}		
		});
        layout.addView(buttonLocation);	
        
		Button adjustButton = new Button(this);		
		adjustButton.setText(getString(R.string.menu_adjust));
		adjustButton.setBackgroundResource(R.drawable.button_round_white_alpha);	
		adjustButton.setPadding(padding, padding, padding, padding);
		adjustButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				UITools.DismissDialog(dialog);
				ShowAdjust();
			}		
		});
		layout.addView(adjustButton);
		
		// Consumes every key, closing only on Back, so the menu cannot be dismissed in any other
		// way except through its buttons.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        public boolean onKey(DialogInterface pDialog, int keyCode, KeyEvent event)	        {
	            if (keyCode == KeyEvent.KEYCODE_BACK){
	            	UITools.DismissDialog(pDialog);	               
	            }
	            return true;
	        }
	    });
		
        // Set the dialog layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
                
        // Show the dialog
        dialog.show();
	}
	
	/**
	 * Calls the base set-up and then starts the better-location search, but only when the current
	 * fix came from GPS.
	 */
	@Override
	protected void GetViewReady(){		
		// Shows a "preparing" message until the layer drawer exists; orientationUpdated clears it
		// 5 seconds after resume.
		if (ArEngine.LayerDrawer == null)
			customPanelView.SetText(getString(R.string.app_main_msg_preparing_view));
		
		super.GetViewReady();
		
		if (LocationEngine.IsGpsLocation)
			LookForBetterLocations();	
		
		// Re-arms the ascent confirmation so that each fresh view set-up can offer it again.
		_showConfirmAscentShowed = false;
		CreateAds();
	}
	
	@Override
	protected void onCameraReady(){
		super.onCameraReady();
		
		if (customPanelView != null)
			customPanelView.SetCameraReady(Preview.IsCameraReady);
	}
	
	@Override
	protected Location getCurrentLocation(){
		return LocationEngine.Location;
	}
	
	/**
	 * Runs at most once until onPause clears the flag. If GpsService is not running, it registers
	 * gpsHandler with the GPS engine, turns GPS on if needed and asks the engine to stay alive.
	 * Otherwise it relies on the route recorder's fixes through a WsApiHandler.
	 */
	private void LookForBetterLocations(){
		if (!_lookingForBetterLocation){
			_lookingForBetterLocation = true;
			
			if (!GpsService.IsRunning)
			{
				if (this.gpsHandler == null)
					this.gpsHandler = new GpsImproverHandler(this);
				
				GpsEngine.GetInstance(this, gpsHandler).ConnectHandler(this, gpsHandler);
				
				if (!GpsEngine.IsEnabled)
					GpsEngine.GetInstance(this, gpsHandler).EnableGPS(false, false, true);
				
				GpsEngine.MustKeepAlive = true;
			}
			else{
				// A new WsApiHandler is created for each connection; its messages lead to
				// WsApiLocationRecived.
				RouteRecorder.GetInstance().ConnectHandler(new WsApiHandler(this));
			}
		}
	}
		
	/**
	 * Clears any route recorder and route that an earlier use of the maps screen left in
	 * MapsActivity's static fields.
	 */
	private void ShowMapsActivity(){
		try{
			isWaitingFromActivity = true;			
			MapsActivity.SetRouteRecorder(null);
			MapsActivity.SettedRoute = null;
			startActivityForResult(new Intent(getBaseContext(), MapsActivity.class), WAITING_ACTIVITY);
		}
		catch(Exception ex){}
	}

	private void ShowPoiListActivity(){
		try{
			isWaitingFromActivity = true;			
			startActivityForResult(new Intent(getBaseContext(), PoiListActivity.class), WAITING_ACTIVITY);
		}
		catch(Exception ex){}
	}
	
	/**
	 * The point is handed over through a static field on PointInfoActivity. It can be null when
	 * PointOfInterestMgr has no entry for the id.
	 */
	private void ShowPointInfo(PointOfInterest pPoiToShow){		
		try{
			isWaitingFromActivity = true;			
			Toast.makeText(this, getString(R.string.app_main_msg_showing_poi_info), Toast.LENGTH_LONG).show();
			PointInfoActivity.PoiToShow = pPoiToShow;
			startActivityForResult(new Intent(getBaseContext(), PointInfoActivity.class), WAITING_ACTIVITY);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Runs once per view set-up. It builds a pending Ascent for the point the user is over, with a
	 * random id and the current time. The dialog appears only if AscendedPoisManager accepts the
	 * ascent as a new pending one.
	 */
	private void ShowConfirmAscent(){
		if (!_showConfirmAscentShowed)
		{
			_showConfirmAscentShowed = true;
			final Ascent currentAscent = new Ascent(
					UUID.randomUUID().toString(), 
					ArEngine.overPoint.Id,
					ArEngine.overPoint.Name,
					Calendar.getInstance().getTimeInMillis()
					);
			
			// When AddPendingAscent returns false, nothing is shown, and the once-only flag stays
			// set anyway.
			if (AscendedPoisManager.GetInstance().AddPendingAscent(currentAscent))
			{			
				new AlertDialog.Builder(this)
			        .setIcon(R.drawable.icon)
			        .setTitle(getString(R.string.confirm_ascent_title))
			        .setMessage(getString(R.string.confirm_ascent_msg, ArEngine.overPoint.Name))	        
			        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            	ShowRegisterAscent(currentAscent);
			            }
			
			        })
			        .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                   dialog.dismiss();
			            }
			        })
			        .show();
			}
		}
	}
	
	/**
	 * Passes the ascent through RegisterAscentActivity's static field before starting it.
	 */
	private void ShowRegisterAscent(Ascent pAscentToRegister){		
		try{
			isWaitingFromActivity = true;			
			Toast.makeText(this, getString(R.string.app_main_msg_showing_registerascent), Toast.LENGTH_LONG).show();
			RegisterAscentActivity.currentAscent = pAscentToRegister;	
			startActivityForResult(new Intent(getBaseContext(), RegisterAscentActivity.class), WAITING_ACTIVITY);
		}
		catch(Exception ex){}
	}
	
	@Override
	public void onResume(){        
        super.onResume();
		
		try{
			Log.i("GoSummitActivity RESUMED.");
			// Back from the child activity, if any: leaving again turns GPS off and closes this one.
			isWaitingFromActivity = false;
	        // The reference time for the 2.5, 5 and 7.5 second checks in orientationUpdated.
	        startMillis = System.currentTimeMillis();
	        
	        // The view cannot be drawn without a position, so a missing location closes the screen
	        // with an error dialog instead.
	        if (LocationEngine.Location != null)
	        {
	        	this.resumeView();
		        CheckReloadPoints();
	        }
	        else{
	        	Log.e("GoSummitActivity RESUMED. Location is null");
	        	this.ShowErrorAndForceCloseDialog("ERROR. LOCATION LOST. TRY AGAIN.");
	        }
		        
       		if (adView != null)
       			adView.resume();
       }
       catch(Exception ex){
       	Log.e("Error on onResume, err: ", ex);
       }
	}
		
	/**
	 * Recomputes the visible points when there are none yet or the point manager has not finished
	 * loading. Otherwise it goes straight to the completed-update handling with the existing
	 * points.
	 */
	private void CheckReloadPoints(){
		if (ArEngine.VisiblePoints == null
				|| !PointOfInterestMgr.GetInstance().LoadFinished)
			reloadVisiblePois();
		else
			this.locationUpdated(ArEngine.LOCATION_UPDATE_COMPLETE);
	}
	
	/**
	 * Each call brings the banner in line with the no-ads expansion: it creates and loads one
	 * banner when ads are allowed, and hides and destroys it when they are not. Calling it again
	 * while ads are allowed only makes the banner visible.
	 */
	private void CreateAds(){
		try{
			
			if (!ExpansionsManager.getInstance(null).isNoAdsActive())
			{
				if  (adView == null)
			    {
					adView = new AdView(this);
					adView.setAdUnitId("YOUR_AD_UNIT_ID");
					adView.setAdSize(AdSize.BANNER);
					LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAd);
					ll.addView(adView);
			        AdRequest adRequest = new AdRequest.Builder().build();			        
			        adView.loadAd(adRequest);
			    }
				adView.setVisibility(View.VISIBLE);
			}
			else
			{
				if (adView != null){
					adView.setVisibility(View.INVISIBLE);
					adView.destroy();
					adView = null;
				}
			}
		}
		catch(Exception ex){
	    	Log.e("Error on ShowAds(),  ", ex);
	    }
	}
	
	/**
	 * Back unwinds one mode at a time: first calibration, then manual adjustment, then zoom. Only
	 * when none of these is active does it reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (OrientationEngine.IsOnCalibrateMode)
			{
				setIsOnCalibrateMode(false);
				return true;
			}
			if (OrientationEngine.GetInstance().IsOnManualAdjust())
			{
				CancelAdjust();
				return true;
			}
			if(Metrics.IsZoomClicked)
			{
				SetCameraZoom(1);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces the current location with the new GPS fix when any one of three tests passes.
	 * Example: a GPS accuracy of 10 against a current accuracy of 20 gives 0.5, which is below
	 * 0.7, so the fix is taken. A fix of accuracy 50 against 20 still wins if it lies more than
	 * 0.03 away, because 50 is below 60. A height change over 50 also wins.
	 */
	private void BetterLocationRecived(){
		try{
			if (GpsEngine.Location != null && GpsEngine.Location.hasAccuracy())
			{
				double distance = LocationTools
						.Distance(GpsEngine.Location.getLatitude(),
								GpsEngine.Location.getLongitude(),
								LocationEngine.Location.getLatitude(),
								LocationEngine.Location.getLongitude(),
								'K'
							);
				// Truncated to an int, so a difference of 50.9 counts as 50 and does not trigger
				// the altitude test.
				int altitudeDiff = (int)Math.abs(GpsEngine.Location.getAltitude() - LocationEngine.Location.getAltitude());
				
				if ( (GpsEngine.Location.getAccuracy() / LocationEngine.Location.getAccuracy()) < 0.7f
				||  (distance > 0.03 && GpsEngine.Location.getAccuracy() < LocationEngine.Location.getAccuracy() * 3)
				||	altitudeDiff > 50)
				{
					LocationEngine.Location = GpsEngine.Location;
					reloadVisiblePois();
				}
			}
       }
	   catch(Exception ex){
	       Log.e("Error on BetterLocationRecived, err: ", ex);
		}
	}
	
	/**
	 * Takes the route recorder's last fix without any accuracy comparison and marks it as a GPS
	 * location, which allows the ascent prompt in locationUpdated.
	 */
	private void WsApiLocationRecived(){
		try{
			LocationEngine.Location = RouteRecorder.GetInstance().LastLocation;
			LocationEngine.IsGpsLocation = true;
			reloadVisiblePois();
       }
	   catch(Exception ex){
	       Log.e("Error on WsApiLocationRecived, err: ", ex);
		}
	}
	
	/**
	 * Unless a child activity is open, leaving the screen turns GPS off, re-arms the
	 * better-location search and finishes the activity, so returning to it means a fresh start.
	 */
	@Override
	public void onPause(){
       try{
	       	if (adView != null)
				adView.pause();
	       	super.onPause();
	       	Log.i("GoSummitActivity PAUSED.");
		   	System.gc();
		   	if (!isWaitingFromActivity)
		   	{
			   	if (GpsEngine.IsEnabled)
			   		GpsEngine.GetInstance(this, gpsHandler).DisableGPS();
			   	_lookingForBetterLocation = false;
			   	finish();
			}
       }
       catch(Exception ex){
       	Log.e("Error on onPause, err: ", ex);
       }
	}
	
	/**
	 * Clears gpsHandler, so any later GpsEngine call from this instance gets a null handler.
	 */
	@Override
	public void onDestroy(){
       try{
	       super.onDestroy();
	       Log.i("GoSummitActivity DESTROYED.");
	       if (customPanelView != null)
	    	   customPanelView.Destroy();
	       if (adView != null)
	    	   adView.destroy();
	       gpsHandler = null;
       }
       catch(Exception ex){
       	Log.e("Error on onDestroy, err: ", ex);
       }
	}
	
	/**
	 * Stored angles replace the in-memory ones only when both are positive and the set flag is
	 * true. Missing keys parse as 0 and so keep the current values.
	 */
	@Override
	protected void loadSettings(){		
		try
		{			
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	
    		Metrics.ShowCompass = prefs.getBoolean("showCompass", Metrics.ShowCompass);
    		Metrics.CameraAnglesSetted = prefs.getBoolean("cameraAnglesSetted", Metrics.CameraAnglesSetted);
    		
    		float hAngle = Float.parseFloat(prefs.getString("hCameraAngle", "0"));
    		float vAngle = Float.parseFloat(prefs.getString("vCameraAngle", "0"));
    		if (hAngle > 0 && vAngle  > 0 && Metrics.CameraAnglesSetted)
    		{
    			Metrics.HCameraAngle = hAngle;
    			Metrics.VCameraAngle = vAngle;
    		}
    		Metrics.SettedScreenOrientation = prefs.getInt("settedScreenOrientation", Metrics.SettedScreenOrientation);    		
		}
		catch(Exception ex){
			Log.e("LoadSettings Error: ", ex);
		}
	}
	
	/**
	 * Called on each orientation change. It updates the compass and, outside calibrate mode,
	 * decides once whether to suggest a better viewing position. The 1 ms sleep runs on every
	 * call, including when no orientation is available yet.
	 */
	@Override
	protected void orientationUpdated(){
		try{
			Orientation o = OrientationEngine.GetInstance().getOrientation();
			if (o != null)
			{
				compassView.SetBearing(o.Bearing, o.Heading);			
				if (OrientationEngine.IsOnCalibrateMode)
					customPanelView.invalidate();
				else{
					if (!suggestionShowed && startMillis + 2500 < System.currentTimeMillis())
					{
						// After 2.5 seconds, a floor above the screen height, below minus half the
						// height, or a gliding angle over 50 shows the suggestion. With a height
						// of 800, a floor of 900 or of -450 triggers it. If nothing triggers by
						// 7.5 seconds, the suggestion is marked as shown and the tap hint appears
						// instead.
						if (ArEngine.Floor > Metrics.Height
							|| ArEngine.Floor < -(Metrics.Height / 2f)
							|| Math.abs(o.GetFinalGliding()) > 50)
						{
							ShowViewSuggest();
						}
						else if (startMillis + 7500 < System.currentTimeMillis()){
							setSuggestionAsShowed();
						}
					}
					
					if (customPanelView.hasText() && startMillis + 5000 < System.currentTimeMillis())
						customPanelView.SetText("");
				}
			}
			
			Thread.sleep(1);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Marks the suggestion as handled and shows the "click on a point" hint, but only when points
	 * are visible and loading has finished.
	 */
	private void setSuggestionAsShowed(){
		if (!suggestionShowed)
		{
			suggestionShowed = true;
			if (ArEngine.VisiblePoints != null
				&& ArEngine.VisiblePoints.size() > 0
				&& PointOfInterestMgr.GetInstance().LoadFinished)
				Toast.makeText(this, getString(R.string.app_main_msg_click_on_poi_to_show), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the dialog only while calibrate mode is on. Yes keeps calibrate mode on, while No or
	 * Back turns it off. Because the flag is set first, the dialog appears at most once.
	 */
	private void ShowCalibrateDialog(){
		if (OrientationEngine.IsOnCalibrateMode && !CalibrateDialogShowed)
		{
			CalibrateDialogShowed = true;			
			new AlertDialog.Builder(this)
		        .setIcon(R.drawable.icon)
		        .setTitle(getString(R.string.calibrate_title))
		        .setMessage(getString(R.string.calibrate_msg))	        
		        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
		        .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	setIsOnCalibrateMode(false);
		            }
		        })
		        .setOnKeyListener(new DialogInterface.OnKeyListener() {
		                @Override
		                public boolean onKey(DialogInterface pDialog, int keyCode,KeyEvent event) {
		                    if (keyCode == KeyEvent.KEYCODE_BACK){
		                    	setIsOnCalibrateMode(false);
		                       	pDialog.dismiss();
		                    }
		                    return true;
		                }
		            })
		        .show();
		}
	}
	
	/**
	 * Finishes view set-up on the first update. While the update is in progress, the panel shows
	 * the number of points found. Once it is complete, the update applies the over-point's name
	 * and altitude, may offer an ascent, and refreshes the altitude readout.
	 */
	@Override
	protected void locationUpdated(int updateType){
		if (!_isSystemReady)
			GetViewReady();
		
		if (updateType == ArEngine.LOCATION_UPDATE_IN_PROGRESS){
			// Updates the progress text each time the count reaches a multiple of 10, including 0,
			// so 0, 10 and 20 update it while 7 does not.
			if (ArEngine.VisiblePoints != null
			&& ArEngine.VisiblePoints.size() % 10 == 0)
				customPanelView.SetComment(getString(R.string.app_main_location_summdistances, (ArEngine.VisiblePoints != null ? ArEngine.VisiblePoints.size() : 0)));
		}
		else{
			if (ArEngine.overPoint != null)
			{
				CompassView.OverPointTxt = ArEngine.overPoint.GetName();
				// The point's altitude replaces the location's altitude, and this is the value the
				// altitude readout shows afterwards.
				LocationEngine.Location.setAltitude(ArEngine.overPoint.altitude);
				
				// An ascent is offered only for a GPS position, only for points that were not
				// user-suggested, and only outside calibrate mode.
				if (!_showConfirmAscentShowed)
				{
					PointOfInterest p = PointOfInterestMgr.GetInstance().GetPointOfInterest(ArEngine.overPoint.Id);
					boolean isSuggestedPoi = (p != null ? p.IsSuggested : false);
					if (LocationEngine.IsGpsLocation && !isSuggestedPoi && !OrientationEngine.IsOnCalibrateMode)
						ShowConfirmAscent();
				}
			}
			else
				CompassView.OverPointTxt = "";
			
			if (LocationEngine.Location != null)
				customPanelView.SetAltitude((int)LocationEngine.Location.getAltitude(), (int)LocationEngine.Location.getAccuracy());
		}
	}
	
	@Override
	protected void areaDataReady(){
		reloadVisiblePois();
	}
	
	/**
	 * Every location change in this class goes through here. The engine recomputes the points
	 * within DistanceOfView and reports back through locationUpdated.
	 */
	private void reloadVisiblePois(){
		ArEngine.UpdateLocation(LocationEngine.Location, DistanceOfView, false);
	}
	
	/**
	 * Runs when the screenshot finishes: it restores the camera state and compass, has the media
	 * scanner index the new file, and asks whether to open it. Yes opens the viewer, which returns
	 * as PHOTO_ACTIVITY and so leads to the share prompt. No goes to the share prompt at once.
	 */
	private void ShowConfirmWatchPhoto(){
		Preview.IsCameraReady = true;
		customPanelView.SetCameraReady(true);
		
		prepareCompass();
		
		// Nothing is shown when no photo path was recorded.
		if (!ScreenShooter.LastPhotoUri.isEmpty()){ 
			Uri uri = Uri.parse("file://" + ScreenShooter.LastPhotoUri);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			
			new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(getString(R.string.app_main_photo_title))
	        .setMessage(getString(R.string.app_main_photo_desc))	        
	        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	isWaitingFromActivity = true;
	        		Intent shareIntent = new Intent();
	        		shareIntent.setAction(Intent.ACTION_VIEW);
	        		shareIntent.setDataAndType(Uri.parse("file://" + ScreenShooter.LastPhotoUri), "image/*");
	        		startActivityForResult(shareIntent, PHOTO_ACTIVITY);
	            }
	
	        })
	        .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                   ShowSharePhoto();
	            }
	        })
	        .show();
		}
	}

	private void ShowSharePhoto(){
		if (!ScreenShooter.LastPhotoUri.isEmpty()){
			new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(getString(R.string.app_main_sharephoto_title))
	        .setMessage(getString(R.string.app_main_sharephoto_desc))        
	        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	isWaitingFromActivity = true;
	        		Uri uri = Uri.parse("file://" + ScreenShooter.LastPhotoUri);
	        		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        		shareIntent.setType("image/jpeg");
	        		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	        		// Uses WAITING_ACTIVITY, so returning from the share chooser ends the photo
	        		// flow.
	        		startActivityForResult(Intent.createChooser(shareIntent, GoSummitActivity.this.getString(R.string.share)), WAITING_ACTIVITY);
	            }
	
	        })
	        .setNegativeButton(getString(android.R.string.no), null)
	        .show();
		}
	}
	
	/**
	 * Hides the camera-ready state and stops the compass while the screenshot is being taken;
	 * ShowConfirmWatchPhoto turns both back on.
	 */
	private void PhotoStarted(){
		customPanelView.SetCameraReady(false);
		disableCompass();
	}
	
	/**
	 * The dialog can only be closed with its dismiss button, which also shows the tap hint through
	 * setSuggestionAsShowed.
	 */
	private void ShowViewSuggest(){
		if (!suggestionShowed)
		{
			suggestionShowed = true;
			final Dialog dialog = new Dialog(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.view_suggestion);
			dialog.setTitle(getString(R.string.app_main_msg_preparing_view));
			dialog.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					setSuggestionAsShowed();
				}				
			});
			dialog.show();			
		}
	}
	
	/**
	 * Tap zones scale with the screen width: zoneWidth = Width / 10. Within each strip the checks run
	 * from the right edge inward, and the order matters because the ranges overlap. Handled taps
	 * return false; everything else returns true.
	 */
	private View.OnTouchListener onTouchListener =  new View.OnTouchListener() {
		public boolean onTouch (View v, MotionEvent event) {
			try{
			
				float x = event.getX();
				float y = event.getY();
				
				// Drags are handled only for the zoom bar and only while zoom is active. Zoom
				// falls linearly from MaxZoom at the top of the bar to 0 at the bottom, and the
				// result is passed through CropValue with bounds 2 and MaxZoom. Example: with a
				// bar width of 100 and a height of 600, the top is at 270 and the bar ends at 500.
				// A drag at y = 385 gives (230 - 115) / 230, which is half of MaxZoom.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// dragging along the zoom bar on the right edge sets the zoom level
					int zoomBarWidth = Metrics.Width / Metrics.ZoomControlSize;
					if (x > Metrics.Width - zoomBarWidth && Metrics.IsZoomClicked)
					{
						float zoomBarTop = (int)(Metrics.Height - 3.3f * zoomBarWidth);
						if (y > zoomBarTop && y < Metrics.Height - zoomBarWidth && Metrics.IsZoomClicked)
							SetCameraZoom(Metrics.CropValue((int)((zoomBarWidth * 2.3f - (y - zoomBarTop)) / (zoomBarWidth * 2.3f) * Metrics.MaxZoom), 2, Metrics.MaxZoom));
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// The tapped position goes to the panel before the readiness check, so it is
					// recorded even while the view is still being prepared.
					customPanelView.setClickedPoint(x, y);
					
					if (!_isSystemReady)
						return true;
					
					int zoneWidth = Metrics.Width / Metrics.ButtonControlSize;
					
					// In manual-adjust mode the top strip holds four buttons: rotate at the far
					// left, then from the right edge inward reset, cancel and save. If the camera
					// is not ready, a tap in the cancel zone fails its check and falls through to
					// save.
					if (OrientationEngine.GetInstance().IsOnManualAdjust())
					{
						if (y < zoneWidth)
						{
							if (x < zoneWidth)
							{
								RotateScreen();
								return false;
							}
							if (x > Metrics.Width - zoneWidth)
							{
								ResetAdjust();
								return false;
							}
							if (x > Metrics.Width - zoneWidth * 2 && Preview.IsCameraReady)
							{
								CancelAdjust();
								return false;
							}
							if (x > Metrics.Width - zoneWidth * 3)
							{
								SaveAdjust();
								return false;
							}
						}
						
						// A tap within 2.6 * zoneWidth of the centre nudges the orientation one step per
						// axis. There is a dead band of ±zoneWidth on each axis.
						if (Math.sqrt((Metrics.CenterX - x) * (Metrics.CenterX - x) + (Metrics.CenterY - y) * (Metrics.CenterY - y)) < zoneWidth * 2.6f)
						{
							// Example with zoneWidth = 100: a tap 150 px left of centre at the
							// same height is 150 from the centre, which is within 260, so it
							// adjusts (1, 0). The vertical offset of 0 is inside the dead band, so
							// the second axis does not move.
							if (Metrics.CenterX - zoneWidth > x)
								OrientationEngine.GetInstance().ManualAdjust(1, 0);
							else if (Metrics.CenterX + zoneWidth < x)
								OrientationEngine.GetInstance().ManualAdjust(-1, 0);
							if (Metrics.CenterY - zoneWidth > y)
								OrientationEngine.GetInstance().ManualAdjust(0, 1);
							else if (Metrics.CenterY + zoneWidth < y)
								OrientationEngine.GetInstance().ManualAdjust(0, -1);
						}
						else if (Math.abs(Metrics.CenterY - y) < Metrics.Height / 6f)
						{
							// Taps in the middle band of the screen, outside the nudge circle,
							// tune the field of view one degree at a time, kept between 30 and
							// 160. On the left half, the outer eighth widens the vertical angle
							// and the rest narrows it. On the right half, the upper 52% widens the
							// horizontal angle and the rest narrows it.
							if (x < Metrics.CenterX)
							{
								if (x < Metrics.Width / 8f)
								{
									Metrics.VCameraAngle++;
									if (Metrics.VCameraAngle > 160)
										Metrics.VCameraAngle = 160;
								}
								else
								{
									Metrics.VCameraAngle--;
									if (Metrics.VCameraAngle < 30)
										Metrics.VCameraAngle = 30;
								}
							}
							else
							{
								if (y < Metrics.Height * .52f)
								{
									Metrics.HCameraAngle++;
									if (Metrics.HCameraAngle > 160)
										Metrics.HCameraAngle = 160;
								}
								else{
									Metrics.HCameraAngle--;
									if (Metrics.HCameraAngle < 30)
										Metrics.HCameraAngle = 30;
								}
							}
						}
					}
					else{
																
						// In the normal top strip, the right-most zone opens the menu, the next
						// zone takes a screenshot, and the third starts adjustment. If the camera
						// is not ready, a tap in the screenshot zone falls through to adjustment.
						if (y < zoneWidth)
						{
							if (x > Metrics.Width - zoneWidth)
							{
								ShowMenuDialog();
								return false;
							}
							
							if (x > Metrics.Width - zoneWidth * 2 && Preview.IsCameraReady)
							{
								ScreenShooter.DoScreenShoot(preview, new PhotoHandler(GoSummitActivity.this), 
									ArEngine.getAllSummits(), ArEngine.TargetedRoutes, ArEngine.Floor, getResources());
								return false;
							}							
							else if (x > Metrics.Width - zoneWidth * 3)
							{
								ShowAdjust();
								return false;
							}							
						}
						else if (x < zoneWidth)
						{
							// The left strip has two tap bands, each one zoneWidth tall: the point
							// list starts at Width / 6.666666666666667 and the search dialog
							// starts at Width / 4. The bottom zoneWidth of the strip opens the
							// map. With a width of 1000 and a zoneWidth of 100, y = 200 opens the
							// list and y = 300 opens the search.
							if (y > (float)(Metrics.Width / 6.666666666666667))
							{
								if (y < (float)(Metrics.Width / 6.666666666666667) + zoneWidth)
								{
									ShowPoiListActivity();
									return false;
								}
							}
							
							if (y > Metrics.Width / 4f)
							{
								if (y < Metrics.Width / 4f + zoneWidth)
								{
									ShowSearchDialog();
									return false;
								}
							}
							
							if (y > Metrics.Height - zoneWidth)
							{
								ShowMapsActivity();
								return false;
							}
						}
						else if (x > Metrics.Width - zoneWidth * 1.5)
						{
							// On the right, within 1.5 zones of the edge, the zoom button switches
							// between half of MaxZoom and no zoom. Its height is the zoom-bar
							// width measured up from the bottom of the screen.
							if (y > Metrics.Height - Metrics.Width / Metrics.ZoomControlSize)
							{
								if (!Metrics.IsZoomClicked)
								{
									SetCameraZoom(Metrics.MaxZoom / 2);
									return false;
								}
								else
								{
									SetCameraZoom(1);
									return false;
								}
							}
						}
						else
						{
							// POINT CLICKED?
							double minDistance = Metrics.Density * 50f;
							// The minimum distance starts at 50 density-independent units, so a
							// summit is picked only if it is drawn within that radius, and the
							// closest one wins.
							String lastPoint = "";
							
							if (ArEngine.overPoint != null)
							{
								// The over-point target is measured from a spot 1.5 compass
								// heights down, moved by the sine of the compass heading. Any tap
								// within half the screen height of it opens the over-point's
								// details before the summits are checked.
								float originX = compassView.getWidth() / 2f;
								double originY = compassView.getHeight() * 1.5d;
								float deltaX = originX - x;
								float deltaY = (float)(originY - Math.sin((float)Math.toRadians(compassView._heading)) * (compassView.getHeight() / 2)) - y;
								
								if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) < (float)(Metrics.Height / 2))
								{
									ShowPointInfo(PointOfInterestMgr.GetInstance().GetPointOfInterest(ArEngine.overPoint.Id));
									return false;
								}
							}
							
							for (ArPointOfInterest p : ArEngine.getAllSummits())																	
							{
								double distance = Math.sqrt((p.drawX - x) * (p.drawX - x) + (p.drawY - y) * (p.drawY - y));
								if (distance < minDistance)
								{
									minDistance = distance;
									lastPoint = p.Id;										
								}
							}
							
							// If no summit lies within range, the tap falls through and the
							// listener returns true.
							if (!lastPoint.isEmpty())
							{
								ShowPointInfo(PointOfInterestMgr.GetInstance().GetPointOfInterest(lastPoint));
								return false;
							}
						}
					}
				}
			}
			catch(ArrayIndexOutOfBoundsException ex){
				Log.e("OnTouchListener ArrayIndexOutOfBoundsException Error: ", ex);
			}
			catch(Exception ex){
				Log.e("OnTouchListener Error: ", ex);
			}
			
			// Reached by taps outside every zone and by any exception, and also after every drag.
			return true;
		}
	};
}
