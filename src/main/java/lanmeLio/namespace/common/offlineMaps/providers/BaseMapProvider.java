/*
 * Downloads the map tiles covering a latitude/longitude box at two zoom levels, one tile at a
 * time, and stores each one in OfflineMapsMgr. ProvideMapImages enlarges very small boxes. It then
 * queues a spiral of tile requests around the centre for the preview zoom and then the quality
 * zoom, skipping tiles already stored, and starts the first GetImageTask. Each task reports back
 * through GetImageTaskHandler. A success stores the bitmap, drops the request and starts the next
 * download; a failure of a still-pending request aborts the run. The queue, requested URLs and
 * counters are shared under _lock. Stop clears them, and Continue resumes a run or times out a
 * stalled one.
 */
package lanmeLio.namespace.common.offlineMaps.providers;

import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lanmeLio.namespace.common.offlineMaps.MapImage;
import lanmeLio.namespace.common.offlineMaps.MercatorProjection;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

public abstract class BaseMapProvider implements IMapProvider {


    /*
     * CONSTANTS
     * */

    private final static int MapSize = 256;

    /**
     * Upper bound returned by getMaxZoom, which both setZoomQuality and getZoom build on.
     */
    protected final static int MaxZoom = 17;

    protected final static int MinZoom = 2;

    /**
     * Browser user-agent string available to subclasses; GetImageTask sends whatever the request's
     * getUserAgent returns.
     */
    protected final static String UserAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7";

    /**
     * Corner-to-corner distance below which ProvideMapImages scales the box up around its centre.
     */
    private final static float MinAreaDistance = 3f; //3km





    /*
     * MEMBERS
     * */

    private GetImageTaskHandler _getImageTaskHandler;

    /**
     * Box that EnqueueRequests tests tiles against; Stop sets it to null, which makes a running
     * EnqueueRequests return early.
     */
    private RectF _requestedArea;

    protected MercatorProjection _projection;

    /**
     * Running download, or null when none; Continue starts a new one only while this is null.
     */
    private GetImageTask _getImgTsk = null;

    /**
     * Start time of the current task, read by the one-minute timeout in Continue.
     */
    private long _getImgTskMillis = 0;

    /**
     * Defaults only; the constructor replaces them through setZoomQuality.
     */
    private int qualityZoom = 15 , previewZoom = 12;

    /**
     * Guards _pendingRequests, _requestedUrls and the counter that Stop resets.
     */
    private final Object _lock = new Object();

    /**
     * Tiles still to fetch, in enqueue order; the head is the one downloading and is removed only
     * after its bitmap is stored.
     */
    private List<IBaseMapProviderRequest> _pendingRequests = new ArrayList<IBaseMapProviderRequest>();

    /**
     * URLs already handed to a task, so a later request resolving to the same URL is dropped
     * instead of being fetched twice.
     */
    private List<String> _requestedUrls = new ArrayList<String>();

    /**
     * Queue size right after ProvideMapImages filled it; the denominator of GetProgress.
     */
    private int _numRequestedRequests = 0;

    /**
     * Caller's handler, possibly null; receives 1 after each stored tile while more remain, and 0
     * when idle or aborted.
     */
    private Handler _downloadedHandler;







    /**
     * @param handler - Handler notified of download progress
     */
    protected BaseMapProvider(ZoomQuality zoomQuality, Handler handler)
    {
        _downloadedHandler = handler;
        // Each instance has its own handler, so its download results come back to it. Handler()
        // binds to the calling thread's Looper, so construct on a thread that has one.
        _getImageTaskHandler = new GetImageTaskHandler(this);

        _projection = new MercatorProjection();

        setZoomQuality(zoomQuality);
    }





