/*
 * Shows an animated waiting screen while GpsEngine acquires a fix, then hands the result to the
 * caller through static fields and closes itself. onResume clears the previous result, attaches a
 * fresh GpsEngineHandler to the GpsEngine singleton and enables GPS. The engine then posts integer
 * codes to that handler, which dispatches them to the dialog, toast and commit methods below. A
 * caller sets KeepAlive and UseLastKnowLocation before starting this activity and reads Location,
 * AltitudeSetted and LocationCommited after it finishes. onPause turns GPS off unless a location
 * was committed, and drops the handler.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.util.ExceptionHandler;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

public class SetLocationGPSActivity extends BaseActivity {

    private AdView adView;
    /**
     * Last created instance; the dialog button callbacks pass it, not this, to
     * GpsEngine.GetInstance.
     */
    private static SetLocationGPSActivity _me;
    private AnimationDrawable positionAnimation;

    /**
     * Result handed to the calling activity. It is reset to null on every resume and set only by
     * CommitLocation, so null after finish means no fix was committed.
     */
    public static Location Location;
    /**
     * True once CommitLocation has run. onPause then leaves GPS alone: with KeepAlive GPS keeps
     * running, and without it CommitLocation has already disabled it.
     */
    public static boolean LocationCommited = false;
    /**
     * When true, a commit leaves GPS running and shows a preparing toast; when false,
     * CommitLocation switches GPS off first. Callers set it before launching.
     */
    public static boolean KeepAlive = true;
    /**
     * Passed as the second argument to every EnableGPS call made here.
     */
    public static boolean UseLastKnowLocation = false;
    public static boolean AltitudeSetted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for uncaught exceptions on all threads, not
        // only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.setlocation_gps_activity);
        _me = this;
        ImageView positionImage = findViewById(R.id.blankImageView) ;
        positionImage.setBackgroundResource(R.drawable.getting_position);
        // The cast only works if the getting_position drawable is an animation-list.
        positionAnimation = (AnimationDrawable) positionImage.getBackground();
        // Starting is deferred to a posted Runnable so it happens once the view has been attached
        // to the window.
        positionImage.post( new Runnable() {
            public void run() {
                positionAnimation .start();
            }});

        CreateAds();

    }

    public void onResume() {
        try {
            super.onResume();
            // A new handler is built on each resume because onPause clears the field;
            // ConnectHandler routes the engine's messages to it.
            handler = new GpsEngineHandler(this);
            // Clears the previous result so a location from an earlier run is not returned again.
            LocationCommited = false;
            Location = null;
            GpsEngine.GetInstance(this, handler).ConnectHandler(this, handler);
            // The first flag is true here and on retry, but false from the continue button of the
            // GPS-disabled dialog.
            GpsEngine.GetInstance(this, handler).EnableGPS(true, UseLastKnowLocation, false);
            ShowGpsStarted();
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception ignore) {
        }
    }

    public void onPause() {
        try {
            if (adView != null) {
                adView.pause();
            }
            super.onPause();
            // Only an uncommitted session is shut down here; after a commit, GPS stays as
            // CommitLocation left it.
            if (!LocationCommited) {
                GpsEngine.GetInstance(this, handler).DisableGPS();
            }
            // onResume builds and connects a new handler, so nothing here reuses this one.
            handler = null;
            System.gc();
        } catch (Exception ignore) {
        }
    }

    private SetLocationGPSActivity.GpsEngineHandler handler;

    /**
     * Static nested class holding only a weak reference, so a message queued after the activity is
     * gone does not keep it in memory.
     */
    static class GpsEngineHandler extends Handler {

        private final WeakReference<SetLocationGPSActivity> mThis;

        GpsEngineHandler(SetLocationGPSActivity mThis) {

            this.mThis = new WeakReference<>(mThis);
        }

        @Override
        public void handleMessage(Message msg) {

            // Null once the activity has been collected; the message is then dropped.
            SetLocationGPSActivity _me = mThis.get();
            if (_me != null) {
                // 0 shows the waiting text, 1 commits the fix, -1 to -3 open dialogs, -4 opens
                // location settings, -5 shows a toast, -6 shows the countdown; any other code is
                // ignored.
                if (msg.what == 0)
                    _me.ShowGpsStarted();
                else if (msg.what == 1)
                    _me.CommitLocation();
                else if (msg.what == -1)
                    _me.ShowLocationErrorDialog();
                else if (msg.what == -2)
                    _me.ShowGpsProviderDisabledDialog();
                else if (msg.what == -3)
                    _me.ShowProviderDisabledDialog();
                else if (msg.what == -4)
                    _me.ShowLocationSettings();
                else if (msg.what == -5)
                    _me.ShowLocationNotAvaliable();
                else if (msg.what == -6)
                    _me.ShowRestingTime();
            }
        }
    }


    private void ShowGpsStarted() {
        TextView tv = (TextView) findViewById(R.id.textViewMsg);
        tv.setText(getString(R.string.app_main_location_get));
    }

    /**
     * Offers location settings or carrying on. Carrying on re-enables the engine with false as the
     * first flag and keeps the screen open.
     */
    private void ShowGpsProviderDisabledDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.app_main_gps_disabled))
                .setPositiveButton(getString(R.string.app_main_location_btnsettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SetLocationGPSActivity.this.ShowLocationSettings();
                    }
                })
                .setNegativeButton(getString(R.string.disclaimer_activity_btncontinue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GpsEngine.GetInstance(_me, handler).EnableGPS(false, UseLastKnowLocation, false);
                    }
                })
                .show();
    }

    /**
     * Unlike the GPS-only dialog, the negative choice here closes the activity with Location still
     * null.
     */
    private void ShowProviderDisabledDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.app_main_location_disabled))
                .setPositiveButton(getString(R.string.app_main_location_btnsettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SetLocationGPSActivity.this.ShowLocationSettings();
                    }
                })
                .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Retry restarts the engine with the same flags as onResume; Back gives up and finishes with
     * Location still null.
     */
    private void ShowLocationErrorDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.app_main_location_error))
                .setPositiveButton(getString(R.string.app_main_location_btntryget), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GpsEngine.GetInstance(_me, handler).EnableGPS(true, UseLastKnowLocation, false);
                    }
                })
                .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Returning from the settings screen resumes this activity, and onResume then re-enables GPS.
     */
    private void ShowLocationSettings() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    private void ShowLocationNotAvaliable() {
        Toast.makeText(this, getString(R.string.app_main_location_notavaliable), Toast.LENGTH_LONG).show();
    }

    /**
     * Appends the engine's static RestingSecs to the waiting text, e.g. 12 gives the text followed
     * by " - 12s".
     */
    private void ShowRestingTime() {
        TextView tv = (TextView) findViewById(R.id.textViewMsg);
        tv.setText(getString(R.string.app_main_location_get) + " - " + GpsEngine.RestingSecs + "s");
    }


    /**
     * Runs on code 1. If the engine has no location yet it does nothing, and the screen keeps
     * waiting.
     */
    private void CommitLocation() {
        if (GpsEngine.Location != null) {
            try {
                Location = GpsEngine.Location;
                AltitudeSetted = GpsEngine.AltitudeSetted;
                // The toast appears only if this session has not committed before.
                if (KeepAlive) {
                    if (!LocationCommited)
                        Toast.makeText(this, getString(R.string.app_main_msg_preparing_view), Toast.LENGTH_LONG).show();
                } else {
                    // Without KeepAlive GPS is switched off here, because onPause skips DisableGPS
                    // once LocationCommited is true.
                    GpsEngine.GetInstance(_me, handler).DisableGPS();
                }
                // Set before finish so that the following onPause sees the commit.
                LocationCommited = true;
                finish();
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called from onCreate. Adds a banner when the no-ads expansion is inactive, creating it only
     * once; otherwise it hides and destroys any existing banner.
     */
    private void CreateAds() {
        try {
            if (!ExpansionsManager.getInstance(null).isNoAdsActive()) {
                if (adView == null) {
                    adView = new AdView(this);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adView.setAdSize(AdSize.BANNER);
                    // The banner goes into the linearLayoutAd container of this layout.
                    LinearLayout LL = (LinearLayout) findViewById(R.id.linearLayoutAd);
                    LL.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    adView.loadAd(adRequest);
                }
                adView.setVisibility(View.VISIBLE);
            } else if (adView != null) {
                adView.setVisibility(View.INVISIBLE);
                adView.destroy();
                adView = null;
            }
        } catch (Exception ignore) {
        }
    }
}
