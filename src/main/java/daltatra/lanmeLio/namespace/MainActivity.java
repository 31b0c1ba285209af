/*
 * Serves as the app's start screen: it shows a button grid, an optional banner and a web header
 * embedded through WebActivity. Each resume takes back the API handler, refreshes the buttons and
 * banner, and sends the version check if enough time has passed. The check's answer arrives on
 * VersionHandler and drives the update dialog and the header page. The page then moves, sizes and
 * hides the header through the overridden hooks. The play button goes through SetLocationActivity
 * and onActivityResult before the summit viewer opens.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import java.lang.ref.WeakReference;
import java.util.Locale;

import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.GetLatestVersionTask;
import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.helpers.AppRater;
import lanmeLio.namespace.common.interactors.CheckPermissionsInteractor;
import lanmeLio.namespace.common.interactors.CheckPermissionsInteractorImpl;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;

/**
 * Launcher and dashboard: one button per screen, a banner unless no-ads is active, and a web
 * header (WebActivity in header mode) that shows the page the latest-version check returns. The
 * page drives the header through WebActivity's JavaScript hooks, which run on the bridge thread.
 */
public class MainActivity extends WebActivity implements View.OnClickListener {

    // WebActivity uses request codes 1 and 2 for its photo and gallery results.
    private static final int PLAY_ACTIVITY = 10;

