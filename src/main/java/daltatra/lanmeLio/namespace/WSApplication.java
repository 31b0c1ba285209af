/*
 * Sets up process-wide state once when the Android process starts, before any activity runs.
 * onCreate stores this instance and the start time in statics, sets the log fields, replaces the
 * StrictMode VM policy, then fills the shared context and default SharedPreferences, registers
 * resource ids, touches several singletons, and finally initializes Dexter when permission checks
 * apply. Other classes read AppSharedPrefs and AppContext directly, so those fields are null until
 * onCreate has run. The analytics tracker is built lazily on first request.
 */
package daltatra.lanmeLio.namespace;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.karumi.dexter.Dexter;

import java.util.Calendar;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.util.AndroidUtils;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;

/**
 * Clase representadora de la aplicación. Contiene los métodos que se ejecutan y datos almacenados que persisten mientras el proceso esté vivo (a diferencia de las Activities que se puedan destruir y recrear constantemente).
 */
public class WSApplication extends Application {

    private static WSApplication _thisApplication = null;    
    public static WSApplication getApplication() { return _thisApplication; }
    
    private static long startupMillis;
    public static long getStartupMillis() { return startupMillis; }

    private Tracker mTracker;

    public static SharedPreferences AppSharedPrefs = null;
    public static Context AppContext = null;

    @Override
    public void onCreate() {
    	
        super.onCreate();

        WSApplication._thisApplication = this;        
        // Wall-clock milliseconds at creation, exposed through getStartupMillis for measuring time
        // since startup.
        WSApplication.startupMillis  = Calendar.getInstance().getTimeInMillis();
        
        // Must add these lines to Init Log helper
        Metrics.PACKAGE = "lanmelio.namespace.daltatra";
        Metrics.LOG_TAG = "daltatra.lanmeLio";
        
        // A builder with no detect or penalty calls yields a policy that enables no checks,
        // replacing any VM policy set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        	.build()
        );                
        
        initSingletons();
        initDexter();
    }    
      
    private void initSingletons() {    	    
        // The application context is taken first because the default SharedPreferences on the next
        // line are built from it.
        WSApplication.AppContext = getApplicationContext();    	        
    	WSApplication.AppSharedPrefs = PreferenceManager.getDefaultSharedPreferences(WSApplication.AppContext);
    	
        InitResourcesTool();
        Log.Prepare();
        Log.i("WSApplication Starting!!");
    	
    	// Return values are discarded, so these calls run only for what getting each instance does
    	// at startup.
    	DaltaTraAPI.GetInstance();
    	ExpansionsManager.getInstance(null);
    	PointOfInterestMgr.GetInstance();    	    	
    }
    private void InitResourcesTool() {
    	// The arguments are positional, drawables first and then strings, so their order must
    	// match the parameter list of ResourcesTool.Init.
    	ResourcesTool.Init(
                R.drawable.icon, R.drawable.downarrow, R.drawable.downarrowred, R.drawable.downarrowblue,
                R.drawable.downarrowlightblue, R.drawable.refugiocuidado, R.drawable.refugiolibre, R.drawable.vivaccubierto, 
                R.drawable.vivac, R.drawable.fuente, R.drawable.accomplished, R.drawable.danger, R.drawable.parking,
                R.drawable.camping, R.drawable.mountain, R.drawable.collado, R.drawable.mirador, R.drawable.puente, 
                R.drawable.cruce, R.drawable.info, R.drawable.compass, R.drawable.zoom_slider, R.drawable.zoom_in,
                R.drawable.zoom_pointer, R.drawable.menubutton, R.drawable.camera, R.drawable.mapa, 
                R.drawable.adjustarrows, R.drawable.adjust, R.drawable.adjustsetted, R.drawable.saveadjust, 
                R.drawable.canceladjust, R.drawable.resetadjust, R.drawable.rotate_screen, R.drawable.batterysave, 
                R.drawable.batterysave_enabled, R.drawable.poilist, R.drawable.search_poi,   
                R.string.app_name, R.string.app_cust_panel_view_altitudetxt, R.string.app_main_photo_folder,
                R.string.routenavigatoractivity_distance, R.string.routenavigatoractivity_continuewalking, 
                R.string.routenavigatoractivity_turnleft, R.string.routenavigatoractivity_turnright, R.string.routenavigatoractivity_routestart,
                R.string.app_cust_panel_view_calibratingtxt, R.string.app_cust_panel_view_calibratehelptxt
    	);
    }
    
    
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so this log line does
        // not appear on real devices.
        super.onTerminate();    
        
        Log.i("WSApplication Stopping!!");
    }
  
    //#region - Dexter
    
    private void initDexter() {
        // Dexter is initialized only when AndroidUtils reports that runtime permissions must be
        // checked.
        if (AndroidUtils.mustCheckPermissions()) {
            Dexter.initialize(this);
        }
    }

    //#endregion
        
    //#region - Google Analytics
      
    synchronized public Tracker getDefaultTracker() {
        // Synchronized access ensures concurrent first callers share a single tracker built from
        // the global_tracker configuration.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
    
    //#endregion
    
}
