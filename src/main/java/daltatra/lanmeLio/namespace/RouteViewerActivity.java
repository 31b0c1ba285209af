/*
 * Shows one stored route, picked by the static TheRouteId, as an altitude plot, a map with nearby
 * routes and area points of interest, and a panel of statistics, and offers buttons to open the
 * map, the image gallery, publishing or the web view, deletion and offline map download.
 * RepaintRoute reloads the route from RouteManager and rebuilds every view; it runs on each
 * onResume and again when either weak-reference handler reports that background work has finished.
 * Other screens receive their input through static fields that are set just before each
 * startActivityForResult call. Offline map download progress reaches OfflineMapsFinished through
 * OfflineMapsHandler, which is also installed globally on OfflineMapsMgr.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.offlineMaps.MapDrawer;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.offlineMaps.providers.MapProviderFactory;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.views.PlotView;
import lanmeLio.namespace.common.views.RouteMapView;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;

/**
 * Callers must set TheRouteId before starting this activity, because the route is looked up by
 * that id on every resume.
 */
public class RouteViewerActivity extends BaseActivity
{
    // Publicas
    public static String TheRouteId;

    // Privadas
    private Route TheRoute;
    /**
     * Set when the offline-map settings screen is launched, so that the next onResume reloads
     * those settings and reopens the offline-maps dialog.
     */
    private boolean WaitingForOMSettingsActivity = false;
    private OfflineMapsHandler mOffMapsHandler = null;
    /**
     * Created on the first download and reused by later downloads; OfflineMapsFinished updates and
     * dismisses it.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Kept in a field so the handler passed to PointOfInterestMgr.LoadAreaPois stays referenced
     * while the load runs.
     */
    private GetAreaPointsHandler areaPointsHandler;
    private ImageButton photoBtn;
    private ImageButton uploadBtn;
    // Views
    private PlotView altPlotView;
    private RouteMapView routeMapView;
    private AdView adView;
    private ScrollView scrollView;
    // Activitys requests
    private static final int OFFLINEMAPS_SETTINGS_ACTIVITY = 9;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every thread without its own uncaught-exception handler now reports through
        // ExceptionHandler, which is given this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.routeviewer_activity);

        // Metrics holds process-wide statics, so these values are shared with every other user of
        // Metrics.
        Metrics.PACKAGE = "lanmelio.namespace.daltatra";
        Metrics.Density = getResources().getDisplayMetrics().density;
        // Both loaders must run before the views are built, since they fill the static flags that
        // the map and coordinate code read.
        LoadSettings();
        LoadOfflineMapsSettings();

        scrollView = (ScrollView) findViewById(R.id.linearLayoutScroll);
        // AltPlotView
        altPlotView = new PlotView(this);
        ((LinearLayout) findViewById(R.id.linearLayoutAltPlot)).addView(altPlotView);
        // MapView
        mOffMapsHandler = new OfflineMapsHandler(this);
        // Registers the handler globally on OfflineMapsMgr, so map provider messages reach
        // OfflineMapsFinished on this instance.
        OfflineMapsMgr.mapsProviderHandler = mOffMapsHandler;

        routeMapView = new RouteMapView(this);
        ((LinearLayout) findViewById(R.id.linearLayoutMap)).addView(routeMapView);

        photoBtn = (ImageButton) findViewById(R.id.photoButton);
        ImageButton mapBtn = (ImageButton)findViewById(R.id.mapButton);
        mapBtn.setBackgroundResource(R.drawable.map_small);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Lanzo el intent
                Location l = new Location("");
                // The map opens at the route's first waypoint, so this listener needs a route with
                // at least one waypoint.
                l.setLatitude(TheRoute.Waypoints.get(0).latitude);
                l.setLongitude(TheRoute.Waypoints.get(0).longitude);
                l.setAltitude(TheRoute.Waypoints.get(0).altitude);
                // MapsActivity reads its start location and route from these statics, so they must
                // be set before the intent starts.
                MapsActivity.CurrentLocation = l;
                MapsActivity.SettedRoute = TheRoute;