    /*
     * OVERRIDES
     * */

    
    @Override
    public void ProvideMapImages(float latMin, float lngMin, float latMax, float lngMax, String mapId)
    {
        float minLat, minLng, maxLat, maxLng;

        minLat = latMin;
        minLng = lngMin;
        maxLat = latMax;
        maxLng = lngMax;

        // The centre is taken before any widening, and scaling each corner about it leaves it
        // unchanged.
        float centerLat = (minLat + maxLat) / 2f;
        float centerLng = (minLng + maxLng) / 2f;

        //Set minimum area
        float distance = (float)LocationTools.Distance(minLat, minLng, maxLat, maxLng, 'K');
        // Example: a 1.5 km diagonal gives multiplier 2, so each corner moves to twice its offset
        // from the centre and the diagonal becomes about 3 km.
        if (distance < MinAreaDistance){
            float multiplier = MinAreaDistance / distance;

            minLat = ((minLat - centerLat) * multiplier) + centerLat;
            minLng = ((minLng - centerLng) * multiplier) + centerLng;
            maxLat = ((maxLat - centerLat) * multiplier) + centerLat;
            maxLng = ((maxLng - centerLng) * multiplier) + centerLng;
        }

        _requestedArea = MapImage.getArea(minLat, minLng, maxLat, maxLng);

        // Preview tiles are queued before quality tiles and downloads always take the queue head,
        // so the coarse zoom is fetched first.
        ProvideMapImagesWithGivenZoom(centerLat, centerLng, getPreviewZoom(), mapId);

        ProvideMapImagesWithGivenZoom(centerLat, centerLng, getQualityZoom(), mapId);

        // Counted only after both zooms are queued, so progress covers the whole run.
        _numRequestedRequests = getRequestCount();

        ProvideNextMapImage();
    }

    private void ProvideMapImagesWithGivenZoom(float centerLat, float centerLng, int zoom, String mapType)
    {
        // Projects the centre to pixels at this zoom and back-projects points half a tile either
        // side of it, giving how many degrees one tile spans; EnqueueRequests steps by these
        // spans.
        Point latLng =  new Point(centerLat, centerLng);

        Point centerPixel = _projection.fromLatLngToPoint(latLng, zoom);

        centerPixel.Latitude += MapSize / 2;
        centerPixel.Longitude += MapSize / 2;

        Point topLeftPixel = new Point(centerPixel.Latitude + MapSize/2,
                centerPixel.Longitude - MapSize/2);

        Point topLeftPoint = _projection.fromPointToLatLng(topLeftPixel, zoom);


        Point bottomRightPixel = new Point(centerPixel.Latitude - MapSize/2,
                centerPixel.Longitude + MapSize/2);

        Point bottomRightPoint = _projection.fromPointToLatLng(bottomRightPixel, zoom);

        double latitudeSpan = bottomRightPoint.Latitude - topLeftPoint.Latitude;
        double longitudeSpan = bottomRightPoint.Longitude - topLeftPoint.Longitude;

        EnqueueRequests(centerLat, centerLng, latitudeSpan,
                longitudeSpan, zoom, mapType);
    }

    /**
     * Starts a download for the queue head without removing it. A head whose URL was already
     * requested is removed, and the next head is tried recursively. An empty queue reports 0.
     * Recursing inside synchronized works because Java monitors are reentrant.
     */
    private void ProvideNextMapImage()
    {

        synchronized (_lock){
            if (_pendingRequests.size() > 0)
            {
                IBaseMapProviderRequest request = _pendingRequests.get(0);

                String url = request.getURL();
                if (!_requestedUrls.contains(url))
                {
                    _requestedUrls.add(url);

                    _getImgTsk = new GetImageTask(url, request, _getImageTaskHandler);
                    _getImgTskMillis = Calendar.getInstance().getTimeInMillis();
                    // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's serial
                    // default executor.
                    _getImgTsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    Log.e("ProvideMapImages already requested, DISCARDED!. Key: " + request.getKey()
                            + ", requestUrl: " + url);
                    removeRequest(request.getKey());
                    ProvideNextMapImage();
                }
            }
            else
            {
                NotifyCaller(0);
            }
        }
    }

