/*
 * Draws a compass needle top-left, a radar circle top-right with nearby route segments rotated
 * around the user's location, and a walk or turn instruction lower down. SetBearing stores the
 * bearing, route, location and target waypoint and requests a redraw, and onDraw reads them each
 * frame. Whenever a route is set, the route drawing reads the stored location. An error in the
 * compass or radar part is logged and ends that frame early.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;

public class CompassWithRadarView extends View {
	/**
	 * Static paints shared by all instances; colour, alpha and width set in one frame carry into
	 * the next unless reset.
	 */
	private static Paint _txtpincel, _pincelFloor;
	private float rBearing = 0;
	private Route _route;
	private Location _location;
	private ArWayPoint _rollbackWayPoint;
	private float cX = 0;
	private float Radius = 50*Metrics.Density;
	
	public CompassWithRadarView(Context context) {
		super(context);
		InstantiateIt();
	}
	
	public CompassWithRadarView(Context context, AttributeSet attrs)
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
			
			_pincelFloor = new Paint(Paint.ANTI_ALIAS_FLAG);
			_pincelFloor.setColor(Color.rgb(200, 200, 200));
			_pincelFloor.setStrokeWidth(1*Metrics.Density);
			_pincelFloor.setStyle(Paint.Style.STROKE);
		}catch(Exception ex){}
	}
	
	@Override
    protected void onDraw(Canvas canvas) 
    {
		Exception ErrorOnTop = null;
		try{
			canvas.save();
			_txtpincel.setTextSize(UITools.TextSize);
			_txtpincel.setColor(Color.WHITE);
			if(Metrics.ShowCompass){
				if(cX == 0)
					cX = (float)(((double)canvas.getWidth()) / 6.666666666666667)/2;
				
				try{
					float Ax = (float)Math.cos(rBearing)*cX+cX;
					float Ay = (float)Math.sin(rBearing)*cX+cX;
					_txtpincel.setStrokeWidth(2*Metrics.Density);
					canvas.drawLine(cX, cX, Ax, Ay, _txtpincel);
				}catch(Exception ex){
					Log.e("Error on CompassWithRadarView.onDraw: ", ex);
					return;
				}
			}		
				
			try{
				// Uses the Radius from the previous frame (50 dp before the first draw), because
				// Radius is recomputed on the next line.
				_pincelFloor.setStrokeWidth(Radius / 20 );
				// The radar radius is a sixth of the width, centred in the top-right corner: width
				// 600 gives radius 100 centred at (500, 100).
				Radius = canvas.getWidth()/6.0f;
				float X = (canvas.getWidth() - Radius);
				float Y = (Radius);
				_txtpincel.setAlpha(100);
				canvas.drawCircle(X, Y, Radius, _txtpincel);
				_txtpincel.setAlpha(255);
				_pincelFloor.setColor(Color.rgb(200, 200, 200));
				_pincelFloor.setAlpha(185);
				canvas.drawCircle(X, Y, Radius, _pincelFloor);
				_pincelFloor.setAlpha(255);
				
				if(_route != null){
					double Scale;
					// Scale is the larger of the route's latitude and longitude spans, clamped to
					// 0.0003..0.001. ScaleFactor = Radius / Scale then maps degrees to pixels:
					// radius 100 and span 0.0005 give 200000 px per degree, so a point 0.0001 away
					// lands 20 px from the centre.
					if(_route.MaxLat - _route.MinLat > _route.MaxLng - _route.MinLng){
						Scale = _route.MaxLat - _route.MinLat;
					} else {
						Scale = _route.MaxLng - _route.MinLng;
					}
					if(Scale < 0.0003f)Scale = 0.0003f;
					if(Scale > 0.001f)Scale = 0.001f;
					float ScaleFactor = (float)((double)Radius / Scale);
					// Offsets are rotated by pi minus rBearing so the route turns with the bearing
					// around the user's position.
					float Sin0 = (float) Math.sin((float) Math.PI - rBearing);
					float Cos0 = (float) Math.cos((float) Math.PI - rBearing);


					WayPoint lastWayPoint = null;

					for (WayPoint waypoint : _route.Waypoints) {
						try {
							// A segment needs a previous point, so the first waypoint, and the one
							// after any null, only become the start of the next segment.
							if (waypoint == null || lastWayPoint == null) {lastWayPoint = waypoint;continue;}
							// Only segments ending within .15 of the location, as measured by
							// LocationTools.Distance with 'K', are drawn; farther waypoints still
							// advance lastWayPoint.
							if (LocationTools.Distance(_location.getLatitude(), _location.getLongitude(), waypoint.latitude, waypoint.longitude, 'K') < .15F) {
								try {
									if (_rollbackWayPoint != null) {
										// Shade drops 25 per index of difference either way, with a
										// floor of 30. A waypoint 4 behind gives 155 green, one ahead
										// 230 red. The current one is blue.
										int color = 255 - Math.abs(_rollbackWayPoint.Index - waypoint.Index) * 25;
										if (color < 30) color = 30;
										if (_rollbackWayPoint.Index == waypoint.Index) {
											_pincelFloor.setColor(Color.BLUE);
											_pincelFloor.setAlpha(255);
										} else if (_rollbackWayPoint.Index > waypoint.Index) {
											_pincelFloor.setColor(Color.rgb(0, color, 0));
											_pincelFloor.setAlpha(255);
										} else if (_rollbackWayPoint.Index < waypoint.Index) {
											_pincelFloor.setColor(Color.rgb(color, 0, 0));
											_pincelFloor.setAlpha(color);
										}
									}
									float prevLatOffset = (float) ((lastWayPoint.latitude - _location.getLatitude()) * ScaleFactor);
									float prevLngOffset = (float) ((lastWayPoint.longitude - _location.getLongitude()) * ScaleFactor);
									float latOffset = (float) ((waypoint.latitude - _location.getLatitude()) * ScaleFactor);
									float lngOffset = (float) ((waypoint.longitude - _location.getLongitude()) * ScaleFactor);

									float x1 = (prevLatOffset * Cos0 - prevLngOffset * Sin0) + X;
									float y1 = (prevLatOffset * Sin0 + prevLngOffset * Cos0) + Y;
									float x2 = (latOffset * Cos0 - lngOffset * Sin0) + X;
									float y2 = (latOffset * Sin0 + lngOffset * Cos0) + Y;

									float dt = (x2 - X) * (x2 - X) + (y2 - Y) * (y2 - Y);
									// Only the end point must lie within 1.6 radii of the centre,
									// so segments can spill past the circle; the rollback waypoint
									// also gets a dot a tenth of the radius wide.
									if (Math.sqrt(dt) < (Radius * 1.6F)) {
										canvas.drawLine(x1, y1, x2, y2, _pincelFloor);
										if (_rollbackWayPoint != null)
											if (_rollbackWayPoint.Index == waypoint.Index)
												canvas.drawCircle(x2, y2, Radius / 10, _pincelFloor);
									}
								} catch (Exception ex) {
									Log.e("Error on onDraw route.Waypoints: ", ex);
									// Skips updating lastWayPoint, so the next segment starts from
									// the earlier waypoint.
									continue;
								}
							}
							lastWayPoint = waypoint;
						}catch(Exception ex){
							Log.e("Error on onDraw route.Waypoints: ", ex);
						}
					}
					
					_pincelFloor.setStrokeWidth(Radius / 12);
					_pincelFloor.setColor(Color.BLACK);
					// Black marker for the user at the centre: a line a third of the radius
					// pointing up and a ring a sixth of the radius.
					canvas.drawLine(X, Y, X, Y-(2*Radius/6), _pincelFloor);
					canvas.drawCircle(X, Y, Radius / 6, _pincelFloor);
				}
			}catch(Exception ex){
				Log.e("Error on CompassWithRadarView.onDraw: ", ex);
				return;
			}
			
			try{
				if(_rollbackWayPoint != null){
					try{
						_pincelFloor.setStrokeWidth(1);
						_txtpincel.setTextSize(UITools.TextSize*1.7f);
						_txtpincel.setColor(Color.YELLOW);
						String txt;
						// Within 150 dp of the horizontal centre the target counts as ahead and
						// the text gives its distance; otherwise its side of the centre picks turn
						// left or turn right.
						if(Math.abs(_rollbackWayPoint.drawX - (canvas.getWidth()/2)) < 150*Metrics.Density){
							// distance is multiplied by 1000 and truncated, so 0.0427 becomes 42m.
							txt = getContext().getString(ResourcesTool.Instance.routenavigatoractivity_continuewalking) + " " + (int)(_rollbackWayPoint.distance*1000)+"m";
						} else {
							if(_rollbackWayPoint.drawX - (canvas.getWidth()/2) < 0){
								txt = getContext().getString(ResourcesTool.Instance.routenavigatoractivity_turnleft);
							} else {
								txt = getContext().getString(ResourcesTool.Instance.routenavigatoractivity_turnright);
							}
						}
						// Centred using 1.1 times the measured width, placed at three quarters of
						// the view height.
						float X = (canvas.getWidth()/2 - ((_txtpincel.measureText(txt) * 1.1f) / 2));
						float Y = (canvas.getHeight() * 3 / 4);
						canvas.drawText(txt, X, Y, _txtpincel);
					}catch(Exception ex){Log.e("Error on onDraw _rollbackWayPoint: ", ex);}
				}
			}catch(Exception ex){ErrorOnTop = ex;}
		}catch(Exception ex){ErrorOnTop = ex;}
		if(ErrorOnTop != null){
			Log.e("Error on CompassWithRadarView.onDraw: ", ErrorOnTop);
		}
    }
	
	public void SetBearing(float bearing, ArWayPoint rollbackWayPoint, Route route, Location location){
		try{
			rBearing = (float) Math.toRadians(bearing - (90));
			_rollbackWayPoint = rollbackWayPoint;
			_route = route;
			_location = location;
			invalidate();
		}catch(Exception e){Log.e("Error on CompassWithRadarView.SetBearing: ", e);}
    }
}
