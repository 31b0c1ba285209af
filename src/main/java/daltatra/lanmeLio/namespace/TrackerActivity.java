/*
 * Runs the GPS tracking screen: it waits for a first fix from a bound GpsService, then lets the
 * user record a route and shows live statistics, an altitude plot, a route map, photos,
 * point-of-interest suggestions, a return-navigation option, stopping and upload. Most state lives
 * in the RouteRecorder and RouteManager singletons. onResume attaches a WsApiHandler to them, and
 * the integer messages they post are dispatched to methods here such as LocationRecived,
 * PrepareButtons, RefreshTimerAndAccuracy and the location dialogs. Data for other screens is
 * passed through their static fields, which must be set before startActivityForResult, and results
 * come back through onActivityResult. Settings are loaded before any view is built, and service
 * binding is asynchronous, so calls to the service are guarded by mIsBound.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.offlineMaps.providers.MapProviderFactory;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.util.image.ImageSaver;
import lanmeLio.namespace.common.views.PlotView;
import lanmeLio.namespace.common.views.RouteMapView;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;
import daltatra.lanmeLio.namespace.services.gps_service.GpsService;

/**
 * Activity state is kept in plain fields. Flags such as IsFinishing, WaitingForSettingsActivity
 * and isOnRouteEdit change how the next lifecycle callback or the next description update behaves,
 * so they must be set before the call that leads to that callback.
 */
public class TrackerActivity extends BaseActivity 
{
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected; every use is behind an
	 * mIsBound check.
	 */
	private GpsService mBoundService;
	
	private PlotView altPlotView;
	private RouteMapView routeMapView;
	/**
	 * Created on the first successful camera result and handed to ImageSaver, which reports back
	 * with message 0 for an error and 1 for a saved photo.
	 */
	private PhotoHandler photoHandler;
	
	/**
	 * Shown by the record button while routes are still loading, and dismissed by
	 * HideRoutesLoadingProgress when message 50 arrives; the null check keeps a second tap from
	 * stacking another dialog.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private ScrollView scrollView;
	private Button photoBtn;
	private Button mapBtn;
	private Button suggPoiBtn;
	private Button showViewerBtn;
	private Button editDescBtn;
	private Button rollbackBtn;
	private Button collapseBtn;
	/**
	 * A non-null mTimerTask means the one-second refresh loop is scheduled on mTimerHandler;
	 * DisableTimer removes it and sets this back to null so EnableTimer can start a new loop.
	 */
	private Runnable mTimerTask;
	private Handler mTimerHandler;
	/**
	 * Becomes true only after the service connects, and goes false on unbind or disconnect; it
	 * gates every direct call on mBoundService.
	 */
	private boolean mIsBound = false;
	/**
	 * Set by the dialogs that end the screen, just before finish(), so that a resume arriving
	 * after that point finishes again instead of reconnecting and restarting GPS.
	 */
	private boolean IsFinishing = false;
	/**
	 * Set by ShowLocationSettings and cleared in onResume; it also stops the system settings
	 * screen from being launched twice while one launch is pending.
	 */
	private boolean WaitingForSettingsActivity = false;
	/**
	 * Switches to true once and is not reset in this class, so the rollback click listener is
	 * attached at most once per activity instance.
	 */
	private boolean rollbackEnabled = false;
	/**
	 * True while the publish screen opened by ShowUploadRoute is in use; while set,
	 * UpdateRouteDescription only builds display text and skips writing to the stored description.
	 */
	private boolean isOnRouteEdit = false;
	private boolean collapsed = false;
	private boolean IsFocused = false;
	/**
	 * Holds the layout height from before collapsing so the expand branch can restore it.
	 */
	private int prevHeight = 0;
	/**
	 * Output file of the pending camera capture, set before the camera intent starts and read in
	 * onActivityResult; as a static it is shared by every instance of this activity in the
	 * process.
	 */
	private static Uri lastImageUri;
	private AnimationDrawable positionAnimation;
	