    /**
     * Clears all state and reports 0, so the caller sees the run as ended.
     */
    private void Abort(){
        Log.i("GoogleMapProvider ABORTED!!");
        Stop();
        NotifyCaller(0);
    }

    /**
     * A task already running still finishes, but its result then matches no pending request and is
     * ignored.
     */
    @Override
    public void Stop()
    {
        synchronized (_lock){
            _pendingRequests.clear();
            _requestedUrls.clear();
            _numRequestedRequests = 0;
            _getImgTsk = null;
            _requestedArea = null;
        }
    }





    /*
     *  PRIVATE METHODS
     */

    private IBaseMapProviderRequest GetRequest(String key){
        // Linear search by key; returns null when the key is absent or if the search throws.
        try{
            synchronized (_lock){
                for (IBaseMapProviderRequest r : _pendingRequests){
                    if(r.getKey().equals(key))
                        return r;
                }
            }
        }catch (Exception ex){
            Log.e("OfflineMapsMgr.HasRequest Error: ", ex);
        }
        return null;
    }

    /**
     * Queues the tile centred on the given point and the tiles around it, each shifted by whole
     * spans, skipping any tile that OfflineMapsMgr already has.
     */
    private void EnqueueRequests(double centerLat, double centerLng, double latSpan, double lngSpan, int zoom, String mapType) {


        // Corners of the centre tile; every neighbour reuses them shifted by currentY spans in
        // latitude and currentX spans in longitude.
        double minLat = centerLat+(latSpan/2), minLng = centerLng-(lngSpan/2), maxLat = centerLat-(latSpan/2), maxLng = centerLng+(lngSpan/2);

        //Center tile
        IBaseMapProviderRequest centerRequest = createRequest(minLat, minLng, maxLat, maxLng, zoom, mapType);
        // HasMap is checked at each tile's centre, so only missing tiles are queued.
        if (!OfflineMapsMgr.GetInstance().HasMap((float)centerLat, (float)centerLng, centerRequest.getZoom(), centerRequest.getMapType())) {
            synchronized (_lock){
                _pendingRequests.add(centerRequest);
            }
        }

        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();

        //Walk outwards in a square spiral around the center tile; stop once at least two rings
        //were done and a full ring added no tile intersecting the requested area
        int currentX = 0, currentY = 1;
        // Legs are limitX+1 steps long. Segment 0 visits (0,1); 1 visits (1,1),(1,0); 2 visits
        // (1,-1),(0,-1); 3 visits (-1,-1),(-1,0),(-1,1); 4 visits (-1,2),(0,2),(1,2).
        int limitX = 0;
        // Becomes 1 when any tile since the last checkpoint met the area or was taken under the
        // ringChecks rule.
        int tileInArea = 0;
        // Checkpoints fall after segments 4, 8, 12 and so on; until two have passed, every visited
        // tile is queued whether or not it meets the area.
        int ringChecks = 0;
        int segment = 0;
        boolean anyTileInArea = true;
        while(anyTileInArea || ringChecks < 2)
        {
            for(int i = 0; i <= limitX; i++)
            {
                double cLat = latSpan * currentY;
                double cLng = lngSpan * currentX;

                double latMin = minLat+cLat;
                double lngMin = minLng+cLng;
                double latMax = maxLat+cLat;
                double lngMax = maxLng+cLng;

                RectF area = MapImage.getArea(latMin, lngMin, latMax, lngMax);
                // Stop may run on another thread during the walk; a null area means the run was
                // cancelled, so enqueuing ends.
                if(_requestedArea == null)
                    return;

                if (RectF.intersects(_requestedArea, area) || ringChecks < 2){
                    IBaseMapProviderRequest request = createRequest(minLat+cLat, minLng+cLng, maxLat+cLat, maxLng+cLng, zoom, mapType);

                    if (!mgr.HasMap((float)(centerLat+cLat), (float)(centerLng+cLng), request.getZoom(), request.getMapType())) {
                        synchronized (_lock){
                            _pendingRequests.add(request);
                        }
                    }
                    tileInArea = 1;
                }
                // Leg directions cycle +X, -Y, -X, +Y. The step comes after each visit, so the
                // last step of one leg lands on the first tile of the next.
                switch(segment % 4)
                {
                    case 0:
                        currentX++;
                        break;
                    case 1:
                        currentY--;
                        break;
                    case 2:
                        currentX--;
                        break;
                    case 3:
                        currentY++;
                        break;
                }
            }
            // Legs come in pairs of equal length, so the length grows after each even segment.
            if(segment % 2 == 0)
            {
                limitX++;
                if(segment > 0 && segment % 4 == 0)
                {
                    ringChecks++;
                    // True only when tileInArea is 1, meaning the stretch since the last
                    // checkpoint touched the area.
                    anyTileInArea = (tileInArea ^ 1) == 0;
                    tileInArea = 0;
                }
            }
            segment++;
        }
    }

