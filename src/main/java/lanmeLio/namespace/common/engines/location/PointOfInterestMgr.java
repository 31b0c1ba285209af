/*
 * Keeps one process-wide cache of points of interest lying within a view distance of a centre
 * location, plus a lazily read list of suggested points stored as JSON strings in shared
 * preferences. Every area lookup goes through GetAreaPois. It reuses the cache while
 * CanUseAreaPois holds; otherwise it re-centres the cache and LoadPois refills it, taking
 * suggested points first and then summits from raw XML resources, one 0.1-degree grid square at a
 * time in growing rings. LoadAreaPois runs that work on a GetAreaPointsTask, while
 * GetNearestPoints and GetOverPoint run it on the caller's thread. Edits to suggested points
 * update the preference array, the in-memory suggested list and the area list together.
 */
package lanmeLio.namespace.common.engines.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.util.ArrayTools;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.XMLfunctions;

import daltatra.lanmeLio.namespace.WSApplication;

/**
 * Loads and caches the points of interest around a location.
 *
 */

public class PointOfInterestMgr {

	/**
	 * Handler message codes: IN_PROGRESS is sent for each grid square visited during a load,
	 * COMPLETE after a load, and WAS_READY when LoadAreaPois finds the cache already usable.
	 */
	public static final int AREAPOIS_UPDATE_IN_PROGRESS = 0;
	public static final int AREAPOIS_UPDATE_COMPLETE = 1;
	public static final int AREAPOIS_WAS_READY = 2;
	
    private static PointOfInterestMgr _instance = null;
    
	/**
	 * Set true only when LoadPois finishes its ring loop. An interrupted or failed load leaves it
	 * false, so the next request reloads instead of reusing a partial list.
	 */
	public boolean LoadFinished = false;
	public boolean LoadCancelled = false;
	public Location AreaLocation;
    /**
     * View radius in km used for the cached area; CanUseAreaPois reuses the cache only for
     * requests no wider than this.
     */
    private double AreaDistanceOfView = 15D;
	/**
	 * Null until the first reset or load. After that the same list object is cleared and refilled,
	 * so a reference returned by GetAllAreaPois sees later loads.
	 */
	private List<PointOfInterest> AreaPoints;
	private List<PointOfInterest> _suggestedPois = null;
    
	private GetAreaPointsTask _getAreaPointsTask;

    private PointOfInterestMgr()
    {

    };
    
    public static PointOfInterestMgr GetInstance()
    {
        if (_instance == null)
        	_instance = new PointOfInterestMgr();
        return _instance;
    }
    
    private List<PointOfInterest> GetSuggestedPois()
    {
    	if(null == _suggestedPois)
    		LoadSuggestedPois();

    	return _suggestedPois;
    }

    private PointOfInterest GetSuggestedPoi(String poiID)
    {
    	if(null == _suggestedPois)
    		LoadSuggestedPois();
    	
        for (PointOfInterest poi: _suggestedPois)
        {
            if (poi.Id.equals(poiID))
            {
                return poi;
            }
        }
        return null;
    }

    /**
     * Rebuilds the in-memory list from the "suggestedPois" preference array. Entries that
     * PointOfInterest.Import cannot turn into a point are dropped.
     */
    private void LoadSuggestedPois()
    {
		_suggestedPois = new ArrayList<PointOfInterest>();
		List<String> suggestedPois = new ArrayList<String>(Arrays.asList(ArrayTools.loadArray(WSApplication.AppSharedPrefs, "suggestedPois")));
		for(String poiJson : suggestedPois)
		{
			PointOfInterest poi = PointOfInterest.Import(poiJson);
			if(null != poi)
				_suggestedPois.add(poi);
		}  
    }

    /**
     * Marks the point as published, then stores it through AddSuggestedPoi, which replaces any
     * stored point with the same Id.
     */
    public void AddNewPublishedPoi(PointOfInterest poi)
    {
    	poi.IsPublic = true;
    	poi.IsSuggested = false;
    	poi.IsNew = false;
    	AddSuggestedPoi(poi);
    }
    
