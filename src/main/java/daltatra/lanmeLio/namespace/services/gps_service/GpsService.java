/*
 * Runs a foreground Android service that feeds GPS fixes into a shared RouteRecorder and keeps a
 * status notification current. The app hands it a RouteManager and RouteRecorder through
 * setEngines and tunes its update rate through setSettings; onStartCommand then starts a repeating
 * timer and registers a LocationListener with the system LocationManager. Each fix goes through
 * updateWithNewLocation, which drops inaccurate fixes, smooths small moves against the previous
 * fix and adds the result as a waypoint. The timer checks recorder state, restarts location
 * updates after long silence and switches the notification between recording and resting. State is
 * shared through static fields that the listener, the timer and the static setters all read and
 * write.
 */
package daltatra.lanmeLio.namespace.services.gps_service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.MainActivity;
import daltatra.lanmeLio.namespace.PointInfoActivity;
import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.TrackerActivity;

public class GpsService extends Service {

    /**
     * Returned from every onBind call, so all bound clients get the same binder and, through
     * getService, this same instance.
     */
    private final IBinder mBinder = new GpsBinder();

    //Static
    public static boolean IsRunning;
    public static boolean IsConnected;
    /**
     * Set only from onStatusChanged; it becomes true once a status bundle yields a satellite count
     * and falls back to false when reading that bundle throws.
     */
    public static boolean IsConnectedSatellitesAvailable;
    public static int ConnectedSatellites;

    /**
     * Starts at -1 so that the first setSettings call with level 1, 2 or any other value differs
     * and applies its interval and distance; a call with -1 leaves the defaults of 1000 ms and 12
     * m.
     */
    public static int AccuracyLevel = -1;

    /**
     * Set by restart and cleared by the first accepted fix with a previous fix to compare, so only
     * one fix per restart is blended with the fix from before it.
     */
    private static boolean IsJustRestarted;
    /**
     * Tracks whether the resting notification is showing, so the resting and recording
     * notifications (and their sounds) are posted only when the state changes.
     */
    private static boolean IsResting;

    public static boolean CheckAltitudeOnline;
    /**
     * When true, enableGPS may record the provider's cached fix right away, but only if it has an
     * accuracy and is under five minutes old.
     */
    public static boolean UseLastKnownLocation = true;

    //Static Protected
    protected static Long mLastMilis = Calendar.getInstance().getTimeInMillis();
    /**
     * Set in onStartCommand and used by the static setSettings and forceStop to reach the running
     * instance; while it is null those calls only update static fields or do nothing.
     */
    protected static GpsService thisService;
    /**
     * The last fix that was added as a waypoint; it is the reference for smoothing new fixes and
     * the fix that the timer re-adds when the recorder goes quiet.
     */
    protected static Location mLastLocation;

    //Final
    protected static final int NOTIFICATION_ID = 230682;
    private static final int REQUEST_CODE_BASE  = 2361000;

    /**
     * 1000 * 60 * 15 = 900000 ms; if no fix arrives within this span while recording, the timer
     * restarts location updates.
     */
    protected static final long MAXIMUN_IDLE = 1000 * 60 * 15;  //Every 15 Mins.
    /**
     * Fixes whose reported accuracy radius is not below 65 m are never recorded; they are only
     * passed to NotifyNewAccuracy.
     */
    protected static final float MINIMUN_ACCURACY = 65f;

    //Non Static
    protected LocationManager mLocationManager = null;
    protected Handler mHandler;
    protected Runnable mTimerTask;
    protected LocationListener locationListener;

    /**
     * Set only through setEngines; each helper below needs both engines to be non-null before it
     * calls the recorder.
     */
    protected static RouteManager _routeManager = null;
    protected static RouteRecorder _routeRecorder = null;

    /**
     * Minimum distance in metres passed to requestLocationUpdates; updateWithNewLocation also
     * scales it into its smoothing thresholds.
     */
    protected static float LOCATION_DISTANCE = 12;
    private static int LOCATION_INTERVAL = 1000;

