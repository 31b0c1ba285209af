/*
 * Renders a square map of a route into an offscreen bitmap and shows it, with one-finger panning
 * and pinch zoom. Setters store the route, current location, nearby routes, area points of
 * interest and options; setRoute or setCurrentLocation fix the geographic bounds. updateFOV turns
 * bounds, zoom and pan into a pixels-per-degree scale and a pixel origin, then updateView rebuilds
 * the bitmap through redraw at most once per 25 ms. redraw paints under the write lock while
 * onDraw copies the bitmap under the read lock, shifted and stretched by any pan or pinch the next
 * rebuild has not yet absorbed.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.offlineMaps.MapDrawer;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.R;

public class RouteMapView extends View {
    /**
    Attributes
     */
    private static final float joybottonControlSize = 10f;
    private static final float bottonControlSize = 7.5f;
    /**
     * _zoom divides the scale: a larger value shows more degrees per view, a smaller one fewer.
     * setZoom clamps to these bounds.
     */
    private static final float MAX_ZOOM = 50F;
    private static final float MIN_ZOOM = 0.0001F;
    /**
     * The near-route color and alpha are the default for every near route; a route the user is on
     * switches to its own RouteColor with FOLLOWED_ROUTE_ALPHA.
     */
    private static final int NEAR_ROUTE_COLOR = Color.BLUE;
    private static final int NEAR_ROUTE_ALPHA = 180;
    private static final int FOLLOWED_ROUTE_ALPHA = 240;
    private Route _route = null;
    Paint _paint;
    Paint _copyRightPaint;
    private Bitmap mapBitmap;
    private Bitmap poiBitmap;
    /**
     * At 1 the larger bounds span fills 90% of the view width.
     */
    private float _zoom = 1f;
    private int _width = 0;
    private int _height = 0;
    /**
     * Pan in pixels, added to the projection origin in updateFOV so it survives rebuilds; scaled
     * by pinches and cleared after 10 s without a drag.
     */
    private float mMovedX = 0f;
    private float mMovedY = 0f;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Id of the finger whose movement drives panning, or INVALID_POINTER_ID when no drag is
     * active.
     */
    private int mActivePointerID = INVALID_POINTER_ID;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Pixel position where _minLng and _minLat land, less marginX, so a point projects to x = (lng
     * - _minLng) * _pixelsPerDegree + marginX + _centerX, and likewise for y with latitude
     * inverted.
     */
    private float _centerX;
    private float _centerY;
    /**
     * mTempScaleFactor and mTempPositionX/Y are the pending pinch and drag applied to the stale
     * bitmap in onDraw; updateView resets them to identity after each rebuild.
     */
    private float mTempScaleFactor = 1f;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mTempPositionY;
    private float mTempPositionX;
    private boolean _drawCoverage = false;
    private boolean _offlineMapsOnTheFly = false;
    
    /**
     * Clamped to 0.7..1.2 in setZoom and multiplied into strokes, icon size and some text sizes.
     */
    private float _zoomFactor;
    /**
     * One scale serves both axes, so a degree of latitude and a degree of longitude get the same
     * number of pixels.
     */
    double _pixelsPerDegree;
    private float iconSize;
    /**
     * 5% of the width; redraw uses the same value for the vertical margin.
     */
    private float marginX;

    // Shared between the drawing thread and the bitmap rebuild
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Turns pinch steps into zoom changes while keeping the pan and pending stretch in proportion.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();

            // Pinching outward gives a factor above 1, which lowers _zoom and enlarges the map.
            // The pan offsets are scaled by the same factor, and mTempScaleFactor stretches the
            // old bitmap in onDraw until the next rebuild. They are scaled before setZoom, so a
            // rebuild it makes at once uses the scaled pan and clears the stretch.
            mMovedX *= mScaleFactor;
            mMovedY *= mScaleFactor;
            mTempScaleFactor *= mScaleFactor;
            mTempPositionX *= mScaleFactor;
            mTempPositionY *= mScaleFactor;

            setZoom(_zoom / mScaleFactor);
            
            invalidate();
            return true;
        }
    }
	/**
	 * The center is the point placed in the middle of the view; the min and max values set the
	 * span used for the scale, and the mins act as the projection origin.
	 */
	private double _centerLat;
	private double _centerLng;
	private double _minLat;
	private double _minLng;
	private double _maxLat;
	private double _maxLng;
	/**
	 * Set by callers and read on every rebuild; null lists are skipped.
	 */
	List<PointOfInterest> _areaPois;
	List<Route> _nearRoutes;
	/**
	 * Passed through to MapDrawer.DrawMap on every rebuild.
	 */
	private Handler _offMapsHandler;
    
    public RouteMapView(Context context) {
        super(context);
        InstantiateIt(context);
    }

    public RouteMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InstantiateIt(context);
    }

    /**
     * setZoom at the end computes _zoomFactor and iconSize; its updateFOV does not redraw because
     * the width is still 0. Any exception is only logged, leaving later fields unset.
     */
    private void InstantiateIt(Context context) {
        try {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _copyRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _copyRightPaint.setStrokeWidth(Metrics.Density);
            _copyRightPaint.setTextSize(Metrics.Density * 7f);
            _copyRightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            _copyRightPaint.setColor(Color.WHITE);
            drawnPoiIds = new ArrayList<>();
            setZoom(_zoom);
        } catch (Exception e) {
            Log.e("Error on InstantiateIt: " + e.getMessage());
        }
    }

    /**
     * Bitmaps are recycled under the write lock so neither onDraw nor a rebuild can use them
     * mid-recycle. A later rebuild creates mapBitmap again because it is null.
     */
    public void destroy() {
        writeLock.lock();
        try {
	    	if (mapBitmap != null) {
	            mapBitmap.recycle();
	            mapBitmap = null;
	        }
        if (poiBitmap != null) {
            poiBitmap.recycle();
            poiBitmap = null;
        }
        } finally { 
        	writeLock.unlock();
        }
        MapDrawer.OnStop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = this.getMeasuredWidth();
        Log.d("RouteMapView.onMeasure(), width: " + w);
        setMeasuredDimension(w, w);
        setSize(w, w);
        updateView();
    }

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
        readLock.lock();
        try {
            if (mapBitmap != null) {
                pCanvas.save();
                // Translating before scaling places the bitmap's top-left corner at the pending
                // pan and stretches it from there. With a pan of (30, 0) and factor 1.2, bitmap
                // pixel (100, 100) appears at (150, 120).
                if (mTempPositionX != 0 || mTempPositionY != 0) pCanvas.translate(mTempPositionX, mTempPositionY);

                if (mTempScaleFactor != 1.0f) pCanvas.scale(mTempScaleFactor, mTempScaleFactor);

                // fill the background
                pCanvas.drawColor(Color.DKGRAY);
                pCanvas.drawBitmap(mapBitmap, 0, 0, null);
                pCanvas.restore();

                if(MapDrawer.AnyMapDrawn()) pCanvas.drawText(MapDrawer.getCopyright(), 10, 20, _copyRightPaint);
            }
        } finally{
            readLock.unlock();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent MV) {
        // The detector sees every event first, so a pinch may already have changed zoom and pan
        // before the drag code runs.
        mScaleDetector.onTouchEvent(MV);
        // Let the ScaleGestureDetector inspect all events.
        float x;
        float y;
        final int action = MV.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Notes that all touch events in the future will be handled by the View.
                this.getParent().requestDisallowInterceptTouchEvent(true);

                x = MV.getX();
                y = MV.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerID = MV.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The active finger's index can change between events, so it is looked up from its
                // id each time.
                final int pointerIndex = MV.findPointerIndex(mActivePointerID);
                x = MV.getX(pointerIndex);
                y = MV.getY(pointerIndex);

                if (!mScaleDetector.isInProgress()) {
                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    float dx = x - mLastTouchX;
                    float dy = y - mLastTouchY;

                    // The pending offset moves the old bitmap at once, while mMovedX/Y enter the
                    // projection. Dragging 30 px right adds 30 to both; if updateFOV triggers a
                    // rebuild, the pending offset returns to 0 and the new bitmap is already drawn
                    // 30 px further right.
                    mTempPositionX += dx;
                    mTempPositionY += dy;
                    this.invalidate();

                    mMovedX += dx;
                    mMovedY += dy;
                    
                    // The timestamp is set before updateFOV so its 10 s idle check does not clear
                    // the pan being made.
                    mLastMoveMilis = Calendar.getInstance().getTimeInMillis(); 
                    updateFOV();
                }
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                // Resets all touch events now handled by the View.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                // Ends all drag events here.
                mActivePointerID = INVALID_POINTER_ID;
                performClick();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerID = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extract the index of the pointer that left the touch sensor.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = MV.getPointerId(pointerIndex);

                if (pointerId == mActivePointerID) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MV.getX(newPointerIndex);
                    mLastTouchY = MV.getY(newPointerIndex);
                    mActivePointerID = MV.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;// By this time we have handled everything we need to
    }


    /**
     * Minimum gap in milliseconds between bitmap rebuilds.
     */
    private static final int REDRAW_MILIS = 25;
    private long mLastRedrawMilis = 0;

    /**
     * When the rebuild is skipped inside the 25 ms window, the pending pan and stretch keep
     * accumulating so onDraw still follows the finger.
     */
    public void updateView() {
        long now = Calendar.getInstance().getTimeInMillis();
        if (mLastRedrawMilis + REDRAW_MILIS < now) {
            mLastRedrawMilis = now;
            redraw();
            // The new bitmap already contains the pan and zoom, so the pending transform is reset
            // to identity.
            mTempPositionX = 0;
            mTempPositionY = 0;
            mTempScaleFactor = 1f;
        }

    }

    private List<String> drawnPoiIds;
    /**
     * Paints the whole map into mapBitmap while holding the write lock, so onDraw waits instead of
     * reading a half-drawn frame.
     */
    private void redraw() {
        Canvas canvas = null;
        float marginY= 0 + marginX;
        float lat;
        float lng;
        float lat2;
        float lng2;
        
        writeLock.lock();
        try {
            // With no size yet, the timestamp is cleared so the next updateView is not throttled.
            if (_width != 0 && _height != 0) {
                _paint.setStrokeWidth(1);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                _paint.setTextSize(10 * Metrics.Density);
                _paint.setColor(Color.GRAY);

                // The bitmap is created at the size known at that moment. Later rebuilds of the
                // same size clear and reuse it.
                if (mapBitmap == null || mapBitmap.getWidth() != _width || mapBitmap.getHeight() != _height)
                    mapBitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
                else
                    mapBitmap.eraseColor(Color.TRANSPARENT);

                canvas = new Canvas(mapBitmap);

                // The tile bounds invert the projection at the view edges: lat/lng are the
                // top-left corner (y = 0, x = 0) and lat2/lng2 the bottom-right (y = x = _width).
                // For example, y = 0 gives lat = _minLat + (marginY + _centerY) /
                // _pixelsPerDegree.
                if (Metrics.IsOfflineMapsEnabled) {
                	final double y = (marginY + _centerY) / _pixelsPerDegree;
                    lat = (float) (y + _minLat);
                    lng = (float) ((0 - marginX - _centerX) / _pixelsPerDegree + _minLng);
                    lat2 = (float) ((_centerY - _width + marginX) / _pixelsPerDegree + _minLat);
                    lng2 = (float) ((_width-marginX - _centerX) / _pixelsPerDegree + _minLng);
                    MapDrawer.DrawMap(canvas, lat, lng, lat2, lng2, _width, _offlineMapsOnTheFly, _offMapsHandler);
                }
                
                try	{
			    	if(_drawCoverage)
		            	drawRouteCoverages(canvas, _route);
                	
                    _paint.setColor(Color.GRAY);
                    _paint.setAlpha(255);

                    // Cleared per rebuild so each point of interest is drawn at most once per
                    // frame, by whichever pass reaches it first.
                    drawnPoiIds.clear();
                    if (_areaPois != null)
                        drawPois(canvas, _areaPois); //must be first of main route
                    if (_nearRoutes != null)
                        drawNearRoutes(canvas, _nearRoutes); //must be first of main route
                    if (_route != null)
                        drawRoute(canvas, _route);
                    //draw current location
                    if (_currentLocation != null) {
                        _paint.setColor(Color.YELLOW);
                        // The projection reduces to (lng - _centerLng) * _pixelsPerDegree + 0.5 *
                        // _width + mMovedX. With width 1000, the location as center and no pan,
                        // the dot lands at (500, 500).
                        float x = ((float) ((_currentLocation.getLongitude() - _minLng) * _pixelsPerDegree)) + marginX + _centerX;
                        float y = ((float) ((_minLat - _currentLocation.getLatitude()) * _pixelsPerDegree)) + marginX + _centerY;
                        canvas.drawCircle(x, y, 10f * _zoomFactor * Metrics.Density, _paint);
                    }

                    // Schedules onDraw so the new bitmap appears on screen.
                    invalidate();
                    System.gc();
                } catch(OutOfMemoryError e){
            		Log.e("Error on RouteMapView.onDraw(): Error... OutOfMemoryError: ", e);
            	} catch (Exception e) {
                    Log.e("Error on RouteMapView.onDraw(),  ", e);
                }
            } else {
                mLastRedrawMilis = 0;
            }
        } catch(OutOfMemoryError e){
            Log.e("Error on RouteMapView.onDraw(): Error... OutOfMemoryError: ", e);
        } catch (Exception e) {
            Log.e("Error on RouteMapView.onDraw(),  ", e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Projected coordinates shared by the draw methods; prevX/prevY hold the previous point of the
     * line being drawn.
     */
    private float x = 0;
    private float y = 0;
    private float prevX = 0;
    private float prevY = 0;

    /**
     * Route bounds are used only when no location is known, centering on the midpoint of the
     * route's box; setBounds then refreshes the view.
     */
    public void setRoute(Route route) {
        _route = route;
        if (_currentLocation == null && _route != null) {
            setBounds((_route.MaxLat + _route.MinLat) / 2, (_route.MaxLng + _route.MinLng) / 2, _route.MinLat, _route.MinLng, _route.MaxLat, _route.MaxLng);
        }
    }

    private Location _currentLocation = null;

    /**
     * Reads _route's bounds, so setRoute must have been called with a route first. The location
     * becomes the view center while the span stays the route's.
     */
    public void setCurrentLocation(Location currentLocation) {

        _currentLocation = currentLocation;
        if (_currentLocation != null) {
            setBounds(_currentLocation.getLatitude(), _currentLocation.getLongitude(), _route.MinLat, _route.MinLng, _route.MaxLat, _route.MaxLng);
        }
    }

    /**
     * The height is stored but layout passes the width for both, and the projection uses only the
     * width.
     */
    public void setSize(int w, int h) {
        _width = w;
        _height = h;
        marginX = ((float) _width * 0.05f);
        updateFOV();
    }

    /**
     * The stored zoom is clamped to MIN_ZOOM..MAX_ZOOM.
     */
    public void setZoom(float zoom) {
        _zoom = Metrics.CropValue(zoom, MIN_ZOOM, MAX_ZOOM);
        // Scale zoom for icons size
        _zoomFactor = Metrics.CropValue((1.5f / zoom) / 2, 0.7f, 1.2f);
        iconSize = 28 * Metrics.Density * _zoomFactor;

        updateFOV();
    }

    public void setDrawCoverage(boolean draw) {
        _drawCoverage = draw;
    }

    public void setAreaPois(List<PointOfInterest> pois) {
        _areaPois = pois;
    }

    public void setNearRoutes(List<Route> routes) {
        _nearRoutes = routes;
    }

    public void setOffMapsHandler(Handler handler) {
        _offMapsHandler = handler;
    }
    
    public void setOfflineMapsOnTheFly(boolean onTheFly){
    	_offlineMapsOnTheFly = onTheFly;
    }

    /**
     * Stores the view center and the box whose span sets the scale, then recomputes the
     * projection.
     */
    private void setBounds(double centerLat, double centerLng, double minLat, double minLng, double maxLat, double maxLng) {
        this._centerLat = centerLat;
        this._centerLng = centerLng;
        this._minLat = minLat;
        this._minLng = minLng;
        this._maxLat = maxLat;
        this._maxLng = maxLng;

        this.updateFOV();
    }
    private long mLastMoveMilis = 0;

    /**
     * Recomputes the scale and origin from the bounds, zoom and pan, then asks for a rebuild once
     * a width is known.
     */
    private void updateFOV() {
        long now = Calendar.getInstance().getTimeInMillis();

        // Drop the manual panning offset once the user has not moved the map for a while
        if (mLastMoveMilis + 10000 < now) {
            mLastMoveMilis = 0;
            mMovedX = 0;
            mMovedY = 0;
        }
        double diffLat = (_maxLat - _minLat);
        double diffLng = (_maxLng - _minLng);
        double diff;
        if (diffLat > diffLng) {
            diff = diffLat;
        } else {
            diff = diffLng;
        }
        // A floor of 0.003 degrees keeps a single-point or tiny route from producing a zero or
        // huge scale.
        diff = Metrics.CropValue(diff, 0.003, Double.MAX_VALUE);
        // Width 1000, span 0.01 and zoom 1 give 1000 * 0.9 / 0.01 = 90000 pixels per degree; zoom
        // 0.5 doubles it to 180000.
        _pixelsPerDegree = (float) (_width * 0.90f / (diff * _zoom));

        // Adding 0.45 * width to the offset and later marginX (0.05 * width) puts the center point
        // at half the width, plus the pan.
        _centerX = (float) ((_minLng - _centerLng) * _pixelsPerDegree) + mMovedX + (_width * 0.45f);
        _centerY = (float) ((_centerLat - _minLat) * _pixelsPerDegree) + mMovedY + (_width * 0.45f);
        if (_width > 0) updateView();
    }

    /**
     * Draws the main route as colored segments, with its points of interest and rest stops on top.
     */
    private void drawRoute(Canvas canvas, Route route) {
        _paint.setTextSize(10 * Metrics.Density * _zoomFactor);
        float strokeWidth = 8f * _zoomFactor * Metrics.Density;
        _paint.setStrokeWidth(strokeWidth);

        poiBitmap = null;
        WayPoint lastPoint = null;
        for (WayPoint wp : route.Waypoints) {
            x = (float) ((wp.longitude - _minLng) * _pixelsPerDegree) + marginX + _centerX;
            y = (float) ((_minLat - wp.latitude) * _pixelsPerDegree) + marginX + _centerY;

            if (lastPoint != null) {
                double dist = LocationTools.Distance(wp.latitude, wp.longitude, lastPoint.latitude, lastPoint.longitude, 'K');
                // Each segment's color comes from half the altitude change and the segment length
                // in kilometres; climbing from 100 to 110 passes 5.
                int drawColor = Metrics.GetDesnivelColor((int) ((wp.altitude - lastPoint.altitude + 0) / 2f), dist);

                _paint.setColor(drawColor);
                canvas.drawLine(prevX, prevY, x, y, _paint);
            }
            if (wp.PointInfo != null) {
                // Skips waypoints whose point of interest was already drawn in this rebuild, for
                // example by drawPois.
                if (!drawnPoiIds.contains(wp.PointInfo.Id)) {
                    String restTime = "";
                    if (wp.LastRestMilis > 0) {
                        restTime = " ( " + Metrics.GetTimeStampText(wp.LastRestMilis, false) + " )";

                    }
                    drawPoi(canvas, wp.PointInfo, x, y, restTime);
                    // drawPoi sets the stroke to 1, so the route stroke is restored for the next
                    // segment.
                    _paint.setStrokeWidth(strokeWidth);
                }
            } else {
                // A rest with no point of interest gets a small translucent blue dot and a text
                // label offset right by marginX.
                if (wp.LastRestMilis > 0) {

                    _paint.setColor(Color.BLUE);

                    _paint.setAlpha(120);
                    canvas.drawCircle(x, y, 3f * _zoomFactor * Metrics.Density, _paint);
                    _paint.setAlpha(255);
                    _paint.setColor(Color.GRAY);
                    _paint.setStrokeWidth(1);
                    canvas.drawText(this.getContext().getString(R.string.tracker_rest) + " " + Metrics.GetTimeStampText(wp.LastRestMilis, false), x + marginX, y, _paint);
                    _paint.setStrokeWidth(strokeWidth);
                }
            }

            prevX = x;
            prevY = y;
            lastPoint = wp;
        }
    }

    /**
     * Draws each nearby route except the main one, and highlights and labels the part of any route
     * the user is on.
     */
    private void drawNearRoutes(Canvas canvas, List<Route> nearRoutes) {
        int index = 0;
        for (Route r : nearRoutes) {
            // Compares against _route's Id, so a main route must be set before near routes are
            // drawn.
            if (!r.Id.equals(_route.Id)) {//dont draw _route itself
                _paint.setColor(NEAR_ROUTE_COLOR);
                float strokeWidth = 4f * _zoomFactor * Metrics.Density;
                _paint.setStrokeWidth(strokeWidth);
                _paint.setTextSize(11 * Metrics.Density);
                // Zoom 1 gives 3, zoom 0.2 gives 0 raised to 1, zoom 2 gives 6 capped at 4.
                int pointsToSkip = Metrics.CropValue((int) (_zoom * 3), 1, 4);
                _paint.setAlpha(NEAR_ROUTE_ALPHA);
               
                String message = "";
                double accDist = 0;

                boolean rendered = false;
                int pointsFromEvent = 0;
                WayPoint lastWP = null;
                // The step size is chosen at the end of each pass, so i is advanced inside the
                // loop.
                for (int i = 0; i < r.Waypoints.size(); ) {
                    WayPoint wp = r.Waypoints.get(i);
                    if (_currentLocation != null && !rendered) {
                        // Highlight the route the user is currently on
                        if (LocationTools.Distance(wp.latitude, wp.longitude, _currentLocation.getLatitude(), _currentLocation.getLongitude(), 'K') < 0.04f) {
                            strokeWidth = 6f * _zoomFactor * Metrics.Density;
                            _paint.setColor(r.RouteColor);
                            _paint.setStrokeWidth(strokeWidth);
                            _paint.setAlpha(FOLLOWED_ROUTE_ALPHA);
                            // Counts followed routes so each gets its own label row.
                            index++;
                            rendered = true;
                            pointsToSkip = 1;
                        }
                    }

                    x = (float) ((wp.longitude - _minLng) * _pixelsPerDegree) + marginX + _centerX;
                    y = (float) ((_minLat - wp.latitude) * _pixelsPerDegree) + marginX + _centerY;
                    if (rendered) {
                        pointsFromEvent++; //need this for make a tolerance for point of interest advetance
                        // Sums kilometres along the route ahead of the user, starting from the
                        // second counted point.
                        if (lastWP != null && pointsFromEvent > 1)
                            accDist += LocationTools.Distance(wp.latitude, wp.longitude, lastWP.latitude, lastWP.longitude, 'K');
                        // After 25 waypoints past the user, the highlight ends and the normal
                        // width, skip and alpha return.
                        if (pointsFromEvent > 25) {
                            strokeWidth = 4f * _zoomFactor * Metrics.Density;
                            _paint.setStrokeWidth(strokeWidth);
                            pointsToSkip = Metrics.CropValue((int) (_zoom * 3), 1, 4);
                            _paint.setAlpha(NEAR_ROUTE_ALPHA);
                        }

                        if (wp.PointInfo != null) {
                            // Only the first point of interest of an available type gets its name
                            // into the label, as message is filled once.
                            if (ExpansionsManager.getInstance(null).isTypeAvaliable(wp.PointInfo.Type, wp.PointInfo.IsSuggested)
                                    && message.equals("")) {
                                // Points on screen and not yet drawn are handed to
                                // PointOfInterestMgr, but only when area points are loaded.
                                if (!(x <= 0 || x >= canvas.getWidth() || y <= 0 || y >= canvas.getHeight())) {
                                    if (!drawnPoiIds.contains(wp.PointInfo.Id)) {
                                        if (_areaPois != null) {
                                            PointOfInterestMgr.GetInstance().AddNewPublishedPoi(wp.PointInfo);
                                        }
                                    }
                                }
                                if (accDist > 0.035f) { //35 meters
                                    // The time estimate comes from the main route, not the near
                                    // route being drawn.
                                    long secsAdelant = _route.GetEstimation(accDist);

                                    String timeTrack = "";
                                    if (secsAdelant > 0) {
                                        timeTrack = " (" + Metrics.GetTimeStampText(secsAdelant, false) + ")";
                                    }
                                    message = wp.PointInfo.GetName() + " " + this.getContext().getString(R.string.tracker_distance, String.format(Locale.getDefault(), "%.3f", accDist)) + timeTrack;
                                     
                                }
                            }
                        }

                    }

                    // Visible segments are drawn point by point; off-screen points are skipped
                    if (x > 0 && x < canvas.getWidth() && y > 0 && y < canvas.getHeight()) {
                        if (lastWP == null)
                            i += pointsToSkip;
                        else {
                            canvas.drawLine(prevX, prevY, x, y, _paint); //rendered line segment by segment
                            i++;
                        }
                    } else {
                        i += pointsToSkip;
                    }
                    prevX = x;
                    prevY = y;
                    lastWP = wp;
                }
                // Labels are drawn only for followed routes, falling back to the route name.
                if (rendered) {
                    //print the messge
                    if (message.equals(""))
                        message = r.Name;

                    _paint.setAlpha(255);
                    _paint.setStrokeWidth(1);
                    // Width 750 gives a spacing of 25 and a base of 40, so the first followed
                    // route's label sits at y = 65.
                    int labelSpacing = (int) (_width / 30f);
                    String mess = "----- " + message;
                    canvas.drawText(mess, labelSpacing, (int) (_width / 18.75f) + (labelSpacing * index), _paint);
                }
            }
        }
    }

    /**
     * Draws area points of interest whose projected position lies strictly inside the canvas.
     */
    private void drawPois(Canvas canvas, List<PointOfInterest> areaPois) {
        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(1);
        for (PointOfInterest p : areaPois) {
            x = (float) ((p.longitude - _minLng) * _pixelsPerDegree) + marginX + _centerX;
            y = (float) ((_minLat - p.latitude) * _pixelsPerDegree) + marginX + _centerY;

            if (!(x <= 0 || x >= canvas.getWidth() || y <= 0 || y >= canvas.getHeight())) {
                if (!drawnPoiIds.contains(p.Id)) {
                    drawPoi(canvas, p, x, y, "");
                }
            }
        }
    }

    private int lastPoiType = -1;
    private boolean lastPoiAscended;

    /**
     * Draws one icon with its name and marks the point as drawn for this rebuild.
     */
    private void drawPoi(Canvas canvas, PointOfInterest p, float x, float y, String addMessage) {
        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(1);

        // The cached icon is keyed on type and Ascended. drawRoute nulls poiBitmap to force a
        // fresh lookup.
        if (p.Type != lastPoiType || p.Ascended != lastPoiAscended || poiBitmap == null) {
            poiBitmap = PoiBitmapsHelper.GetBitmap(p.Type, p.Ascended, (int) iconSize, 0, true);
            lastPoiType = p.Type;
            lastPoiAscended = p.Ascended;
        }
        
        if (poiBitmap != null) {
            // Type 0 icons are anchored at their bottom center, like a pin; other types are
            // centered on the point.
            if (p.Type == 0) {
                canvas.drawBitmap(poiBitmap, (x - (iconSize / 2)), (y - (iconSize)), _paint);
                canvas.drawText(p.GetName() + addMessage, x, y - iconSize, _paint);
            } else {
                canvas.drawBitmap(poiBitmap, (x - (iconSize / 2)), (y - (iconSize / 2)), _paint);
                canvas.drawText(p.GetName() + addMessage, x, y - (iconSize / 2), _paint);
            }
            
        } 
        // The id is recorded even when no icon bitmap is available, so later passes in the same
        // rebuild still skip it.
        drawnPoiIds.add(p.Id);
    }

    /**
     * Draws a legend circle and faint circles at every waypoint with coverage; overlapping circles
     * build up denser color.
     */
    private void drawRouteCoverages(Canvas canvas, Route route) {
        float radius = 10f * Metrics.Density;
        _paint.setStrokeWidth(1f * _zoomFactor * Metrics.Density);
        _paint.setColor(Color.BLUE);
        _paint.setAlpha(55);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The legend circle sits near the bottom-left, at x = marginX + 0.2 * width and y = width
        // - marginX.
        canvas.drawCircle(marginX + (_width / 10f) * 2, _width - marginX, radius, _paint);
        _paint.setAlpha(20);
        for (WayPoint wp : route.Waypoints) {
            if (wp.HasCoverage) {
                float x = (float) ((wp.longitude - route.MinLng) * _pixelsPerDegree) + marginX + _centerX;
                float y = (float) ((route.MinLat - wp.latitude) * _pixelsPerDegree) + marginX + _centerY;
                canvas.drawCircle(x, y, radius, _paint);
            }
        }

        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(Color.WHITE);
        _paint.setAlpha(155);
        _paint.setStrokeWidth(1);
        // The legend text starts one and a half radii to the right of the legend circle's center,
        // on the same baseline.
        canvas.drawText(this.getContext().getString(R.string.tracker_leyendcoverage), marginX + (_width / 10f) * 2 + (radius * 3 / 2), _width - marginX, _paint);
    }

}