    /**
     * Replaces or adds one suggested point in all three places. It finds the cached point with the
     * same Id, removes the matching stored JSON string and the old object from the area and
     * suggested lists, then appends the new JSON and object and saves the array. Any exception is
     * swallowed, leaving whatever steps had already run.
     */
    public void AddSuggestedPoi(PointOfInterest poi)
    {
    	if(null != poi)
    		try
    		{
    			List<String> suggestedPois = new ArrayList<String>(Arrays.asList(ArrayTools.loadArray(WSApplication.AppSharedPrefs, "suggestedPois")));
    			String poiJson = poi.Export().toString();
    			
    			PointOfInterest oldPOI = null;
    	        for (PointOfInterest p: GetSuggestedPois())
    	        {
    	            if (p.Id.equals(poi.Id))
    	            {
    	            	oldPOI = p;
    	            	String oldPoiJson = "";
    	        		for(String storedJson : suggestedPois)
    	        		{
    	        			PointOfInterest poiTmp = PointOfInterest.Import(storedJson);
    	        			// The stored string is matched with PointOfInterest.equals on the
    	        			// imported point, not by Id; only the first match is removed.
    	        			if(poiTmp.equals(poi))
    	        			{
    	        				oldPoiJson = storedJson;
    	        				break;
    	        			}
    	        		}   
    	        		if(!oldPoiJson.equals(""))
    	        			suggestedPois.remove(oldPoiJson);
    		        	break;
    	            }
    	        }      
    	        if(null != oldPOI)
    	        {
    	        	if(null != AreaPoints)
    	        		AreaPoints.remove(oldPOI);
    				_suggestedPois.remove(oldPOI);
    	        }
    	        
    			// The updated entry is appended, so it moves to the end of the stored array.
    			suggestedPois.add(poiJson);
    			_suggestedPois.add(poi);

    			SharedPreferences.Editor editor = WSApplication.AppSharedPrefs.edit();
    			ArrayTools.SaveArray( editor, suggestedPois.toArray(new String[suggestedPois.size()]), "suggestedPois");
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                
                // Added without the distance or expansion checks that AddPoiToArea applies.
                if(null != AreaPoints)
                	AreaPoints.add(poi);
    		}
    		catch(Exception ex){}
    }
    
    /**
     * Linear search by Id. Unlike GetPointFromArea, AreaPoints must already exist.
     */
    public PointOfInterest GetPointOfInterest(String id)
    {
        for (PointOfInterest poi: AreaPoints)
        {
            if (poi.Id.equals(id))
            {
            	return poi;
            }
        }
        return null;
    }
    
    /**
     * Does nothing and sends no message when the cache already covers the request. Otherwise it
     * re-centres, loads on the calling thread and reports completion.
     */
    public void GetAreaPois(Location location, double mapDistanceOfView, Handler areaPointsHandler)
    {
        if (!CanUseAreaPois(location, mapDistanceOfView))
        {
        	clearAreaPoisForLocation(location, mapDistanceOfView);
            LoadPois(mapDistanceOfView, areaPointsHandler);
            if(null != areaPointsHandler)
            	areaPointsHandler.sendEmptyMessage(PointOfInterestMgr.AREAPOIS_UPDATE_COMPLETE);
        }
    }
    
    /**
     * Example: cache centred with a 15 km view; a 10 km request 4 km away is reused (4 < 5 and 15
     * >= 10). The same request 6 km away, or a 20 km request anywhere, forces a reload.
     */
    public boolean CanUseAreaPois(Location location, double distanceOfView)
    {
        if (null == AreaPoints)
            return false;
        if (null == AreaLocation)
            return false;
        // Can only use it if load is finished.
        if (!LoadFinished)
            return false;

        double distance = LocationTools.Distance(location.getLatitude(), location.getLongitude(), AreaLocation.getLatitude(), AreaLocation.getLongitude(), 'K');
        return distance < (distanceOfView / 2) && AreaDistanceOfView >= distanceOfView;
    }

