/*
 * Uploads a recorded route to a SOAP service from an AsyncTask as a sequence of calls: start the
 * route, optionally start a route ascent, send waypoints, then commit. The current step and the
 * ascent id are stored on the Route object itself, so a task given a route that is already
 * part-way through resumes at its stored step. Success and Retry update the counters that
 * onProgressUpdate turns into Handler messages: a percentage after each success, -3 after each
 * failure, and 100, -1 or -2 from onPostExecute.
 */
package daltatra.lanmeLio.namespace.services.ws_service.publishtasks;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.Metrics;

public class PublishRouteTask extends AsyncTask<Void, Void, Boolean> {
	final private String NAMESPACE = "http://service.example/";
	private String URL = "https://service.example/Service.asmx";

	final private Route _route;	
	final private String _ticket;
	
	final private Handler _mHandler;
	
	private int numCalls = 0;
	private int totalCalls = 1;
	private int tries = 0;
	private boolean retrying = false;

	public PublishRouteTask(String ticket, Route route, Handler handler){   		
   		_ticket = ticket;
   		_route = route;
   		_mHandler = handler;
   		URL = "https://service.example/Service.asmx";
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Thread.currentThread().setName("PublishRouteTask");
		boolean success = true;
		
		try{
			// size()/250 is integer division, so 600 waypoints give 2 + 4 = 6 expected calls for
			// the progress fraction.
			totalCalls = (int) Math.floor(_route.Waypoints.size() / 250) + 4;
						
			// (0) Start Route
			// (1) Start Route Ascent
			// (2) Send Waypoints
			// (3) Commit Route
			// (4) Route uploaded
			
			while (_route.UploadStep != 4 && tries < 5 && !isCancelled()){
				// The loop runs until UploadStep is 4, five consecutive calls fail, or the task is
				// cancelled. Because tries resets on each success, every step gets its own five
				// attempts.
				switch (_route.UploadStep) {
				case 0:		
					if (StartRoute()){
						_route.UploadStep = 1;

						Success();
						publishProgress();																	
					}else{
						Retry();
					}
					break;
				case 1:
					// The ascent is requested only when none is stored yet and the route has a
					// duration; otherwise the step is skipped but still counted as a success for
					// progress.
					if (_route.RouteAscentId.equals("") && _route.HasDuration()){
						_route.RouteAscentId = StartRouteAscent();
						
						// An empty id means the call failed; because the empty id is stored back,
						// the next pass requests the ascent again.
						if (!_route.RouteAscentId.equals("")){
							_route.UploadStep = 2;
							
							Success();
							publishProgress();
						}else{
							Retry();
						}
					}else{	
						_route.UploadStep = 2;
						
						Success();
						publishProgress();
					}
					break;
				case 2:					
					int result = SendRouteWaypoints();
	        		
					// A positive count continues sending and moves to step 3 once WaypointsSended
					// reports true. A negative count marks the route uploaded through
					// SetRouteAsUploaded without calling CommitRoute. A count of 0, which also
					// covers any call failure, is retried.
					if (result > 0){
	        			if (_route.WaypointsSended())
	        				_route.UploadStep = 3;

	        			Success();
		        		publishProgress();
	        		}else if (result < 0){		        			
	        			_route.SetRouteAsUploaded();
	        			
	        			Success();
		        		publishProgress();	
	        		}else{
	        			Retry();
	        		}
					break;
				case 3:					
					if (CommitRoute()){
						_route.SetRouteAsUploaded();
						
	        			Success();
		        		publishProgress();						
					}else{
	        			Retry();
	        		}
					break;
				// Any step outside 0 to 3 is handed to SetRouteAsUploaded rather than treated as
				// an error.
				default:
					// Unknown step, complete upload
					_route.SetRouteAsUploaded();
					break;
				}				
			}
		}catch (Exception e) {
		}
		
		// The result is true exactly when UploadStep has reached 4; an exception thrown inside the
		// loop is caught above and leaves the step where it stopped.
		return (_route.UploadStep != 4)?false:success;
	}
	
