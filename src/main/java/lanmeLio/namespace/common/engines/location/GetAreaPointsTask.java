/*
 * Runs one area-points load for a location and view distance on an AsyncTask worker, handing the
 * work to the PointOfInterestMgr singleton, which may post progress to the handler from that
 * thread. Back on the UI thread, onPostExecute sends AREAPOIS_UPDATE_COMPLETE to the handler
 * unless the task was cancelled.
 */
package lanmeLio.namespace.common.engines.location;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

public class GetAreaPointsTask extends AsyncTask<Void, Void, Boolean>
{   
    final Location _location;
    final double _distanceOfView;
    Handler _areaPointsHandler = null;

    public GetAreaPointsTask( Location location, double distanceOfView, Handler areaPointsHandler)
    {
        super();
        _location = location;
        _distanceOfView = distanceOfView;
        _areaPointsHandler = areaPointsHandler;
    }

    // automatically done on worker thread (separate from UI thread)
    protected Boolean doInBackground(final Void... args)
    {
    	Thread.currentThread().setName("GetAreaPointsTask");
    	// Runs synchronously on the worker. When the cached points do not cover the view, this
    	// call sends AREAPOIS_UPDATE_COMPLETE itself before onPostExecute sends it again.
    	PointOfInterestMgr.GetInstance().GetAreaPois(_location, _distanceOfView, _areaPointsHandler);
    	return true;
    }

    protected void onProgressUpdate(Void... values) {
    	if(!isCancelled())
    	{	
    		if(null != _areaPointsHandler)
    		{
    			_areaPointsHandler.sendEmptyMessage(PointOfInterestMgr.AREAPOIS_UPDATE_IN_PROGRESS);
    		}
    	}
    }

    protected void onPostExecute(final Boolean success) {
        try
    	{
    		if(!isCancelled())
    		{
        		// doInBackground returns true on every path that reaches its end, so this check
        		// passes whenever the method completes.
        		if(null != success)
        		{
        			if(null != _areaPointsHandler)
        				_areaPointsHandler.sendEmptyMessage(PointOfInterestMgr.AREAPOIS_UPDATE_COMPLETE);
        			
        			System.gc();
        		}
    		}
    	}
    	catch(Exception ex){}
    }
}
