/*
 * Background Android service that uploads queued routes, photos and points of interest and reports
 * progress in a single notification. Static state (ticket, managers, queues) is set by SetWsAPI
 * and grown by PublishRoute and publishPhotos, so SetWsAPI must run before the other static calls.
 * Once started, a Handler-driven timer picks the next item (route first, then photo, then POI) and
 * launches an AsyncTask whose handler feeds status codes into the update methods. A status of 100
 * removes the head item, 0 to 99 updates the percentage, and -1 or -2 free the slot and double the
 * retry delay up to 600000 ms. When the queues are empty the service saves its state and stops
 * itself.
 */
package daltatra.lanmeLio.namespace.services.ws_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.MainActivity;
import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.RoutesActivity;
import daltatra.lanmeLio.namespace.services.ws_service.publishtasks.PublishPhotoTask;
import daltatra.lanmeLio.namespace.services.ws_service.publishtasks.PublishPoiTask;
import daltatra.lanmeLio.namespace.services.ws_service.publishtasks.PublishRouteTask;

public class WSService extends Service {
    /**
     * Request code of the notification's PendingIntent; every showNotification call reuses it with
     * FLAG_UPDATE_CURRENT.
     */
    private static final int REQUEST_CODE_BASE = 2361001;
    /**
     * One id for all states, so progress, error and completion notifications replace each other
     * and stop can cancel whichever is shown.
     */
    private static final int NOTIFICATION_ID = 2306821;
    /**
     * IsRunning is set by onStartCommand and cleared by stop and onDestroy; the timer loop ends
     * once it reads false. IsRecovering is true while the last reported status was an error.
     */
    public static boolean IsRunning = false, IsRecovering = false;
    /**
     * Set by ClearWaitingRoutes; the next stop then cancels the notification and sends status -1.
     * Queuing new work clears it.
     */
    private static boolean IsCancelled = false;
    private static PublishStatusManager _pubMgr;
    private static RouteManager _routeManager;
    private static PointOfInterestMgr _poiMgr;
    private static Route currentRoute;
    private static String _ticket;
    /**
     * Set in onStartCommand so the static ClearWaitingRoutes and forceStop can reach the running
     * instance.
     */
    private static WSService thisService;
    /**
     * Each queue is worked from index 0 and the update methods remove index 0 on success, so the
     * head must not change while its upload runs.
     */
    private static List<String> RouteIds = new ArrayList<>();
    private static List<Photo> PendingImages = new ArrayList<>();
    private static List<PointOfInterest> PendingPois = new ArrayList<>();
    /**
     * Batch size at the last refresh and the denominator for the progress percentage. It is
     * refreshed only when work is added or loaded, or all work is done.
     */
    private static int TotalWorks = 0;
    /**
     * Cancelled and cleared by stop.
     */
    private PublishRouteTask publishRouteTask;
    private PublishPhotoTask publishPhotoTask;
    private PublishPoiTask publishPoiTask;
    /**
     * Busy flags for photo and POI uploads; a route upload is in flight while currentRoute is
     * non-null.
     */
    private boolean UploadingImage = false;
    private boolean UploadingPoi = false;
    private Handler mHandler;
    private Runnable mTimerTask;

    /**
     * Created on first use and reused; each holds the service only weakly.
     */
    private PublishRouteTaskHandler publishRouteHandler;
    private PublishPhotoTaskHandler publishPhotoTaskHandler;
    private PublishPoiTaskHandler publishPoiTaskHandler;

    //region Public routines

    public static void SetWsAPI(String wsTicket, PublishStatusManager statusMgr, RouteManager routeManager, PointOfInterestMgr poiMgr) {
        // The ticket is replaced on every call, and each task launched afterwards receives the new
        // value.
        _ticket = wsTicket;
        // Only the first call takes the status and route managers and reloads routes and photos
        // from preferences; later calls only swap the POI manager and reload POIs, keeping the
        // routes and photos already in memory.
        if (_pubMgr == null) {
            _pubMgr = statusMgr;
            _routeManager = routeManager;
            _poiMgr = poiMgr;
            RouteIds = _pubMgr.LoadPendingRouteIds();
            PendingImages = _pubMgr.LoadPendingImages();
            PendingPois = _poiMgr.LoadPendingPois();
            refreshTotalWorks();
        }
        else {
            _poiMgr = poiMgr;
            PendingPois = _poiMgr.LoadPendingPois();
            refreshTotalWorks();
        }
    }

