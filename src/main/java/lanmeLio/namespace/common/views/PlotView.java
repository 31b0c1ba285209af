/*
 * Renders an elevation profile of a route into an offscreen bitmap, which onDraw then copies to
 * the screen. onMeasure stores the measured size and calls updateView, which runs redraw only if
 * more than 100 ms have passed since the last accepted redraw. redraw draws a scaled background
 * panel, labelled altitude grid lines, coloured segments between consecutive waypoints placed by
 * accumulated distance, and icons for points with PointInfo. onDraw, redraw and destroy share one
 * read-write lock, so the bitmaps are never replaced or recycled while being drawn. setRoute and
 * setSize only store values, and nothing is drawn until both a size and a route are set.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.image.ImageUtils;

import daltatra.lanmeLio.namespace.R;

public class PlotView extends View {
	Paint _paint;
	private Bitmap plotBitmap;
	private Bitmap bMidPanel;
	
	private int _width;
	private int _height;
	
	private Route _route = null;

	/**
	 * Minimum gap in milliseconds between two redraws started through updateView.
	 */
	private static final int REDRAW_MILIS = 100;
	/**
	 * Time of the last accepted redraw; redraw sets it back to 0 when it cannot draw, so the next
	 * updateView is not throttled.
	 */
	private long mLastRedrawMilis;

	
    /**
     * onDraw takes the read lock, while redraw and destroy take the write lock.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock  readLock  = readWriteLock.readLock();
    private final Lock  writeLock = readWriteLock.writeLock();

	
	public PlotView(Context context) {
		super(context);
		InstantiateIt(context);
	}

	public PlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InstantiateIt(context);
	}

	/**
	 * One paint is shared by every redraw, which resets its stroke, style, text size and colour at
	 * the start.
	 */
	private void InstantiateIt(Context context) {
		try {
			_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		} catch (Exception e) {
			Log.e("Error on InstantiateIt: " + e.getMessage());
		}
	}

	public void destroy(){
		// Taking the write lock keeps both bitmaps from being recycled while onDraw or redraw holds
		// them.
		writeLock.lock();
		try {
		
	        if ( this.plotBitmap != null ) {
	            this.plotBitmap.recycle();
	            this.plotBitmap = null;
	        }
        
        if ( this.bMidPanel != null ) {
            this.bMidPanel.recycle();
            this.bMidPanel = null;
        }
		}finally{writeLock.unlock();}
	    
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		
		Log.d( "PlotView.onMeasure(), width: " + width + ", height: " + height);
		
		this.setMeasuredDimension( width, height);
		
		// The measured size becomes the plot size, and a redraw is tried at once; it returns early
		// while no route is set.
		this.setSize(width, height);
		
		this.updateView();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// plotBitmap is redrawn under the write lock
        readLock.lock();  try {

        	if ( plotBitmap != null) {
				canvas.save();
				canvas.drawBitmap(plotBitmap, 0, 0, null);
				canvas.restore();
        	}
            	
		} finally{ readLock.unlock(); }

	}

	public void updateView() {
		// Example: with the last redraw at 1000 ms, a call at 1080 ms is skipped and one at 1101
		// ms redraws.
		long time = Calendar.getInstance().getTimeInMillis();
		if ((mLastRedrawMilis + REDRAW_MILIS) < time) {
			mLastRedrawMilis = time;
			redraw();
		}
	}
		
	private void redraw(){
		// plotBitmap is read by onDraw under the read lock
		writeLock.lock();

		try{
			if (_width == 0 || _height ==0 || _route == null) {
				// Clearing the timestamp lets the next updateView draw at once when size and route
				// become available.
				mLastRedrawMilis = 0;
				return;
			}
			
			this._paint.setStrokeWidth(1);
			this._paint.setStyle(Paint.Style.FILL_AND_STROKE);
			this._paint.setTextSize(10 * Metrics.Density);
			this._paint.setColor(Color.GRAY);
	
			// inicio de las marcas en el eje horizontal.
			float h = _width * 0.05f + 25;
			// inicio de las marcas en el eje Vertical.
			float v = _height * 0.05f;
			// Alto de las marcas en el eje Vertical.
			float vNeto = _height * 0.9f;
			//radio de los iconos de los puntos
			float iconsize = 28*Metrics.Density;
			
			// The bitmap is reused and cleared on later redraws of the same size rather than
			// allocated again.
			if (plotBitmap == null || plotBitmap.getWidth() != _width || plotBitmap.getHeight() != _height) 
				plotBitmap = Bitmap.createBitmap( _width, _height, Bitmap.Config.ARGB_8888);
			else
				plotBitmap.eraseColor( Color.TRANSPARENT);
			
			Canvas canvas = new Canvas(plotBitmap);

			// The panel background is decoded and scaled only when it is missing or the view size
			// changed.
			if (bMidPanel == null || bMidPanel.getWidth() != _width || bMidPanel.getHeight() != _height)
				bMidPanel = Bitmap.createScaledBitmap(ImageUtils.decodeResource(getResources(), R.drawable.panel_mid),_width, _height, false);
			canvas.drawBitmap(bMidPanel, 0, 0, null);
			
			// factorh makes maxDist span 90% of (width - 25); e.g. width 425 and maxDist 12 give
			// 360/12 = 30 px per distance unit. factorv makes difalt span vNeto pixels.
			double maxDist = Route.GetGraphMinDistance(_route);
			float realW = _width-25;
			double factorh =  realW*0.9f / (float) maxDist;
			int mindif = _route.MinAltitude ;
			int difalt = Route.GetGraphAltDiference(_route);
			double factorv =  vNeto / difalt;
			
			Iterator<WayPoint> i;
			//valor de la diferencia entre lineas
			int lineadif=25;
			// Grid spacing doubles from 25 while the doubled step is below a fifth of difalt; e.g.
			// difalt 1000 gives 25 → 50 → 100 and stops, because 200 is not below 200.
			int mult=2;
			while ((lineadif*mult) < (difalt/5)){
				lineadif=lineadif*mult;
			}
			//alrededor de donde empezar la primera
			int lineainicial=Math.round(mindif/lineadif)*lineadif;
			// Lines run from two steps below lineainicial upward; with 400, step 100 and difalt
			// 1000, alt goes 200 to 1400. Multiples of twice the step get a white label and a
			// light grey line.
			for (int alt=lineainicial-lineadif*mult;alt<lineainicial+((difalt/lineadif)+1)*lineadif;alt+=lineadif){
				this._paint.setColor(Color.GRAY);
				if (alt%(lineadif*mult)==0){
					this._paint.setColor(Color.WHITE);
					// y = vNeto - (alt - mindif) * factorv + v, so mindif lands at the bottom
					// margin and mindif + difalt at the top.
					canvas.drawText( alt+"", _width * 0.05f, (float) (vNeto - (float) (alt - mindif) * factorv) + v + 5, _paint);
					this._paint.setColor(Color.LTGRAY);
				}
				canvas.drawLine(h, (float) (vNeto - (float) (alt - mindif) * factorv) + v, (float) ((_width*0.9f) + _width * 0.05f), (float) (vNeto - (float) (alt - mindif) * factorv) + v, this._paint);
			}
			
			
			this._paint.setColor(Color.GRAY);
			this._paint.setAlpha(255);
			double baseline = 0;
			i = _route.Waypoints.iterator();
			// The first waypoint starts at the left axis on the bottom line, and no segment is
			// drawn for it.
			float x0=h;
			float y0=v + vNeto;
			WayPoint pr = null;
			while (i.hasNext()) {
				float x1=0;
				float y1=0;
				
				WayPoint pt = i.next();
				x1 = x0;
				
				if (pr != null) {
					double dist = LocationTools.Distance(pt.latitude,
							pt.longitude, pr.latitude, pr.longitude, 'K');
					// Each segment is coloured from the altitude change and the distance between
					// the two points.
					this._paint.setColor(Metrics.GetDesnivelColor(pt.altitude - pr.altitude, dist));
					// baseline accumulates distance along the route, so x grows with the distance
					// covered so far.
					baseline += dist;
					//recalculo de la coordenada x del punto final
					x1 = h + (float) (baseline * factorh);
				}
				y1 = (float) (vNeto - (float) (pt.altitude - mindif) * factorv) + v;
				
				if (pr != null) {
					// The thicker stroke remains on the paint for the rest of this pass; the next
					// redraw sets it back to 1.
					_paint.setStrokeWidth(3.0f * Metrics.Density);
					canvas.drawLine(x0, y0, x1, y1, this._paint);
				}
				x0=x1;
				y0=y1;
				
				if(pt.PointInfo!=null){
					
					Bitmap b = PoiBitmapsHelper.GetBitmap( pt.PointInfo.Type, pt.PointInfo.Ascended, (int)(iconsize*0.7f), 0, true);

					// The icon's top-left corner is offset by half of iconsize from the point's
					// position on the profile.
					x1 = h + (float) (baseline * factorh) - iconsize/2f;
					y1 = (float) (vNeto - (float) (pt.altitude - mindif) * factorv) + v - iconsize/2f;
					
					canvas.drawBitmap(b,x1,y1,_paint);
				
				}
				
				// pr keeps the previous waypoint for the next distance and colour calculation.
				pr = pt;
			}
			// Schedules onDraw so the new bitmap reaches the screen.
			this.invalidate();
			System.gc();
		} catch (OutOfMemoryError oom) {
			Log.e("Error on PlotView.onDraw(): Error... OutOfMemoryError: ", oom);
		} catch (Exception e) {
			Log.e("Error on PlotView.onDraw(),  ", e);
		} finally { writeLock.unlock(); }
		
	}
	
	/**
	 * Only stores the size; the next redraw picks it up.
	 */
	public void setSize(int w, int h) {
		this._width = w;
		this._height = h;
	}

	/**
	 * Only stores the route; the next updateView draws it.
	 */
	public void setRoute(Route route) {
		this._route = route;
	}

}