    @BindView(R.id.linearLayoutAd)
    LinearLayout linearLayoutAd;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.dashboard_button_play)
    Button dashboardButtonPlay;
    @BindView(R.id.dashboard_button_track)
    Button dashboardButtonTrack;
    @BindView(R.id.dashboard_button_track_recording)
    Button dashboardButtonTrackRecording;
    @BindView(R.id.dashboard_button_routes)
    Button dashboardButtonRoutes;
    @BindView(R.id.dashboard_button_expansions)
    Button dashboardButtonExpansions;
    @BindView(R.id.dashboard_button_fmmservices)
    Button dashboardButtonFmmservices;
    @BindView(R.id.dashboard_button_suggest)
    Button dashboardButtonSuggest;
    @BindView(R.id.dashboard_button_sharelocation)
    Button dashboardButtonSharelocation;
    @BindView(R.id.imageButtonHideHeader)
    ImageButton imageButtonHideHeader;
    @BindView(R.id.headerContainer)
    RelativeLayout headerContainer;

    private AdView adView;

    /**
     * Time of the last latest-version request; a new one goes out once Metrics.SendAppVersionInterval
     * has passed.
     */
    private static long lastVersionCheckMillis = 0;

    public MainActivity() {
        // Read by WebActivity.onCreate, so it is set before it runs.
        WebViewEmbbebedOnHeader = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebActivity's setup runs first; the constructor has already set the header flag it
        // reads.
        super.onCreate(savedInstanceState);
        // The JavaScript header sizes are multiplied by it.
        Metrics.Density = getResources().getDisplayMetrics().density;

        // Bind comes after setContentView because the bound views exist only once the layout is
        // inflated.
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);
        // The bound toolbar becomes the action bar, which would fail if binding had not run first.
        setSupportActionBar(toolbar);

        dashboardButtonPlay.setOnClickListener(this);
        dashboardButtonTrack.setOnClickListener(this);
        dashboardButtonTrackRecording.setOnClickListener(this);
        dashboardButtonRoutes.setOnClickListener(this);
        dashboardButtonExpansions.setOnClickListener(this);
        dashboardButtonFmmservices.setOnClickListener(this);
        dashboardButtonSuggest.setOnClickListener(this);
        dashboardButtonSharelocation.setOnClickListener(this);
        imageButtonHideHeader.setOnClickListener(this);

        // Runs on every onCreate, as do the permission check and the error report.
        AppRater.app_launched(this);
        CheckPermissions();
        ShowErrorReport();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Other screens connect their own handler, so it is taken back on every resume.
            DaltaTraAPI.GetInstance().ConnectHandler(new WsApiHandler(this));
            // Runs before the banner resumes, so an adView built here for the first time is also
            // resumed.
            RefreshDashboard();
            if (adView != null)
                adView.resume();
            // Throttled, so most resumes return at once without a request.
            CheckLatestVersion();
        } catch (Exception ex) {
            Log.e("MainActivity onResume Error: ", ex);
        }
    }

    @Override
    public void onPause() {
        // The banner pauses before the activity does.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity, unless CreateAds already destroyed it.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_button_play:
                // The location is chosen first; onActivityResult opens the summit viewer.
                SetLocationActivity.SettedLocation = null;
                startActivityForResult(new Intent(getBaseContext(), SetLocationActivity.class), PLAY_ACTIVITY);
                break;
            // Both tracker buttons open the same screen; only the one matching the recording state
            // is visible.
            case R.id.dashboard_button_track:
            case R.id.dashboard_button_track_recording:
                startActivity(new Intent(getBaseContext(), TrackerActivity.class));
                break;
            case R.id.dashboard_button_routes:
                startActivity(new Intent(getBaseContext(), RoutesActivity.class));
                break;
            case R.id.dashboard_button_expansions:
                showExpansions();
                break;
            case R.id.dashboard_button_fmmservices:
                startActivity(new Intent(getBaseContext(), FmmServicesActivity.class));
                break;
            case R.id.dashboard_button_suggest:
                // Without a location the screen asks for one; AutoPublish sends the point itself.
                SuggestPoiActivity.location = null;
                // -1 leaves the point type unset for the suggestion screen.
                SuggestPoiActivity.PoiType = -1;
                SuggestPoiActivity.AutoPublish = true;
                startActivity(new Intent(getBaseContext(), SuggestPoiActivity.class));
                break;
            case R.id.dashboard_button_sharelocation:
                // Without a location the screen gets a fresh fix.
                ShareLocationActivity.location = null;
                startActivity(new Intent(getBaseContext(), ShareLocationActivity.class));
                break;
            case R.id.imageButtonHideHeader:
                hideHeader();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any other request code, including WebActivity's photo and gallery results, falls
            // through after super has handled it.
            if (requestCode == PLAY_ACTIVITY && SetLocationActivity.SettedLocation != null) {
                // SetLocationActivity cleared LocationEngine after copying the location. It set
                // LocationEngine.IsGpsLocation before committing, and clearing keeps that flag.
                LocationEngine.Location = SetLocationActivity.SettedLocation;
                // Cleared so that a later return from this request cannot reopen the viewer with a
                // stale location.
                SetLocationActivity.SettedLocation = null;
                startActivity(new Intent(getBaseContext(), GoSummitActivity.class));
            }
        } catch (Exception ex) {
            Log.e("MainActivity onActivityResult Error: ", ex);
        }
    }

    /**
     * Track or recording button as a recording runs, the federation button only for its members,
     * and the banner.
     */
    private void RefreshDashboard() {
        // Only one of the two tracker buttons is visible at a time, picked by whether recording is
        // running.
        boolean recording = RouteRecorder.GetInstance().IsRecording();
        dashboardButtonTrack.setVisibility(recording ? View.GONE : View.VISIBLE);
        dashboardButtonTrackRecording.setVisibility(recording ? View.VISIBLE : View.GONE);
        dashboardButtonFmmservices.setVisibility(ExpansionsManager.getInstance(null).isFederatedFMM() ? View.VISIBLE : View.GONE);
        CreateAds();
    }

    /**
     * Same as SetLocationActivity: the banner is built once, and destroyed when no-ads becomes
     * active.
     */
    private void CreateAds() {
        try {
            // Once the banner exists, later resumes only toggle its visibility and do not load a
            // new ad.
            if (!ExpansionsManager.getInstance(null).isNoAdsActive()) {
                if (adView == null) {
                    adView = new AdView(this);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adView.setAdSize(AdSize.BANNER);
                    linearLayoutAd.addView(adView);
                    adView.loadAd(new AdRequest.Builder().build());
                }
                adView.setVisibility(View.VISIBLE);
            } else if (adView != null) {
                adView.setVisibility(View.INVISIBLE);
                // Destroyed and set to null, so if no-ads later stops being active, the next
                // refresh builds and loads a new banner.
                adView.destroy();
                adView = null;
            }
        } catch (Exception ex) {
            Log.e("MainActivity CreateAds Error: ", ex);
        }
    }

    private void CheckPermissions() {
        new CheckPermissionsInteractorImpl().checkAppPermissions(new CheckPermissionsInteractor.IPermissionListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                // The request goes on without showing the user a rationale.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(boolean isAnyPermanentlyDenied) {
                // The same toast shows whether or not a permission was permanently denied.
                Toast.makeText(MainActivity.this, getString(R.string.dashboard_permissions_denied), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * After a crash ExceptionHandler restarts this screen with the report in the "error" extra.
     * The report is shown once, with an offer to send it by e-mail.
     */
    private void ShowErrorReport() {
        // final because the e-mail listener reads it after this method has returned.
        final String error = getIntent().getStringExtra("error");
        if (error == null)
            return;
        // Removed from the intent, so a later onCreate with the same intent does not show the
        // report again.
        getIntent().removeExtra("error");

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.dashboard_error_title))
                .setMessage(error)
                .setPositiveButton(getString(R.string.contact_activity_intentname), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.dashboard_error_title));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, error);
                        try {
                            // The chooser lets the user pick a mail client; with none installed, a
                            // toast is shown instead.
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_activity_intentname)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainActivity.this, getString(R.string.noemailclients), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.back), null)
                .show();
    }

    private void CheckLatestVersion() {
        long now = System.currentTimeMillis();
        if (lastVersionCheckMillis + Metrics.SendAppVersionInterval > now)
            return;
        // Stored before the request runs, so a failed request also waits a full interval before
        // the next try. The timestamp is static and so shared by every instance.
        lastVersionCheckMillis = now;
        try {
            // A lookup failure is caught below; the timestamp has already moved, so no request is
            // sent until the interval passes again.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // No beacon, device id or push token is kept by the app, so those are sent empty.
            String extraData = GetLatestVersionTask.GetExtraData(GpsEngine.GetLastLocation(this), "", "",
                    getResources().getDisplayMetrics(), "", pInfo.versionCode, 0);
            // Runs on the thread pool, so the check does not queue behind other tasks on
            // AsyncTask's default serial executor.
            new GetLatestVersionTask(DaltaTraAPI.GetInstance().Ticket, Locale.getDefault().getLanguage(),
                    pInfo.versionName, extraData, new VersionHandler(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            Log.e("MainActivity CheckLatestVersion Error: ", ex);
        }
    }

    /**
     * A required update is offered in the store. A header page is sized and loaded; it shows at
     * once, or when the page has loaded if ShowAfterLoad.
     */
    private void LatestVersionReceived() {
        // The update dialog and the header page are handled separately, so both can show on the
        // same answer.
        if (GetLatestVersionTask.MustUpdate)
            ShowUpdateDialog();

        if (!GetLatestVersionTask.ShowUrl.isEmpty()) {
            // Height and top are posted before showing and loading, so the header appears in its
            // final place.
            setHeaderHeight(GetLatestVersionTask.HeaderHeight);
            setHeaderTop(GetLatestVersionTask.HeaderTop);
            if (!GetLatestVersionTask.ShowAfterLoad)
                showHeader();
            loadUrl();
        }
    }

    private void ShowUpdateDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.dashboard_update_title))
                .setMessage(getString(R.string.dashboard_update_msg))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the app's store page; with no store app installed, the failure
                            // is only logged.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException ex) {
                            Log.e("MainActivity ShowUpdateDialog Error: ", ex);
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    // Header hooks of WebActivity. The page calls them from the JavaScript bridge thread, so view
    // changes go through runOnUiThread.

    @Override
    void loadUrl() {
        // Does nothing while the web view is not created or no URL came back.
        if (webView != null && !GetLatestVersionTask.ShowUrl.isEmpty())
            webView.loadUrl(GetLatestVersionTask.ShowUrl);
    }

    @Override
    void onPageLoaded() {
        super.onPageLoaded();
        // Only answers that asked to show after loading use this path; the others were shown in
        // LatestVersionReceived.
        if (GetLatestVersionTask.ShowAfterLoad && !GetLatestVersionTask.ShowUrl.isEmpty())
            showHeader();
    }

    @Override
    void showHeader() {
        runOnUiThread(() -> headerContainer.setVisibility(View.VISIBLE));
    }

    @Override
    void hideHeader() {
        runOnUiThread(() -> headerContainer.setVisibility(View.GONE));
    }

    @Override
    boolean isHeaderVisible() {
        // Reads the view directly, without going through runOnUiThread.
        return headerContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    void setHeaderTop(final int top) {
        runOnUiThread(() -> {
            // The header's parent is a RelativeLayout, so its layout params can be cast here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            params.topMargin = top;
            headerContainer.setLayoutParams(params);
        });
    }

    @Override
    int getHeaderTop() {
        // Returns the margin set by setHeaderTop only after the posted change has run.
        return ((RelativeLayout.LayoutParams) headerContainer.getLayoutParams()).topMargin;
    }

    @Override
    void setHeaderHeight(final int height) {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            params.height = height;
            headerContainer.setLayoutParams(params);
        });
    }

    @Override
    int getHeaderHeight() {
        // Read from the plain layout params; it is the value setHeaderHeight wrote once its posted
        // change has run.
        return headerContainer.getLayoutParams().height;
    }

    @Override
    void showHeaderCloseBtn() {
        runOnUiThread(() -> imageButtonHideHeader.setVisibility(View.VISIBLE));
    }

    @Override
    void hideHeaderCloseBtn() {
        runOnUiThread(() -> imageButtonHideHeader.setVisibility(View.GONE));
    }

    @Override
    void ShowProfile(boolean startAtFocoFlag) {
        // The flag opens the notifications page instead of the profile.
        ProfileActivity.ShowNotifications = startAtFocoFlag;
        startActivity(new Intent(getBaseContext(), ProfileActivity.class));
    }

    @Override
    void showExpansions() {
        // The same purchase screen also opens from the expansions button.
        startActivity(new Intent(getBaseContext(), PurchaseWsProActivity.class));
    }

    /**
     * GetLatestVersionTask's answer: 0 = done (the statics hold it), -1 = failed.
     */
    static class VersionHandler extends Handler {
        private final WeakReference<MainActivity> mThis;

        VersionHandler(MainActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mThis.get();
            // Only what == 0 triggers a refresh. A failure, or an answer arriving while the screen
            // is finishing, is dropped.
            if (activity != null && !activity.isFinishing() && msg.what == 0)
                activity.LatestVersionReceived();
        }
    }

    /**
     * DaltaTraAPI's handler; ExpansionsManager sends 10 when the user's expansions changed.
     */
    static class WsApiHandler extends Handler {
        private final WeakReference<MainActivity> mThis;

        WsApiHandler(MainActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mThis.get();
            // Every other message from the API is ignored here.
            if (activity != null && !activity.isFinishing() && msg.what == 10)
                activity.RefreshDashboard();
        }
    }
}
