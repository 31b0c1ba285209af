/*
 * Augmented-reality screen that guides the user back along a recorded route to its rollback
 * waypoint. RouteRecorder supplies the last location and the walked route. On resume, on area data
 * and on each message 0 from the recorder's handler, ReloadPoints recomputes the remaining
 * distance and updates the AR engine. Once that distance falls below Metrics.RollbackMinDistance,
 * it shows an end dialog and stops further reloads. Location and orientation callbacks ready the
 * view, show the distance and point the compass at the rollback waypoint, and a pause finishes the
 * activity unless the maps screen it opened is in front.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.arEngine.orientation.Orientation;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.arEngine.orientation.OrientationUtils;
import lanmeLio.namespace.common.arEngine.views.RouteNavigatorLayer;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.views.CompassWithRadarView;
import lanmeLio.namespace.common.views.RouteNavigatorPanelView;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;

public class RouteNavigatorActivity extends ArActivity
{	
	/**
	 * Passed as the view distance to ArEngine.UpdateLocation on every reload.
	 */
	private static final double DistanceOfView = 10;
	
	private RouteNavigatorPanelView customPanelView;
	private CompassWithRadarView customPanelViewCompass;
	private boolean isWaitingFromActivity = false;	
	private WayPoint rollbackWayPoint;
	private ArWayPoint rollbackArWayPoint;
	/**
	 * Set only when the remaining distance drops below the minimum and never cleared here, so the
	 * end dialog shows at most once per instance.
	 */
	private boolean Finished = false;
	/**
	 * Sum of LocationTools.Distance values computed with unit 'K'; locationUpdated passes it to
	 * the panel.
	 */
	private double WalkDistanceLeft = 0;
	/**
	 * Static, so the battery-save toggle carries over between instances of this activity.
	 */
	private static boolean _isBatterySaveEnabled;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
    	try {
    		super.onCreate(savedInstanceState);
	    
		    customPanelView = new RouteNavigatorPanelView(this);
	
		    LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout3);
	    
		    ll.addView(customPanelView);
	    
		    // The panel starts with battery save shown off, even if the static flag was left on by
		    // an earlier instance.
		    customPanelView.SetBatterySaveEnabled(false);
		    customPanelView.setOnTouchListener(onTouchListener);
	    
		    getWindow().setFormat(PixelFormat.RGB_565);
    	}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("RouteNavigatorActivity onCreate Error: ", e);
		}
    }
	
	private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent m) {
	    	try {
		        float x = m.getX();
		        float y = m.getY();
	
		        if(m.getAction() == MotionEvent.ACTION_UP) {
		        	
		        	if(_isSystemReady) {
		        	
			        	// The buttons are squares with side width / ButtonControlSize. For
			        	// example, a width of 480 with a size of 6 gives 80: a tap in the bottom
			        	// 80 pixels opens maps within the left 80 and toggles battery save within
			        	// the right 80.
			        	int size = customPanelView.getWidth() / Metrics.ButtonControlSize;
			            if(y > customPanelView.getHeight() - size) {				            	
			                if(x < size) {
			                	//Maps Button
			                	ShowMapsActivity();
			                	return false;
			                }
			                else if(x > customPanelView.getWidth() - size) {
			                	// Battery save button
			                	_isBatterySaveEnabled = !_isBatterySaveEnabled;

			                    // Turning battery save on releases the camera preview; turning it
			                    // off prepares the camera again.
			                    if (_isBatterySaveEnabled) {
			                    	if (preview != null) {
			                    		preview.releaseCamera();
			                    	}
								
			                    } else {
			                    	prepareCamera();
			                    }
			                    customPanelView.SetBatterySaveEnabled(_isBatterySaveEnabled);
			                	return false;
			                }		                			                
			            }
		        	}
		        }
	    	}
	    	catch(Exception e) {
	    		lanmeLio.namespace.common.util.Log.e("OnTouchListener Error: ", e);
	    	}

        	// Touches that hit no button report the event as consumed.
        	return true;
	    }
	 };

	@Override
	protected void GetViewReady() {
		// Readiness is read before the parent call, so the route layer is added only on a call
		// that found the system not yet ready.
		boolean ready = _isSystemReady;
	    if(!_isSystemReady) {
	    	 if(customPanelViewCompass == null) {
	   		     customPanelViewCompass = new CompassWithRadarView(this);
	   		     LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout4);
	   		     ll.addView(customPanelViewCompass);
		     }
	    }
	    super.GetViewReady();
	    if(!ready) {
		    RouteNavigatorLayer rnl = new RouteNavigatorLayer(this);
	      	ArEngine.LayerDrawer.addLayer(rnl,2);
	    }
	}
	
	@Override
	protected Location getCurrentLocation() {
		// The AR base takes its location from the route recorder's last fix.
		return RouteRecorder.GetInstance().LastLocation;
	}
	
	private void ShowMapsActivity() {
		try {
        	// Set before starting maps so that the pause this causes does not finish the
        	// navigator.
        	isWaitingFromActivity = true;
            MapsActivity.CurrentLocation = RouteRecorder.GetInstance().LastLocation;
            MapsActivity.SetRouteRecorder(RouteRecorder.GetInstance());
			Intent intent = new Intent(getBaseContext(),MapsActivity.class);
			startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			return;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			lanmeLio.namespace.common.util.Log.i("RouteNavigatorActivity RESUMED.");
			// Back from the child activity, if any: leaving again closes this one.
			isWaitingFromActivity = false;
			// A new weak-referenced handler is connected on each resume, so recorder messages
			// reach this instance without keeping it alive.
			RouteRecorder.GetInstance().ConnectHandler(new WsApiHandler(this));
			GpsService.setSettings(1, GpsService.CheckAltitudeOnline);
			// Without a fix yet, resuming the view and reloading points wait for later callbacks.
			if (RouteRecorder.GetInstance().LastLocation != null) {
				this.resumeView();
				ReloadPoints(false);
			}	
		}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("Error on RouteNavigatorActivity.onResume, err: ", e);
		}
	}
	
	/**
	 * Remaining distance is the walked-route length from the first waypoint up to the rollback
	 * point, plus the straight line from here to the rollback point. Example: indices 0..3 with
	 * rollback index 2 counts 0→1 and 1→2. A null entry resets oldWp, so the segment across it is
	 * skipped.
	 */
	private void ReloadPoints(boolean withServices) {
		try {
			if(!Finished) {
				RouteRecorder rec = RouteRecorder.GetInstance();
				rollbackWayPoint = rec.GetRollbackWayPoint();
			 
				if(rollbackWayPoint != null) {
					Location currentLocation = rec.LastLocation;
					if(currentLocation != null) {
						WalkDistanceLeft = 0;
		                WayPoint oldWp = null;
		                for (WayPoint wp : rec.GetWalkedRoute().Waypoints)
		                {
		                    if (wp != null)
		                    {
		                        if (oldWp != null)
		                        {
		                            if (rollbackWayPoint.Index < wp.Index)
		                            {
		                                break;
		                            }
		                            WalkDistanceLeft += LocationTools.Distance(oldWp.latitude, oldWp.longitude, wp.latitude, wp.longitude,'K');
		                        }
		                    }
		                    oldWp = wp;
		                }
		                WalkDistanceLeft += LocationTools.Distance(currentLocation.getLatitude(), currentLocation.getLongitude(), rollbackWayPoint.latitude, rollbackWayPoint.longitude,'K');				
						
						// Below the minimum, navigation ends: the dialog shows and later calls
						// skip this body, but the AR update below still runs this once.
						if (WalkDistanceLeft < Metrics.RollbackMinDistance)
			            {
			                Finished = true;
			                ShowRollbackEndDialog();
			            }
						
						// Every caller in this class passes false for withServices.
						ArEngine.UpdateLocation(currentLocation,DistanceOfView, withServices);
					}
					else {
						lanmeLio.namespace.common.util.Log.e("ReloadPoints: location is NULL");
					}
				}
				else {
					lanmeLio.namespace.common.util.Log.e("ReloadPoints: rollbackWayPoint is NULL");
				}
			}
			else {
				lanmeLio.namespace.common.util.Log.i("ReloadPoints: Navigate finished...");
			}
		}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("RouteNavigatorActivity ReloadPoints Error: ", e);
		}
	}
	
	/**
	 * Static with a weak reference so a queued message cannot hold a destroyed activity. Messages
	 * arriving after the activity is gone are dropped, and only what == 0 triggers a reload.
	 */
	static class WsApiHandler extends Handler {
	        private final WeakReference<RouteNavigatorActivity> mThis;

	        WsApiHandler(RouteNavigatorActivity parent) {
	        	mThis = new WeakReference<RouteNavigatorActivity>(parent);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	        	RouteNavigatorActivity parent = mThis.get();
	            if (parent == null) {
	            	return;
	            }
	            switch(msg.what) {
		            case 0:
		            	parent.ReloadPoints(false);
		                break;		            	
	            }
	        }
	    } 
	
	private void ShowRollbackEndDialog() {
	 	new AlertDialog.Builder(this)
			    .setIcon(R.drawable.icon)
			    .setTitle(getString(R.string.routenavigatoractivity_title))
			    .setMessage(getString(R.string.routenavigatoractivity_end))
			    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// The dialog's only button closes the navigator.
			        	RouteNavigatorActivity.this.finish();
			        }
			    }).show();
	}
	
	@Override
	public void onPause() {
		try {		
			super.onPause();
			lanmeLio.namespace.common.util.Log.i("RouteNavigatorActivity PAUSED.");
			System.gc();
			// Any pause other than the one caused by opening maps, such as leaving the app, closes
			// this screen.
			if(!isWaitingFromActivity) {
				finish();
			}
		}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("Error on RouteNavigatorActivity.onPause, err: ", e);
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			lanmeLio.namespace.common.util.Log.i("RouteNavigatorActivity DESTROYED.");
			if(customPanelView != null) {
				customPanelView.Destroy();
			}
		}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("Error on RouteNavigatorActivity.onDestroy, err: ", e);
		}
	}	
	
	@Override
    protected void loadSettings() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            
            Metrics.ShowCompass = preferences.getBoolean("showCompass", Metrics.ShowCompass);
            Metrics.CameraAnglesSetted = preferences.getBoolean("cameraAnglesSetted",Metrics.CameraAnglesSetted);
            
            // A missing angle reads as 0, fails the > 0 test and keeps the current Metrics angles.
            // A non-numeric string throws and is logged, after ShowCompass and CameraAnglesSetted
            // were already updated.
            float hAngle = Float.parseFloat(preferences.getString("hCameraAngle", "0"));
            float vAngle = Float.parseFloat(preferences.getString("vCameraAngle", "0"));
            
            if(hAngle > 0 && vAngle > 0 && Metrics.CameraAnglesSetted) {
            	Metrics.HCameraAngle = hAngle;
            	Metrics.VCameraAngle = vAngle;
            }
        }
		catch (Exception e) {
            lanmeLio.namespace.common.util.Log.e("RouteNavigatorActivity LoadSettings Error: ", e);
        }
    }
	
	@Override
	protected void orientationUpdated() {
		try {			
			Orientation o = OrientationEngine.GetInstance().getOrientation();
			// The compass is only updated after GetViewReady has created it.
			if(o != null && customPanelViewCompass != null) {
				if(rollbackWayPoint != null && RouteRecorder.GetInstance().LastLocation != null) {
					// Rebuilt from the current fix on each update so the compass target follows
					// the user. Without a rollback point or fix, the last computed value, possibly
					// null, is passed on.
					rollbackArWayPoint = new ArWayPoint(rollbackWayPoint, RouteRecorder.GetInstance().LastLocation);
					rollbackArWayPoint = OrientationUtils.calculateArData(rollbackArWayPoint, o, ArEngine.Floor);
				}
				customPanelViewCompass.SetBearing(o.Bearing,rollbackArWayPoint, RouteRecorder.GetInstance().GetWalkedRoute(),RouteRecorder.GetInstance().LastLocation);
			}		
			Thread.sleep(1);
		}
		catch(Exception e) { }
	}
	
	@Override
	protected void locationUpdated(int updateType) {
		try {
			// Only update type 1 readies the view and shows the distance from the last ReloadPoints.
			if(updateType == ArEngine.LOCATION_UPDATE_COMPLETE) {
				if(!_isSystemReady) {
					GetViewReady();
				}
				
				customPanelView.SetWalkDistanceLeft(WalkDistanceLeft);
			}
  		}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("LocationUpdated Error: ", e);
		}
	}

	@Override
	protected void areaDataReady() {
		// The arrival of area data triggers a reload, alongside resume and handler messages.
		ReloadPoints(false);		
	}
}
