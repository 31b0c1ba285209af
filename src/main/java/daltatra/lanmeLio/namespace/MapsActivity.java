/*
 * Shows a Google Map where the user picks a location by long press or follows a route recorder,
 * with a location marker, nearby points of interest, the selected route coloured by slope, and
 * nearby routes in yellow whose start markers open details. State is shared through static fields:
 * CurrentLocation, SettedLocation for the committed pick, SettedRoute, AltitudeNeeded and the
 * recorder given to SetRouteRecorder. Background work reports back through Handler subclasses that
 * hold weak references: point loads lead to drawAreaPoints, the altitude lookup commits or asks
 * for an altitude, and recorder or DaltaTraAPI messages reload the location or redraw nearby
 * routes. Saving runs GetAltitudeTask, and commitLocation then stores SettedLocation and finishes.
 * Nearby routes are built off the UI thread by MapsRouteDrawer and added to the map in its
 * onPostExecute.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lanmeLio.namespace.common.engines.GetAltitudeTask;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;
import lanmeLio.namespace.common.util.image.ImageUtils;

public class MapsActivity extends FragmentActivity
{
	/**
	 * The committed pick with its altitude, set by commitLocation just before finishing and
	 * cleared by the exit button.
	 */
	public static Location SettedLocation;
	/**
	 * The location the map works around. It is static, so it outlives an instance, and it is
	 * filled from the LocationEngine cache, the provider's last known fix, a long press or the
	 * recorder's last location. onPause clears it unless a child activity was started from here.
	 */
	public static Location CurrentLocation;
	/**
	 * Polyline options built by the drawer, keyed by route id. Redraw swaps in a new map before
	 * each drawer starts, and onPostExecute sets the field to null once the lines are drawn.
	 */
	private static HashMap<String, PolylineOptions> PolyRoutes=new HashMap();
	/**
	 * When true, a failed altitude lookup asks the user. When false, a fixed altitude of 10 is
	 * used.
	 */
	public static boolean AltitudeNeeded=true;
	/**
	 * When set, location updates come from this recorder and the selected route from RouteManager
	 * is drawn. It is static, so it stays set for later instances.
	 */
	private static RouteRecorder _routeRecorder=null;
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	
  	private GoogleMap mapView;
  	private GetAltitudeHandler altHandler; 
  	private GetAreaPointsHandler areaPointsHandler;
  	/**
  	 * Point markers mapped to point ids. drawAreaPoints checks the values, so each point gets one
  	 * marker across repeated loads.
  	 */
  	private final HashMap<Marker,String> markerPoints=new HashMap();
  	/**
  	 * Start markers of nearby routes mapped to route ids, used by the info window click and by the
  	 * drawer to skip routes already on the map.
  	 */
  	private final HashMap<Marker,String> markerRoutes=new HashMap();
  	private Marker locationMarker;
  	/**
  	 * Segments of the selected route, removed before drawRoute draws it again.
  	 */
  	private final ArrayList<Polyline> routeLines=new ArrayList();
  	/**
  	 * Rest markers of the selected route, cleared together with routeLines.
  	 */
  	private final ArrayList<Marker> restMarkers=new ArrayList();
  	/**
  	 * Icon edge in pixels. onCreate scales it by screen density, for example 28 at density 2.0
  	 * gives 56.
  	 */
  	private float iconSize=28f;
  	private Bitmap locationBitmap;
  	/**
  	 * Set just before a child activity starts, so onPause keeps the activity and CurrentLocation.
  	 * onResume resets it.
  	 */
  	private boolean WaitingForActivity=false;
  	/**
  	 * The running nearby-route task, if any. It is cancelled before a new one starts and when the
  	 * activity pauses.
  	 */
  	private MapsRouteDrawer drawer=null;
  	
  	//  Used to know if there is a route drawing in progress
  	private boolean IsOnRedraw=false;
  	
  	/**
  	 * When non-null, this route is drawn as the selected route whatever the recorder is, and it is
  	 * left out of the nearby routes.
  	 */
  	public static Route SettedRoute=null;
  	
  	
  	@Override
  	public void onCreate(Bundle savedInstanceState) 
  	{
  		super.onCreate(savedInstanceState);  		
  	try
  	{
  		// Installed first, so any uncaught error on any thread goes to ExceptionHandler.
  		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
  		// Without Play services, checkPlayServices shows a recovery dialog or finishes, and no
  		// layout or map is set up.
  		if(checkPlayServices())
  		{
	  	  	setContentView(R.layout.maps_activity);
	  	    // A missing connection only shows a dialog, and setup goes on.
	  	    if(!InternetConnectionHelper.isConnectedToInternet(MapsActivity.this)) ShowConnectionError();
	  	    findViewById(R.id.buttonMapExit).setOnClickListener(new View.OnClickListener() 
	  	    {
				public void onClick(View v) 
				{
					SettedLocation=null;
					finish();
				}
	  	    });
	  	    
	  	    findViewById(R.id.buttonMapType).setOnClickListener(new View.OnClickListener() 
	  	    {
				public void onClick(View v) 
				{
					ShowMapTypeDialog();
				}
	  	    });
	  	    // Converts the icon size to pixels for this screen before any bitmap or marker uses
	  	    // it.
	  	    iconSize=28F*getResources().getDisplayMetrics().density;
		    SupportMapFragment mMapFragment=((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView));
			// getMap may return null. The null branch below then shows the connection error
			// instead of setting up the map.
			mapView = mMapFragment.getMap();
		
			// Listeners, buttons and the first location are set only on a fresh start. The
			// retained fragment keeps the map across recreation.
			if(savedInstanceState==null)
		    {
		    if (mapView!=null)
		    {
		    	mMapFragment.setRetainInstance(true);
		    	mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			    mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			    {
					public void onInfoWindowClick(Marker marker) 
					{
						try
						{
							// A marker is looked up as a point first and then as a route. Markers
							// in neither map, such as the location or rest markers, do nothing,
							// and errors are swallowed.
							if(markerPoints.containsKey(marker))ShowPointInfo(markerPoints.get(marker));
							else if(markerRoutes.containsKey(marker)) ShowViewRoute(markerRoutes.get(marker));
						}
						catch(Exception ex){}
					}
			    });
		     
			    findViewById(R.id.buttonSaveLocatonExit).setOnClickListener(new View.OnClickListener() 
			    {
					public void onClick(View v) 
					{
						//  Getting altitude for location
						Toast.makeText(MapsActivity.this, getString(R.string.app_main_msg_gettingaltitude), Toast.LENGTH_LONG).show();
			        	// A new handler for each press. The task replies with what 0 on success or
			        	// -1 on failure.
			        	altHandler=new GetAltitudeHandler(MapsActivity.this);
			        	new GetAltitudeTask(CurrentLocation,altHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
			    });
			    
		     
			    // Stays disabled until a long press sets CurrentLocation, so a save always has a
			    // location picked on the map.
			    findViewById(R.id.buttonSaveLocatonExit).setEnabled(false);
			    areaPointsHandler=new GetAreaPointsHandler(MapsActivity.this);
			    //  If the location engine has a cached location, set it as current location
		        if(LocationEngine.Location!=null&&CurrentLocation==null)CurrentLocation=LocationEngine.Location;
		        try
		        {
			        // With a known location the camera zooms to 15 and the marker and points are
			        // drawn. No long-press listener is registered in this branch, so the pick
			        // cannot be changed.
			        if(CurrentLocation!=null)
					{
					    //  Focus in current location
		        		mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CurrentLocation.getLatitude(),CurrentLocation.getLongitude()), 15));
		        		drawLocation();
		        		PointOfInterestMgr.GetInstance().LoadAreaPois(CurrentLocation,areaPointsHandler,Metrics.AreaDistanceOfView);
					}
			        else
			        {
			        	//  Tying to use phone location services
			        	LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
						Criteria c = new Criteria();
						c.setAccuracy(Criteria.ACCURACY_FINE);
				        // Only enabled providers are considered, and null means none matches fine
				        // accuracy.
				        String provider=locationManager.getBestProvider(c, true);// provider name e.g. GPS_PROVIDER
				        // The last known fix is read only when a provider exists and at least one
				        // location permission is granted. Otherwise CurrentLocation stays null.
				        if(provider!=null&&(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
				        	ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			        	CurrentLocation=locationManager.getLastKnownLocation(provider);
						// A provider fix zooms to 16 and loads points but draws no location marker
						// and leaves the save button disabled.
						if (CurrentLocation!=null)
						{
						    //  Focus in current location
			        		mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CurrentLocation.getLatitude(),CurrentLocation.getLongitude()), 16));
			        		PointOfInterestMgr.GetInstance().LoadAreaPois(CurrentLocation,areaPointsHandler,Metrics.AreaDistanceOfView);
						}
						//  If phone services has not location, use the camera target
						else if(mapView.getCameraPosition()!=null&&mapView.getCameraPosition().target!=null)
						{
							final Location tmpLocation=new Location("");
							tmpLocation.setLatitude(mapView.getCameraPosition().target.latitude);
							tmpLocation.setLongitude(mapView.getCameraPosition().target.longitude);
							PointOfInterestMgr.GetInstance().LoadAreaPois(tmpLocation,areaPointsHandler,Metrics.AreaDistanceOfView);			
						}
						
						//  Register touch event to set location
			        	mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() 
				        {
				            public void onMapLongClick(LatLng point) 
				            {
			            		// The pick holds only latitude and longitude, with an empty
			            		// provider name. Its altitude comes later from GetAltitudeTask or
			            		// the user.
			            		CurrentLocation=new Location("");
								CurrentLocation.setLatitude(point.latitude);
			            		CurrentLocation.setLongitude(point.longitude);
			            		findViewById(R.id.buttonSaveLocatonExit).setEnabled(true);
			            		drawLocation();
				            	PointOfInterestMgr.GetInstance().LoadAreaPois(CurrentLocation,areaPointsHandler,Metrics.AreaDistanceOfView);
				            	drawRoute();
				            }
				        });
		            }
		        }
		        catch(Exception ex){}
		        
				// Runs even when the location setup above threw, because that exception is caught
				// and dropped.
				drawRoute();
			}
		    else ShowConnectionError();
		    }
  		}
  	}
  	catch(Exception e)
  	{
  		Log.e("Error on create: "+e.getMessage());
  	}
  	}
  	
  	
  	private void ShowConnectionError()
    {
    	// A notice only. Its OK button just closes it.
    	final AlertDialog alertDialog = new AlertDialog.Builder(MapsActivity.this).create();
    	alertDialog.setTitle(getString(R.string.app_map));
		alertDialog.setMessage(getString(R.string.app_map_connectionerror));
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		alertDialog.show();
    }
    
    /**
     * Replaces the single location marker at CurrentLocation and then refreshes nearby routes. A
     * null CurrentLocation or map throws, and the error is logged.
     */
    private void drawLocation()
    {
    	try
    	{
    		// The scaled pointer bitmap is built once and reused for every later marker. onDestroy
    		// recycles it.
    		if(locationBitmap==null)locationBitmap=Bitmap.createScaledBitmap(ImageUtils.decodeResource(getResources(), R.drawable.pointer), (int)iconSize,(int)iconSize,false);
	    	LatLng point=new LatLng(CurrentLocation.getLatitude(),CurrentLocation.getLongitude());
			if(locationMarker!=null)locationMarker.remove();
			locationMarker=mapView.addMarker(new MarkerOptions()
	    	.position(point)
	        .title(getString(R.string.menu_location))
	        .snippet(point.latitude+" : "+point.longitude)
	        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap)));
	        // Each location change also redraws the routes around it.
	        drawNearRoutes();
    	}
    	catch(OutOfMemoryError err)
    	{Log.e("Error on drawLocation OutOfMemoryError", err);}
    	catch(Exception pointEx)
    	{Log.e("Error on drawLocation ", pointEx);}
    }
    
    private void drawRoute()
    {
    	Route selRoute=SettedRoute;
    	// Only a map that follows the recorder (the route navigator) shows the selected route; the
    	// location pickers set no recorder and keep their save button.
    	if(selRoute==null&&_routeRecorder!=null)selRoute=RouteManager.GetInstance().GetSelectedRoute();
		if(selRoute!=null)
		{
			// With a route shown, saving a location is no longer offered.
			findViewById(R.id.buttonSaveLocatonExit).setVisibility(View.GONE);
			WayPoint point,previousPoint=null;
			// The route drawn before, with its rest markers, gives way to this one.
			for(Polyline line : routeLines)line.remove();
			for(Marker rest : restMarkers)rest.remove();
			routeLines.clear();restMarkers.clear();
			// A segment is drawn between each pair of consecutive non-null waypoints, coloured
			// from the altitude change and the distance in kilometres. A null waypoint resets
			// previousPoint, so with A, null, B no segment is drawn.
			for (Iterator<WayPoint> iterator = selRoute.Waypoints.iterator(); iterator.hasNext();) 
			{
				point = iterator.next();
				try
				{
					if(point!=null&&previousPoint!=null)
					{
						final double distance=LocationTools.Distance(point.latitude, point.longitude, previousPoint.latitude, previousPoint.longitude, 'K');
						routeLines.add(mapView.addPolyline(new PolylineOptions()
		        		.add(new LatLng(previousPoint.latitude, previousPoint.longitude),new LatLng(point.latitude, point.longitude))
		        		.width(5)
		        		.color(Metrics.GetDesnivelColor(point.altitude-previousPoint.altitude,distance))));
	
						// A rest marker shows the rest time text. The first waypoint of a run
						// never gets one, because it has no previous point.
						if(point.LastRestMilis>0)
						{
							restMarkers.add(mapView.addMarker(new MarkerOptions()
	        		    	.position(new LatLng(point.latitude, point.longitude))
	        		        .title(getString(R.string.tracker_rest) + " " + Metrics.GetTimeStampText(point.LastRestMilis, false))
	        		        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
						}
					}
					// Set even when point is null, which breaks the line at the gap.
					previousPoint=point;
				}
				catch(Exception mapEx)
				{}
			}
		}
    }
    
    /**
     * Chooses the route to leave out and a centre, then starts a redraw. Unlike drawRoute, the
     * selected route here falls back to RouteManager even without a recorder.
     */
    private void drawNearRoutes()
    {
    	try
    	{
    			Route selRoute=SettedRoute;
    			if(selRoute==null)selRoute=RouteManager.GetInstance().GetSelectedRoute();
    			
    			String SelectedRouteId=selRoute!=null?selRoute.Id:"";
    			Location tmpLoc=CurrentLocation;
                // Without CurrentLocation the camera target is the centre. With neither, nothing
                // is drawn.
                if(mapView!=null&&tmpLoc==null&&mapView.getCameraPosition()!=null&&mapView.getCameraPosition().target!=null)
                {
        			tmpLoc=new Location("");
        			tmpLoc.setLatitude(mapView.getCameraPosition().target.latitude);
        			tmpLoc.setLongitude(mapView.getCameraPosition().target.longitude);
                }
                
                if(tmpLoc!=null)Redraw(tmpLoc,SelectedRouteId);
    	}
    	catch(Exception ex)
    	{
			Log.e("Error on drawNearRoutes nearRoute: "+ex.getMessage());
    	}
    }
    
    /**
     * Starts a new MapsRouteDrawer unless one is marked in progress. A request that arrives during
     * a redraw is dropped, not queued.
     */
    private void Redraw(Location tmpLoc, String SelectedRouteId)
    {
    	try
    	{
			if(!IsOnRedraw)
			{
				// Cleared again by onPostExecute, by the cancel checks in doInBackground, or by
				// the catch below if starting fails.
				IsOnRedraw=true;
				CancelRouteDrawer();
				// A fresh map for the new drawer to fill, because onPostExecute leaves the field
				// null.
				PolyRoutes=new HashMap();
				drawer=new MapsRouteDrawer(tmpLoc,SelectedRouteId,mapView);
				drawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
    	}
    	catch(Exception ex)
    	{
    		Log.e("Error on Redraw,  ",ex);
    		IsOnRedraw=false;
    	}
    }
    
    private void CancelRouteDrawer()
    {
    	if(drawer!=null)
    	{
    		// Interrupts the background thread. A sleep in the drawer's wait loop then throws, and
    		// doInBackground catches it.
    		drawer.cancel(true);
    		drawer=null;
    	}
    }
    
    /**
     * Called when a point load reports. It adds a marker for each area point that has none yet,
     * titled with the point name.
     */
    private void drawAreaPoints()
    {
    	try
    	{
	    	final PointOfInterestMgr poiMgr=PointOfInterestMgr.GetInstance();
	    	int poiType=-1;Bitmap poiimage=null;
	    	if(poiMgr.GetAllAreaPois()!=null)
			{
				for (Iterator<PointOfInterest> iterator = poiMgr.GetAllAreaPois().iterator(); iterator.hasNext();) 
				{
					PointOfInterest locPoi = iterator.next();
					try
					{
						if(!markerPoints.containsValue(locPoi.Id))
						{
							// The bitmap is reused while consecutive points share a type. For
							// example, types 3, 3, 5, 3 give three GetBitmap calls.
							if(locPoi.Type!=poiType)
							{
								poiimage=PoiBitmapsHelper.GetBitmap(locPoi.Type,locPoi.Ascended,(int)iconSize,0,true);
								poiType=locPoi.Type;
							}
							// A point whose bitmap is null gets no marker and no entry, so a later
							// load tries it again.
							if(poiimage!=null)
							{
								final LatLng point=new LatLng(locPoi.latitude,locPoi.longitude);
					        	markerPoints.put(mapView.addMarker(new MarkerOptions()
					        	.position(point)
					            .title(locPoi.GetName())
					            .snippet(getString(R.string.app_map_clickfordetails))
					            .icon(BitmapDescriptorFactory.fromBitmap(poiimage))),locPoi.Id);		            
					        }
						}
					}
					catch(OutOfMemoryError err)
					{System.gc();Log.e("Error on drawAreaPoints OutOfMemoryError", err);}
			    	catch(Exception pointEx)
			    	{Log.e("Error on drawAreaPoints poi: ",pointEx);}
				}
			}
    	}
    	catch(OutOfMemoryError err)
    	{System.gc();Log.e("Error on drawAreaPoints OutOfMemoryError", err);}
    	catch(Exception mainEx)
    	{Log.e("Error on drawAreaPoints: ",mainEx);}
    }

    
    @Override
    protected void onResume() {
        super.onResume();
		try
		{
    		// A new handler is connected on each resume, so updates reach this instance.
    		ConnectRM();
    		// Back in the foreground, so a later pause finishes the activity again.
    		WaitingForActivity=false;
        }
    	catch(Exception ex)
    	{
    		Log.e("Error on onResume, err: "+ex.getMessage());
    	}
    }
    
    @Override
    protected void onPause() 
    {
    	try
		{
            super.onPause();
    		// Stops background POI loading and route drawing, so nothing draws into a paused map.
    		PointOfInterestMgr.GetInstance().CancelGetAreaPointsWithTask();
    		// A cancelled drawer skips onPostExecute, so IsOnRedraw is cleared only if the drawer
    		// reaches one of its cancel checks.
    		CancelRouteDrawer();
    		// Leaving the map any other way than opening point or route details finishes it and
    		// clears the static location. Those two set WaitingForActivity before starting the
    		// child activity, so the picked point stays for the return.
    		if(!WaitingForActivity){CurrentLocation=null;finish();}
        }
    	catch(Exception ex)
    	{
    		Log.e("Error on onStop, err: "+ex.getMessage());
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	try
		{
    		super.onDestroy();
    		if(locationBitmap!=null)
    		{
    			// The location bitmap is recycled here and no longer used.
    			locationBitmap.recycle();
    			locationBitmap=null;
    		}
    		
    		// findViewById returns null when this id is absent from the layout, and
    		// unbindDrawables ignores null.
    		unbindDrawables(findViewById(R.id.RouteViewerRootView));
    		System.gc();
    	}
    	catch(Exception ex)
    	{
    		Log.e("Error on onDestroy, err: "+ex.getMessage());
    	}
    }
    
    private void unbindDrawables(View view) 
    {
    	
        // Goes depth first: children are visited before their group is emptied.
        if (view!=null)
        {
        	// Detaching the callback stops the drawable from holding its view.
        	if (view.getBackground()!=null)view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) 
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
                {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // AdapterView subclasses throw on removeAllViews, and that exception is ignored.
                try
                {((ViewGroup) view).removeAllViews();}
                catch(UnsupportedOperationException ex){}
            }

        }
    }
    
    
	//  Map type options
	private void ShowMapTypeDialog()
	{
        // Choices are matched by label text, so the three labels must differ. The satellite label
        // selects the hybrid map type.
        final AlertDialog.Builder mapTypeDialogBuilder = new AlertDialog.Builder(MapsActivity.this);
        mapTypeDialogBuilder.setIcon(R.drawable.icon);
        mapTypeDialogBuilder.setTitle(getString(R.string.gmaps_select_types));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MapsActivity.this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.gmaps_types_satellite));
        arrayAdapter.add(getString(R.string.gmaps_types_normal));
        arrayAdapter.add(getString(R.string.gmaps_types_terrain));
        mapTypeDialogBuilder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog,int id) {UITools.DismissDialog(dialog);}});
        mapTypeDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog,int id) 
        	{
        		final String strName = arrayAdapter.getItem(id);
               
        		if(strName.equals(getString(R.string.gmaps_types_satellite)))mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        		else if(strName.equals(getString(R.string.gmaps_types_normal)))mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        		else if(strName.equals(getString(R.string.gmaps_types_terrain)))mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    			
        		UITools.DismissDialog(dialog);
            } 
        });
        
      	mapTypeDialogBuilder.show();
    }    
    
  	
    
    private void ShowPointInfo(String pointId)
    {
    	try
    	{
    		// The point goes to PointInfoActivity through a static field. If it is not in the
    		// loaded area, nothing opens.
    		PointInfoActivity.PoiToShow=PointOfInterestMgr.GetInstance().GetPointFromArea(pointId);
    		if(PointInfoActivity.PoiToShow!=null)
    		{
	    		// Set before starting the child, so the onPause that follows keeps this activity
	    		// and CurrentLocation.
	    		WaitingForActivity=true;
	    		Toast.makeText(MapsActivity.this, getString(R.string.app_main_msg_showing_poi_info), Toast.LENGTH_LONG).show();
	    		startActivityForResult(new Intent(getBaseContext(),PointInfoActivity.class),0);
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e("Error on ShowPointInfo,  "+ex.getMessage());
    	}
    }
    
    private void ShowViewRoute(String RouteId)
    {
    	try
    	{
    		// Set before the start, as in ShowPointInfo, so the pick survives the trip.
    		WaitingForActivity=true;
    		RouteViewerActivity.TheRouteId=RouteId;
    		// Request code 2 is not the Play services code, so onActivityResult passes its result
    		// to the superclass.
    		startActivityForResult(new Intent(getBaseContext(),RouteViewerActivity.class),2);
    	}
    	catch(Exception ex)
    	{
    		Log.e("Error on ShowUploadRoute,  "+ex.getMessage());
    	}
    }
    
    //  Altitude seter functionality
    static class GetAltitudeHandler extends Handler
    {
		/**
		 * A weak reference, so a pending task reply neither keeps a finished activity alive nor
		 * reaches it.
		 */
		private final WeakReference<MapsActivity> mThis; 
    	GetAltitudeHandler(MapsActivity activity){mThis=new WeakReference<MapsActivity>(activity);}
		@Override public void handleMessage(Message msg) 
   		{   
   			MapsActivity activity=mThis.get();
   			if(activity!=null)
   			{
	   			if(msg.what==0)//  if the task completes, then commit the use of current location
	   			{
	   				// Commits the location the task stored in its static field, not
	   				// CurrentLocation itself. Other message codes are ignored.
	   				activity.commitLocation(GetAltitudeTask.LastSettedLocation);
	   			}
	   			else if(msg.what==-1)//  If the altitude fails, then ask manually
	   			{
	   				activity.showSetAltitude();
	   			}
   			}
   		}
    }
    
    
    private void showSetAltitude()
    {
	    //  If needed, set, or collect the altitude
		if(AltitudeNeeded)
		{
		    // Runs after the altitude lookup fails. A cancelled dialog leaves the map open, so the
		    // user can press save again.
		    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle(getString(R.string.app_map));
		    alert.setMessage(getString(R.string.app_map_setAltitude));
		    // Set an EditText view to get user input 
		    final EditText input = new EditText(this);
		    // The number class admits no minus sign. An input such as 99999999999 overflows int,
		    // and parseInt throws into the catch, which shows the error toast.
		    input.setInputType(InputType.TYPE_CLASS_NUMBER);
		    alert.setView(input);
		    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		    {
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	final String altitud = input.getText().toString();
		    	if(!altitud.equals(""))
		    	{
		    		try
		    		{
		    			int alt=Integer.parseInt(altitud);
		    			// Only integer altitudes strictly between 0 and 10000 are accepted. For
		    			// example, 0 or 10000 shows the error toast, leaves the map open and sets no
		    			// altitude.
		    			if(alt>0&&alt<10000){CurrentLocation.setAltitude(alt);commitLocation(CurrentLocation);}
		    			else Toast.makeText(MapsActivity.this, getString(R.string.app_main_location_seterror_alt), Toast.LENGTH_LONG).show();
		    		}
		    		catch(Exception ex){Toast.makeText(MapsActivity.this, getString(R.string.app_main_location_seterror_alt), Toast.LENGTH_LONG).show();}
		    	}
		    	else Toast.makeText(MapsActivity.this, getString(R.string.app_main_location_seterror_alt), Toast.LENGTH_LONG).show();
		    }
		    });

		    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
		    {public void onClick(DialogInterface dialog, int whichButton){}});
		    alert.show();
		}
		else
		{
			// A fixed altitude of 10 is stored when the user is not asked.
			CurrentLocation.setAltitude(10);
			commitLocation(CurrentLocation);
		}
    }
    
    private void commitLocation(final Location settedLocation)
    {
    	//  We are ready!
		Toast.makeText(MapsActivity.this, getString(R.string.app_main_msg_preparing_view), Toast.LENGTH_LONG).show();
		// finish then triggers onPause with WaitingForActivity false, which clears CurrentLocation
		// but leaves this reference to the same object.
		SettedLocation=settedLocation;
    	finish();
    }
    
    
    
    
    /**
     * Must be called before the map is created or resumed to take effect in drawRoute and
     * ConnectRM.
     */
    public static void SetRouteRecorder(RouteRecorder rr){_routeRecorder=rr;}
    
    //  Stuff to get changes from RM
    static class RMHandler extends Handler
    {
    	/**
    	 * Weak reference, as in GetAltitudeHandler.
    	 */
    	private final WeakReference<MapsActivity> mThis; 
    	RMHandler(MapsActivity activity){mThis=new WeakReference<MapsActivity>(activity);}
    	@Override public void handleMessage(Message msg)
		{    
			MapsActivity activity=mThis.get();
			if(activity!=null)
			{
	    		// Code 0 moves to the recorder's latest location and code 50 only refreshes nearby
	    		// routes. Other codes are ignored.
	    		if(msg.what==0)activity.ReloadLocation();
	    		else if(msg.what==50)activity.drawNearRoutes();
			}
		}
    	
    }
    
    private void ConnectRM()
    {    
    	final RMHandler activityHandler=new RMHandler(this);
    	// Updates come from the route recorder when one is set, otherwise from DaltaTraAPI.
    	if(_routeRecorder!=null)_routeRecorder.ConnectHandler(activityHandler);
    	else DaltaTraAPI.GetInstance().ConnectHandler(activityHandler);
    }
    
    private void ReloadLocation()
    {   
    	try
		{
    		// Acts only with a recorder that has a fix. DaltaTraAPI updates with code 0 therefore
    		// change nothing.
    		if(_routeRecorder!=null&&_routeRecorder.LastLocation!=null)
    		{
    			CurrentLocation=_routeRecorder.LastLocation;
        		// Re-centres at the current zoom, so the user's zoom level is kept while
        		// following.
        		mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CurrentLocation.getLatitude(),CurrentLocation.getLongitude()), mapView.getCameraPosition().zoom));
	    		drawLocation();
				// Points, the location marker and the selected route are refreshed for each new
				// fix.
				PointOfInterestMgr.GetInstance().LoadAreaPois(CurrentLocation,areaPointsHandler,Metrics.AreaDistanceOfView);
				drawRoute();
    		}
        }
    	catch(Exception ex)
    	{
    		Log.e("Error on onDraw waypoint: "+ex.getMessage());
    	}
    }
    
    static class GetAreaPointsHandler extends Handler
    {
		/**
		 * Weak reference, and the message content is ignored: any reply redraws points from the
		 * manager's current area list.
		 */
		private final WeakReference<MapsActivity> mThis; 
    	GetAreaPointsHandler(MapsActivity activity){mThis=new WeakReference<MapsActivity>(activity);}
    	@Override  public void handleMessage(Message msg)
   		{
   			MapsActivity activity=mThis.get();
   			if(activity!=null)
   			{
   				activity.drawAreaPoints();	
   			}
   		}
    }
    
    
    /**
     * Check Google Play
     * @return true if Google Play Services are available
     */
    @SuppressWarnings("deprecation")
	private boolean checkPlayServices() 
    {
      	// Both failure paths return false, so onCreate sets up nothing.
      	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(status != ConnectionResult.SUCCESS) 
		{ 
			// A recoverable error shows a dialog that reports through onActivityResult with
			// REQUEST_CODE_RECOVER_PLAY_SERVICES.
			if(GooglePlayServicesUtil.isUserRecoverableError(status))
				showErrorDialog(status);
			else 
			{
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}
    
	/**
	* Show Google Play Service Error Dialog when is not succes Play Services connection
	* @param code
	*/
	private void showErrorDialog(int code) 
	{	    
	  	GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}
	
	/**
	* Handles the result of the Google Play Services recovery dialog
	* @param requestCode
	* @param responseCode
	* @param intent
	*/
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		switch (requestCode) 
		{
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Only a cancelled recovery closes the map. Any other response returns without further
			// action.
			if(responseCode == RESULT_CANCELED)
			{Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();finish();}
			return;
			default: super.onActivityResult(requestCode, responseCode, intent); return;
		}
	}
    
    /**
     * An inner class, so it reads and writes the activity's IsOnRedraw, markerRoutes and static
     * PolyRoutes.
     */
    public class MapsRouteDrawer extends AsyncTask<Boolean,Boolean,Boolean>
    {
    	private final Location tmpLoc;
    	private final String selRouteId;
    	/**
    	 * The map is captured at construction and used in onPostExecute on the UI thread.
    	 */
    	private final GoogleMap mapView;
    	/**
    	 * Start markers keyed by route id, filled in the background and read in onPostExecute.
    	 */
    	HashMap<String,MarkerOptions> markers=new HashMap();
    	
    	public MapsRouteDrawer(Location _tmpLoc, String _selRouteId,GoogleMap _mapView)
    	{
    		tmpLoc=_tmpLoc;
    		selRouteId=_selRouteId;
    		mapView=_mapView;
    	}
    	
		@Override
		protected Boolean doInBackground(Boolean... params) 
		{
			// Builds the lines only when a centre exists. Otherwise it returns true at once, and
			// onPostExecute just clears state.
			try
			{
				if(tmpLoc!=null)
				{
					// Polls every 300 ms until RouteManager reports routes loaded, checking for
					// cancellation on each step.
					while(!RouteManager.GetInstance().RoutesLoaded)
	    			{
						if(isCancelled()){IsOnRedraw=false;return false;}
						else
						{
			    			Log.i("drawNearRoutes, waiting for routes...");
			    			Thread.sleep(300);
						}
	    			}
					
	    			for(Route nearRoute : RouteManager.GetInstance().GetNearRoutes(tmpLoc,4.500000178813934))
					{
	    				// Skips the excluded route and routes that already have a start marker, so
	    				// each nearby route is drawn once.
	    				if(!nearRoute.Id.equals(selRouteId)&&!markerRoutes.containsValue(nearRoute.Id))
	    				{
	    					if(isCancelled()){IsOnRedraw=false;return false;}
	    					
	    					//  New route template
	    					WayPoint point=null,previousPoint=null;
	    					Log.i("drawNearRoutes, nearRoute.Id: "+nearRoute.Id);
	    					PolylineOptions route=new PolylineOptions().width(5).color(Color.YELLOW).geodesic(true);
		    				for (Iterator<WayPoint> iterator = nearRoute.Waypoints.iterator(); iterator.hasNext();) 
							{
								point = iterator.next();
								// Each segment adds both of its endpoints to the polyline, so the
								// line follows the waypoints in order.
								if(point!=null&&previousPoint!=null) route.add(new LatLng(previousPoint.latitude, previousPoint.longitude),new LatLng(point.latitude, point.longitude));
								else if(point!=null)
								{//  Marker at the start of the route
									// Each non-null waypoint after a null or at the start replaces
									// the marker for this id, so with A, B, null, C the marker
									// ends at C.
									markers.put(nearRoute.Id,
											new MarkerOptions()
					                	.position(new LatLng(point.latitude, point.longitude))
					                	.title(nearRoute.Name)
					                	.snippet(getString(R.string.app_map_clickfordetails))
					                	.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
								}
								previousPoint=point;
							}
		    				// A route whose last waypoint is null, or that has no waypoints, is
		    				// not drawn.
		    				if(point!=null)PolyRoutes.put(nearRoute.Id, route);
						}
	    			}
				}
	        }
			catch(OutOfMemoryError err)
			{Log.e("Error on MapsRouteDrawer.doInBackground: Error... OutOfMemoryError: ", err);}
			catch(Exception ex)
			{Log.e("Error on MapsRouteDrawer.doInBackground, "+" ", ex);if(isCancelled())IsOnRedraw=false;}
    	// Returns true even after a caught error, so onPostExecute still draws whatever was
    	// gathered.
    	return true;
		}
		
		// This method is called when the background work is done, 	
	    protected void onPostExecute(Boolean result) 
	    {
	    	// Every route in PolyRoutes has a start marker, because its non-null last waypoint put
	    	// one. Each new marker is registered in markerRoutes for clicks.
	    	try
	    	{
	    		for (String routeId : PolyRoutes.keySet())
	    		{
	    			mapView.addPolyline(PolyRoutes.get(routeId));
	    			markerRoutes.put(mapView.addMarker(markers.get(routeId)),routeId);
	    		}
	    		markers.clear();markers=null;
	    		// Sets the field to null, so the next redraw needs Redraw to create a new map
	    		// first.
	    		PolyRoutes.clear();PolyRoutes=null;
	    		System.gc();
	        }
	    	catch(OutOfMemoryError err)
			{Log.e("Error on MapsRouteDrawer.onPostExecute: Error... OutOfMemoryError: ", err);}
			catch(Exception ex)
			{Log.e("Error on MapsRouteDrawer.onPostExecute, "+" ", ex);}
	    	finally{IsOnRedraw=false;}
	    }
    }
}