	private void Success(){
		numCalls++;
		retrying = false;
		tries = 0;
	}

	private void Retry(){
		retrying = true;
		tries++;
		publishProgress();
	}
	
	protected void onProgressUpdate(Void... params) {
		if (!isCancelled()){
			if (!retrying){
				_mHandler.sendEmptyMessage((int) ((float)numCalls/ (float)totalCalls * 99));
			}else{
				_mHandler.sendEmptyMessage(-3);
			}
		}
	}

	protected void onPostExecute(Boolean result) {
		try { 
			System.gc();
			
			if (result){
				_mHandler.sendEmptyMessage(100);
			}else{
				_mHandler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			_mHandler.sendEmptyMessage(-2);
		}		 
	} 
		
	/**
	 * Returns true only when the service answers "true"; every exception yields false.
	 */
	private Boolean StartRoute(){
		Boolean result = false;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "StartRoute");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("routeId");
			pi.setValue(_route.Id);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("routeName");
			pi.setValue(_route.Name);
			pi.setType(String.class);
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			 			
			try{
				androidHttpTransport.call(NAMESPACE + "StartRoute", envelope);				
				result = envelope.getResponse().toString().equals("true");
			}catch (Exception exception) {
				result = false;
			}
		} catch (Exception exception) {			
		}
		
		return result;		
	}
	
	/**
	 * The start time is sent as StartMilis formatted by Metrics.WS_DateFormat. The response text
	 * is returned as the ascent id, and any failure returns an empty string.
	 */
	private String StartRouteAscent(){
		String result = "";
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "StartRouteAscent");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("routeId");
			pi.setValue(_route.Id);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("startDateMilis");
			pi.setValue(Metrics.WS_DateFormat.format(new Date(_route.StartMilis)));
			pi.setType(String.class);
			request.addProperty(pi);		
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			
			try{
				androidHttpTransport.call(NAMESPACE + "StartRouteAscent", envelope);				
				result = envelope.getResponse().toString();				
			}catch (Exception exception) {
				result = "";
			}
		} catch (Exception exception) {			
		}
		
		return result;
	}
	
	/**
	 * ExportNextWaypoints is called while each request is built, and the stored RouteAscentId is
	 * always sent, empty when step 1 was skipped. Any exception or non-integer response returns 0,
	 * which the caller retries.
	 */
	private int SendRouteWaypoints(){
		int n = 0;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "AddRouteWaypoints");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("routeId");
			pi.setValue(_route.Id);
			pi.setType(String.class);
			request.addProperty(pi);

            String jsWaypoints = _route.ExportNextWaypoints();
			
			pi = new PropertyInfo();
			pi.setName("jsWaypoints");
			pi.setValue(jsWaypoints);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("routeAscentId");
			pi.setValue(_route.RouteAscentId);
			pi.setType(String.class);
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(NAMESPACE + "AddRouteWaypoints", envelope);
			
			n = Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception exception) {			
		}
		
		return n;
	}

	/**
	 * Sends the description and the GetWSJsonParammeters() output; returns true only for a "true"
	 * response and false on any exception.
	 */
	private Boolean CommitRoute(){
		Boolean result = false;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "CommitRoute");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("routeId");
			pi.setValue(_route.Id);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("routeDescription");
			pi.setValue(_route.Description);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("jsonParameters");
			pi.setValue(_route.GetWSJsonParammeters());
			pi.setType(String.class);
			request.addProperty(pi);	
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		
			try{
				androidHttpTransport.call(NAMESPACE + "CommitRoute", envelope);				
				result = envelope.getResponse().toString().equals("true");
			}catch (Exception exception) {
				result = false;
			}
		} catch (Exception exception) {			
		}
		
		return result;
	}	

}