    /**
     * Unlike clearAreaPoisForLocation, this drops the centre, so CanUseAreaPois fails until the
     * next load. The radius returns to the same 15 km default as the field.
     */
    public void ResetAreaPois()
    {
    	if(null != AreaPoints)
    		AreaPoints.clear();
    	else
    		AreaPoints = new ArrayList<PointOfInterest>();

        LoadFinished = false;
        AreaLocation = null;
        AreaDistanceOfView = 15;
    }

    /**
     * The centre must be stored before loading, because LoadPois and LoadPoisFromSquare measure
     * every distance from AreaLocation.
     */
    private void clearAreaPoisForLocation(Location location, double distanceOfView)
    {
    	if(null != AreaPoints)
    		AreaPoints.clear();
    	else
    		AreaPoints = new ArrayList<PointOfInterest>();

        LoadFinished = false;
        AreaLocation = location;
        AreaDistanceOfView = distanceOfView;
    }
    
    public List<PointOfInterest> GetAllAreaPois()
    {
        return AreaPoints;
    }

    /**
     * On reuse, WAS_READY is sent at once on the calling thread, so handlerLoadData must be
     * non-null on that path.
     */
    public void LoadAreaPois(Location location, Handler handlerLoadData, double mapDistanceOfView)
    {
        // Reuse the current area points if they still cover the requested view

        if (CanUseAreaPois(location, mapDistanceOfView))
        {
        	handlerLoadData.sendEmptyMessage(PointOfInterestMgr.AREAPOIS_WAS_READY);
        }
        else
        {
        	GetAreaPointsWithTask(location, handlerLoadData, mapDistanceOfView);
        }
    }