    public static void PublishRoute(String routeId) {
        // Ids already queued are ignored. If the route cannot be loaded its id is not queued, but
        // IsCancelled is still reset. Queues changed here are saved only when stop,
        // ClearWaitingRoutes or publishPhotos runs.
        if (!RouteIds.contains(routeId)) {
            Route route = _routeManager.GetRoute(routeId);
            if (route != null) {
                RouteIds.add(routeId);
                for (Photo p : route.Images) {
                    // Photos already uploaded are skipped; publishPhoto drops those already
                    // queued.
                    if (!p.Uploaded) publishPhoto(p);
                }
            }
            IsCancelled = false;
            refreshTotalWorks();
            Log.i("WSService PublishRoute: " + routeId);
        }
    }

    public static boolean IsRouteWaiting(String routeId) {
        for (Photo p : PendingImages) {
            // A route still counts as waiting while any queued ROUTE photo carries its id, even
            // after the route id itself has left RouteIds.
            if (p.Id.equals(routeId) && p.RelationType.equals("ROUTE")) {
                return true;
            }
        }

        return RouteIds.contains(routeId);
    }

    public static void ClearWaitingRoutes() {
        // The notification is cancelled only when work was pending and a started instance exists.
        if (hasPendingWork() && thisService != null) {
            NotificationManager manager = (NotificationManager) thisService.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
        // Matches are collected first and removed in a second loop, because removing inside the
        // for-each would throw ConcurrentModificationException. POI photos and PendingPois stay
        // queued.
        if (PendingImages.size() > 0) {
            List<Photo> deletedImages = new ArrayList<>();
            for (Photo p : PendingImages) {
                if (p.RelationType.equals("ROUTE")) deletedImages.add(p);
            }
            for (Photo p : deletedImages) {
                PendingImages.remove(p);
            }
        }
        RouteIds.clear();
        _pubMgr.SavePendingRouteIds(RouteIds);
        _pubMgr.SavePendingImages(PendingImages);
        // The timer keeps running; the flag is acted on the next time stop runs.
        IsCancelled = true;
    }
    //endregion

    //region Service methods
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with nothing to do: stop saves the empty state and stops the service at once.
        if (!hasPendingWork()) {
            Log.i("WSService: No pending tasks!!!");
            stop();
            return START_STICKY;
        }
        // A repeated start while running leaves the existing timer loop alone.
        if (IsRunning) {
            Log.i("WSService: Already running!!!");
            return START_STICKY;
        }

        Log.i("WSService onStartCommand");
        // Shows the notification at 0% before any upload begins.
        showNotification(getString(R.string.wsservice_publishing) + " ...", 0);
        IsRunning = true;
        IsRecovering = false;
        IsCancelled = false;
        enableTimer();
        thisService = this;

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("WSService onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i("WSService onDestroy");
        IsRunning = false;
        IsRecovering = false;
        super.onDestroy();
    }
    //endregion

    //region Timers
    public void stop() {
        Log.i("WSService stop");
        disableTimer();
        // Each running task is cancelled with interruption and its reference cleared.
        if (this.publishRouteTask != null) {
            this.publishRouteTask.cancel(true);
            publishRouteTask = null;
        }
        if (this.publishPhotoTask != null) {
            this.publishPhotoTask.cancel(true);
            publishPhotoTask = null;
        }
        if (this.publishPoiTask != null) {
            this.publishPoiTask.cancel(true);
            publishPoiTask = null;
        }
        // The route being uploaded is saved and released, but its id stays at the head of
        // RouteIds, so the next start uploads it again.
        if (currentRoute != null) {
            _routeManager.SaveRoute(currentRoute);
            currentRoute = null;
        }
        UploadingImage = false;

        // The route and photo queues and the pending flag are persisted for a later SetWsAPI to
        // reload.
        _pubMgr.SavePendingRouteIds(RouteIds);
        _pubMgr.SavePendingImages(PendingImages);
        _pubMgr.SetHasPendigUploads(hasPendingWork());

        // With work left or after a cancel the progress notification is removed; with no work, the
        // completion notification from CheckCompleteProgress stays.
        if (hasPendingWork() || IsCancelled) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
        if (IsCancelled) {
            _pubMgr.NotifyUpload(-1);
        }
        IsCancelled = false;
        IsRunning = false;
        IsRecovering = false;

        stopSelf();
        stopForeground(true);
    }

    private static boolean hasPendingWork() {
        return (RouteIds.size() > 0 || PendingImages.size() > 0 || PendingPois.size() > 0);
    }

    private static boolean checkStop() {
        // Returns true only after it has stopped the service, which tells the timer not to
        // reschedule itself.
        Log.d("WSService checkStop...  Pending routes: " + RouteIds.size() + "  Pending images: " + PendingImages.size() + "  Pending pois: " + PendingPois.size());

        if (!hasPendingWork()) {
            forceStop();
            return true;
        }

        return false;
    }

    public static void forceStop() {
        Log.i("WSService forceStop");
        // Does nothing until onStartCommand has set thisService.
        if (thisService != null) thisService.stop();
    }

    private void enableTimer() {
        Log.i("WSService enableTimer");
        // The delay is reset even when a loop already exists.
        waitTime = 1000;
        // Only one loop exists at a time; disableTimer clears mTimerTask so a later start builds a
        // new one.
        if (mTimerTask == null) {
            mHandler = new Handler();
            mTimerTask = new Runnable() {
                // Counts consecutive ticks that launch nothing, and any launch resets it. On the
                // sixth idle tick in a row (about six seconds at the 1000 ms delay) checkStop is
                // tried.
                private int idleLoops = 0;

                @Override
                public void run() {
                    try {
                        if (!IsRunning) {
                            Log.i("WSService abort timer.");
                            return;
                        }
                        // Routes have priority but never start while a photo is uploading.
                        if (currentRoute == null && RouteIds.size() > 0 && !UploadingImage) {
                            currentRoute = _routeManager.GetRoute(RouteIds.get(0));
                            if (currentRoute != null) {
                                idleLoops = 0;
                                if (publishRouteHandler == null) publishRouteHandler = new PublishRouteTaskHandler(WSService.this);
                                publishRouteTask = new PublishRouteTask(_ticket, currentRoute, publishRouteHandler);
                                publishRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else {
                                // A route id that no longer loads is dropped; the next tick tries
                                // the following id.
                                RouteIds.remove(0);
                            }
                        }
                        else if (currentRoute == null) {
                            // Reached only with no route in flight: photos go before POIs, and a
                            // POI starts only while no photo is uploading.
                            if (!UploadingImage && PendingImages.size() > 0) {
                                UploadingImage = true;
                                idleLoops = 0;
                                // The photo stays at the head until updatePhotoProgres receives
                                // 100 and removes it.
                                Photo p = PendingImages.get(0);
                                if (publishPhotoTaskHandler == null) publishPhotoTaskHandler = new PublishPhotoTaskHandler(WSService.this);
                                publishPhotoTask = new PublishPhotoTask(_ticket, p.Path, p.Id, p.RelationType, p.Description, publishPhotoTaskHandler);
                                publishPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else if (!UploadingImage) {
                                if (!UploadingPoi && PendingPois.size() > 0) {
                                    UploadingPoi = true;
                                    idleLoops = 0;
                                    if (publishPoiTaskHandler == null) publishPoiTaskHandler = new PublishPoiTaskHandler(WSService.this);
                                    publishPoiTask = new PublishPoiTask(_ticket, PendingPois.get(0), publishPoiTaskHandler);
                                    publishPoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else {
                                    // Also counted while a POI is still uploading; checkStop then
                                    // does not stop, because that POI is still queued.
                                    idleLoops++;
                                    if (idleLoops > 5) {
                                        if (checkStop()) {
                                            Log.i("WSService last timer action.");
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // Reschedules with the current waitTime. The early returns above and any
                        // caught exception skip this line, which ends the loop.
                        mHandler.postAtTime(this, SystemClock.uptimeMillis() + waitTime);
                        Log.i("WSService Timer Executed, waitTime: " + waitTime);
                    }
                    catch (Exception ex) {
                        Log.e("Error on mTimerTask,  " + ex.getMessage());
                    }
                }
            };

            // The first tick runs at once on the calling thread; later ticks run through mHandler.
            mTimerTask.run();
        }
    }

    private void disableTimer() {
        Log.i("WSService disableTimer");
        if (mTimerTask != null) {
            // Removes any scheduled tick so no further uploads are launched.
            mHandler.removeCallbacks(mTimerTask);
            mTimerTask = null;
        }
    }
    //endregion

    private void showNotification(String message, int completed) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        Intent resultIntent = new Intent(this, MainActivity.class);
        Intent activeSessionIntent = new Intent(this, RoutesActivity.class);
        activeSessionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        stackBuilder.addNextIntent(activeSessionIntent);

        // Back stack of MainActivity then RoutesActivity, so tapping opens the routes screen with
        // the main screen beneath it.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE_BASE, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel is created again on every call, as notification channels are required from
        // Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("publisher.daltatra.lanmeLio.namespace", getString(R.string.app_name), importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, "publisher.daltatra.lanmeLio.namespace");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(this, "publisher.daltatra.lanmeLio.namespace");
        }

        builder.setAutoCancel(true);
        builder.setOngoing(true);
        // completed picks the style: 100 plays the default notification sound and makes it
        // dismissable, -1 shows an indeterminate bar while retrying, and any other value is a
        // percentage on a 0 to 100 bar.
        if (completed == 100) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notification);
            builder.setOngoing(false);
        }
        else if (completed == -1) {
            builder.setProgress(0, 0, true);
        }
        else {
            builder.setAutoCancel(false);
            builder.setProgress(100, completed, false);
        }

        builder.setTicker(message);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(getNotificationIcon());
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
        builder.setContentIntent(resultPendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white icon.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.icon_white : R.drawable.icon;
    }

    /**
     * Delay in ms between timer ticks: 1000 after any progress or success, doubled by each error
     * up to 600000.
     */
    private int waitTime = 1000;

    //region Handlers
    private void updateProgres(int progress) {
        if (progress == 100) {
            // The finished route is taken to be RouteIds index 0, since the timer always uploads
            // the head id.
            if (currentRoute != null) _routeManager.SaveRoute(currentRoute);
            currentRoute = null;
            if (RouteIds.size() > 0) {
                RouteIds.remove(0);
            }
            waitTime = 1000;
            CheckCompleteProgress();
            checkStop();
        }
        else {
            if (progress < 0) {
                // Only -1 and -2 free the route slot, so the next tick retries the same head id
                // after the longer delay; lower codes keep the slot busy and only show the error.
                // Example: three errors in a row give 2000, 4000 and 8000 ms; the tenth would give
                // 1024000 and is capped at 600000.
                if (progress > -3) {
                    currentRoute = null;
                    waitTime *= 2;
                    if (waitTime > 600000) waitTime = 600000;
                }
                NotifyError();
            }
            else {
                notifyProgress(progress);
            }
        }
    }

    private void updatePhotoProgres(int progress) {
        if (progress == 100) {
            UploadingImage = false;
            // The head photo is the one uploaded, since the timer always sends index 0. ROUTE and
            // POI photos are marked uploaded in the route manager; other relation types are only
            // removed.
            if (PendingImages.size() > 0) {
                Photo p = PendingImages.get(0);
                switch (p.RelationType) {
                    case "ROUTE":
                        _routeManager.SetPhotoRouteAsUploaded(p);
                        break;
                    case "POI":
                        _routeManager.SetPhotoPoiAsUploaded(p);
                        break;
                }
                Log.i("WSService Image Published: " + p.Path);
                PendingImages.remove(0);
            }
            waitTime = 1000;
            CheckCompleteProgress();
            checkStop();
        }
        else {
            if (progress < 0) {
                // As for routes, only -1 and -2 free the photo slot and lengthen the delay.
                if (progress > -3) {
                    UploadingImage = false;
                    waitTime *= 2;
                    if (waitTime > 600000) waitTime = 600000;
                }

                NotifyError();
            }
            else {
                notifyProgress(progress);
            }
        }
    }

    private void updatePoiProgres(int progress) {
        if (progress == 100) {
            UploadingPoi = false;
            if (PendingPois.size() > 0) {
                PointOfInterest p = PendingPois.get(0);
                // The head POI is marked published through the POI manager before leaving the
                // queue.
                _poiMgr.SetPendingPoiAsPublished(p.Id);
                PendingPois.remove(0);
                Log.i("WSService Poi Published: " + p.Name);
            }
            waitTime = 1000;
            CheckCompleteProgress();
            checkStop();
        }
        else {
            if (progress < 0) {
                // As for routes, only -1 and -2 free the POI slot and lengthen the delay.
                if (progress > -3) {
                    UploadingPoi = false;
                    waitTime *= 2;
                    if (waitTime > 600000) waitTime = 600000;
                }

                NotifyError();
            }
            else {
                notifyProgress(progress);
            }
        }
    }
    //endregion

    //region Notifications
    private static void refreshTotalWorks() {
        TotalWorks = RouteIds.size() + PendingImages.size() + PendingPois.size();
    }

    private void notifyProgress(int partialProgress) {
        // Any progress ends the error state and resets the retry delay to 1000 ms.
        IsRecovering = false;
        waitTime = 1000;

        int progress = 100;
        if (TotalWorks > 0) {
            // Whole items done, plus the running item's share scaled by its own percentage.
            // Example: TotalWorks 4 with 3 still queued and partial 50 gives 1/4*100 +
            // 0.5*0.25*100 = 37.5, shown as 37. TotalWorks 0 yields 100, which showNotification
            // treats as completion.
            float completeWork = TotalWorks - (RouteIds.size() + PendingImages.size() + PendingPois.size());
            float currentWork = (1.0f / TotalWorks);
            progress = (int)((completeWork / TotalWorks) * 100 + ((float)partialProgress / 100f) * currentWork * 100);
        }

        String msg = getString(R.string.wsservice_publishing) + ": " + progress + "%, " + getString(R.string.wsservice_pending) + ": ";
        // Lists only the queues that are not empty.
        if (RouteIds.size() > 0) {
            msg += RouteIds.size() + " " + getString(R.string.wsservice_routes) + ",";
        }
        if (PendingImages.size() > 0) {
            msg += PendingImages.size() + " " + getString(R.string.wsservice_images) + ",";
        }
        if (PendingPois.size() > 0) {
            msg += PendingPois.size() + " " + getString(R.string.wsservice_points) + ".";
        }

        showNotification(msg, progress);
    }

    private void NotifyError() {
        IsRecovering = true;
        // The message receives the retry delay in seconds, e.g. waitTime 8000 shows 8.
        showNotification(getString(R.string.wsservice_connectionerror, waitTime / 1000), -1);
    }

    private void CheckCompleteProgress() {
        if (RouteIds.size() == 0 && PendingImages.size() == 0 && PendingPois.size() == 0) {
            // With every queue empty, refreshing sets TotalWorks to 0; the next batch resets it
            // when work is queued.
            IsRecovering = false;
            refreshTotalWorks();
            showNotification(getString(R.string.wsservice_completed), 100);
            _pubMgr.NotifyUpload(1);
        }
    }
    //endregion

    //region Handlers
    static class PublishRouteTaskHandler extends Handler {
        /**
         * Weak reference, so a pending message does not keep the service reachable; messages
         * arriving after it is collected are dropped.
         */
        private final WeakReference<WSService> mThis;
        PublishRouteTaskHandler(WSService s) {
            mThis = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                WSService publishService = mThis.get();
                if (publishService != null) {
                    // msg.what carries the task status: 100 done, 0 to 99 progress, negative for
                    // errors.
                    publishService.updateProgres(msg.what);
                }
            }
            catch (Exception ex) {
                Log.e("PublishRouteTaskHandler handleMessage error: ", ex);
            }
        }
    }

    static class PublishPhotoTaskHandler extends Handler {
        private final WeakReference<WSService> mThis;
        PublishPhotoTaskHandler(WSService s) {
            mThis = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                WSService publishService = mThis.get();
                if (publishService != null) {
                    // Same status codes, routed to the photo update.
                    publishService.updatePhotoProgres(msg.what);
                }
            }
            catch (Exception ex) {
                Log.e("PublishRouteTaskHandler handleMessage error: ", ex);
            }
        }
    }

    static class PublishPoiTaskHandler extends Handler {
        private final WeakReference<WSService> mThis;
        PublishPoiTaskHandler(WSService s) {
            mThis = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                WSService publishService = mThis.get();
                if (publishService != null) {
                    // Same status codes, routed to the POI update.
                    publishService.updatePoiProgres(msg.what);
                }
            }
            catch (Exception ex) {
                Log.e("PublishRouteTaskHandler handleMessage error: ", ex);
            }
        }
    }
    //endregion

    private static void publishPhoto(Photo photo) {
        boolean found = false;
        for (Photo p : PendingImages) {
            // A duplicate needs both Path and Id to match, so the same file queued under two
            // different ids is uploaded twice.
            if (p.Path.equals(photo.Path) && p.Id.equals(photo.Id)) found = true;
        }
        if (!found) {
            PendingImages.add(photo);
            IsCancelled = false;
            refreshTotalWorks();
            Log.i("WSService publishPhoto: " + photo.Path);
        }
    }

    public static void publishPhotos(List<Photo> photos) {
        // A null list is ignored; the photo queue is saved once, after all photos are added.
        if (photos != null) {
            for (Photo p : photos) {
                publishPhoto(p);
            }
            _pubMgr.SavePendingImages(PendingImages);
        }
    }

    //region Binder
    private final IBinder mBinder = new WSBinder();
    /**
     * Local binder returned by onBind; bound clients receive the service instance itself.
     */
    public class WSBinder extends Binder {
        public WSService getService() { return WSService.this; }
    }
    //endregion
}
