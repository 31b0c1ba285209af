/*
 * Sends one point of interest to a SOAP service as a SuggestPoi call made from an AsyncTask. It
 * repeats the call until it succeeds, fails five times in a row, or the task is cancelled. Success
 * and Retry update the counters that onProgressUpdate turns into Handler messages: a percentage
 * after success, -3 after each failure, and 100, -1 or -2 from onPostExecute.
 */
package daltatra.lanmeLio.namespace.services.ws_service.publishtasks;

import android.os.AsyncTask;
import android.os.Handler;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lanmeLio.namespace.common.entities.PointOfInterest;

public class PublishPoiTask extends AsyncTask<Void, Void, Boolean> {
	final private String NAMESPACE = "http://service.example/";
	private String URL = "https://service.example/Service.asmx";

	final private String _ticket;
	final private PointOfInterest _poi;
	final private Handler _mHandler;
	
	private int numCalls = 0;
	private int totalCalls = 1;
	private int tries = 0;
	private boolean retrying = false;

	public PublishPoiTask(String ticket, PointOfInterest poi, Handler handler){		
		_ticket = ticket;
		_poi = poi;
		_mHandler = handler;
		URL = "https://service.example/Service.asmx";
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Thread.currentThread().setName("PublishPoiTask");
		return UploadPoi();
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
				// With totalCalls fixed at 1, the single successful call reports 1/1*99 = 99.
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
	
	private Boolean UploadPoi(){
		totalCalls = 1;

		boolean end = false;
		int step = 0;

		// Step 0 moves to step 1 only on success, and any step other than 0 ends the loop on the
		// next pass; the method returns true only in that case.
		while (!end && tries < 5 && !isCancelled()){
			switch (step) {
			case 0:
				// Suggesting the point of interest
				int result = BeginUploadPoi();

				if (result > -1){
					Success();
					publishProgress();
					step = 1;
				}else{
					Retry();
				}				
				break;
			default:
				end = true;
				break;
			}
		}

		return end;
	}
	
	/**
	 * The POI is sent as the string of its Export() result. Any exception, including a non-integer
	 * response, returns -1, and every value from 0 up counts as accepted.
	 */
	private int BeginUploadPoi(){
		int result = -1;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "SuggestPoi");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("json_poi");
			pi.setValue(_poi.Export().toString());
			pi.setType(String.class);
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(NAMESPACE + "SuggestPoi", envelope);
			
			result = Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception exception) {			
		}
		
		return result;
	}
	
}
