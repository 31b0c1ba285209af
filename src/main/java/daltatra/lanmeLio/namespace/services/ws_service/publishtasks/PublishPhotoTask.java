/*
 * Uploads a local image to a SOAP web service from an AsyncTask in three phases: a begin call, the
 * image data sent as 16384-character pieces, and an end call that sends the id, relation type and
 * description. UploadPhoto runs on the worker thread as a step machine. Its Success and Retry
 * calls update the shared counters that onProgressUpdate turns into Handler messages on the UI
 * thread. The Handler gets a percentage after each successful call, -3 after each failed one, and
 * finally 100, -1 or -2 from onPostExecute.
 */
package daltatra.lanmeLio.namespace.services.ws_service.publishtasks;

import android.os.AsyncTask;
import android.os.Handler;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lanmeLio.namespace.common.util.FileTools;

public class PublishPhotoTask extends AsyncTask<Void, Void, Boolean> {
	final private String NAMESPACE = "http://service.example/";
	private String URL = "https://service.example/Service.asmx";

	final private String _ticket;
	final private String _path;
	final private String _id;
	final private String _relationType;
	final private String _description;
	final private Handler _mHandler;

	/**
	 * numCalls counts successful calls and totalCalls is the expected count, together giving the
	 * progress fraction; tries counts consecutive failures, and retrying selects the -3 message.
	 */
	private int numCalls = 0;
	private int totalCalls = 1;
	private int tries = 0;
	private boolean retrying = false;

	public PublishPhotoTask(String ticket, String path, String id, String relationType, String description, Handler handler){		
		_ticket = ticket;
		_path = path;
		_mHandler = handler;
		_id = id;
		_relationType = relationType;
		_description = description;
		URL = "https://service.example/Service.asmx";
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Thread.currentThread().setName("PublishPhotoTask");
		return UploadPhoto();
	}

	/**
	 * Clearing tries here means the five-try limit applies to consecutive failures of one call,
	 * not to the whole upload.
	 */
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
				// Example: 2 successes with totalCalls 5 give 2/5*99 = 39.6, truncated to 39.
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

	@SuppressWarnings("unused")
	private Boolean UploadPhoto(){
		// getImageBytes returns the image as a String. An empty result is retried once after
		// System.gc(), and a second empty result fails the task without any server call.
		String totalData = FileTools.getImageBytes(_path.replace("file://", ""));
		
		if (totalData.equals("")){
			System.gc();
			totalData = FileTools.getImageBytes(_path.replace("file://", ""));
			if (totalData.equals("")){	
				return false;
			}
		}
		
		String strData = "";
		final int CHUNK_SIZE = 16384;
		// totalCalls counts the begin call, N_PARTS + 1 data pieces and the end call. For example,
		// 40000 characters give N_PARTS = 2 and pieces [0,16384), [16384,32768) and [32768,40000),
		// so totalCalls = 5 and the fifth success reports 5/5*99 = 99.
		final int N_PARTS = totalData.length() / CHUNK_SIZE;
		
		int index = 0;
		int to = CHUNK_SIZE;
		int step = 0;
		boolean end = false;
		
		// data chunks + 3 extra calls
		totalCalls = N_PARTS + 3;
		
		// The loop stops when step 3 reaches the default branch, after five consecutive failed
		// calls, or on cancellation; the method returns true only in the first case.
		while (!end && tries < 5 && !isCancelled()){
			switch (step) {
			case 0:
				// Begin upload; a result of 1 skips straight to the end
				int result = BeginUploadImage();
				
				// BeginUploadImage returns -1 for any failure, so 0 and above count as accepted. A
				// result of 1 jumps to step 3 and finishes successfully without sending data or
				// calling EndUploadImage.
				if (result > -1){
					Success();
					publishProgress();
					
					if (result == 1){
						step = 3;
					}else{
						step = 1;
					}
				}else{
					Retry();
				}				
				break;
			case 1:
				// Calling Send Image Data
				to = index + CHUNK_SIZE;
				// Clamping lets the last piece be shorter than CHUNK_SIZE.
				if (to > totalData.length())
					to = totalData.length();

				strData = totalData.substring(index, to);

		        // On failure index is left unchanged, so the same piece is sent again on the next
		        // pass; a piece ending at the data length moves the upload on to step 2.
		        if (SendImageData(strData)){
		        	if (to == totalData.length()){
				    	step = 2;
				    }
		        	Success();
		        	publishProgress();
		        	index = to;
				}else{
					Retry();
				}				
				
		        break;
			case 2:
				// The end call carries the id, relation type, path and description; on success the
				// next pass leaves the loop through the default branch.
				if (EndUploadImage()){				
		        	Success();
		        	System.gc();
		        	publishProgress();
		        	step = 3;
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
	 * Any exception, including a response that is not an integer, leaves the -1 default, which the
	 * caller treats as a failed attempt.
	 */
	private int BeginUploadImage(){
		int result = -1;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "BeginUploadImage");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("path");
			pi.setValue(_path);
			pi.setType(String.class);
			request.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(NAMESPACE + "BeginUploadImage", envelope);
			
			result = Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception exception) {			
		}
		
		return result;
	}
	
	/**
	 * True only when the service answers with the text "true"; transport errors, other answers and
	 * exceptions while building the request all yield false.
	 */
	private Boolean SendImageData(String strData){
		Boolean result = false;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "SendImageData");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("path");
			pi.setValue(_path);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("data");
			pi.setValue(strData);
			pi.setType(String.class);
			request.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			
			try{
				androidHttpTransport.call(NAMESPACE + "SendImageData", envelope);				
				result = envelope.getResponse().toString().equals("true");
			}catch (Exception exception) {
				result = false;
			}
		} catch (Exception exception) {			
		}
		
		return result;
	}
	
	/**
	 * Returns true only for a "true" response; every exception yields false.
	 */
	private Boolean EndUploadImage(){
		Boolean result = false;
		
		try {
			SoapObject request = new SoapObject(NAMESPACE, "EndUploadImage");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("json_ticket");
			pi.setValue(_ticket);
			pi.setType(String.class);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(_id);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("relationType");
			pi.setValue(_relationType);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("path");
			pi.setValue(_path);
			pi.setType(String.class);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("description");
			pi.setValue(_description);
			pi.setType(String.class);
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			 			
			try{
				androidHttpTransport.call(NAMESPACE + "EndUploadImage", envelope);				
				result = envelope.getResponse().toString().equals("true");
			}catch (Exception exception) {
				result = false;
			}
		} catch (Exception exception) {			
		}
		
		return result;
	}
	
}