    private void LoadPois(double mapDistanceOfView, Handler areaPointsHandler)
    {
    	try
    	{
    		System.gc();
    		double latitude = AreaLocation.getLatitude();
    		double longitude = AreaLocation.getLongitude();
	        // Grid squares are 0.1 degree. Truncating and then subtracting one for negatives gives
	        // the square index, e.g. 45.27 gives 452 and -45.27 gives -453, the square from -45.3
	        // to -45.2.
	        int latitudeSquare = (int)(10 * latitude);
	        if (latitude < 0)
	            latitudeSquare -= 1;
	
	        int longitudeSquare = (int)(10 * longitude);
	        if (longitude < 0)
	            longitudeSquare -= 1;
	
	
	        // Add POIs from suggested list
	        if(null != GetSuggestedPois())
	        	for(PointOfInterest poi : GetSuggestedPois())
	        		AddPoiToArea(poi, mapDistanceOfView, true);
	        
	        LoadPoisFromSquare(latitudeSquare, longitudeSquare, mapDistanceOfView);
	        
	
	        // check if we have enough points or try wider
	        int widerRegion = 1;
	        boolean reachEnoughPoints = false;
	        // Each pass loads ring widerRegion around the centre square. Loading stops once more
	        // than 150 points are held or no border square of a ring has its nearest point within
	        // the view distance.
	        while (!reachEnoughPoints)
	        {
	            // The count is checked only at the start of each ring, so a ring that has started
	            // loads all its border squares even if they push the total well past 150.
	            reachEnoughPoints = AreaPoints.size() > 150;
	            boolean ringInView = false;
	
	            for (int i = -widerRegion; i <= widerRegion && !reachEnoughPoints; i++)
	            {
	                for (int j = -widerRegion; j <= widerRegion ; j++)
	                {
	        			// Cancellation is polled per square here and per POI in
	        			// LoadPoisFromSquare: cancel(true) interrupts the task's thread, and the
	        			// load stops once a new task has taken its place. A load cancelled alone
	        			// runs to its end, as the points list waits for LoadFinished.
	        			if(null != _getAreaPointsTask && Thread.currentThread().isInterrupted())
	        				return;
	        			// Sent for every square visited, including interior squares that are
	        			// skipped below.
	        			if(null != areaPointsHandler)
	        				areaPointsHandler.sendEmptyMessage(PointOfInterestMgr.AREAPOIS_UPDATE_IN_PROGRESS);
	            		
	            		// avoid loading the rest of the zones if we have enough points
	            		if(reachEnoughPoints)
	                		break;

	            		// only the squares on the border of the current ring are loaded
	                    if (Math.abs(i) != Math.abs(widerRegion) && Math.abs(j) != Math.abs(widerRegion))
	                    	continue;

	                    // The point of the square closest to the center decides whether to keep loading
	                    double midLat;
	                    double midLon;
	                    // Square s spans s/10 to (s+1)/10, so the edge nearest the centre is s/10
	                    // above or right of it and (s+1)/10 below or left. Example: centre squares
	                    // 452/68, i=1 and j=1 give corner 45.3, 6.9, while i=-1 and j=-1 give
	                    // 45.2, 6.8. Squares in the centre row or column keep the centre's own
	                    // latitude or longitude.
	                    if (i > 0 && j > 0)
	                    {
	                        // up right
	                        midLat = ((double)latitudeSquare + i) / 10;
	                        midLon = ((double)longitudeSquare + j) / 10;
	                    }
	                    else if (i < 0 && j > 0)
	                    {
	                        // down right
	                        midLat = ((double)latitudeSquare + i + 1) / 10;
	                        midLon = ((double)longitudeSquare + j) / 10;
	                    }
	                    else if (i > 0 && j < 0)
	                    {
	                        // up left
	                        midLat = ((double)latitudeSquare + i) / 10;
	                        midLon = ((double)longitudeSquare + j + 1) / 10;
	                    }
	                    else if (i < 0 && j < 0)
	                    {
	                        // down left
	                        midLat = ((double)latitudeSquare + i + 1) / 10;
	                        midLon = ((double)longitudeSquare + j + 1) / 10;
	                    }
	                    else if (i == 0)
	                    {
	                        midLat = latitude;
	                        if(j > 0)
	                        	// right
	                        	midLon = ((double)longitudeSquare + j) / 10;
	                        else
	                        	// left
	                        	midLon = ((double)longitudeSquare + j + 1) / 10;
	                    }
	                    else // j == 0
	                    {
	                        midLon = longitude;
	                        if(i > 0)
	                        	// up
	                        	midLat = ((double)latitudeSquare + i) / 10;
	                        else
	                        	// down
	                        	midLat = ((double)latitudeSquare + i + 1) / 10;
	                    }

	                    // If the square is within the view distance from the center... Keep loading
	                    if (LocationTools.Distance(latitude, longitude, midLat, midLon, 'K') < mapDistanceOfView)
	                    {
	                    	ringInView = true;
	                    	LoadPoisFromSquare(latitudeSquare + i, longitudeSquare + j, mapDistanceOfView);
	                    }
	                }
	            }
	            // A ring with no square in view ends the expansion: wider rings lie farther.
	            reachEnoughPoints = reachEnoughPoints || !ringInView;
	            widerRegion += 1;
	        }
	
	        LoadFinished = true;
	        System.gc();
    	}
    	catch(Exception ex){}
    }

