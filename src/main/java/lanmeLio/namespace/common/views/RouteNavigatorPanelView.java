/*
 * Draws a navigation overlay: a centred circle, an optional compass icon at the top left, one line
 * of text, a map icon at the bottom left and an optional battery-save icon at the bottom right.
 * The text is _comment when it is non-empty, and otherwise the remaining walk distance. The
 * compass and map bitmaps are decoded and scaled on the first draw from the canvas width, while
 * the battery bitmap is built by SetBatterySaveEnabled from Metrics.Width. Destroy recycles all
 * three, and a later draw rebuilds the compass and map lazily.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.util.image.ImageUtils;

/*
 * Vista para despliegue del panel para el RouteNavigator. 
 */

public class RouteNavigatorPanelView extends View {
	/**
	 * Both paints are static and every constructor replaces them, so all instances draw with the
	 * paints of the most recently built one.
	 */
	private static Paint _txtpincel;
	private static Paint _pincelFloor;

	private Bitmap _mapBitmap;
	private Bitmap _compassBitmap;
	private Bitmap _batteryBitmap;
	
	private double _walkDistanceLeft;
	private String _comment = "";
	
	public static final int bottonControlSize = 10;

	
	/*
	 * Constructor
	 * Context content . Aplicacion actual
	 * AtriButeSet attr . Atributos de entrada
	 */

	public RouteNavigatorPanelView(Context context) {
		super(context);
		this.InstantiateIt();
	}

	public RouteNavigatorPanelView(Context context, AttributeSet attr) {
		super(context, attr);
		this.InstantiateIt();
	}

	private void InstantiateIt() {
		//new pintura, Pincel y pincelFloor
		try {
			_txtpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
			_txtpincel.setColor(Color.WHITE);
			_txtpincel.setStrokeWidth(1);
			_txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
			_txtpincel.setTextSize(UITools.TextSize);
			_pincelFloor = new Paint(Paint.ANTI_ALIAS_FLAG);
			_pincelFloor.setColor(Color.rgb(200, 200, 200));
			_pincelFloor.setStrokeWidth(Metrics.Density);
			_pincelFloor.setStyle(Paint.Style.STROKE);
		} catch (Exception e) {
		}
	}

	// Redibujando las vistas
	@Override
	protected void onDraw(Canvas canvas) {
		try {

			canvas.save();

			// Each frame turns off the orientation engine's calibrate mode.
			OrientationEngine.IsOnCalibrateMode = false;

			_pincelFloor.setColor(Color.rgb(200, 200, 200));

			_pincelFloor.setStrokeWidth(1);
			// Circle of radius 17 density units at the canvas centre.
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
					17 * Metrics.Density, _pincelFloor);
			
			if (Metrics.ShowCompass){
				if (_compassBitmap == null) {
					Bitmap b = ImageUtils.decodeResource(this.getResources(), ResourcesTool.Instance.compass);
					// The compass is a square 15% of the canvas width, e.g. 108 px on a 720 px
					// canvas; it is sized once and kept if the size later changes.
					_compassBitmap = Bitmap.createScaledBitmap(b, (int) (canvas.getWidth() / 6.666666666666667) , (int) (canvas.getWidth() / 6.666666666666667),false);
					// The full-size decoded image is recycled once its scaled copy exists.
					b.recycle();
					System.gc();
				}
				canvas.drawBitmap(_compassBitmap, 0, 0, _txtpincel);
			}
			// Display the text
			
			if (_comment.isEmpty()) {
				// Three decimals in the default locale, e.g. 2.5 becomes "2.500", or "2,500" where
				// a comma is the decimal mark.
				String km = this.getContext().getString( ResourcesTool.Instance.routenavigatoractivity_distance, String.format(Locale.getDefault(), "%.3f", _walkDistanceLeft));
				
				// The paint is not reset afterwards, so comment text also uses the 1.3× size after
				// the first distance draw.
				_txtpincel.setTextSize(UITools.TextSize * 1.3f);
				
				canvas.drawText(km, canvas.getWidth() * 0.03f, canvas.getHeight() * 0.06f,_txtpincel);
			}else{
				canvas.drawText(_comment, canvas.getWidth() * 0.03f, canvas.getHeight() * 0.06f,_txtpincel);
			}

			if (_mapBitmap == null) {
				Bitmap b = ImageUtils.decodeResource(this.getResources(), ResourcesTool.Instance.mapa);
				// The map icon is a square one tenth of the canvas width, e.g. 72 px on 720 px,
				// with its bottom edge on the bottom of the canvas.
				_mapBitmap = Bitmap.createScaledBitmap(b, canvas.getWidth() / 10, canvas.getWidth() / 10, false);
				b.recycle();
				System.gc();
			}
			canvas.drawBitmap(_mapBitmap, 0, canvas.getHeight() - canvas.getWidth() / 10, _txtpincel);

			if (_batteryBitmap != null) {
				// The battery icon's size comes from Metrics.Width, but its position comes from
				// the canvas width.
				canvas.drawBitmap(_batteryBitmap, canvas.getWidth() - canvas.getWidth() / 10, canvas.getHeight() - canvas.getWidth() / 10, _txtpincel);
			}
		} catch (OutOfMemoryError omm) {
		} catch (Exception e) {
		}

	}

	public void SetBatterySaveEnabled( boolean enabled) {
		try {
			Bitmap b;
			if ( enabled)
				b = ImageUtils.decodeResource( this.getResources(), ResourcesTool.Instance.batterysave_enabled);
			else
				b = ImageUtils.decodeResource( this.getResources(), ResourcesTool.Instance.batterysave);
			// The new icon shows on the next draw, since this method does not invalidate.
			this._batteryBitmap = Bitmap.createScaledBitmap(b, Metrics.Width / 10, Metrics.Width / 10, false);
			b.recycle();
			System.gc();
		} catch (Exception ex) {
		}

	}

	
	// Mandar a llamar cuando se cambie la distancia obtenida con el GPS
	public void SetWalkDistanceLeft(double km) {
		try {
			// Clearing the comment makes onDraw show the distance text.
			_comment = "";
			_walkDistanceLeft = km;
			this.invalidate();
		} catch (Exception e) {
		}
	}

	// Desecho de objetos
	public void Destroy() {
		// After this, the battery icon stays absent until SetBatterySaveEnabled is called again.
		if (this._mapBitmap != null) {
			this._mapBitmap.recycle();
			this._mapBitmap = null;
		}
		if (this._compassBitmap != null) {
			this._compassBitmap.recycle();
			this._compassBitmap = null;
		}
		if (this._batteryBitmap != null) {
			this._batteryBitmap.recycle();
			this._batteryBitmap = null;
		}
	}
}