    /**
     * Subclasses turn a tile's corner coordinates, zoom and map id into a request with their own
     * URL.
     */
    protected abstract IBaseMapProviderRequest createRequest(double topLeftLatitude, double topLeftLongitude,
                                      double bottomRightLatitude, double bottomRightLongitude, int zoom, String mapId);

    /**
     * Runs on the handler's thread for a success message. It rebuilds the tile's corners from its
     * tile X/Y and zoom, stores the bitmap GetImageTask left in its static field and removes the
     * request. It then reports 0 if the queue is empty; otherwise it starts the next download and
     * reports 1.
     */
    private void MapImageDownloaded(String requestKey)
    {
        IBaseMapProviderRequest request = GetRequest(requestKey);
        if (request != null)
        {
            // Tile Y goes in the Latitude slot and X in the Longitude slot, matching how Point
            // carries pixel coordinates above.
            Point quadPointTile = new Point(request.getY(), request.getX());

            Point centerPixel = _projection.fromTileXYToPixel(quadPointTile);

            centerPixel.Latitude += MapSize / 2;
            centerPixel.Longitude += MapSize / 2;

            Point topLeftPixel = new Point(centerPixel.Latitude + MapSize/2,
                    centerPixel.Longitude - MapSize/2);

            Point topLeftPoint = _projection.fromPointToLatLng(topLeftPixel, request.getZoom());


            Point bottomRightPixel = new Point(centerPixel.Latitude - MapSize/2,
                    centerPixel.Longitude + MapSize/2);

            Point bottomRightPoint = _projection.fromPointToLatLng(bottomRightPixel, request.getZoom());

            // Must run before ProvideNextMapImage, because constructing the next GetImageTask
            // resets DownloadedBitmap to null.
            OfflineMapsMgr.GetInstance().AddMapImage(
                    GetImageTask.DownloadedBitmap,
                    bottomRightPoint.Latitude,
                    topLeftPoint.Longitude,
                    topLeftPoint.Latitude,
                    bottomRightPoint.Longitude,
                    request.getZoom(),
                    request.getMapType());

            removeRequest(requestKey);

            _getImgTsk = null;

            if (IsIdle())
                NotifyCaller(0);
            else
            {
                ProvideNextMapImage();
                NotifyCaller(1);
            }
        }
        else
        {
            Log.e("GoogleMapProvider.MapImageDownloaded REQUEST NOT FOUND!!");
        }
    }

    /**
     * Removes the first entry with this key; keys are random UUIDs, so at most one matches, and an
     * unknown key changes nothing.
     */
    private void removeRequest(String requestKey)
    {
        synchronized (_lock){
            if (_pendingRequests.size() > 0){
                int p = -1;
                for (int i = 0; i < _pendingRequests.size(); i++)
                {
                    if (_pendingRequests.get(i).getKey().equals(requestKey)){
                        p = i;
                        break;
                    }
                }
                if (p >= 0)
                    _pendingRequests.remove(p);
            }
        }
    }

