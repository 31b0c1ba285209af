/*
 * Draws a short compass needle in the top-left corner. While the static OverPointTxt holds text,
 * it also draws a translucent disc rising from the bottom edge with that text above it. Callers
 * feed angles through SetBearing, which stores them and requests a redraw. onDraw reads those
 * fields plus global flags in OrientationEngine, CustomPanelView and Metrics, and draws nothing
 * while calibration or adjust mode is on.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

public class CompassView extends View {
	/**
	 * Static, so all instances share one paint and each new view resets it; colour and style
	 * changes made in onDraw persist into later frames.
	 */
	private static Paint _txtpincel;
	public static String OverPointTxt = "";
	public float _heading = 0;
	private float rBearing = 0;
	private float cX = 0;
	
	public CompassView(Context context) {
		super(context);
		InstantiateIt();
	}
	
	public CompassView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        InstantiateIt();
    }
	
	private void InstantiateIt(){
		try{
			_txtpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
			_txtpincel.setColor(Color.WHITE);
			_txtpincel.setStrokeWidth(2*Metrics.Density);
			_txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
			_txtpincel.setTextSize(UITools.TextSize);
			}catch(Exception ex){}
	}
	
	@Override
    protected void onDraw(Canvas canvas) 
    {
		try{
			canvas.save();
			if(OrientationEngine.IsOnCalibrateMode || CustomPanelView.ShowAdjust)return;
			
			if(Metrics.ShowCompass){
				// Computed once from the first canvas width as width / 6.67 / 2, so a 1000 px view
				// gives cX = 75, used as both the needle's centre and its length.
				if(cX == 0)
					cX = (float)(((double)canvas.getWidth()) / 6.666666666666667)/2;
				
				try{
					float Ax = (float)Math.cos(rBearing)*cX+cX;
					float Ay = (float)Math.sin(rBearing)*cX+cX;
					_txtpincel.setStrokeWidth(2*Metrics.Density);
					canvas.drawLine(cX, cX, Ax, Ay, _txtpincel);
				}catch(Exception ex){return;}
			}
			
			try{
				if(OverPointTxt.isEmpty())return;
		        _txtpincel.setColor(Color.argb(75, 105, 159, 39));
		        float X = (canvas.getWidth()/2);
		        // The disc centre sits 1.5 heights down, raised by sin(heading) times half the
		        // height: heading 0 puts its top on the bottom edge, and heading 90 moves the
		        // centre to the bottom edge so the upper half shows.
		        float Y = (float) (((canvas.getHeight()) * 1.5) - (Math.sin(Math.toRadians(_heading))) * (canvas.getHeight() / 2));
			    canvas.drawCircle(X, Y, canvas.getHeight() / 2, _txtpincel);
			    _txtpincel.setColor(Color.argb(255, 200, 200, 200));
			    _txtpincel.setStyle(Paint.Style.STROKE);
		        
		        X = (canvas.getWidth()/2);
		        Y = (float) (((canvas.getHeight()) * 1.5) - (Math.sin(Math.toRadians(_heading))) * (canvas.getHeight() / 2));
			    canvas.drawCircle(X, Y, canvas.getHeight() / 2, _txtpincel);
			    _txtpincel.setStyle(Paint.Style.FILL_AND_STROKE);
			    
			    String txt = OverPointTxt;
				X = (canvas.getWidth()/2 - (_txtpincel.measureText(OverPointTxt) / 2));
				Y = (float) (((canvas.getHeight()) * 1.25) - (Math.sin(Math.toRadians(_heading))) * (canvas.getHeight() / 2));
				canvas.drawText(txt, X, Y, _txtpincel);
			}catch(Exception ex){return;}
		}catch(Exception ex){}
    }
	
	public void SetBearing(float bearing, float heading){
		try{
			// Subtracting 90 degrees makes bearing 0 point up on screen: angle -90 gives cos 0 and
			// sin -1, so the tip goes straight up from the centre.
			rBearing = (float) Math.toRadians(bearing - (90));
			_heading = heading;
			invalidate();
		}catch(Exception e){}
    }
}