	/**
	 * Created in onCreate and also registered on OfflineMapsMgr, so map provider messages reach
	 * Redraw through a weak reference.
	 */
	private OfflineMapsHandler mOffMapsHandler;
	   
	
    /**
     * Request code shared by the route search, upload and route list screens; onActivityResult has
     * no branch for it, for LOCSETTINGS_ACTIVITY or for DISMISSED_ACTIVITY, so those results are
     * ignored.
     */
    private static final int WAITING_ACTIVITY = 1;
    private static final int PHOTO_ACTIVITY = 2;
    private static final int SUGGEST_ACTIVITY = 5;
    private static final int EDITDESC_ACTIVITY = 6;
    private static final int SETTINGS_ACTIVITY = 7;
    private static final int LOCSETTINGS_ACTIVITY = 8;
    private static final int OFFLINEMAPS_SETTINGS_ACTIVITY = 9;
    private static final int DISMISSED_ACTIVITY = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// All setup runs in one try block, so an exception is logged and every step after it is
		// skipped.
		try
		{
			super.onCreate(savedInstanceState);
			// Replaces the default handler for uncaught exceptions on all threads of the process,
			// not just this activity.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
			setContentView(R.layout.tracker_activity);
			Metrics.PACKAGE = "lanmelio.namespace.daltatra";
			// Screen density is stored globally so shared drawing code can scale sizes without a
			// Context.
			Metrics.Density = getResources().getDisplayMetrics().density;
			
			Log.i("TrackerActivity onCreate ...");
			// Settings are read before the views and the service exist, so GpsService and the
			// Metrics flags already hold the user's values when tracking starts.
			LoadSettings();
			LoadOfflineMapsSettings();
			InitResourcesTool();
			
			scrollView = (ScrollView)findViewById(R.id.linearLayoutScroll);
			// Hidden until the first location arrives; LocationRecived makes it visible.
			scrollView.setVisibility(View.INVISIBLE);
			
			// The ready panel stays hidden until PrepareButtons runs once the recorder has a
			// usable fix.
			findViewById(R.id.linearLayoutReady).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.textViewMsg)).setText(getString(R.string.app_main_location_get));
			
	        Button settingsButton = (Button)findViewById(R.id.settingsButton);
	        settingsButton.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(getBaseContext(), TrackerSettingsActivity.class);
					// The SETTINGS_ACTIVITY result reloads the settings and resets the recorder's
					// elapsed-seconds counter.
					startActivityForResult(intent, SETTINGS_ACTIVITY);
				}
			});
	        Button settingsButton2 = (Button)findViewById(R.id.settingsButton2);
	        settingsButton2.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(getBaseContext(), TrackerSettingsActivity.class);
					startActivityForResult(intent, SETTINGS_ACTIVITY);
				}
			});
	        Button donloadButton = (Button)findViewById(R.id.buttonDownloadRoutes);
	        donloadButton.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// SearchRoutesActivity reads these statics when it starts, so they are cleared
					// and filled before the launch.
					SearchRoutesActivity.SelectedRoute = null;
					SearchRoutesActivity.SettedLocation = RouteRecorder.GetInstance().LastLocation;
					Intent intent = new Intent(getBaseContext(), SearchRoutesActivity.class);
					startActivityForResult(intent, WAITING_ACTIVITY);
				}
			});
	        ImageView blankImageView = (ImageView)findViewById(R.id.blankImageView);
	        blankImageView.setBackgroundResource(R.drawable.getting_position);
	        positionAnimation = (AnimationDrawable) blankImageView.getBackground();
	        // The animation is started from a posted runnable because an AnimationDrawable started
	        // while the view is not yet attached to a window may not run.
	        blankImageView.post(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	positionAnimation.start();
	            }
	        });
		        
			this.photoBtn = (Button)findViewById(R.id.photoButton);
			this.photoBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					launchTakePictureIntent();
				}
			});
			// This action button and the ones below start hidden; PrepareButtons shows them only
			// while recording.
			this.photoBtn.setVisibility(View.INVISIBLE);
			
			this.mapBtn = (Button)findViewById(R.id.mapButton);
			this.mapBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// MapsActivity gets the current location, the recorder and the route being
					// walked through its static fields.
					MapsActivity.CurrentLocation = RouteRecorder.GetInstance().LastLocation;
					MapsActivity.SetRouteRecorder(RouteRecorder.GetInstance());
					MapsActivity.SettedRoute = RouteRecorder.GetInstance().GetWalkedRoute();
					Intent intent = new Intent(getBaseContext(), MapsActivity.class);
					startActivityForResult(intent, DISMISSED_ACTIVITY);
				}
			});
			this.mapBtn.setVisibility(View.INVISIBLE);
			
			this.suggPoiBtn = (Button)findViewById(R.id.suggestButton);
			this.suggPoiBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					ShowSuggestPoiDialog();
				}
			});
			this.suggPoiBtn.setVisibility(View.INVISIBLE);
			
			this.showViewerBtn = (Button)findViewById(R.id.showViewerButton);
			showViewerBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// Marks the location as coming from GPS and hands it to the viewer screen
					// through LocationEngine's statics.
					LocationEngine.IsGpsLocation = true;
					LocationEngine.Location = RouteRecorder.GetInstance().LastLocation;
					Intent intent = new Intent(getBaseContext(), GoSummitActivity.class);
					startActivityForResult(intent, DISMISSED_ACTIVITY);
				}
			});	
			this.showViewerBtn.setVisibility(View.INVISIBLE);
			
			this.editDescBtn = (Button)findViewById(R.id.editDescButton);
			editDescBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					PublishRouteActivity.WalkedRoute = RouteRecorder.GetInstance().GetWalkedRoute();
					// IsOnEdit true makes the EDITDESC_ACTIVITY result apply the edited name,
					// description and difficulty to the route being recorded.
					PublishRouteActivity.IsOnEdit = true;
					Intent intent = new Intent(getBaseContext(), PublishRouteActivity.class);
					startActivityForResult(intent, EDITDESC_ACTIVITY);
				}
			});
			this.editDescBtn.setVisibility(View.INVISIBLE);
			
			this.rollbackBtn = (Button)findViewById(R.id.rollbackButton);
			// Starts with the disabled icon and no click listener; UpdateTextViews swaps the icon
			// and adds the listener once the rollback conditions hold.
			rollbackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rollback_disabled, 0, 0);
			this.rollbackBtn.setVisibility(View.INVISIBLE);
			
			 this.collapseBtn = (Button)findViewById(R.id.buttonCollpase);
			 collapseBtn.setOnClickListener(new View.OnClickListener()  
		      {        
		          @Override
		          public void onClick(View v) 
		          {
		              View linearLayout = findViewById(R.id.linearLayout1);
		              if (!collapsed) 
		              { 
		            	  // Collapsing keeps one tenth of the saved height with integer division,
		            	  // for example 600 becomes 60, and hides the panel; expanding restores
		            	  // the saved value.
		            	  prevHeight = linearLayout.getLayoutParams().height;
		            	  linearLayout.getLayoutParams().height = prevHeight/10;
		            	  linearLayout.setVisibility(View.INVISIBLE);
		                  collapseBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_expand, 0, 0);
		              }
		              else 
		              {
		            	  linearLayout.setVisibility(View.VISIBLE);
		            	  linearLayout.getLayoutParams().height = prevHeight;
		                  collapseBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_collapse, 0, 0);
		              }
		              collapsed = !collapsed;
		          }
		      });
			
			findViewById(R.id.buttonCancelLocaton).setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// Stops the GPS service and recording mode before closing, so nothing keeps
					// running after this exit.
					ForceStop();
				}
			});
			findViewById(R.id.offlineMapsButton).setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					Location location = RouteRecorder.GetInstance().LastLocation;
					// Available offline maps depend on the last recorded coordinates, which are
					// passed to the settings screen through its static field.
					TrackeOMSettingsActivity.AvailableMaps = MapProviderFactory.GetAvailableMaps(location.getLatitude(), location.getLongitude());
					Intent intent = new Intent(getBaseContext(), TrackeOMSettingsActivity.class);
					startActivityForResult(intent, OFFLINEMAPS_SETTINGS_ACTIVITY);
				}
			});
			
			// Both custom views are created in code and added to placeholder layouts; onDestroy
			// calls destroy on each.
			altPlotView = new PlotView(this);
			((LinearLayout)findViewById(R.id.linearLayoutAltPlot)).addView(altPlotView);
			this.mOffMapsHandler = new OfflineMapsHandler(this);
			// A static registration, so the offline maps manager posts to this activity's handler
			// rather than holding the activity itself.
			OfflineMapsMgr.mapsProviderHandler = this.mOffMapsHandler;
			routeMapView = new RouteMapView(this);
			((LinearLayout)findViewById(R.id.linearLayoutMap)).addView(routeMapView);
			
			// Called only to create the route manager singleton early; the return value is not
			// used.
			RouteManager.GetInstance();
		}
		catch (Exception e) 
		{
			Log.e("Error on TrackerActivity.onCreate, err: ", e);
		}
	}
	
	/**
	 * Used by the cancel button while a location is being obtained; it stops tracking and then
	 * closes the screen.
	 */
	private void ForceStop()
	{
		Log.i("TrackerActivity forceStop");
		StopTracker();
		finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    Log.i("TrackerActivity onNewIntent");
	    // Replaces the stored intent so that later getIntent calls return the newest one.
	    this.setIntent(intent);
	} 
		
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			Log.i("TrackerActivity onResume");
			// A dialog asked to finish before this resume, so the screen closes straight away and
			// skips reconnecting.
			if (IsFinishing)
			{
				Log.i("TrackerActivity onResume IsFinishing....");
				IsFinishing = false;
				finish();
				return;
			}
			
			// A fresh WsApiHandler is attached on every resume, so the recorder's messages reach
			// the current instance.
			ConnectWsApi();
			// Set by ShowLocationSettings. On return from the system location settings the
			// elapsed-seconds counter is reset and, while recording, the service is started
			// again, since a disabled provider stopped it. When not recording, onPause stopped
			// tracking and StartTracker below starts it.
			if (WaitingForSettingsActivity)
			{
				Log.i("TrackerActivity onResume WaitingForSettingsActivity....");
				WaitingForSettingsActivity = false;
				RouteRecorder.GetInstance().ResetElapsedSeconds();
				if (RouteRecorder.GetInstance().IsRecording())
					StartTracker();
			}
			// Redraw does nothing while this is false, so drawing happens only between resume and
			// pause.
			IsFocused = true;
			
			// Without a usable fix, the service is started (if it is not running) and the screen
			// keeps waiting; with one, it binds and shows the ready or recording controls, and
			// while recording it restarts the timer and redraws.
			if (!RouteRecorder.GetInstance().IsReadyForRecording())
			{
				Log.i("TrackerActivity onResume StartTracker....");
				StartTracker();
			}
			else
			{
				Log.i("TrackerActivity onResume doBindService....");
				doBindService();
				PrepareButtons();
				
				if (RouteRecorder.GetInstance().IsRecording())
				{
					EnableTimer();
					findViewById(R.id.RelativeLayoutHelp).setVisibility(View.GONE);
					LocationRecived();
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("Error on onResume, err: ",e);
		}
	}
	
	@Override
    public void onPause() 
	{
		try
		{
			super.onPause();
			IsFocused = false;
			
			Log.i("TrackerActivity onPause");

			// While recording, the service keeps running after unbinding so recording continues in
			// the background; otherwise tracking is stopped entirely, and the next resume starts
			// it again.
			if (RouteRecorder.GetInstance().IsRecording())
			{
				DisableTimer();
				doUnbindService(); 
			}
			else
			{
				StopTracker();
			}
		}
		catch (Exception e) 
		{
			Log.e("Error on onPause, err: ",e);
		}
    }
		
	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
			Log.i("TrackerActivity DESTROYED.");
			// The custom views are released first, then drawable callbacks below the root view are
			// detached so the drawables do not keep the view tree alive.
			altPlotView.destroy();
			routeMapView.destroy();
			unbindDrawables(findViewById(R.id.TrackerRootView));
			// Dropping the handlers lets queued messages find nothing to call here.
			this.wsApiHandler = null;
			this.photoHandler = null;
			
			// Only a request; the runtime may ignore it.
			System.gc();
		}
		catch (Exception e) 
		{
			Log.e("Error on onDestroy, err: ",e);
		}
	}
	
	 /**
	  * Walks the view tree depth first, detaching each background drawable's callback and then
	  * emptying each group.
	  */
	 private void unbindDrawables(View view) 
	 {
		    if (view.getBackground() != null) 
		    {
		    	view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup) 
		    {
		      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
		      {
		    	  unbindDrawables(((ViewGroup) view).getChildAt(i));
		      }
		      // AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
		      // that case is caught and ignored.
		      try {
		        ((ViewGroup) view).removeAllViews();
		      }
		      catch (UnsupportedOperationException e) {}
		    }
		  }

	/**
	 * Runs on message 50, after the route manager finishes loading routes, so the pending start
	 * from the record button can continue.
	 */
	private void HideRoutesLoadingProgress() 
	{
		UITools.DismissDialog(m_ProgressDialog);
		CheckRouteToContinueAndStartRecording();			
	}
	
	/**
	 * Runs on messages 2 and 3 while the screen is still waiting for a fix. It shows the
	 * recorder's resting time and a detail line made of the fix age, an accuracy or status text
	 * and, when known, the satellite count.
	 */
	private void RefreshTimerAndAccuracy() 
	{
		((TextView)findViewById(R.id.textViewMsg)).setText(getString(R.string.app_main_location_get) + ", " +  RouteRecorder.GetInstance().GetRestingTime() + "s");
		String fixAge = "";
		String sats = "";
		int lastFix = 0;
		
		if (RouteRecorder.GetInstance().LastLocation != null)
		{
			// Fix age is the difference between now and the fix time, truncated to whole seconds;
			// 12 500 ms gives "12s - ".
			lastFix = (int)((Calendar.getInstance().getTimeInMillis() - RouteRecorder.GetInstance().LastLocation.getTime()) / 1000);
			fixAge = lastFix + "s - ";
		}
		
		if (GpsService.IsConnectedSatellitesAvailable)
			sats = ", Sats: " + GpsService.ConnectedSatellites;
			
		// The first branch that applies wins: a positive current accuracy is shown through the
		// accuracy string, otherwise a known location picks a text based on hasAltitude, and with
		// no location the wait text is shown.
		if (RouteRecorder.GetInstance().CurrentAcurracy > 0)
		{
			((TextView)findViewById(R.id.textViewMsgDetails)).setText(fixAge + getString(R.string.tracker_impaccuracy, RouteRecorder.GetInstance().CurrentAcurracy) + sats);
		}
		else if (RouteRecorder.GetInstance().LastLocation != null)
		{
			if (RouteRecorder.GetInstance().LastLocation.hasAltitude())
				((TextView)findViewById(R.id.textViewMsgDetails)).setText(fixAge + "No GPS Accuracy" + sats);
			else
				((TextView)findViewById(R.id.textViewMsgDetails)).setText(fixAge + "No GPS Altitude" + sats);
		}
		else
			((TextView)findViewById(R.id.textViewMsgDetails)).setText(fixAge + getString(R.string.expansions_activity_pleasewait) + sats);
	}

	/**
	 * Switches the ready panel between two states. When not recording it wires the record button
	 * and hides the action buttons; when recording it wires the stop button and shows them. It
	 * runs on message 1, on resume once ready, and at the end of StartRecording.
	 */
	private void PrepareButtons() 
	{
		findViewById(R.id.linearLayoutGettingLocation).setVisibility(View.INVISIBLE);
		findViewById(R.id.linearLayoutReady).setVisibility(View.VISIBLE);
		if (!RouteRecorder.GetInstance().IsRecording())
		{
			findViewById(R.id.recButton).setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// If routes are not loaded yet, the handler is attached to the route manager
					// and the progress dialog is shown; the start then continues in
					// HideRoutesLoadingProgress when message 50 arrives.
					if (!RouteManager.GetInstance().RoutesLoaded)
					{
						if (wsApiHandler == null)
							wsApiHandler = new WsApiHandler(TrackerActivity.this);
						RouteManager.GetInstance().ConnectHandler(wsApiHandler);
					
    					if (m_ProgressDialog == null)
    	            	    m_ProgressDialog = ProgressDialog.show(TrackerActivity.this, getString(R.string.expansions_activity_pleasewait), getString(R.string.expansions_activity_gettinginfo), true);
					}
					else
						CheckRouteToContinueAndStartRecording();
				}
			});
			this.suggPoiBtn.setVisibility(View.INVISIBLE);
			this.photoBtn.setVisibility(View.INVISIBLE);
			mapBtn.setVisibility(View.INVISIBLE);
			this.rollbackBtn.setVisibility(View.INVISIBLE);
			this.showViewerBtn.setVisibility(View.INVISIBLE);
			this.editDescBtn.setVisibility(View.INVISIBLE);
			findViewById(R.id.RelativeLayoutReady).setVisibility(View.VISIBLE);
			findViewById(R.id.RelativeLayoutRecording).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					ShowStopConfirmDialog();
				}
			});
			
			this.suggPoiBtn.setVisibility(View.VISIBLE);
			this.mapBtn.setVisibility(View.VISIBLE);
			
			// The photo button is shown only on devices that report a camera.
			if (getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
				this.photoBtn.setVisibility(View.VISIBLE);
			this.showViewerBtn.setVisibility(View.VISIBLE);
			this.editDescBtn.setVisibility(View.VISIBLE);
			this.rollbackBtn.setVisibility(View.VISIBLE);
			findViewById(R.id.RelativeLayoutReady).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayoutRecording).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Offers to continue the most recent route when its last waypoint is near the current
	 * position. Distance is asked for in kilometres ('K'), so 0.2 means 200 m; a gap of 150 m
	 * gives 0.15 and opens the dialog, and 300 m starts a new route.
	 */
	private void CheckRouteToContinueAndStartRecording() 
	{
		//verificar si existe ruta terminada, cercana, y preguntar si continua
		Route lastRoute = RouteManager.GetInstance().GetLatestRoute();
		if (lastRoute != null)
		{
			// Relies on the latest route holding at least one waypoint and on the recorder already
			// having a location.
			WayPoint lastPoint = lastRoute.Waypoints.get(lastRoute.Waypoints.size() - 1);
			double dis = LocationTools.Distance(lastPoint.latitude, lastPoint.longitude, RouteRecorder.GetInstance().LastLocation.getLatitude(), RouteRecorder.GetInstance().LastLocation.getLongitude(), 'K');
			if (dis < 0.2)
				ShowContinueRouteDialog(lastRoute);
			else
				StartRecording(null);
		}
		else
			StartRecording(null);
	}

	/**
	 * Starts recording, optionally appending to routeToContinue, and moves the screen into
	 * recording mode.
	 */
	private void StartRecording(Route routeToContinue) 
	{
		Log.i("StartRecording ..... ");
		this.isOnRouteEdit = false;
		// The recorder may return a point of interest for the area; it is shown as a notification
		// only if the service is already bound.
		PointOfInterest areaPoi = RouteRecorder.GetInstance().StartRecording(routeToContinue);
		findViewById(R.id.RelativeLayoutHelp).setVisibility(View.GONE);
		LocationRecived();
		EnableTimer();
		// Right after binding, mIsBound can still be false, and then both notifications are
		// skipped for this start.
		if (mIsBound)
		{
			this.mBoundService.setRecordingNotification();
			if (areaPoi != null)
				this.mBoundService.setAscentNotification(areaPoi);
		}
		Toast.makeText(this, getBaseContext().getString(R.string.tracker_recording), Toast.LENGTH_LONG).show();
		PrepareButtons();
	}
	
	/**
	 * Each answer starts recording: yes continues the given route, while no or the back key starts
	 * a new one.
	 */
	private void ShowContinueRouteDialog(final Route routeToContinue) 
	{
		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.tracker_recording))
				.setMessage(getString(R.string.tracker_continueroute, routeToContinue.Name))
				.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
        		{
					public void onClick(DialogInterface dialoginterface, int i) 
					{
						StartRecording(routeToContinue);
					}
				}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialoginterface, int i) 
					{
						StartRecording(null);
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() 
				{
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							StartRecording(null);
							UITools.DismissDialog(arg0);
						}
						// Returns true for every key, so keys other than back are swallowed and
						// the dialog cannot be cancelled any other way.
						return true;
					}
				}).show();
	}
	
    /**
     * Starts a loop that refreshes the stopwatch and redraws about once a second. The null check
     * allows only one loop at a time.
     */
    private void EnableTimer() 
    {
		Log.i("TrackerActivity EnableTimer");
		if (mTimerTask == null)
		{
			this.mTimerHandler = new Handler();
			
			mTimerTask = new Runnable() 
			{
		        @Override
		        public void run()
		        {
		        	try
		        	{
		        		Route currentRoute = RouteRecorder.GetInstance().GetWalkedRoute();
		        		if (currentRoute != null)
		        		{
		        			TextView textChrono = (TextView)findViewById(R.id.textChrono);
		    				// With rest time recorded, the rest total is shown in parentheses
		    				// after the walked time.
		    				if (currentRoute.TotalRestTime > 0)
		    				{
		    					textChrono.setText(Metrics.GetTimeStampText(currentRoute.GetWalkedTime(true), true) 
		    							+ " (" + Metrics.GetTimeStampText(currentRoute.GetTotalRestTime(true), false) + ")");
		    				}
		    				else
		    					textChrono.setText(Metrics.GetTimeStampText(currentRoute.GetWalkedTime(true), true)); 
		    				
		    				TrackerActivity.this.Redraw();
		        		}
		        		// The next run is scheduled on the uptime clock 1000 ms after this one,
		        		// even when no route exists yet. An exception before this line is logged
		        		// and ends the loop, and EnableTimer will not restart it until
		        		// DisableTimer clears mTimerTask.
		        		mTimerHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
		        	}
		        	catch (Exception e) 
		        	{
		    			Log.e("Error on mTimerTask,  ", e);
				    }
		        }
		    };
		    
		    // The first run happens at once instead of waiting a second.
		    mTimerTask.run();
		}
	}

	private void DisableTimer() 
	{
		Log.i("TrackerActivity DisableTimer");
		if (mTimerTask != null)
		{
			mTimerHandler.removeCallbacks(mTimerTask);
			mTimerTask = null;
		}
	}
	
	/**
	 * Runs on message 0 for each new location, and directly when recording starts or resumes.
	 */
	private void LocationRecived() 
	{
		scrollView.setVisibility(View.VISIBLE);
		Redraw();
		// When bound and GpsService reports it is not connected, the recording notification is set
		// again.
		if (mIsBound && !GpsService.IsConnected)
			this.mBoundService.setRecordingNotification();
	}
	
	/**
	 * Pushes the current route and location into the altitude plot and the route map, then updates
	 * the text fields. It does nothing without a route, without a location or while the screen is
	 * not in the foreground.
	 */
	private void Redraw()
	{
		try
		{
			Route currentRoute = RouteRecorder.GetInstance().GetWalkedRoute();
			Location lastLocation = RouteRecorder.GetInstance().LastLocation;
			if (currentRoute != null && lastLocation != null && IsFocused)
			{
				altPlotView.setRoute(currentRoute);
				altPlotView.updateView();
				// A new offline maps handler is attached to the map only when offline maps are
				// enabled and no handler exists.
				if (Metrics.IsOfflineMapsEnabled && mOffMapsHandler == null)
				{
					this.mOffMapsHandler = new OfflineMapsHandler(this);
					this.routeMapView.setOffMapsHandler(mOffMapsHandler);
				}
				
				routeMapView.setOfflineMapsOnTheFly(Metrics.IsOfflineMapsOnFlyEnabled);
				routeMapView.setRoute(currentRoute);
				routeMapView.setDrawCoverage(currentRoute.HasCoverage);
				routeMapView.setCurrentLocation(lastLocation);
				routeMapView.setAreaPois(PointOfInterestMgr.GetInstance().GetAllAreaPois());
				routeMapView.setNearRoutes(RouteManager.GetInstance().GetNearRoutes(lastLocation, 4.500000178813934));
				routeMapView.updateView();
				
				UpdateTextViews();
			}
        }
		catch (Exception e) 
        {
			Log.e("Error on Redraw,  ", e);
        }
	}
	
	/**
	 * Fills the statistic labels from the walked route and the last location, and enables rollback
	 * when the conditions hold. It also triggers the description update.
	 */
	private void UpdateTextViews()
	{
		try
		{
			Route currentRoute = RouteRecorder.GetInstance().GetWalkedRoute();
			Location lastLocation = RouteRecorder.GetInstance().LastLocation;
			
			// Rollback becomes available once TotalDistance exceeds 0.025 and the emergency return
			// expansion is active; the flag makes this happen only once.
			if (currentRoute.TotalDistance > 0.025f && !rollbackEnabled && ExpansionsManager.getInstance(null).isEmergencyReturnActive())
			{
				rollbackEnabled = true;
				rollbackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_rollback, 0, 0);
	        	rollbackBtn.setOnClickListener(new View.OnClickListener() 
	        	{
					@Override
					public void onClick(View v) 
					{
						ShowRollbackDialog();
					}
				});
			}
			
			UpdateRouteDescription();
			
			((TextView)findViewById(R.id.textDistance)).setText(getBaseContext().getString(R.string.tracker_distance, String.format(Locale.getDefault(),"%.3f", currentRoute.TotalDistance)));
			((TextView)findViewById(R.id.textAltitude)).setText(getBaseContext().getString(R.string.tracker_altitude, currentRoute.Altitude));
			((TextView)findViewById(R.id.textVelocity)).setText(getBaseContext().getString(R.string.tracker_velocity, String.format(Locale.getDefault(),"%.1f", currentRoute.Velocity)));
			((TextView)findViewById(R.id.textDesnivelPos)).setText(getBaseContext().getString(R.string.tracker_desnivel_pos, currentRoute.DesnivelPos));
			((TextView)findViewById(R.id.textAvgVelocity)).setText(getBaseContext().getString(R.string.tracker_avgvelocity, String.format(Locale.getDefault(),"%.1f", currentRoute.AvgVelocity)));
			((TextView)findViewById(R.id.textDesnivelNeg)).setText(getBaseContext().getString(R.string.tracker_desnivel_neg, currentRoute.DesnivelNeg));
			((TextView)findViewById(R.id.textMaxVelocity)).setText(getBaseContext().getString(R.string.tracker_maxvelocity, String.format(Locale.getDefault(),"%.1f", currentRoute.MaxVelocity)));
			((TextView)findViewById(R.id.textMaxAltitude)).setText(getBaseContext().getString(R.string.tracker_maxaltitude, currentRoute.MaxAltitude));
			
			((TextView)findViewById(R.id.textAltitudeGain)).setText(getBaseContext().getString(R.string.tracker_altitudegain, String.format(Locale.getDefault(),"%.1f", currentRoute.AltitudeGain)));
			((TextView)findViewById(R.id.textAvgAltitudeGain)).setText(getBaseContext().getString(R.string.tracker_altitudegainavg, String.format(Locale.getDefault(),"%.1f", currentRoute.AvgAltitudeGain)));
			((TextView)findViewById(R.id.textMaxAltitudeGain)).setText(getBaseContext().getString(R.string.tracker_altitudegainmax,  String.format(Locale.getDefault(),"%.1f", currentRoute.MaxAltitudeGain)));
			
			if (lastLocation != null)
			{
				String sats = "";
				if (GpsService.IsConnectedSatellitesAvailable)
					sats = ", Sat:" + GpsService.ConnectedSatellites;
				((TextView)findViewById(R.id.textAccuracy)).setText(getBaseContext().getString(R.string.tracker_accuracy, (int)lastLocation.getAccuracy())+sats);
				// CoordinateType true shows coordinates in Location.convert's
				// degrees:minutes:seconds form; otherwise the raw decimal degrees are formatted by
				// the string resource.
				if (LocationEngine.CoordinateType)
				{
					((TextView)findViewById(R.id.textLatitude)).setText(getBaseContext().getString(R.string.tracker_latitude, Location.convert(lastLocation.getLatitude(), Location.FORMAT_SECONDS)));
					((TextView)findViewById(R.id.textLongitude)).setText(getBaseContext().getString(R.string.tracker_longitude, Location.convert(lastLocation.getLongitude(), Location.FORMAT_SECONDS)));
				}
				else
				{
					((TextView)findViewById(R.id.textLatitude)).setText(getBaseContext().getString(R.string.tracker_latitude, lastLocation.getLatitude()));
					((TextView)findViewById(R.id.textLongitude)).setText(getBaseContext().getString(R.string.tracker_longitude, lastLocation.getLongitude()));
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("Error on UpdateTextViews(),  ", e);
		}
	}
	
	/**
	 * Builds the on-screen list of the start time and rest stops, and writes new rest and POI
	 * entries into the stored route description unless the route is being edited. Each waypoint is
	 * examined only when the next one is reached, so the last waypoint is not examined.
	 */
	private void UpdateRouteDescription() 
	{
		try
		{
			Route currentRoute = RouteRecorder.GetInstance().GetWalkedRoute();
			// On screen the start uses clock time: a route started at 10:00:00 shows "10:00:00"
			// and the start text.
			String description = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(currentRoute.StartMilis) + " " +  getBaseContext().getString(R.string.tracker_startdate) + "\n";
			boolean commitChanges = false;
			// A route with an empty description that does not start at a POI first gets a
			// "00:00:00" start entry.
			if (currentRoute.Description.equals("") && !currentRoute.StartsWithPoi() && !isOnRouteEdit)	 
				commitChanges = RouteRecorder.GetInstance().AppendToRouteDesc("00:00:00 " + getBaseContext().getString(R.string.tracker_startdate), false, 0) > 0;
			List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
			WayPoint lastWayPoint = null;
			for (WayPoint wayPoint: currentRoute.Waypoints) 
			{
				if (lastWayPoint != null)
				{
					if (lastWayPoint.LastRestMilis > 0 && lastWayPoint.PointInfo == null)
					{
						// A rest is written only when its waypoint is at or after
						// LastDescriptionIdx, or is the first point. The stored entry uses time
						// since the start, for example 00:45:12, while the screen line uses the
						// clock time of the rest.
						if ((currentRoute.LastDescriptionIdx <= lastWayPoint.Index || lastWayPoint.Index == 0) && !isOnRouteEdit)
						{	
							commitChanges = RouteRecorder.GetInstance().AppendToRouteDesc(Metrics.GetTimeStampText(lastWayPoint.Milis - currentRoute.StartMilis, true) + 
									" - " + getBaseContext().getString(R.string.tracker_rest) + " "  +  Metrics.GetTimeStampText(lastWayPoint.LastRestMilis, false), false, lastWayPoint.Index) > 0;
						}
						description += new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(lastWayPoint.Milis) + " - " + getBaseContext().getString(R.string.tracker_rest) + " " + Metrics.GetTimeStampText(lastWayPoint.LastRestMilis, false) + "\n";
					}
					else if (lastWayPoint.PointInfo != null)
					{
						// POI waypoints are written to the description through the recorder under
						// the same index rule, but are not added to the on-screen text.
						if (currentRoute.LastDescriptionIdx <= lastWayPoint.Index && !isOnRouteEdit)
						{	
							commitChanges = RouteRecorder.GetInstance().SetPoiOnRouteDescription(lastWayPoint) > 0;
						}
					}
				}
				lastWayPoint = wayPoint;
			}
			
			// commitChanges holds the result of the latest append call, and the commit runs only
			// when it is true.
			if (commitChanges) RouteRecorder.GetInstance().CommitRouteChanges();
			
			((TextView)findViewById(R.id.text_ascents)).setText(description);
		}
		catch (OutOfMemoryError e2)
		{
			Log.e("Error on UpdateRouteDescription(): Error... OutOfMemoryError: ", e2);
		}
		catch (Exception e) 
		{
			Log.e("Error on UpdateRouteDescription(),  ", e);
		}
	}

	/**
	 * Does nothing while the service is already running. Otherwise it starts the service, so it
	 * can outlive the binding, and then binds to it.
	 */
	private void StartTracker() 
	{
		Log.i("StartTracker WorkInProgress: " + GpsService.IsRunning);
		if (!GpsService.IsRunning)
		{
			OfflineMapsMgr.GetInstance();
			
			// In airplane mode a warning dialog is shown, but the service is still started.
			if (InternetConnectionHelper.isAirplaneModeOn(this))
				ShowPlaneModeDialog();
				
			RouteRecorder.GetInstance().ResetElapsedSeconds();
			startService(new Intent(this, GpsService.class));
			doBindService();
		}
	}

	/**
	 * Connects a new handler to the recorder and turns locating on; the earlier handler is no
	 * longer held by this field.
	 */
	private void ConnectWsApi() 
	{
		Log.i("TrackerActivity ConnectWsApi");
		this.wsApiHandler = new WsApiHandler(this);
		RouteRecorder.GetInstance().ConnectHandler(wsApiHandler);
		RouteRecorder.GetInstance().SetLocatingEnabled();
	}

	/**
	 * Ends timers, recording mode and the service. When bound it stops the service through its
	 * instance before unbinding; when not bound it uses the static forceStop.
	 */
	private void StopTracker() 
	{
		try
		{
			Log.i("TrackerActivity StopTracker");
			DisableTimer();
			RouteRecorder.GetInstance().SetRecordingDisabled();
			if (mIsBound) 
			{
				mBoundService.stop();
				doUnbindService();
			}
			else
				GpsService.forceStop();
		}
		catch (Exception e)
		{
			Log.e("StopTracker Error: ", e);
		}
	}
	
	private void doBindService() 
	{
		// The engines are handed over statically before binding, so the service already has them
		// when it is created.
		GpsService.setEngines(RouteManager.GetInstance(), RouteRecorder.GetInstance());
		// BIND_AUTO_CREATE creates the service if it is not running; mIsBound changes only later,
		// in the connection callback.
		bindService(new Intent(this, GpsService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() 
	{
		// The flag check matters because unbindService throws IllegalArgumentException for a
		// connection that is not bound.
		if (mIsBound)
		{
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * mIsBound only becomes true in onServiceConnected, not in bindService. Between doBindService
	 * and that callback, every "if (mIsBound)" call to mBoundService is skipped, such as the
	 * notifications in StartRecording.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className,	IBinder service) 
		{
			// The cast works only with the service's local binder, that is, when it runs in the
			// same process.
			mBoundService = ((GpsService.GpsBinder)service).getService();
			mIsBound = true;
	    }
	
	    // Android calls this when the service's process dies, not on a normal unbind, so the flag
	    // is cleared here as well.
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	mBoundService = null;
	    	mIsBound = false;
	    }
	};

	/**
	 * Each setting defaults to the current static value, so a missing key leaves it unchanged. The
	 * accuracy level is stored as a string; a non-numeric value throws in parseInt, which is
	 * logged, and setSettings is skipped.
	 */
	private void LoadSettings()
	{
		try
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			LocationEngine.CoordinateType  = sharedPrefs.getBoolean("checkboxCoordinateType", LocationEngine.CoordinateType);
			boolean checkAltitudeOnline = sharedPrefs.getBoolean("checkCoverage", GpsService.CheckAltitudeOnline);	
			int acurracyLevel = Integer.parseInt(sharedPrefs.getString("locationAccuracy", Integer.valueOf(GpsService.AccuracyLevel).toString()));
				
			GpsService.setSettings(acurracyLevel, checkAltitudeOnline);
			Log.i("Tracker Setting loaded ... acurracyLevel: " + acurracyLevel + ", checkAltitudeOnline: " + checkAltitudeOnline);
		}
		catch (Exception e)
		{
			Log.e("LoadSettings Error: ", e);
		}
    }
	
	/**
	 * Reloaded at startup and after the offline maps settings screen returns; Redraw reads these
	 * flags on every redraw.
	 */
	private void LoadOfflineMapsSettings()
	{
		try
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
			Metrics.IsOfflineMapsEnabled = sharedPrefs.getBoolean("offlineMapsEnabled", Metrics.IsOfflineMapsEnabled);
			Metrics.IsOfflineMapsOnFlyEnabled = sharedPrefs.getBoolean("offlineMapsOnFlyEnabled", Metrics.IsOfflineMapsOnFlyEnabled);
		}
		catch (Exception e)
		{
			Log.e("LoadOfflineMapsSettings Error: ", e);
		}
    }
	
    /**
     * Shown on messages -2 and -3. The settings button opens the system location settings; back,
     * from the button or the key, stops tracking and finishes.
     */
    private void ShowProviderDisabledDialog()
    {
    	try
    	{
    		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
 	        .setTitle(getString(R.string.app_name)).setMessage(getString(R.string.app_main_location_disabled))
 	        .setPositiveButton(getString(R.string.app_main_location_btnsettings), new DialogInterface.OnClickListener() 
 	        {
 	        	public void onClick(DialogInterface dialoginterface, int i) 
 	        	{	
	 	    		ShowLocationSettings();
	 	    	} 
 	        })
 	        .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialoginterface, int i) 
				{
					IsFinishing = true; //activity will finish on resume...
					StopTracker();
    	    		finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() 
 	        {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent event) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						IsFinishing = true; //activity will finish on resume...
						StopTracker();
	    	    		finish();
					}
					// Every key is consumed, so the dialog closes only through its buttons or the
					// back key.
					return true;
				}
 	        })
 	        .show();
    	}
    	catch (Exception e)
    	{
    		Log.e("ShowProviderDisabledDialog Error: ", e);
    	}
    	    	
    }
    
    /**
     * A warning only: continue just dismisses it, while back stops tracking and finishes.
     */
    private void ShowPlaneModeDialog()
    {
    	try
    	{
    		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
 	        .setTitle(getString(R.string.app_name)).setMessage(getString(R.string.app_main_plane_mode))
 	        .setPositiveButton(getString(R.string.disclaimer_activity_btncontinue), new DialogInterface.OnClickListener() 
 	        {
 	        	public void onClick(DialogInterface dialoginterface, int i) 
 	        	{	
 	        		dialoginterface.dismiss();
 	        	} 
 	        })
 	        .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialoginterface, int i) 
				{
					IsFinishing = true; //activity will finish on resume...
					StopTracker();
    	    		finish();
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() 
 	        {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,	KeyEvent event) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						IsFinishing = true; //activity will finish on resume...
						StopTracker();
	    	    		finish();
					}
					return true;
				}
 	        })
 	        .show();
    	}
    	catch (Exception e)
    	{
    		Log.e("ShowPlaneModeDialog Error: ", e);
    	}
    	    	
    }
    
    /**
     * Runs on message -5 and only when not recording. Retrying resets the elapsed-seconds counter
     * so the wait for a fix starts again.
     */
    private void ShowLocationErrorDialog()
    {
    	try
    	{
    		if (!RouteRecorder.GetInstance().IsRecording())
    		{
        		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
     	        .setTitle(getString(R.string.app_name)).setMessage(getString(R.string.app_main_location_error))
     	        .setPositiveButton(getString(R.string.app_main_location_btntryget), new DialogInterface.OnClickListener() 
     	        {
     	        	public void onClick(DialogInterface dialoginterface, int i) 
     	        	{	
     	        		RouteRecorder.GetInstance().ResetElapsedSeconds();
     	    			UITools.DismissDialog(dialoginterface);
     	        	} 
     	        })
     	        .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialoginterface, int i) 
    				{
    					IsFinishing = true;//activity will finish on resume...
    					StopTracker();
    					UITools.DismissDialog(dialoginterface);
        	    		finish();
    				}
    			}).setOnKeyListener(new DialogInterface.OnKeyListener() 
     	        {
    				@Override
    				public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent event) 
    				{
    					if (keyCode == KeyEvent.KEYCODE_BACK)
    					{
    						IsFinishing = true; //activity will finish on resume...
    						UITools.DismissDialog(dialoginterface);
    						StopTracker();
    	    	    		finish();
    					}
    					return true;
    				}
     	        })
     	        .show();
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("ShowLocationErrorDialog Error: ", e);
    	}
    }
    
    /**
     * Runs on message -4 or from the provider-disabled dialog. The flag blocks a second launch and
     * makes onResume run its return-from-settings reset.
     */
    private void ShowLocationSettings()
    {
    	try
    	{
	    	if (!WaitingForSettingsActivity) 
			{
	    		WaitingForSettingsActivity = true;
				startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCSETTINGS_ACTIVITY);
			}
    	}
    	catch (Exception e)
    	{
    		Log.e("buttonTryGetLocation Error: ", e);
    	}
    }
    
    /**
     * Yes stops recording; no or back leaves recording running and shows the recording toast
     * again.
     */
    private void ShowStopConfirmDialog()
    {
    	try
    	{
    		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
 	        .setTitle(getString(R.string.tracker_recording)).setMessage(getString(R.string.tracker_confirmstop))
 	        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
 	        {
 	        	public void onClick(DialogInterface dialoginterface, int i) 
 	        	{	
 	        		StopRecording();
 	        		UITools.DismissDialog(dialoginterface);
 	        	} 
 	        })
 	        .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialoginterface, int i) 
				{
					Toast.makeText(TrackerActivity.this, getString(R.string.tracker_recording), Toast.LENGTH_LONG).show();
        	    	UITools.DismissDialog(dialoginterface);
				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() 
 	        {
				@Override
				public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent event) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						Toast.makeText(TrackerActivity.this, getString(R.string.tracker_recording), Toast.LENGTH_LONG).show();
	       	    		UITools.DismissDialog(dialoginterface);
					}
					return true;
				}
 	        })
 	        .show();
    	}
    	catch (Exception e)
    	{
    		Log.e("ShowStopConfirmDialog Error: ", e);
    	}
	}

	/**
	 * The recorder reports whether the route was saved. If it was, tracking stops and the upload
	 * question follows; if not, tracking stops and the screen closes at once.
	 */
	private void StopRecording()
	{
		if (RouteRecorder.GetInstance().StopRecording())
		{
			StopTracker();
		    Toast.makeText(this, getBaseContext().getString(R.string.tracker_stopped), Toast.LENGTH_LONG).show();
		    ShowUploadRouteDialog();			    	
		}
		else
		{
			StopTracker();
			Toast.makeText(this, getBaseContext().getString(R.string.tracker_routenotsaved), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Every answer sets IsFinishing, stops tracking, opens the next screen and finishes this one.
	 * Yes opens the publish screen, and no or back opens the route list.
	 */
	private void ShowUploadRouteDialog() 
	{
		final TrackerActivity currentActivity = this;
		
		new AlertDialog.Builder(this).setIcon(R.drawable.icon)
 		.setTitle(getString(R.string.confirm_ascent_title)).setMessage(getString(R.string.upload_route_msg))
        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialoginterface, int i) 
        	{	
        		IsFinishing = true;
        		StopTracker();
        		ShowUploadRoute();
        		finish();
        	} 
        })
        .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialoginterface, int i) 
			{
				Toast.makeText(currentActivity, getString(R.string.upload_route_later), Toast.LENGTH_LONG).show();
				IsFinishing = true;
        		StopTracker();
        		ShowRoutes();
        		finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
			@Override
			public boolean onKey(DialogInterface dialoginterface, int keyCode,	KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					Toast.makeText(currentActivity, getString(R.string.upload_route_later), Toast.LENGTH_LONG).show();
					IsFinishing = true;
	        		StopTracker();
	        		ShowRoutes();
	        		finish();
				}
				return true;
			}
        })
        .show();
	}
	
	/**
	 * IsOnEdit false opens the publish screen for a finished route rather than for editing during
	 * recording.
	 */
	private void ShowUploadRoute() 
	{
		try
		{
			this.isOnRouteEdit = true;
			PublishRouteActivity.WalkedRoute = RouteRecorder.GetInstance().GetWalkedRoute();
			PublishRouteActivity.IsOnEdit = false;
			Intent intent = new Intent(getBaseContext(), PublishRouteActivity.class);
			startActivityForResult(intent, WAITING_ACTIVITY);
		}
		catch (Exception e)
		{
			Log.e("Error on ShowUploadRoute,  ", e);
		}
	}
	
	private void ShowRoutes() 
	{
		try
		{
			Intent routesIntent = new Intent(getBaseContext(), RoutesActivity.class);
			startActivityForResult(routesIntent, WAITING_ACTIVITY);
		}
		catch (Exception e)
		{
			Log.e("Error on ShowRoutes,  ", e);
		}
	}
	
	/**
	 * Needs a known location; it opens the suggestion screen with no preset type (-1) and no
	 * auto-publishing, and the result is read from SuggestPoiActivity's statics in
	 * onActivityResult.
	 */
	private void ShowSuggestPoiDialog() 
	{
		if (RouteRecorder.GetInstance().LastLocation != null)
		{
			SuggestPoiActivity.AutoPublish = false;
			SuggestPoiActivity.location = RouteRecorder.GetInstance().LastLocation;
			SuggestPoiActivity.PoiType = -1;
			startActivityForResult(new Intent(getBaseContext(), SuggestPoiActivity.class), SUGGEST_ACTIVITY);
		}
	}

	/**
	 * Creates the photo folder if needed, then an empty temp file named after the route id and the
	 * last waypoint's index; route 12 at index 340 gives "12_340_" plus random digits and ".jpg".
	 * The camera app is told to write into that file.
	 */
	private void launchTakePictureIntent() 
	{
		try
		{
			File directory = new File(Environment.getExternalStorageDirectory(), getString(ResourcesTool.Instance.photo_folder));
	        if (!directory.exists()) 
	        {
	        	directory.mkdirs();
	        }
			File newfile = File.createTempFile(RouteRecorder.GetInstance().GetWalkedRoute().Id + "_" + RouteRecorder.GetInstance().GetWalkedRoute().Waypoints.get(RouteRecorder.GetInstance().GetWalkedRoute().Waypoints.size() - 1).Index + "_", ".jpg", directory);
			lastImageUri = Uri.fromFile(newfile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, lastImageUri);
			startActivityForResult(intent, PHOTO_ACTIVITY);
		}
		catch (Exception e)
		{
			Log.e("Error on launchTakePictureIntent(),  ", e);
		}
	}
	
	/**
	 * Runs on PhotoHandler message 0.
	 */
	private void photoError() 
	{
		try
		{
			Toast.makeText(this, "Photo ERROR!!", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Log.e("Error on launchTakePictureIntent(),  ", e);
		}
	}
	
	/**
	 * Runs on PhotoHandler message 1. It attaches the saved photo's URI to the route, asks the
	 * media scanner to index it, then clears the pending URI and ImageSaver's state.
	 */
	private void photoTaken() 
	{
		try
		{
			if (ImageSaver.LastPhotoUri != null)
			{
				Toast.makeText(this, getString(R.string.tracker_phototaken), Toast.LENGTH_LONG).show();
				RouteRecorder.GetInstance().GetWalkedRoute().AddPhoto(ImageSaver.LastPhotoUri.toString());
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ImageSaver.LastPhotoUri);
				sendBroadcast(mediaScanIntent);
				
				lastImageUri = null;
				ImageSaver.Clear();
			}
		}
		catch (Exception e)
		{
			Log.e("Error on photoTaken(),  ", e);
		}
	}
	
	/**
	 * The recorder's rollback waypoint is reset before the navigator screen opens, so navigation
	 * starts from a fresh state.
	 */
	private void ShowRollback() 
	{
		try
		{
			RouteRecorder.GetInstance().ResetRollbackWayPoint();
			Intent rollbackActIntent = new Intent(getBaseContext(), RouteNavigatorActivity.class);
			startActivityForResult(rollbackActIntent, DISMISSED_ACTIVITY);
		}
		catch (Exception e)
		{
			Log.e("Error on ShowRollback,  ", e);
		}
	}
	
	/**
	 * Builds the rollback dialog in code with three buttons: start navigation while recording
	 * continues, cancel, or share the location. The back key only dismisses it.
	 */
	private void ShowRollbackDialog()
	{
	    final Dialog dialog = new Dialog(this);
	    dialog.setTitle(getString(R.string.routenavigatoractivity_title));
	    
	    LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    
	    TextView textView = new TextView(this);
	    textView.setText(getString(R.string.routenavigatoractivity_desc));
	    // setWidth and setPadding take pixels, so their size on screen changes with density.
	    textView.setWidth(240);
	    textView.setTextColor(Color.LTGRAY);
	    textView.setPadding(4, 0, 4, 10);
	    layout.addView(textView);
	    
	    Button btnContinue = new Button(this);
	    btnContinue.setText(getString(android.R.string.yes));
	    btnContinue.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	            UITools.DismissDialog(dialog);
	            Toast.makeText(TrackerActivity.this, getString(R.string.routenavigatoractivity_keeprecording), Toast.LENGTH_LONG).show();
	            ShowRollback();
	        }
	    });
	    layout.addView(btnContinue);
	    
	    Button btnCancel = new Button(this);
	    btnCancel.setText(getString(android.R.string.cancel));
	    btnCancel.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	UITools.DismissDialog(dialog);
	        }
	    });
	    layout.addView(btnCancel);
	    
	    Button btnShareLocation = new Button(this);
	    btnShareLocation.setText(getString(R.string.routenavigatoractivity_sharelocation));
	    btnShareLocation.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	UITools.DismissDialog(dialog);
	            ShowShareLocationMsg();
	        }
	    });
	    layout.addView(btnShareLocation);
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
				   UITools.DismissDialog(arg0);
				}
				return true;
			}
	    });
	    
	    dialog.setContentView(layout);
	    dialog.show();
	}
	
	/**
	 * Filled from the share dialog's text field right before ShowShareLocation reads it.
	 */
	private String m_ShareSubject = "";
	
	/**
	 * Asks for the message, prefilled from a string resource, that becomes the share subject.
	 */
	private void ShowShareLocationMsg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sharelocation_title));
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setSingleLine(false);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		input.setText(getString(R.string.sharelocation_msg));
		builder.setView(input); 
		
		builder.setPositiveButton(getString(R.string.routenavigatoractivity_sharelocation), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	m_ShareSubject = input.getText().toString();
		    	ShowShareLocation();
		    	UITools.DismissDialog(dialog);
		    }
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        UITools.DismissDialog(dialog);
		    }
		});
		builder.show();
	}
	
	/**
	 * Sends the last location as plain text through the system chooser. Coordinates appear both as
	 * decimal degrees and in degrees:minutes:seconds form, followed by altitude, accuracy and the
	 * current date, then a JSON copy of the location. Altitude and accuracy read "Not available"
	 * when the fix lacks them; the method needs a non-null LastLocation.
	 */
	private void ShowShareLocation()
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// FLAG_ACTIVITY_NEW_TASK opens the chosen app in its own task.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, m_ShareSubject);
		
		String shareTxt = "latitude: " + RouteRecorder.GetInstance().LastLocation.getLatitude() + " / " + Location.convert(RouteRecorder.GetInstance().LastLocation.getLatitude(), Location.FORMAT_SECONDS)
 		 + "\nLongitude: " + RouteRecorder.GetInstance().LastLocation.getLongitude() + " / " + Location.convert(RouteRecorder.GetInstance().LastLocation.getLongitude(), Location.FORMAT_SECONDS)
 		 + "\nAltitude: ";
		
		if (RouteRecorder.GetInstance().LastLocation.hasAltitude())
			shareTxt += (int)RouteRecorder.GetInstance().LastLocation.getAltitude() + " meters";
		else shareTxt += "Not available";
		
		shareTxt += "\nAccuraccy:";	
		if (RouteRecorder.GetInstance().LastLocation.hasAccuracy())
			shareTxt += (int)RouteRecorder.GetInstance().LastLocation.getAccuracy() + " meters";
		else shareTxt += "Not available";
		
		shareTxt += "\nDate: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())
		+ "\nDaltaTra Exported Location:\n" + LocationTools.LocationToJson(RouteRecorder.GetInstance().LastLocation);
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.routes_activity_share)));
	}
	
	 @Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
     {
		 try
		 {
			 // Camera results are handled only while a pending file exists.
			 if (requestCode == PHOTO_ACTIVITY && lastImageUri != null)
			 {
				 if (resultCode == RESULT_OK)
				 {
					 // A successful capture is saved asynchronously, and the result arrives
					 // through photoHandler. Otherwise the empty file created before the capture
					 // is deleted so no zero-byte photo is left behind.
					 if (photoHandler == null) 
						 photoHandler = new PhotoHandler(this);
					 ImageSaver.Save(lastImageUri, photoHandler);
				 }
				 else
				 {
					 File imageFile = new File(lastImageUri.getPath());
					 if (imageFile.exists())
		    		 {
		    			 imageFile.delete();
		    		 }
				 }
			 }
			 else if (requestCode == SUGGEST_ACTIVITY)
			 {
				 // A suggested POI is added to the route together with any images taken on that
				 // screen.
				 if (SuggestPoiActivity.SuggestedPoi != null)
				 {
					 RouteRecorder.GetInstance().AddPoiToWalkedRoute(SuggestPoiActivity.SuggestedPoi);
					 if (SuggestPoiActivity.Images != null && SuggestPoiActivity.Images.size() > 0)
						 RouteRecorder.GetInstance().GetWalkedRoute().Images.addAll(SuggestPoiActivity.Images);
				 }
			 }
			 else if (requestCode == EDITDESC_ACTIVITY)
			 {
				 this.isOnRouteEdit = false;
				 // The edits are applied only if the publish screen saved; -1 and true are passed
				 // to EditRouteDesc as given.
				 if (PublishRouteActivity.Saved)
					 RouteRecorder.GetInstance().EditRouteDesc(PublishRouteActivity.WalkedRoute.Name, PublishRouteActivity.WalkedRoute.Description, PublishRouteActivity.WalkedRoute.Dificulty, -1, true);
			 }
			 else if (requestCode == SETTINGS_ACTIVITY)
			 {
				 // After general settings change, the elapsed-seconds counter is reset so the wait
				 // for a fix starts over.
				 this.LoadSettings();
				 RouteRecorder.GetInstance().ResetElapsedSeconds();
			 }
			 else if (requestCode == OFFLINEMAPS_SETTINGS_ACTIVITY)
			 {
				 this.LoadOfflineMapsSettings();
			 }
		 }
		 catch (OutOfMemoryError e2) 
	     {
			Log.e("Error on onActivityResult: Error... OutOfMemoryError", e2);
	     }
		catch (Exception e) 
		{
			Log.e("Error on onActivityResult(),  ", e);
		}
	}
	 
	private void InitResourcesTool()
	{
		// Passes this app's drawable and string IDs to the shared ResourcesTool; the arguments are
		// positional, so their order must match Init's parameters.
		ResourcesTool.Init(
   				R.drawable.icon, R.drawable.downarrow, R.drawable.downarrowred, R.drawable.downarrowblue, R.drawable.downarrowlightblue,
   				R.drawable.refugiocuidado, R.drawable.refugiolibre, R.drawable.vivaccubierto, R.drawable.vivac, R.drawable.fuente,
   				R.drawable.accomplished, R.drawable.danger, R.drawable.parking, R.drawable.camping,
   				R.drawable.mountain, R.drawable.collado, R.drawable.mirador, R.drawable.puente, R.drawable.cruce,
   				R.drawable.info, R.drawable.compass, R.drawable.zoom_slider, R.drawable.zoom_in, R.drawable.zoom_pointer,
   				R.drawable.menubutton, R.drawable.camera, R.drawable.mapa,
   				R.drawable.adjustarrows, R.drawable.adjust, R.drawable.adjustsetted, R.drawable.saveadjust, R.drawable.canceladjust, R.drawable.resetadjust,
   				R.drawable.rotate_screen, R.drawable.batterysave, R.drawable.batterysave_enabled, R.drawable.poilist, R.drawable.search_poi,
   				R.string.app_name, R.string.app_cust_panel_view_altitudetxt, R.string.app_main_photo_folder,
   				R.string.routenavigatoractivity_distance, R.string.routenavigatoractivity_continuewalking, R.string.routenavigatoractivity_turnleft,
   				R.string.routenavigatoractivity_turnright, R.string.routenavigatoractivity_routestart,
   				R.string.app_cust_panel_view_calibratingtxt, R.string.app_cust_panel_view_calibratehelptxt   				
   				);
	}
	 
	 /**
	  * Holds the activity through a weak reference so queued messages do not keep a destroyed
	  * activity in memory; messages arriving after it is collected are dropped.
	  */
	 static class PhotoHandler extends Handler 
	 {
		private final WeakReference<TrackerActivity> mThis;
		 
		PhotoHandler(TrackerActivity activity)
		 {
			 mThis = new WeakReference<TrackerActivity>(activity);
		 }
	    
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	try
	    	{
		    	TrackerActivity activity = mThis.get();
		        if (activity != null) 
		        {
		    		if (msg.what == 0) 
		    			activity.photoError();
		    		else if (msg.what == 1) 
		    			activity.photoTaken();
		        }
	    	}
	    	catch (Exception e) 
		    {	
				Log.e("PhotoHandler.handleMessage Error: ", e);
		    }
	    }
	};
	
	/**
	 * Replaced on each ConnectWsApi, created by the record button if missing, and set to null in
	 * onDestroy.
	 */
	private WsApiHandler wsApiHandler;
	
	/**
	 * Any positive message triggers a redraw; zero and negative values are ignored.
	 */
	static class OfflineMapsHandler extends Handler 
	{
		private final WeakReference<TrackerActivity> mThis;
		 
		OfflineMapsHandler(TrackerActivity activity)
		{
			 mThis = new WeakReference<TrackerActivity>(activity);
		}
	    
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	TrackerActivity activity = mThis.get();
	        if (activity != null) 
	        {	
	    		if (msg.what > 0) 
	    			activity.Redraw();
	        }    	
	    }
	}
	
	/**
	 * Turns recorder and route manager messages into UI actions: 0 new location, 1 button state, 2
	 * and 3 refresh while waiting, -2 and -3 provider disabled, -4 open location settings, -5
	 * location error, and 50 routes loaded. Other values are ignored.
	 */
	static class WsApiHandler extends Handler 
	{
		private final WeakReference<TrackerActivity> mThis;
		 
		WsApiHandler(TrackerActivity activity)
		{
			 mThis = new WeakReference<TrackerActivity>(activity);
		}
	    
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	try
	    	{
		    	TrackerActivity activity = mThis.get();
		        if (activity != null) 
		        {	
		    		if (msg.what == 0) 
		    			activity.LocationRecived();
		    		else if (msg.what == 1) 
		    			activity.PrepareButtons();
		    		else if (msg.what == 2) 
		    			activity.RefreshTimerAndAccuracy();
		    		else if (msg.what == 3) 
		    			activity.RefreshTimerAndAccuracy();
		    		else if (msg.what == -2) 
		    			activity.ShowProviderDisabledDialog();
		    		else if (msg.what == -3) 
		    			activity.ShowProviderDisabledDialog();
		    		else if (msg.what == -4) 
		    			activity.ShowLocationSettings();
		    		else if (msg.what == -5) 
		    			activity.ShowLocationErrorDialog();
		    		else if (msg.what == 50) 
		    			activity.HideRoutesLoadingProgress();
		        }
	    	}
	    	catch (Exception e) 
		    {	
				Log.e("WsApiHandler.handleMessage Error: ", e);
		    }
	    }    	
	}
}