    /**
     * Counts ascent notifications since the last start; it offsets their notification ids and
     * request codes, and onStartCommand resets it to 0.
     */
    private int ascentId = 0;
    /**
     * Id of the last point an ascent notification was shown for, so the same point reported on
     * consecutive waypoints notifies only once.
     */
    private String _lastNotifiedPoiId = "";

    public GpsService() {}

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("GpsService onBind");
        return mBinder;
    }

    //<editor-fold desc="static methods">
    public static void setEngines(RouteManager routeManager, RouteRecorder routeRecorder) {
        // Stores the engines for all later instances; they must be set before onStartCommand,
        // which stops the service when is_RM_Ready is false.
        _routeManager = routeManager;
        _routeRecorder = routeRecorder;
    }

    /**
     * Maps accuracyLevel to update interval and distance: 1 gives 1000 ms and 12 m, 2 gives 10000
     * ms and 20 m, and any other value gives 15000 ms and 35 m. CheckAltitudeOnline is always
     * stored, even when the level is unchanged.
     */
    public static void setSettings(int accuracyLevel, boolean checkAltitudeOnline) {

        CheckAltitudeOnline = checkAltitudeOnline;

        if(AccuracyLevel != accuracyLevel) {

            if (accuracyLevel == 1) {
                LOCATION_INTERVAL = 1000;
                LOCATION_DISTANCE = 12;
            } else if (accuracyLevel == 2) {
                LOCATION_INTERVAL = 10000;
                LOCATION_DISTANCE = 20;

            } else {
                LOCATION_INTERVAL = 15000;
                LOCATION_DISTANCE = 35;
            }

            AccuracyLevel = accuracyLevel;

            // New interval and distance only reach the LocationManager when updates are registered
            // again, so a running service re-registers without resetting its timer.
            if (IsRunning && thisService != null)
                thisService.restart(false);
        }
    }

    /**
     * Only asks the platform to stop the service; the listener removal and the IsRunning reset
     * happen afterwards in onDestroy.
     */
    public static void forceStop() {
        Log.i("GpsService forceStop()..");

        if(thisService != null) {
            thisService.stopSelf();
        }
    }
    //</editor-fold>

    //<editor-fold desc="non-static methods">
    //<editor-fold desc="helper">
    protected boolean is_RM_Ready() {

        // Gives false whenever either engine is missing, which makes onStartCommand and the timer
        // stop the service.
        if (_routeManager != null && _routeRecorder != null)
            return _routeRecorder.IsReadyForLocating();

        return false;
    }

    protected boolean is_RM_Recording() {

        if (_routeManager != null && _routeRecorder != null)
            return _routeRecorder.IsRecording();

        return false;
    }

    protected void notify_RM_TimeElapsed() {
        if (_routeManager != null && _routeRecorder != null)
            _routeRecorder.NotifyTimeElapsed();
    }
    //</editor-fold>

    //<editor-fold desc="service flow">
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // A start without a ready recorder stops the service at once, before any foreground
            // notification is posted.
            if (!is_RM_Ready()) {
                Log.i("GpsService: No ready for locating!!!");
                stopSelf();
                return START_STICKY;
            }

            // Repeated start commands while running are no-ops, so the timer and listener are
            // created once per run.
            if (IsRunning) {
                Log.i("GpsService: Already running!!!");
                return START_STICKY;
            } else {
                Log.i("GpsService onStartCommand");
            }

            // Installs the app's handler for uncaught exceptions on every thread of the process,
            // not only this service.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentText(getString(R.string.app_main_location_get));

            // startForeground runs before any state is reset, with the same id that the recording,
            // resting and stop paths later reuse.
            startForeground(NOTIFICATION_ID, showNotification(builder.build(), NOTIFICATION_ID));

            // Resets per-run state; the old mLastLocation is cleared so the first fix of a new run
            // is not smoothed against a fix from an earlier run.
            thisService = this;
            IsConnected = false;

            mLastLocation = null;
            mLastMilis = Calendar.getInstance().getTimeInMillis();

            ascentId = 0;
            _lastNotifiedPoiId = "";

            IsConnectedSatellitesAvailable = false;
            ConnectedSatellites = 0;

            IsRunning = true;
            IsJustRestarted = false;

            // The timer starts before GPS is enabled, so its first run sees IsRunning already true
            // and a fresh mLastMilis.
            startTimer();
            enableGPS();

            Log.i("GpsService onStartCommand Success!!");
        }
        catch (Exception ex) {
            Log.e("Error on GpsService onStartCommand,  ", ex);

            // A failure part-way through leaves IsRunning false; the next timer run, if one was
            // scheduled, then calls forceStop.
            IsRunning = false;
        }


        // START_STICKY is returned on every path, including the not-ready path that has just
        // called stopSelf.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("GpsService onCreate");
    }

    @Override
    public void onDestroy() {

        try {
            Log.d("GpsService onDestroy");

            // Cancelling the timer first keeps a queued run from re-enabling GPS through restart
            // after updates are removed.
            disableTimer();
            disableGPS();

            IsRunning = false;
        }
        catch (Exception ex) {
            Log.e("Error on GpsService onDestroy,  ", ex);
        }

        super.onDestroy();
    }

    public void stop() {

        try {
            Log.i("GpsService stop");

            // When at least one ascent notification was shown this run, the notification with id
            // NOTIFICATION_ID is cancelled explicitly before the foreground state is dropped.
            if(ascentId > 0) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            }

            // Removes the foreground notification; ascent notifications use ids above NOTIFICATION_ID and
            // stay.
            stopForeground(true);

            disableGPS();

            IsRunning = false;

            Log.i("GpsService Stopped...");
        }
        catch (Exception ex) {
            Log.e("Error on GpsService stop,  ", ex);
        }

    }

    /**
     * Sets IsRunning again. IsJustRestarted makes the next fix blend with the fix from before the
     * restart.
     */
    public void restart(boolean withTimer) {

        IsRunning = true;
        IsJustRestarted = true;

        // The listener is unregistered before enableGPS registers a new one, so the new interval
        // and distance take effect.
        disableGPS();

        // The timer calls restart(true) from inside its own run: disableTimer drops the current
        // runnable and startTimer builds and runs a new one, so the old runnable is not posted
        // again.
        if(withTimer) {
            disableTimer();
            startTimer();
        }

        enableGPS();

        Log.i("GpsService RESTARTED..");
    }
    //</editor-fold>

    //<editor-fold desc="notifications">
    private PendingIntent getTrackerIntent() {

        // Start the default viewer.
        Intent backIntent = new Intent(this, MainActivity.class);
        // Builds a back stack of MainActivity then TrackerActivity, so Back from the tracker
        // returns to the main screen.
        Intent intent = new Intent(this, TrackerActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(backIntent);
        stackBuilder.addNextIntent(intent);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // REQUEST_CODE_BASE is used only here; ascent PendingIntents use REQUEST_CODE_BASE +
        // ascentId with ascentId of at least 1, so they never share this one.
        return stackBuilder.getPendingIntent(REQUEST_CODE_BASE, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private NotificationCompat.Builder getNotificationBuilder() {

        NotificationCompat.Builder builder;

        // Notification channels exist only from API 26 (O); below that the channel id passed to
        // the builder is ignored by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "tracker.daltatra.lanmeLio.namespace";
            String channelName = this.getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager service = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, channelId);
            builder.setPriority(NotificationManager.IMPORTANCE_LOW);
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }
        else {
            builder = new NotificationCompat.Builder(this, "tracker.daltatra.lanmeLio.namespace");
        }

        builder.setAutoCancel(false);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(getNotificationIcon());
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        builder.setContentIntent(getTrackerIntent());
        builder.setOngoing(true);

        return builder;
    }

    /**
     * White icon from Lollipop on, coloured icon on older versions.
     */
    private int getNotificationIcon() {

        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_white : R.drawable.icon;
    }

    /**
     * Posts the notification and returns it unchanged so the caller can also pass it to
     * startForeground.
     */
    private Notification showNotification(Notification notification, int id) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);

        return notification;
    }

    public void setRecordingNotification() {

        try {

            // Posts only on the change from not connected or resting to recording, so the blip
            // sound plays once per change and not on every 12-second tick.
            if(IsConnected == false || IsResting == true) {

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText(this.getString(R.string.tracker_recording));
                builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + getPackageName() + "/" + R.raw.blip));

                showNotification(builder.build(), NOTIFICATION_ID);

                IsConnected = true;
            }
        }
        catch (Exception ex) {
            Log.e("Error on GpsService setRecordingNotification,  ", ex);
        }

        // Always cleared, so a later resting period triggers setRestingNotification again.
        IsResting = false;
    }

    protected void setRestingNotification() {

        try {

            // The flag is set before the notification is built, so a failure while posting still
            // suppresses repeats until recording resumes.
            if(IsResting == false) {

                IsResting = true;

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText(this.getString(R.string.tracker_rest).replace(":", "..."));
                builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + getPackageName() + "/" + R.raw.blip2));

                showNotification(builder.build(), NOTIFICATION_ID);
            }
        }
        catch (Exception ex) {
            Log.e("Error on GpsService setRecordingNotification,  ", ex);
        }
    }

    public void setAscentNotification(PointOfInterest _point) {

        try {

            // Null points and repeats of the last notified point are ignored, while a different
            // point in between allows the first to notify again.
            if(_point != null && !_lastNotifiedPoiId.equals(_point.Id)) {

                _lastNotifiedPoiId = _point.Id;
                // Each ascent gets its own notification id (NOTIFICATION_ID + ascentId) and request code
                // (REQUEST_CODE_BASE + ascentId). Later ascents therefore neither replace earlier
                // notifications nor overwrite their PendingIntents under FLAG_UPDATE_CURRENT.
                ascentId++;
                // Start the default viewer.
                Intent backIntent = new Intent(this, MainActivity.class);
                Intent intent = new Intent(this, PointInfoActivity.class);
                intent.putExtra("ascentdedPoiId", _point.Id);
                intent.putExtra("ascentdedPoiName", _point.Name);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(backIntent);
                stackBuilder.addNextIntent(intent);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so the offset keeps each point's own id and name.
                PendingIntent pIntent = stackBuilder.getPendingIntent(REQUEST_CODE_BASE+ascentId, PendingIntent.FLAG_UPDATE_CURRENT);

                String title = getString(R.string.app_name);
                String message = getString(R.string.tracker_justarrived) + _point.GetName();

                // Points of type 0 get the ascent title and message; every other type uses the app
                // name and the arrival message.
                if(_point.Type == 0) {
                    title = getString(R.string.confirm_ascent_title);
                    message = getString(R.string.tracker_justascended) + _point.GetName();
                }

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setAutoCancel(true);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(pIntent);
                builder.setVibrate(new long[] { 2000 });
                builder.setLights(Color.BLUE,3000, 3000);
                builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + getPackageName() + "/" + R.raw.blip2));

                showNotification(builder.build(),NOTIFICATION_ID+ascentId);
            }
        }
        catch (Exception ex) {
            Log.e("Error on GpsService setAscentNotification,  ", ex);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Timers">
    protected void startTimer() {

        Log.i("GpsService: startTimer!!!");

        // A second call while a runnable exists does nothing, so only disableTimer followed by
        // startTimer creates a new loop.
        if ( mTimerTask == null) {

            mHandler = new Handler();
            mLastMilis = Calendar.getInstance().getTimeInMillis();

            mTimerTask = new Runnable() {
                @Override
                public void run() {

                    try {

                        // If the engines are removed or the recorder stops being ready, the loop
                        // ends and the service stops.
                        if (!is_RM_Ready()) {
                            Log.i("GpsService run(): No ready for locating!!!");
                            GpsService.forceStop();
                            return;
                        }

                        Log.i("GpsService ALIVE .....");

                        if (IsRunning) {

                            if(is_RM_Recording()) {

                                // Example: with mLastMilis at 1,000,000, a run at 1,900,001 ms or
                                // later restarts; mLastMilis is reset first so the new loop waits
                                // a full 15 minutes again.
                                if(mLastMilis + GpsService.MAXIMUN_IDLE < Calendar.getInstance().getTimeInMillis()) {

                                    Log.i("GpsService NO LOCATION FOUND: RESTARTING....");
                                    mLastMilis = Calendar.getInstance().getTimeInMillis();

                                    restart(true);
                                }
                                else {

                                    if (_routeRecorder.LastLocation != null) {

                                        if (mLastLocation != null) {
                                            // If the recorder's newest waypoint is over 30 s old,
                                            // the last accepted fix is added again with the
                                            // current time, so the route keeps getting points
                                            // while the user stands still and the GPS sends
                                            // nothing.
                                            if(_routeRecorder.LastLocation.getTime() + 30000 < Calendar.getInstance().getTimeInMillis()) {   //if is 30 secs old, get the last.
                                                Log.i("GpsService Force AddWaypointToWalkedRoute...");
                                                // This changes the time on the shared mLastLocation
                                                // object itself, so later smoothing compares against
                                                // a fix that carries the new time.
                                                mLastLocation.setTime(Calendar.getInstance().getTimeInMillis());
                                                _routeRecorder.AddWaypointToWalkedRoute(mLastLocation, false, mLastLocation.getTime());
                                            }
                                        }

                                        if (_routeRecorder.IsUserResting()) {
                                            setRestingNotification();
                                        }
                                        else {
                                            setRecordingNotification();
                                        }
                                    }

                                    // While recording, the loop runs again every 12 s; the
                                    // idle-restart path does not reschedule because restart(true)
                                    // has started a new loop.
                                    mHandler.postAtTime(this, SystemClock.uptimeMillis() + 12000);
                                }
                            }
                            else  {

                                Log.i("GpsService notify_RM_TimeElapsed...");

                                notify_RM_TimeElapsed();
                                // While not recording, the recorder gets NotifyTimeElapsed once a
                                // second.
                                mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
                            }
                        }
                        else {
                            Log.i("GpsService run(): GpsService not running, force stop!!");
                            // IsRunning becomes false through onDestroy, stop, a failed start or
                            // onProviderDisabled; the next run then stops the service.
                            GpsService.forceStop();
                        }
                    }
                    catch(Exception ex) {
                        Log.e("GpsService Error on mTimerTask,  ", ex);
                    }
                }
            };

            // The first run happens at once on the calling thread; later runs go through the
            // Handler on the looper it was created on.
            mTimerTask.run();
        }
    }

    private void disableTimer() {

        Log.i("GpsService disableTimer");
        if(mTimerTask != null) {
            // mTimerTask is cleared so that startTimer builds a new runnable instead of returning
            // early.
            mHandler.removeCallbacks(mTimerTask);
            mTimerTask = null;
        }
    }
    //</editor-fold>

    //<editor-fold desc="location tools">
    protected void enableGPS() {

        try {
            Log.i("enableGPS: Waiting for new location.");

            // A new listener is made on each enable; its constructor also resets mLastMilis, which
            // restarts the 15-minute idle count.
            locationListener = new LocationListener("gps");
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

            if(mLocationManager != null) {

                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    // Updates are not requested when neither fine nor coarse location permission
                    // is granted; the recorder gets -2 and the listener stays unregistered.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        if (_routeRecorder != null) {
                            _routeRecorder.NotifyListeners(-2);
                        } //PERMISSIONS_ERROR
                        return;
                    }

                    Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // A cached fix is used only if it has an accuracy and is newer than five
                    // minutes ago; it then goes through the same filtering as live fixes.
                    if (lastKnownLocation != null && UseLastKnownLocation && lastKnownLocation.hasAccuracy()) {

                        Calendar calMinus5Mins = Calendar.getInstance();
                        calMinus5Mins.add(Calendar.MINUTE, -5);

                        Date locationTime = new Date(lastKnownLocation.getTime());

                        if (locationTime.after(calMinus5Mins.getTime())) {
                            updateWithNewLocation(lastKnownLocation);
                        }
                    }

                    // Uses the interval and distance last set by setSettings, 1000 ms and 12 m by
                    // default.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, locationListener);
                } else {
                    // A disabled GPS provider is reported with the same -2 code as missing
                    // permissions.
                    if (_routeRecorder != null) {
                        _routeRecorder.NotifyListeners(-2);
                    }
                }
            }
            else {
                // Reached only when the system returns no LocationManager.
                Log.i("Enable Gps, no providers found.");
                disableGPS();
                if(_routeRecorder != null)
                    _routeRecorder.NotifyListeners(-3); //NO_PROVIDERS_ERROR
            }

        }
        catch(Exception ex) {
            Log.e("Error on enableGPS,  ", ex);
        }
    }

    protected void disableGPS() {

        try {
            Log.i("disableGPS: Disconnecting GPS.");
            // Clearing IsConnected here makes the next recording tick after a restart post the
            // recording notification again.
            IsConnected = false;

            if (mLocationManager != null && locationListener != null ) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The same listener instance is kept after removal; enableGPS replaces it with a
                // new one.
                mLocationManager.removeUpdates(locationListener);
            }
        }
        catch(Exception ex) {
            Log.e("Error on disableGPS,  ", ex);
        }

    }

    /**
     * Nothing is recorded unless the service is running, the fix has an accuracy below 65 m, a
     * recorder is set and the fix has an altitude. Fixes close to the last accepted one go through
     * LocationTools.CopyLocation with it, which keeps small GPS jitter from adding distance.
     */
    private void updateWithNewLocation(Location location) {

        Log.d("GpsService updateWithNewLocation START. GpsService.WorkInProgress: " + IsRunning);

        try {

            if (IsRunning) {

                if (location != null) {
                    Log.d("onLocationChanged: " + location);

                    if (location.hasAccuracy()) {

                        if(_routeRecorder != null) {

                            // A fix that fails the accuracy check is not recorded but still goes
                            // to NotifyNewAccuracy.
                            if (location.getAccuracy() < GpsService.MINIMUN_ACCURACY) {

                                if(mLastLocation != null && mLastLocation.hasAccuracy()) {

                                    // Runs once after restart: if the walked route is resting the
                                    // new fix is checked against 4 * LOCATION_DISTANCE, otherwise
                                    // it is always passed to AvgLocation with the pre-restart fix.
                                    if(IsJustRestarted) {

                                        if(_routeRecorder.GetWalkedRoute() != null && _routeRecorder.GetWalkedRoute().IsOnRest) {

                                            // Example with LOCATION_DISTANCE 12: a fix 30 m away
                                            // (under 48 m) goes to CopyLocation, one 60 m away
                                            // goes to AvgLocation.
                                            if (location.distanceTo(mLastLocation) < GpsService.LOCATION_DISTANCE * 4) {
                                                location = LocationTools.CopyLocation(location, mLastLocation);
                                            } else {
                                                location = LocationTools.AvgLocation(location, mLastLocation);
                                            }
                                        }
                                        else {
                                            location = LocationTools.AvgLocation(location, mLastLocation);
                                        }

                                        IsJustRestarted = false;
                                    }

                                    // Example with LOCATION_DISTANCE 12: the limit is 0.85 * 12 =
                                    // 10.2 m, so a fix 8 m away goes to CopyLocation with the last
                                    // fix.
                                    if (location.distanceTo(mLastLocation) < GpsService.LOCATION_DISTANCE * .85f) {
                                        location = LocationTools.CopyLocation(location, mLastLocation);
                                    }
                                    else {

                                        // Farther fixes are still treated as jitter when they are
                                        // no more accurate than the last one and lie inside 85% of
                                        // their own radius; for example accuracy 40 m after 30 m,
                                        // 30 m away, is below 34 m and goes to CopyLocation.
                                        if(location.getAccuracy() >= mLastLocation.getAccuracy() &&
                                                location.distanceTo(mLastLocation) < location.getAccuracy() * .85f) {
                                            location = LocationTools.CopyLocation(location, mLastLocation);
                                        }
                                    }
                                }

                                // Fixes without altitude are dropped silently and do not replace
                                // mLastLocation.
                                if (location.hasAltitude()) {

                                    boolean isOnline = false;

                                    if(CheckAltitudeOnline) {
                                        // Connectivity is checked only when CheckAltitudeOnline is
                                        // set; the result is passed with each waypoint.
                                        isOnline = InternetConnectionHelper.isConnectedToInternet(this);
                                    }

                                    Log.d("GpsService updateWithNewLocation AddWaypointToWalkedRoute.");

                                    // The recorder may return a point reached at this waypoint;
                                    // setAscentNotification ignores null and repeats.
                                    PointOfInterest _pointAscent = _routeRecorder.AddWaypointToWalkedRoute(location, isOnline, location.getTime());
                                    setAscentNotification(_pointAscent);

                                    // Only fixes that were added as waypoints become the reference
                                    // for later smoothing and for the timer's re-add.
                                    mLastLocation = location;

                                    Log.d("GpsService updateWithNewLocation AddWaypointToWalkedRoute. END");
                                }
                            } else {
                                // Fixes of 65 m accuracy or worse end up here.
                                Log.d("GpsService updateWithNewLocation WRONG ACCURACY.");
                                _routeRecorder.NotifyNewAccuracy(location);
                            }
                        }
                        else {
                            Log.d("GpsService updateWithNewLocation error: GpsService._routeRecorder IS NULL");
                        }
                    }
                    else {
                        Log.d("GpsService updateWithNewLocation NO ACCURACY.");
                    }
                }
                else {
                    Log.d("GpsService updateWithNewLocation LOCATION IS NULL.");
                }
            }
            else {
                return;
            }
        }
        catch (Exception ex) {
            Log.e("GpsService updateWithNewLocation error: ", ex);
        }

        Log.d("GpsService updateWithNewLocation END.");
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="Helper Classes">
    public class GpsBinder extends Binder {
        /**
         * Gives bound clients the running instance.
         */
        public GpsService getService() {
            return GpsService.this;
        }
    }

    /**
     * Forwards system location callbacks into the service; each fix resets the idle clock before
     * it is processed.
     */
    private class LocationListener implements android.location.LocationListener {

        private LocationListener(String name) {
            Log.d("LocationListener " + name);
            // Creating the listener counts as activity, so each enableGPS call resets the
            // 15-minute idle count.
            mLastMilis = Calendar.getInstance().getTimeInMillis();
        }

        public void onLocationChanged(Location location) {

            // The idle clock is reset for every callback, even for fixes that are later rejected.
            mLastMilis = Calendar.getInstance().getTimeInMillis();
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
            Log.d("onProviderDisabled: " + provider);
            // After GPS is switched off, the next timer run sees IsRunning false and calls
            // forceStop.
            IsRunning = false;

            if(_routeRecorder != null)
                _routeRecorder.NotifyListeners(-4);
        }

        public void onProviderEnabled(String provider) {
            Log.d("onProviderEnabled: " + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

            try {
                // A null extras bundle throws here, and the catch below then sets the satellite
                // count to 0 and clears the availability flag.
                ConnectedSatellites = extras.getInt("satellites");
                IsConnectedSatellitesAvailable = true;

                if (_routeRecorder != null)
                    _routeRecorder.NotifyNewAccuracy(_routeRecorder.LastLocation);
            }
            catch(Exception ex) {
                // Any failure while reading the bundle counts as no satellite information.
                ConnectedSatellites = 0;
                IsConnectedSatellitesAvailable = false;
            }
        }
    }
    //</editor-fold>
}