    /**
     * Builds the resource name from the square indices with '-' turned into '_', so squares -453
     * and 68 give "raw/summits__453_68". If there is no such resource, getIdentifier returns 0 and
     * openRawResource throws. The catch then makes that square contribute nothing.
     */
    private void LoadPoisFromSquare(int latitudeSquare, int longitudeSquare, double mapDistanceOfView)
    {
    	try
    	{
			String fileName = "raw/summits_" + Integer.valueOf(latitudeSquare).toString().replace("-", "_") + "_" + Integer.valueOf(longitudeSquare).toString().replace("-", "_");
	        
			String xmlStr = FileTools.readTextFile( WSApplication.AppContext.getResources().openRawResource(WSApplication.AppContext.getResources().getIdentifier(fileName, null, WSApplication.AppContext.getPackageName())));
			Document xmlDoc = XMLfunctions.XMLfromString(xmlStr); 
			if(null == xmlDoc)
				return;
			
			NodeList rootNodes = xmlDoc.getElementsByTagName("Summit");
			for(int i = 0; i < rootNodes.getLength(); i++)
			{
	    		if(null != _getAreaPointsTask && Thread.currentThread().isInterrupted())
	    			return;

		        Element rootNode = (Element)rootNodes.item(i);
		        // A summit whose type, coordinates or altitude fail to parse throws, which ends
		        // the rest of this square through the catch.
		        int type = Integer.parseInt(XMLfunctions.getValue(rootNode, "type"));
	        	boolean isExpansionAvailable = ExpansionsManager.getInstance(null).isTypeAvaliable(type, false);
	        	if(isExpansionAvailable)
	        	{
			        double pLat = Double.parseDouble(XMLfunctions.getValue(rootNode, "latitude"));
			        double pLng = Double.parseDouble(XMLfunctions.getValue(rootNode, "longitude"));
			        double distance = LocationTools.Distance(AreaLocation.getLatitude(), AreaLocation.getLongitude(), pLat, pLng, 'K');
			        
			        if (distance < mapDistanceOfView)
			        {
			            String id = XMLfunctions.getValue(rootNode, "id");
			            String name = XMLfunctions.getValue(rootNode, "name");
			            double altitude = Double.parseDouble(XMLfunctions.getValue(rootNode, "altitude"));
			
			            // The altitude is truncated to whole units.
			            PointOfInterest newPoi =  new PointOfInterest(id, name, pLat, pLng, (int)altitude, type);
		            	// Distance was already checked above, so it is not checked again.
		            	AddPoiToArea(newPoi, mapDistanceOfView, false);
			        }
	        	}
			}
			
    	}
        catch(Exception ex){}
		System.gc();
    }

    
    /**
     * Duplicates are detected with contains, that is PointOfInterest.equals. Suggested points are
     * added before file points, so an equal file point never replaces a suggested one. Type 0
     * points get their Ascended flag refreshed on each add.
     */
    private void AddPoiToArea(PointOfInterest newPoi, double mapDistanceOfView, boolean checkDistance)
    {
    	try
    	{
            if (! AreaPoints.contains(newPoi))
            {
            	boolean avaliable = ExpansionsManager.getInstance(null).isTypeAvaliable( newPoi.Type, newPoi.IsSuggested);
            	if(avaliable)
                {
            		if(newPoi.Type == 0)
            			newPoi.Ascended = AscendedPoisManager.GetInstance().IsPoiAscended(newPoi.Id);
                    
            		if(checkDistance)
                    {
	        	        double distance = LocationTools.Distance(AreaLocation.getLatitude(), AreaLocation.getLongitude(), newPoi.latitude, newPoi.longitude, 'K');
		            	if (distance < mapDistanceOfView)
		            	{
		            		AreaPoints.add(newPoi);
		            	}
                    }
            		else
            			AreaPoints.add(newPoi);
                }
            }
    	}
        catch(Exception ex){}
    }


