/*
 * Lets the user set the current location by GPS, by a map pick or by manual entry, each in its own
 * activity started for a result. Each start clears LocationEngine first. When one returns,
 * onActivityResult reads that activity's static result and passes it to
 * LocationEngine.CommitLocation along with a LocationCommitedHandler. A message with what == 0
 * then copies LocationEngine.Location into the static SettedLocation, clears the engine and
 * finishes. A banner ad is added unless ExpansionsManager reports no-ads, and it is paused,
 * resumed and destroyed along with the activity.
 */
package daltatra.lanmeLio.namespace;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class SetLocationActivity extends BaseActivity implements View.OnClickListener
{
    private static final int MAPS_ACTIVITY = 5;
    private static final int MANUAL_ACTIVITY = 7;
    private static final int AUTO_ACTIVITY = 88;

    /**
     * Filled by ButterKnife.bind through SetLocationActivity_ViewBinding, which assigns the fields
     * directly, so they cannot be private.
     */
    @BindView(R.id.dashboard_button_gps)
    Button dashboardButtonGps;
    @BindView(R.id.dashboard_button_maps)
    Button dashboardButtonMaps;
    @BindView(R.id.dashboard_button_manual)
    Button dashboardButtonManual;

    private AdView adView;

    /**
     * The result of this activity, set only in OnLocationCommited. It is static so the caller can
     * still read it after this activity has finished.
     */
    public static Location SettedLocation;

    /**
     * Created in onCreate, before any sub-activity can return, so onActivityResult always passes a
     * non-null handler to CommitLocation.
     */
    private LocationCommitedHandler handler;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setlocation_activity);
        // Must follow setContentView, because the binding looks the buttons up in the window's
        // decor view.
        ButterKnife.bind(this);

        LoadSettings();

        dashboardButtonGps.setOnClickListener(this);
        dashboardButtonMaps.setOnClickListener(this);
        dashboardButtonManual.setOnClickListener(this);

        handler = new LocationCommitedHandler(this);
        CreateAds();
    }

    /**
     * Holds the activity only weakly. A message with what == 0 finishes the commit; any other
     * value is ignored.
     */
    static class LocationCommitedHandler extends Handler
    {
        private final WeakReference<SetLocationActivity> mThis;

        LocationCommitedHandler(SetLocationActivity activity)
        {
            this.mThis = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg)
        {
            SetLocationActivity self = mThis.get();
            if (self != null)
            {
                if (msg.what == 0)
                {
                    self.OnLocationCommited();
                }
            }
        }
    }

    public void onResume()
    {
        super.onResume();
        try
        {
            ArEngine.onDestroy();
            if (adView!=null)
                adView.resume();
        }
        catch (Exception ex)
        {
            Log.e("Error on onResume, err: ", ex);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dashboard_button_gps:
                ShowAutoActivity(true);
                break;
            case R.id.dashboard_button_maps:
                ShowMapsActivity();
                break;
            case R.id.dashboard_button_manual:
                ShowManualActivity();
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode)
            {
                // The map and manual branches commit with false and then clear their static
                // result. The GPS branch also requires LocationCommited and marks the location as
                // GPS. It passes true as the second argument when AltitudeSetted is false; for
                // example, a GPS fix without altitude gives CommitLocation(loc, true, handler).
                case MAPS_ACTIVITY:
                    if (MapsActivity.SettedLocation != null)
                    {
                        LocationEngine.IsGpsLocation = false;
                        LocationEngine.CommitLocation(MapsActivity.SettedLocation, false, handler);
                    }
                    MapsActivity.SettedLocation = null;
                    System.gc();
                    break;
                case MANUAL_ACTIVITY:
                    if (SetLocationManualActivity.Location != null)
                    {
                        LocationEngine.IsGpsLocation = false;
                        LocationEngine.CommitLocation(SetLocationManualActivity.Location, false, handler);
                    }
                    SetLocationManualActivity.Location = null;
                    System.gc();
                    break;
                case AUTO_ACTIVITY:
                    if (SetLocationGPSActivity.Location != null && SetLocationGPSActivity.LocationCommited)
                    {
                        LocationEngine.IsGpsLocation = true;
                        LocationEngine.CommitLocation(SetLocationGPSActivity.Location, !SetLocationGPSActivity.AltitudeSetted, handler);
                    }
                    // SetLocationGPSActivity.Location is not cleared here.
                    System.gc();
                    break;
            }
        }
        catch (Exception ex)
        {
            Log.e("Error on OnActivityResult,  ", ex);
        }
    }

    private void ShowAutoActivity(boolean useLastLocation)
    {
        try
        {
            LocationEngine.ClearLocation();
            SetLocationGPSActivity.UseLastKnowLocation = useLastLocation;
            startActivityForResult(new Intent(getBaseContext(), SetLocationGPSActivity.class),
                    AUTO_ACTIVITY);
        }
        catch (Exception ex)
        {
            Log.e("ShowAutoActivity Error: ", ex);
        }
    }

    private void ShowMapsActivity()
    {
        try
        {
            LocationEngine.ClearLocation();
            MapsActivity.SetRouteRecorder(null);
            MapsActivity.SettedRoute = null;
            // Asks the map for altitude, unlike the map pick in SearchRoutesActivity.
            MapsActivity.AltitudeNeeded = true;
            startActivityForResult(new Intent(getBaseContext(), MapsActivity.class),
                    MAPS_ACTIVITY);
        }
        catch (Exception ex)
        {
            Log.e("ShowMapsActivity Error: ", ex);
        }
    }

    private void ShowManualActivity()
    {
        try
        {
            LocationEngine.ClearLocation();
            // Cleared before the start, so a cancelled manual entry leaves it null and
            // onActivityResult commits nothing.
            SetLocationManualActivity.Location = null;
            startActivityForResult(new Intent(getBaseContext(), SetLocationManualActivity.class),
                    MANUAL_ACTIVITY);
        }
        catch (Exception ex)
        {
            Log.e("ShowManualActivity Error: ", ex);
        }
    }

    private void OnLocationCommited()
    {
        try
        {
            // Read before the engine is cleared on the next line.
            SettedLocation = LocationEngine.Location;
            LocationEngine.ClearLocation();
            finish();
        }
        catch (Exception ex)
        {
            Log.e("onLocationCommitted Error: ", ex);
        }
    }

    private void LoadSettings()
    {
        try
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // When the preference is unset, the current static value serves as the default and is
            // kept.
            LocationEngine.CoordinateType = pref.getBoolean("checkboxCoordinateType", LocationEngine.CoordinateType);
        }
        catch (Exception ex)
        {
            Log.e("LoadSettings Error: ", ex);
        }
    }

    public void onPause()
    {
        try
        {
            // The ad is paused before super.onPause, and destroyed before super.onDestroy below.
            if (adView!=null)
                adView.pause();

            super.onPause();
        }
        catch (Exception ex)
        {
            Log.e("Error on onPause, err: ", ex);
        }
    }

    public void onDestroy()
    {
        if (adView!=null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Called once from onCreate. The null check keeps a second banner from being added, and the
     * no-ads branch hides and destroys a banner that already exists.
     */
    private void CreateAds()
    {
        try
        {
            ExpansionsManager pxManager = ExpansionsManager.getInstance(null);
            if (!pxManager.isNoAdsActive())
            {
                if (adView == null)
                {
                    adView = new AdView(this);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adView.setAdSize(AdSize.BANNER);
                    // Add the AdView to the view hierarchy.
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAd);
                    linearLayout.addView(adView);

                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    // Start loading the ad in the background.
                    adView.loadAd(adRequest);
                }
                adView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (adView != null)
                {
                    adView.setVisibility(View.INVISIBLE);
                    adView.destroy();
                    adView = null;
                }
            }
        }
        catch (Exception ex)
        {

        }

    }
}