                Intent MapIntent = new Intent(getBaseContext(), MapsActivity.class);
                startActivityForResult(MapIntent, 0);
            }
        });

        uploadBtn = (ImageButton) findViewById(R.id.publishButton);
        ImageButton deleteBtn = (ImageButton) findViewById(R.id.deleteButton);
        deleteBtn.setBackgroundResource(R.drawable.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Borro la ruta
                ShowConfirmDelete();
            }
        });

        Button offlineMapBtn = (Button) findViewById(R.id.buttonOfflineMaps);
        offlineMapBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens a small dialog that offers a download for the route's bounding box or the
                // offline-map settings screen.
                ShowOfflineMapsDialog();
            }
        });

        // Run last, after setContentView, because it adds the banner into linearLayoutAd.
        CreateAds();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the newest one instead of the intent
        // that created the activity.
        setIntent(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            if (WaitingForOMSettingsActivity)
            {
                // The settings screen may have changed the offline-map preferences, so they are
                // reread before the dialog reopens.
                LoadOfflineMapsSettings();
                WaitingForOMSettingsActivity = false;
                ShowOfflineMapsDialog();
            }
            // Repainting on every resume picks up changes made by the screens this activity
            // launched, such as a route that was published, edited or deleted.
            RepaintRoute();
            if (adView != null) adView.resume();
        }
        catch (Exception err)
        {
            Log.e("Error on onResume, err: ", err);
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The superclass runs first, then the ad, plot and map are released, and then the view
            // tree is unbound.
            super.onDestroy();
            if (adView != null) adView.destroy();
            altPlotView.destroy();
            routeMapView.destroy();

            // Liberamos memoria
            unbindDrawables(findViewById(R.id.RouteViewerRootView));
            System.gc();
        }
        catch (Exception err)
        {
            Log.e("Error on onDestroy, err: ", err);
        }
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback so the
     * drawable no longer refers to its view, and then empties each group once its children are
     * done.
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
            // Some ViewGroup subclasses, AdapterView for example, throw
            // UnsupportedOperationException from removeAllViews, so that failure is ignored and
            // the walk carries on.
            try
            {
                ((ViewGroup) view).removeAllViews();
            }
            catch (UnsupportedOperationException ex)
            {
                // Este grupo no admite quitar vistas
            }
        }
    }

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep a destroyed
     * activity in memory; messages that arrive after it has been collected are dropped.
     */
    static class OfflineMapsHandler extends Handler
    {
        private final WeakReference<RouteViewerActivity> mThis;

        OfflineMapsHandler(RouteViewerActivity mActivity)
        {
            mThis = new WeakReference<RouteViewerActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RouteViewerActivity theActivity = mThis.get();
            if (theActivity != null)
            {
                // msg.what carries the progress code that OfflineMapsFinished interprets.
                theActivity.OfflineMapsFinished(msg.what);
            }
        }
    }

    /**
     * Rebuilds the whole screen from the route in RouteManager. The method is re-entrant: it is
     * called from onResume, from both handlers and from offline-map progress updates, so every
     * listener and visibility is set again on each call.
     */
    private void RepaintRoute()
    {
        try
        {
            // Cargo la ruta de manager
            TheRoute = RouteManager.GetInstance().GetRoute(TheRouteId);
            if (TheRoute == null)
            {
                // The route is gone, for example after it was deleted elsewhere, so the screen
                // closes instead of showing stale data.
                finish();
                return;
            }
            scrollView.setVisibility(View.VISIBLE);
            // The gallery listener is only attached when the route has images. Otherwise the
            // disabled icon is set and an earlier listener removed.
            if(TheRoute.Images != null && TheRoute.Images.size() > 0){
                photoBtn.setBackgroundResource(R.drawable.gallery);
                photoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // RouteImagesActivity takes its images from this static field, which must
                        // be set before the intent starts.
                        RouteImagesActivity.Images = TheRoute.Images;
                        Intent ImagesIntent = new Intent(getBaseContext(), RouteImagesActivity.class);
                        startActivityForResult(ImagesIntent, 2);
                    }
                });
            }else{
                photoBtn.setBackgroundResource(R.drawable.gallery_disabled);
                photoBtn.setOnClickListener(null);
            }

            // Three states. Queued for upload gives a disabled icon with no listener, and it wins
            // even if the route is already uploaded. Uploaded opens the web view. Anything
            // else offers publishing.
            if (TheRoute.IsUploaded() || WSService.IsRouteWaiting(TheRoute.Id)) {
                // This is checked again inside the branch, so a route that is both uploaded and
                // queued still takes the disabled branch.
                if (WSService.IsRouteWaiting(TheRoute.Id)) {
                    uploadBtn.setBackgroundResource(R.drawable.publishbtn_disabled);
                    uploadBtn.setOnClickListener(null);
                } else {
                    uploadBtn.setBackgroundResource(R.drawable.webbtn);
                    uploadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowRouteOnWeb();
                        }
                    });
                }
            }else {
                uploadBtn.setBackgroundResource(R.drawable.publishbtn);
                uploadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowUploadRoute();
                    }
                });
            }

            altPlotView.setRoute(TheRoute);
            altPlotView.updateView();

            // Cargo la cobertura
            if (mOffMapsHandler == null)
            {
                // Only reached if the handler was never created; onCreate normally creates it, in
                // which case the map view keeps whatever handler it already had.
                mOffMapsHandler = new OfflineMapsHandler(this);
                routeMapView.setOffMapsHandler(mOffMapsHandler);
            }
            // On-the-fly downloading is switched off for this map, so offline tiles come only from
            // the explicit download in the dialog.
            routeMapView.setOfflineMapsOnTheFly(false);
            routeMapView.setRoute(TheRoute);
            routeMapView.setDrawCoverage(TheRoute.HasCoverage);

            // Cargo areaPois
            Location Pos = new Location("");
            // The area center is the midpoint of the bounding box; MaxLat 42.0 and MinLat 41.0
            // give 41.5, and the longitude is found the same way.
            Pos.setLatitude((TheRoute.MaxLat + TheRoute.MinLat) / 2);
            Pos.setLongitude((TheRoute.MaxLng + TheRoute.MinLng) / 2);
            PointOfInterestMgr poiMgr = PointOfInterestMgr.GetInstance();
            // If the points already cached by the manager cover this center they are used straight
            // away; otherwise an asynchronous load starts, and its handler calls RepaintRoute
            // again when it succeeds.
            if (poiMgr.CanUseAreaPois(Pos, Metrics.AreaDistanceOfView))
            {
                routeMapView.setAreaPois(poiMgr.GetAllAreaPois());
            } else
            {
                areaPointsHandler = new GetAreaPointsHandler(this);
                poiMgr.LoadAreaPois(Pos, areaPointsHandler, Metrics.AreaDistanceOfView);
            }

            // Cargo otras rutas cercanas
            List<Route> anyOtherRoutes = RouteManager.GetInstance().GetNearRoutes(Pos, 4.500000178813934);
            routeMapView.setNearRoutes(anyOtherRoutes);
            routeMapView.updateView();

            // Montamos el form
            ((TextView) findViewById(R.id.textName)).setText(TheRoute.Name);
            TextView textChrono = (TextView) findViewById(R.id.textChrono);
            ((TextView) findViewById(R.id.text_ascents)).setText(TheRoute.Description);
            ((TextView) findViewById(R.id.textDistance)).setText(getBaseContext().getString(R.string.tracker_distance, String.format(Locale.getDefault(),"%.3f",TheRoute.TotalDistance)));
            ((TextView) findViewById(R.id.textMinAltitude)).setText(getBaseContext().getString(R.string.tracker_minaltitude, TheRoute.MinAltitude));
            ((TextView) findViewById(R.id.textMaxAltitude)).setText(getBaseContext().getString(R.string.tracker_maxaltitude, TheRoute.MaxAltitude));
            ((TextView) findViewById(R.id.textDesnivelPos)).setText(getBaseContext().getString(R.string.tracker_desnivel_pos, TheRoute.DesnivelPos));
            ((TextView) findViewById(R.id.textDesnivelNeg)).setText(getBaseContext().getString(R.string.tracker_desnivel_neg, TheRoute.DesnivelNeg));

            // Vemos si tiene tiempo o no
            if ((TheRoute.EndMilis - TheRoute.StartMilis) > 0)
            {
                // The walked time is shown first, and the rest time follows in parentheses only
                // when TotalRestTime is positive.
                String txtTime = Metrics.GetTimeStampText(TheRoute.GetWalkedTime(false), true);
                if (TheRoute.TotalRestTime > 0)
                    txtTime += " (" + Metrics.GetTimeStampText(TheRoute.GetTotalRestTime(false), false) + ")";
                textChrono.setText(txtTime);
                ((TextView) findViewById(R.id.textAvgVelocity)).setText(getBaseContext().getString(R.string.tracker_avgvelocity, String.format(Locale.getDefault(),"%.1f",TheRoute.AvgVelocity)));
                ((TextView) findViewById(R.id.textMaxVelocity)).setText(getBaseContext().getString(R.string.tracker_maxvelocity, String.format(Locale.getDefault(),"%.1f", TheRoute.MaxVelocity)));
                ((TextView) findViewById(R.id.textAvgAltitudeGain)).setText(getBaseContext().getString(R.string.tracker_altitudegainavg, String.format(Locale.getDefault(),"%.1f", TheRoute.AvgAltitudeGain)));
                ((TextView) findViewById(R.id.textMaxAltitudeGain)).setText(getBaseContext().getString(R.string.tracker_altitudegainmax, String.format(Locale.getDefault(),"%.1f", TheRoute.MaxAltitudeGain)));
            } else
            {
                ((LinearLayout) findViewById(R.id.linearLayoutRight)).setVisibility(View.GONE);
                textChrono.setVisibility(View.GONE);
            }

            // Si hay poco heap clear
            System.gc();
        }
        catch(OutOfMemoryError outErr)
        {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
            // be logged instead of escaping.
            Log.e("Error on RepaintRoute OutOfMemoryError", outErr);
        }
        catch (Exception err)
        {
            Log.e("Error on RepaintRoute, err: ", err);
        }
    }

    /**
     * Shares the weak-reference pattern of OfflineMapsHandler and is given to
     * PointOfInterestMgr.LoadAreaPois; only what == 1 triggers a repaint, and any other code is
     * ignored.
     */
    static class GetAreaPointsHandler extends Handler
    {
        private final WeakReference<RouteViewerActivity> mThis;

        public GetAreaPointsHandler(RouteViewerActivity mActivity)
        {
            mThis = new WeakReference<RouteViewerActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RouteViewerActivity theActivity = mThis.get();
            if (theActivity != null)
            {
                switch (msg.what)
                {
                    case 1: // Termina bien
                        theActivity.RepaintRoute();
                        break;
                }
            }
        }
    }


    private void LoadSettings()
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The current static value serves as the default, so a missing preference leaves
            // LocationEngine.CoordinateType unchanged.
            LocationEngine.CoordinateType = prefs.getBoolean("checkboxCoordinateType", LocationEngine.CoordinateType);
        } catch (Exception err)
        {
        }
    }

    private void LoadOfflineMapsSettings()
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // As in LoadSettings, each flag keeps its current value when the preference is absent.
            Metrics.IsOfflineMapsEnabled = prefs.getBoolean("offlineMapsEnabled", Metrics.IsOfflineMapsEnabled);
            Metrics.IsOfflineMapsOnFlyEnabled = prefs.getBoolean("offlineMapsOnFlyEnabled", Metrics.IsOfflineMapsOnFlyEnabled);
        } catch (Exception err)
        {
            Log.e("LoadOfflineMapsSettings Error: " , err);
        }
    }

    private void ShowUploadRoute()
    {
        try
        {

            // PublishRouteActivity reads the route and the edit flag from statics; IsOnEdit false
            // selects a new publication rather than an edit.
            PublishRouteActivity.WalkedRoute = TheRoute;
            PublishRouteActivity.IsOnEdit = false;
            Intent UploadTrack = new Intent(getBaseContext(), PublishRouteActivity.class);
            startActivityForResult(UploadTrack, 1);
        } catch (Exception err)
        {
        }
    }

    private void ShowRouteOnWeb()
    {
        try
        {
            // SearchRoutesActivity takes the route to show from this static field, which must be
            // set before the intent starts.
            SearchRoutesActivity.SelectedRoute = TheRoute;
            Intent SearchRouteOnWeb = new Intent(getBaseContext(), SearchRoutesActivity.class);
            startActivityForResult(SearchRouteOnWeb, 1);
        } catch (Exception err)
        {
        }
    }



    private void ShowConfirmDelete()
    {
        // Asks for confirmation with the route name in the message; only the positive button
        // removes the route, and the negative button just closes the dialog.
        new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                .setTitle(getString(R.string.routes_activity_confirmdelete_title))
                .setMessage(getString(R.string.routes_activity_confirmdelete_msg, TheRoute.Name))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RouteManager.GetInstance().RemoveRoute(TheRoute.Id);
                        // The activity closes after the deletion because there is no longer a
                        // route to display.
                        finish();
                    }
                }).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }).show();
    }

    @Override
    public void onPause()
    {
        try
        {
            // The ad is paused before the superclass pause, and MapDrawer.OnStop runs afterwards
            // so map drawing stops while the screen is hidden.
            if (adView != null) adView.pause();
            super.onPause();
            MapDrawer.OnStop();
        } catch (Exception err)
        {
        }
    }

    // Creamos lo anuncios
    private void CreateAds()
    {
        try
        {
            // The banner exists only while the no-ads expansion is inactive, and it is created
            // only once. If the expansion becomes active, the banner is hidden, destroyed and
            // nulled, and the lifecycle methods then skip it through their null checks.
            if (!ExpansionsManager.getInstance(null).isNoAdsActive())
            {
                if (adView == null)
                {
                    adView = new AdView(this);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.BANNER);
                    ((LinearLayout) findViewById(R.id.linearLayoutAd)).addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                adView.setVisibility(View.VISIBLE);
            } else if (adView != null)
            {
                adView.setVisibility(View.INVISIBLE);
                adView.destroy();
                adView = null;
            }
        } catch (Exception err)
        {
        }
    }

    /**
     * Interprets the code sent by OfflineMapsHandler. Any value below 2 means the work is
     * finished: the progress dialog closes, and -2 shows a connection error while other values
     * repaint. Values of 2 or more mean it is still running: the bar takes the manager's progress
     * and the map repaints, which happens only while a progress dialog exists. For example, 0
     * closes and repaints, -2 shows the toast, and 5 updates the bar.
     */
    private void OfflineMapsFinished(int progress)
    {
        if (progress < 2)
        {
            UITools.DismissDialog(m_ProgressDialog);
            if (progress == -2)
                Toast.makeText(this, getString(R.string.internet_connectionerror), Toast.LENGTH_LONG).show();
            else
                RepaintRoute();
        } else if (m_ProgressDialog != null)
        {
            // Show progress
            m_ProgressDialog.setProgress(OfflineMapsMgr.GetInstance().GetProgress());
            RepaintRoute();
        }
    }

    private void ShowOfflineMapsDialog()
    {
        // The dialog is built in code from a vertical LinearLayout that holds two buttons.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.app_om_title));

        LinearLayout linear = new LinearLayout(RouteViewerActivity.this);
        linear.setOrientation(LinearLayout.VERTICAL);

        Button downloadBtn = new Button(this);
        downloadBtn.setText(getString(R.string.app_om_download));
        downloadBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The chooser closes first, and then the progress dialog is shown in its
                    // place.
                    UITools.DismissDialog(dialog);
                    // Preparamos mapas
                    if (mOffMapsHandler == null)
                        mOffMapsHandler = new OfflineMapsHandler(RouteViewerActivity.this);

                    // Display progress
                    if (m_ProgressDialog == null)
                    {
                        m_ProgressDialog = new ProgressDialog(RouteViewerActivity.this);
                        m_ProgressDialog.setCancelable(false);
                        m_ProgressDialog.setCanceledOnTouchOutside(false);
                        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        m_ProgressDialog.setProgress(0);
                        m_ProgressDialog.setTitle(getString(R.string.expansions_activity_pleasewait));
                        m_ProgressDialog.setMessage(getString(R.string.expansions_activity_gettinginfo));
                        // A null listener is given here because the real listener is attached to
                        // the button itself after show(); AlertDialog creates its buttons only
                        // when shown, and a listener on the button replaces the default
                        // dismiss-on-click.
                        m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                        m_ProgressDialog.show();
                        m_ProgressDialog.getButton(ProgressDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Cancel stops the manager and then runs the finished path with
                                // code 0, which dismisses the dialog and repaints.
                                OfflineMapsMgr.GetInstance().OnStop();
                                OfflineMapsFinished(0);
                                UITools.DismissDialog(m_ProgressDialog);
                            }
                        });
                    } else
                    {
                        m_ProgressDialog.show();
                    }

                    // The route's bounding box is passed as its north-west corner (MaxLat, MinLng)
                    // followed by its south-east corner (MinLat, MaxLng); progress reports come
                    // back through mOffMapsHandler.
                    OfflineMapsMgr.GetInstance().ProvideMapImages((float) TheRoute.MaxLat, (float) TheRoute.MinLng, (float) TheRoute.MinLat, (float) TheRoute.MaxLng, mOffMapsHandler);

                } catch (Exception err)
                {
                    Log.e("Error on ShowOfflineMapsDialog() " , err);
                }
            }
        });
        linear.addView(downloadBtn);

        Button settingsBtn = new Button(this);
        settingsBtn.setText(getString(R.string.app_om_tackersettings));
        settingsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                UITools.DismissDialog(dialog);
                // The flag is set before launching so that onResume, on return, reopens this
                // dialog with fresh settings.
                WaitingForOMSettingsActivity = true;
                // The settings screen lists the map providers available at the route's center,
                // which it reads from this static field.
                TrackeOMSettingsActivity.AvailableMaps = MapProviderFactory.GetAvailableMaps((TheRoute.MaxLat + TheRoute.MinLat) / 2, (TheRoute.MaxLng + TheRoute.MinLng) / 2);
                Intent OMSettingsIntent = new Intent(getBaseContext(), TrackeOMSettingsActivity.class);
                startActivityForResult(OMSettingsIntent, OFFLINEMAPS_SETTINGS_ACTIVITY);
            }
        });
        linear.addView(settingsBtn);

        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    UITools.DismissDialog(dialog);
                // Returning true for every key consumes them all, so only Back has an effect,
                // closing the dialog, and other keys do nothing while it is open.
                return true;
            }
        });

        dialog.setContentView(linear);
        dialog.show();
    }

}