    /**
     * Makes sure a 15 km area is loaded, then keeps the nearest point within a search radius
     * passed through Metrics.CropValue with 0.035 and 0.09 km, and within 0.18 km of altitude.
     * distanceRadius shrinks to each hit, so later points must be closer. Example: hits at 0.04
     * and then 0.02 km return the second.
     */
    public PointOfInterest GetOverPoint(Location location, double searchRadius)
    {
    	GetAreaPois(location, 15 /*km*/, null); 
        PointOfInterest res = null;
        double distanceRadius = Metrics.CropValue(searchRadius, 0.035f, 0.09f);
        
        for (PointOfInterest poi: AreaPoints)
        {
            double distance = LocationTools.Distance(poi.latitude, poi.longitude, location.getLatitude(), location.getLongitude(), 'K');
            if (distance < distanceRadius)
            {
                // getAltitude is in metres; dividing by 1000 compares in km.
                double delta = Math.abs(location.getAltitude() - poi.altitude) / 1000D;
                if (delta < 0.18f)
                {
                    if (distance < distanceRadius && delta < 0.18f)
                    {
                        distanceRadius = distance;
                        res = poi;
                    }
                }
            }
        }
        return res;
    }

    public List<PointOfInterest> GetNearestPoints(Location location, double mapDistanceOfViewKM, double regionSquareSizeKM)
    {
		return GetNearestPoints(location, mapDistanceOfViewKM, regionSquareSizeKM, null);
    }
    
    
    /**
     * The cache is loaded for regionSquareSizeKM, but only points within mapDistanceOfViewKM of
     * the location are returned, so the first should be at least twice the second for repeat calls
     * to reuse the cache.
     */
    public List<PointOfInterest> GetNearestPoints(Location location, double mapDistanceOfViewKM, double regionSquareSizeKM, Handler areaPointsHandler)
    {
    	GetAreaPois(location, regionSquareSizeKM, areaPointsHandler);
        List<PointOfInterest> res = new ArrayList<PointOfInterest>();
        for (PointOfInterest poi: AreaPoints)
        {
        	double distance = LocationTools.Distance(poi.latitude, poi.longitude, location.getLatitude(), location.getLongitude(), 'K');
            if (distance <  mapDistanceOfViewKM)
            {
                res.add(poi);
            }
        }
        return res;
    }
    
    public PointOfInterest GetPointFromArea(String id)
    {
		if(null != AreaPoints)
	    	for (PointOfInterest poi: AreaPoints)
	        {
	            if (poi.Id.equals(id))
	                return poi;
	        }
        return null;
    }
    
	/**
	 * The previous task is cancelled first, so the field always names the newest load.
	 * THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of on the serial default
	 * executor.
	 */
	private void GetAreaPointsWithTask(Location location, Handler handlerLoadData, double mapDistanceOfView)
	{
		CancelGetAreaPointsWithTask();

		_getAreaPointsTask = new GetAreaPointsTask(location, mapDistanceOfView, handlerLoadData);
		_getAreaPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * cancel(true) may interrupt the worker. The load itself stops at its next poll only once a
     * new task has replaced it.
     */
    public void CancelGetAreaPointsWithTask()
    {
    	if(null != _getAreaPointsTask)
    	{
			_getAreaPointsTask.cancel(true);
			_getAreaPointsTask = null;
			System.gc();
    	}
    }

    /**
     * Returns suggested points still flagged IsNew. Any failure yields the points collected so
     * far.
     */
    public List<PointOfInterest> LoadPendingPois()
    {
    	List<PointOfInterest> res = new ArrayList<PointOfInterest>();
    	try
    	{
            for (PointOfInterest p: GetSuggestedPois())
            {
                if (p.IsNew)
                {
                	res.add(p);
                }
            } 
    	}
        catch(Exception ex){}
        
        return res;
    }
    
    /**
     * Returns right after AddSuggestedPoi because that call changes _suggestedPois, and continuing
     * this for-each over it would throw ConcurrentModificationException.
     */
    public void SetPendingPoiAsPublished(String id)
    {
    	try
    	{
            for (PointOfInterest p: GetSuggestedPois())
            {
                if (p.Id.equals(id) && p.IsNew)
                {
                    p.IsNew = false;
                    AddSuggestedPoi(p);
                    return;
                }
            } 
    	}
        catch(Exception ex){}
    }
	
}