    private void NotifyCaller(int what){
        if (_downloadedHandler != null) {
            _downloadedHandler.sendEmptyMessage(what);
        }
    }





    /*
     *   PUBLIC METHODS
     */

    public abstract String getUrlFormat();

    public abstract String getRefererUrl();

    public int getMaxZoom() {
        return MaxZoom;
    }

    @Override
    public abstract String getCopyright();

    /**
     * Resumes a paused run. With no task running it starts the next download, a task older than a
     * minute is aborted, and an empty queue just reports 0.
     */
    @Override
    public void Continue(){
        int requestCount = getRequestCount();
        if (requestCount > 0) {
            Log.i("GoogleMapProvider Continue!!!!: " + requestCount);

            if (_getImgTsk == null)
                ProvideNextMapImage();
            else{
                Log.i("GoogleMapProvider Continue Refused...");

                // A task running for more than a minute is aborted.
                if(_getImgTskMillis + (60000) < Calendar.getInstance().getTimeInMillis()){
                    Log.i("GoogleMapProvider: GetImageTask is taking too much time!!");

                    Abort();
                }
            }
        }
        else
            NotifyCaller(0);
    }

    @Override
    public boolean IsIdle() {
        return getRequestCount() == 0;
    }

    @Override
    public int GetProgress(){
        // Example: 40 queued at the start and 10 left gives 10/40*100 = 25, so this returns 75.
        return 100 - (int)(((float)getRequestCount() / _numRequestedRequests) * 100.0);
    }





    /*HELPER METHODS*/

    private int getRequestCount(){
        synchronized (_lock){
            return _pendingRequests.size();
        }
    }

    private int getQualityZoom() {
        return qualityZoom;
    }

    private int getPreviewZoom() {
        return previewZoom;
    }

    /**
     * With MaxZoom 17 the truncated (quality, preview) pairs are LOW 12 and 9, MEDIUM 15 and 12,
     * HIGH 17 and 14.
     */
    protected void setZoomQuality(ZoomQuality quality) {
        switch (quality) {

            case LOW: {
                qualityZoom = (int)(getMaxZoom() * 0.75);
                previewZoom = (int)(getMaxZoom() * 0.55);
            }
            break;

            case MEDIUM: {
                qualityZoom = (int)(getMaxZoom() * 0.9);
                previewZoom = (int)(getMaxZoom() * 0.75);
            }
            break;

            case HIGH: {
                qualityZoom = getMaxZoom();
                previewZoom = (int)(getMaxZoom() * 0.85);
            }
            break;
        }
    }

    /**
     * Clamps the zoom to the range supported by the Map Provider
     */
    protected int getZoom(int zoom) {
        return Metrics.CropValue(zoom, MinZoom, getMaxZoom());
    }


    /**
     * Static with a weak reference, so a queued message does not keep the provider alive. A failed
     * download (-1) of a pending request aborts the run; other codes are ignored.
     */
    static class GetImageTaskHandler extends Handler{
        /**
         * Once the provider has been collected, messages are dropped.
         */
        private final WeakReference<BaseMapProvider> mThis;

        GetImageTaskHandler(BaseMapProvider mThis){
            this.mThis = new WeakReference<BaseMapProvider>(mThis);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try{
                BaseMapProvider provider = mThis.get();
                if (provider != null)
                {
                    // Both codes carry the request key in obj; 0 marks a finished download.
                    if (msg.what == 0){
                        String key = (String)msg.obj;
                        provider.MapImageDownloaded(key);
                    }
                    else if (msg.what == -1 && provider.GetRequest((String)msg.obj) != null){
                        provider.Abort();
                    }
                }
            }
            catch (Exception ex){
                Log.e("GetImageTaskHandler.handleMessage Error: ", ex);
            }
        }
    }

}
