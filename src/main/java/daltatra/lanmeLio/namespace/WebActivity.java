/*
 * Hosts one WebView inside a BaseActivity subclass and connects page script to native features
 * through an object registered as "AndroidFunction". The WebView is rebuilt on every resume and
 * destroyed on pause and stop. Page events, console errors and load failures travel as Messages to
 * WebClientHandler, which calls back into the progress, toast, reload and connection-error
 * handling on the main thread. The bridge stores login tickets, reports device info, forwards
 * header and navigation calls to hooks that do nothing here, and opens a camera or gallery pick.
 * onActivityResult prepares the picked image, and the next onTicketFound passes its path to the
 * page.
 */
package daltatra.lanmeLio.namespace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import lanmeLio.namespace.common.camera.ScreenShooter;
import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.helpers.InternetConnectionHelper;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

/**
 * Declared abstract although no abstract method is shown. A subclass supplies loadUrl and the
 * header and navigation hooks. It can also set WebViewEmbbebedOnHeader in its own field
 * initializer, which runs before onCreate reads it.
 */
public abstract class WebActivity extends BaseActivity {

/**
 * Set by onActivityResult once a camera or gallery image is ready at lastImageUri. onTicketFound
 * consumes it, and that is what starts the page upload.
 */
private boolean HasPendingUpload = false;
/**
 * True from the moment the page is asked to upload until the page calls UploadImageFinish. While
 * it is true, the back key shows a confirmation dialog instead of navigating.
 */
boolean IsUploading = false;
/**
 * When true, onResume and onStop skip WebView creation and teardown. onPause still destroys the
 * view either way.
 */
boolean AvoidResumeAndStop = false;
/**
 * Static, so every instance of every subclass shares it. The page turns it on through the bridge,
 * and initUI turns it off whenever it builds a new WebView, so each fresh page must opt in again.
 */
static boolean FromAppGoBackEnabled = false;
/**
 * Static flag raised by ShowDirectionsIntent just before it starts the external directions
 * activity.
 */
static boolean WaitingForActivity = false;
/**
 * Header mode: onCreate sets no layout, there is no zoom and there are no scrollbars, the progress
 * bar stays hidden, and no error toast, progress dialog or connection alert appears.
 */
boolean WebViewEmbbebedOnHeader = false;
/**
 * Created together with each new WebView. It is shared with WebClientHelper and with the console
 * analysis, so their events are handled on the thread that built it.
 */
private WebClientHandler handler;
 
/**
 * File URI of the camera target or of the chosen gallery image. It is null until
 * UploadContentDialog or a gallery result sets it.
 */
private Uri lastImageUri;
 
/**
 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
 */
private static final int PHOTO_ACTIVITY = 1;
private static final int GALLERY_ACTIVITY = 2;
/**
 * Created at most once by ShowProgress; later calls only change its message.
 */
private ProgressDialog m_ProgressDialog = null;

private ProgressBar progressBar;
/**
 * Container that the WebView is added to. It is looked up again on each initUI, so it follows the
 * new layout after a configuration change.
 */
private FrameLayout webViewPlaceholder;
 /**
  * Null whenever the activity has been paused or stopped. initUI builds a new one only when it is
  * null, so every caller checks it before use.
  */
 WebView webView;

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// In header mode the subclass owns the content view, so initUI finds a placeholder and a
	// progress bar only if that layout provides them.
	if (!WebViewEmbbebedOnHeader)
		setContentView(R.layout.web_framelayout);
}
 
/**
 * Called from onResume and onConfigurationChanged. It creates, configures and loads a WebView only
 * when none exists, then always attaches the current one to the placeholder. Any exception is
 * swallowed, leaving the UI as far as it got.
 */
@SuppressLint("AddJavascriptInterface")
void initUI() {
	try
	{		
		webViewPlaceholder = (FrameLayout)findViewById(R.id.webViewPlaceholder);
		
		if (webView == null)
		{
			// A new page starts without the page-side back handler until it calls
			// FromAppGoBackEnabled again.
			FromAppGoBackEnabled = false;
			webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Zoom is offered only for a full-screen page; the header strip keeps a fixed scale.
			webView.getSettings().setSupportZoom(!WebViewEmbbebedOnHeader);
			webView.getSettings().setBuiltInZoomControls(!WebViewEmbbebedOnHeader);
			
			if (!WebViewEmbbebedOnHeader)
			{
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setScrollbarFadingEnabled(true);
			}
			else
			{
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
			}
			 
			webView.getSettings().setLoadsImagesAutomatically(true);
			
			// Enable Javascript
			webView.getSettings().setJavaScriptEnabled(true);
	
			// The handler holds the activity weakly, so queued messages do not keep a finished
			// activity alive.
			handler = new WebClientHandler(this);
			webView.setWebViewClient(new WebClientHelper(handler, WebViewEmbbebedOnHeader));
			
			
			// Gives the WebView focus on press and release if it lacks it. Returning false means
			// the touch still reaches the WebView's own handling.
			webView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        case MotionEvent.ACTION_UP:
			            if (!v.hasFocus()) {
			                v.requestFocus();
			            }
			            break;
			        }
			        return false;
			    }
			});
			
			// Every public method of jsi annotated with JavascriptInterface becomes callable from
			// page script as AndroidFunction.name. These calls arrive on the WebView's bridge
			// thread, not the UI thread.
			final JavaScriptInterface jsi = new JavaScriptInterface(this);
			webView.addJavascriptInterface(jsi, "AndroidFunction");
			
			// The chrome client is installed only when the layout has this progress bar, and with
			// it the progress and console-message handling.
			progressBar = (ProgressBar)findViewById(R.id.webprogressbar);
			if (progressBar != null)
			{
				webView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int progress) {
						try
						{
							if (progressBar != null)
							{
								// At 100 the bar hides and the activity progress goes to 10000,
								// the top of setProgress's range. Otherwise the bar is reset to 0
								// and incremented to the current value, and the activity progress
								// is scaled by 100, so 45 becomes 4500.
								if(progress == 100) {
									progressBar.setVisibility(View.GONE);
									setProgress(10000);
								} else {
									progressBar.setProgress(0);
									if (!WebViewEmbbebedOnHeader)
										progressBar.setVisibility(View.VISIBLE);
									progressBar.incrementProgressBy(progress);
									setProgress(progress * 100);
								}
							}
						}
						catch(Exception ex)
						{
						}
					}
																				    
					// The older overload is still routed to the same analysis. The newer overload
					// below returns true, marking the message as handled.
					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID){
						AnalizeMessage(message);
						super.onConsoleMessage(message, lineNumber, sourceID);
					}
					
					@Override
					public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
						AnalizeMessage(consoleMessage.message());
						return true;
					}
					
					// Script and network errors on the page trigger a reload
					private void AnalizeMessage(String message)
					{
						// A reference error that mentions onDaltaTraAppDetected is ignored. Any
						// other reference error, a network error or a "Web creation error" text
						// sends message -4, which ends in ReloadPage on the handler's thread.
						if (message.startsWith("Uncaught ReferenceError:"))
						{
							if (!message.contains("onDaltaTraAppDetected") && handler != null)
								handler.sendEmptyMessage(-4);						
						}
						else if (message.startsWith("Uncaught NetworkError:"))
						{
							if (handler != null)
								handler.sendEmptyMessage(-4);
						}
						else if (message.contains("Web creation error"))
						{
							if (handler != null)
								handler.sendEmptyMessage(-4);
						}
					}
			    });
			}

			// loadUrl does nothing in this class, so which page appears depends entirely on the
			// subclass override.
			loadUrl();
		}
	
		// Runs on every initUI, whether the view is new or was kept across a configuration change.
		if (webViewPlaceholder != null)
			webViewPlaceholder.addView(webView);
	 }
	catch(Exception ex)
	{
	}
}
 
void loadUrl() {
	
}
 
@Override
public void onResume() {
    super.onResume();
    
    // In this mode resume builds no WebView at all.
    if (AvoidResumeAndStop)
    	return;
    try
    {
	    // Without connectivity no WebView is built. PageCantLoad's alert offers only a path that
	    // calls ConnectionErrorClicked.
	    if(!InternetConnectionHelper.isConnectedToInternet(this)){
	        PageCantLoad();
	    }
	    else {
	    	// onPause destroys the WebView, so each resume recreates and reloads the page; page
	    	// state is not carried across a pause.
	    	initUI();
	        if (webView != null)
		        webView.onResume();
	    }
    }
    catch (Exception e) {
    }
}

@Override
public void onPause() {
    super.onPause();
    
    try {
	    if (webView != null)
	    {
		    // Pauses through reflection, then detaches and destroys the view even when
		    // AvoidResumeAndStop is set.
		    android.webkit.WebView.class.getMethod("onPause").invoke(webView);
		    // onResume makes a new one, so this one leaves the screen
		    if (webViewPlaceholder != null)
		    	webViewPlaceholder.removeView(webView);
		    webView.destroy();
		    // Nulling the field is what makes the next initUI build a fresh view.
		    webView = null;
	    }
    } catch(Exception e) { }
}

@Override
protected void onStop() {
	super.onStop();
	
	if (AvoidResumeAndStop)
    	return;
	
	// Removes every child of the container, not only the WebView, then destroys any view that
	// survived onPause.
	if (webViewPlaceholder != null)
		webViewPlaceholder.removeAllViews();
	    
	if (webView != null) {
		webView.destroy();
		webView = null;
	}
	
	// Only a request that the VM collect the destroyed view; the VM may ignore it.
	System.gc();
}


/**
 * Detaches the view from the old container, inflates the layout again and lets initUI attach the
 * same WebView to the new placeholder, so the page is not reloaded. Any failure finishes the
 * activity.
 */
@Override
public void onConfigurationChanged(Configuration newConfig) {
	try
	{
		if (webView != null)
			webViewPlaceholder.removeView(webView);
		
		super.onConfigurationChanged(newConfig);
	    setContentView(R.layout.web_framelayout);
	    initUI();
	}
	catch(Exception ex)
	{
		finish();
	}
}
 
/**
 * Page history is written only if a WebView exists at that moment. Any failure finishes the
 * activity.
 */
@Override
protected void onSaveInstanceState(Bundle outState) {
	try
	{
		super.onSaveInstanceState(outState);
	    if (webView != null)
		    webView.saveState(outState);
	}
	catch(Exception ex)
	{
		finish();
	}
}
 
/**
 * Restores only into a WebView that already exists when this runs. Any failure finishes the
 * activity.
 */
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	try
	{
		super.onRestoreInstanceState(savedInstanceState);
	    if (webView != null)
		    webView.restoreState(savedInstanceState);
	}
	catch(Exception ex)
	{
		finish();
	}
}
 
/**
 * Time of the last back press in milliseconds, used for the one-second double-press exit.
 */
long lastGoBackMilis = 0;
 
/**
 * Order of checks: a double press finishes; during an upload a confirmation dialog appears; a page
 * that opted in receives the press; history that WebClientHelper also allows leads to the
 * go-back-or-close dialog; otherwise the activity finishes. For example, presses at 5000 ms and
 * 5800 ms finish because 5000 + 1000 > 5800.
 */
@Override
public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	if (event.getAction() == KeyEvent.ACTION_DOWN
			&& keyCode == KeyEvent.KEYCODE_BACK) {
		
		// A second back press within a second closes the activity
		if (lastGoBackMilis + 1000 > System.currentTimeMillis())
		{
			finish();
			return true;
		}		
		
		lastGoBackMilis = System.currentTimeMillis(); 
		
		if (!IsUploading)
		{	
			if (webView != null)
			{
				// SendGoBackToWebView returns true whenever a WebView exists, so once the page
				// opts in it receives every single press.
				if (FromAppGoBackEnabled)
				{
					if (SendGoBackToWebView())
						return true;
				}
	
				// Both the WebView's own history and WebClientHelper's static check must allow
				// going back.
				if (webView.canGoBack() && WebClientHelper.canGoBack())
		        {
					GoBackOrClose();
					return true;
		        }
			}
			finish();
		}
		else
			ReallyGoBack();
		
	    // Every back press is consumed here, so the base class never sees one.
	    return true;
	}
	return super.onKeyDown(keyCode, event);
}
 
/**
 * Reached from console errors through message -4. It shows the connection toast and loads
 * WebClientHelper.retryUrl.
 */
private void ReloadPage(){
    PageError();
    if (webView != null)
        webView.loadUrl(WebClientHelper.retryUrl);
}
 
private void PageError() {
    if (!WebViewEmbbebedOnHeader)
    	Toast.makeText(this, this.getString(R.string.app_connectionerror), Toast.LENGTH_LONG).show();
}
 
/**
 * Hides any progress dialog. Outside header mode it shows an alert whose button and back key both
 * call ConnectionErrorClicked.
 */
void PageCantLoad() {
	HideProgress();
	
	if (!WebViewEmbbebedOnHeader)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
	    dialog.setTitle(getString(R.string.app_name));
	    dialog.setMessage(getString(R.string.internet_connectionerror));
	    dialog.setIcon(R.drawable.icon);
	    dialog.setButton(this.getString(R.string.back),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                UITools.DismissDialog(dialog);
	                ConnectionErrorClicked();
	            }
	        });
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
			        UITools.DismissDialog(dialog);
					ConnectionErrorClicked();
				}
				// Returning true consumes every key, so the alert can be left only through those
				// two paths.
				return true;
	        }
		});
	    dialog.show();
	}
}

/**
 * Routes message codes to activity callbacks on the Looper of the thread that created it, which is
 * the thread running initUI. A message that arrives after the activity has been collected is
 * dropped, because the weak reference returns null.
 */
static class WebClientHandler extends Handler {
    private final WeakReference<WebActivity> mThis;
    WebClientHandler(WebActivity instance)  { mThis = new WeakReference<WebActivity>(instance); }
    
    @Override
    public void handleMessage(Message msg) {
    	WebActivity act = mThis.get();
    	if (act != null)
    	{
	    	if (msg.what == -1) //OnPageStarted
	    	{
	    		act.PageStarted();
	    	}
	    	else if (msg.what == -2) //OnReceiveError
	    	{
	    		act.PageError();
	    	}
	    	else if (msg.what == -3) //Can't load url
	    	{
	    		act.PageCantLoad();
	    	}
	    	else if (msg.what == -4) //Reload page
	    	{
	    		act.ReloadPage();
	    	}
	    	else if(msg.what == 0) // onPage finished
	    		act.onPageLoaded();
    	}
    }
}

/**
 * When a subclass sets this, a ticket that leaves the API logged in finishes the activity.
 */
boolean FinishOnLogin = false;
 
/**
 * Each public annotated method here can be called from page script. onTicketFound and GoBack
 * explicitly hand their WebView work to the UI thread.
 */
public class JavaScriptInterface {
	 
    final Context mContext;
 
    /** Instantiate the interface and set the context */
    JavaScriptInterface(Context c) {
        mContext = c;
    }
     
    @JavascriptInterface
    public void onTicketFound(final String ticket)
    {
    	// Stores the ticket and may finish on login. If an image is waiting, its path is escaped
    	// for the quoted script argument: backslashes are doubled and quotes prefixed, so it's.jpg
    	// becomes it\'s.jpg.
    	DaltaTraAPI wsa = DaltaTraAPI.GetInstance();
        wsa.SetTicket(ticket);
        
        if (FinishOnLogin && wsa.IsLogged())
        	finish();
        
        if (HasPendingUpload)
        {
        	// Called on the bridge's thread: the WebView is driven from the UI thread
        	final String path = lastImageUri.getPath().replace("\\", "\\\\").replace("'", "\\'");
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			if (webView != null)
        			{
        				webView.loadUrl("javascript:UploadProfileImageFromApp('" + path + "')");
        				// Set only inside the posted task, once the page call is issued.
        				// UploadImageFinish clears it.
        				IsUploading = true;
        			}
        		}
        	});
        }
        // Cleared on every call, so the first ticket after an image is prepared offers that image
        // to the page once.
        HasPendingUpload = false;
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void onTicketFoundForceRefresh(final String ticket)
    {
    	// Same login check as onTicketFound, but goes through RefreshTicket and skips the
    	// pending-upload step.
    	DaltaTraAPI wsa = DaltaTraAPI.GetInstance();
        wsa.RefreshTicket(ticket);
        
        if (FinishOnLogin && wsa.IsLogged())
        	finish();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void ForceTicketRefresh(final String ticket)
    {
    	DaltaTraAPI.GetInstance().RefreshTicket(ticket);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public String GetTicket(){
    	return DaltaTraAPI.GetInstance().Ticket;
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void onPasswordFound(String password){
    	DaltaTraAPI.GetInstance().SetPassword(password);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public String GetPassword(){
    	// Only the login page, which keeps it, gets the password back
    	return WebActivity.this instanceof LoginActivity ? DaltaTraAPI.GetInstance().Password : "";
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void SetAscentAsRegistered(String poiId){
    	// Tells AscendedPoisManager that the page has registered this ascent, so it is no longer
    	// pending.
    	AscendedPoisManager.GetInstance().RemovePendingAscent(poiId);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public String GetDownloadedRouteIdsFromApp(){
    	return RouteManager.GetInstance().GetRouteIds();
    }
    

    @SuppressWarnings("unused")
	@JavascriptInterface
	public void DownloadRoute(final String json)
    {
    	// Reports the outcome of RouteManager.SaveRoute with a long toast.
    	if (RouteManager.GetInstance().SaveRoute(json))
    		Toast.makeText(mContext, getString(R.string.app_route_downloaded), Toast.LENGTH_LONG).show();
    	else
    		Toast.makeText(mContext, getString(R.string.app_route_download_error), Toast.LENGTH_LONG).show();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface 
    public void ShowFileChooser()
    {
    	  // Opens the camera-or-gallery dialog. The chosen image comes back through
    	  // onActivityResult.
    	  UploadContentDialog();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void ShowDirections(String originLat, String originLng, String destLat, String destLng)
    {
    	ShowDirectionsIntent(originLat, originLng, destLat, destLng);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public String GetImageBytes(String imagePath)
    {
    	// Only images in the folder of the photo handed to the page by UploadProfileImageFromApp
    	try
    	{
    		// Both paths are made canonical before comparing. With the photo at /a/p/x.jpg,
    		// /a/p/y.jpg passes, but /a/q/y.jpg and /a/p/../y.jpg return empty. A null
    		// lastImageUri throws, which also returns empty.
    		if (!new File(imagePath).getCanonicalPath().startsWith(new File(lastImageUri.getPath()).getCanonicalFile().getParent() + File.separator))
    			return "";
    	}
    	catch (Exception ex)
    	{
    		return "";
    	}
    	return FileTools.getImageBytes(imagePath);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void UploadImageFinish()
    {
    	// Ends the upload state, so back presses navigate normally again.
    	IsUploading = false;
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public String GetDeviceInfo()
    {
    	try
    	{
	    	// Returns JSON with Location and Version. The first call in the process, because the
	    	// flag is static, also adds the last known location and the screen width and height in
	    	// pixels as strings. Later calls send Location null and no size. Any failure returns
	    	// an empty string.
	    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	
	    	String json = "{\"Location\":null,\"Version\":\"" + pInfo.versionName + "\"}";
	    	
	    	// The location is only sent once
	    	if (!locationJustSendeded)
	    	{
		    	json = "{\"Location\":" + LocationTools.LocationToJson(GpsEngine.GetLastLocation(WebActivity.this)) + ",\"Version\":\"" + pInfo.versionName + "\",\"W\":\"" + getResources().getDisplayMetrics().widthPixels + "\",\"H\":\"" + getResources().getDisplayMetrics().heightPixels + "\"}";
	    	
		    	locationJustSendeded = true;
	    	}
	    	return json;
    	}
    	catch(Exception ex)
    	{
    		return "";
    	}
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void FromAppGoBack()
    {
    	// Lets the page request a back step. With no history, GoBack(true) finishes the activity.
    	GoBack(true);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void FromAppGoBackEnabled()
    {
    	// Sets the static flag, so SendGoBackToWebView handles back presses until initUI builds a
    	// new view.
    	FromAppGoBackEnabled = true;
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void ShareUrlOnApp(String url)
    {
    	ShowShareUrl(url);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void LaunchUrlActivity(String url)
    {
    	WebActivity.this.LaunchUrlActivity(url);
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void LaunchExpansionsActivity()
    {
    	WebActivity.this.showExpansions();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void LaunchProfileActivity(String startAtFocoFlag)
    {
    	// Only "true", in any letter case, passes true; any other text passes false.
    	WebActivity.this.ShowProfile(startAtFocoFlag.toLowerCase().equals("true"));
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public boolean IsOnHeader()
    {
    	return WebViewEmbbebedOnHeader;
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public boolean IsHeaderVisible()
    {
    	return WebActivity.this.isHeaderVisible();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void ShowHeader()
    {
    	WebActivity.this.showHeader();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void HideHeader()
    {
    	WebActivity.this.hideHeader();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void SetHeaderHeight(int height)
    {
    	// Multiplies the page value by Metrics.Density and truncates, so 50 at density 2.0 becomes
    	// 100. GetHeaderHeight returns the stored value without dividing it back.
    	WebActivity.this.setHeaderHeight((int)(height * Metrics.Density));
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public int GetHeaderHeight()
    {
    	return WebActivity.this.getHeaderHeight();
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public void SetHeaderTop(int top)
    {
    	// Scaled the same way as SetHeaderHeight: 10 at density 1.5 becomes 15.
    	WebActivity.this.setHeaderTop((int)(top * Metrics.Density));
    }
    
    @SuppressWarnings("unused")
	@JavascriptInterface
    public int GetHeaderTop()
    {
    	return WebActivity.this.getHeaderTop();
    }
    
    @SuppressWarnings("unused")
   	@JavascriptInterface
    public void ShowHeaderCloseBtn()
    {
       	WebActivity.this.showHeaderCloseBtn();
    }
    
    @SuppressWarnings("unused")
   	@JavascriptInterface
    public void HideHeaderCloseBtn()
    {
       	WebActivity.this.hideHeaderCloseBtn();
    }
 }

 /**
  * Builds a dialog with a message and two buttons; a touch outside does not close it. Each button
  * dismisses the dialog before starting its activity, and the back key only dismisses.
  */
 private void UploadContentDialog()
 {	 
	 final Dialog dialog = new Dialog(this);
	 dialog.setCanceledOnTouchOutside(false);
	 dialog.setTitle(getString(R.string.app_name));
	 
	 LinearLayout layout = new LinearLayout(this);
	 
	 layout.setOrientation( LinearLayout.VERTICAL);
	 
	 TextView msg = new TextView(this);
	 
	 msg.setText(getString(R.string.upload_content_dialog_message));
	 // Width and padding are raw pixels, not scaled by density.
	 msg.setWidth(240);
	 msg.setTextColor(Color.LTGRAY);
	 msg.setPadding(4, 0, 4, 10);
	 layout.addView(msg);
	 
	 Button photo = new Button(this);
	 photo.setText(getString(R.string.upload_content_dialog_camera));
	 photo.setOnClickListener(new View.OnClickListener() {            
         @Override
         public void onClick(View v) {
        	 UITools.DismissDialog(dialog);
        	 try
        	 {
        		 File safeFile;
	             // The camera writes to a uniquely named ProfileImage jpg in the photo folder on
	             // external storage. Its URI is stored before launch so onActivityResult can find
	             // the file.
	             File directory = new File(Environment.getExternalStorageDirectory(), getString(ResourcesTool.Instance.photo_folder));
	     	    	
    	    	 if(!directory.exists())
    	    	 {
    	    		 directory.mkdirs();
    	    	 }
    	    	 
    	    	 // createTempFile creates an empty file under a unique name; the camera app fills
    	    	 // it through EXTRA_OUTPUT. If any step fails, no camera starts and nothing is
    	    	 // reported.
    	    	 safeFile = File.createTempFile("ProfileImage", ".jpg", directory);
	             lastImageUri = Uri.fromFile(safeFile);

	             Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	             imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastImageUri);
	             startActivityForResult(imageIntent, PHOTO_ACTIVITY); 
        	 }
        	 catch(Exception ex)
        	 {
        		 
        	 }
           }
	 });
	 layout.addView(photo);
	 
	 Button gallery = new Button(this);
	 gallery.setText(getString(R.string.upload_content_dialog_gallery));
	 gallery.setOnClickListener(new View.OnClickListener() {            
         @Override
         public void onClick(View v) {
        	 UITools.DismissDialog(dialog);	 
        	 // Asks for any openable image through a chooser. The picked URI comes back in the
        	 // result data.
        	 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

    	     intent.addCategory(Intent.CATEGORY_OPENABLE);
    	     intent.setType("image/*");
    	        
    	     startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_content_dialog_gallery)), GALLERY_ACTIVITY);
           }
	 });
	 layout.addView(gallery);
	 
	 dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		 @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK){
		        UITools.DismissDialog(dialog);
			}
			// Returning true consumes every key, not only back.
			return true;
         }
	});
	
	dialog.setContentView(layout);
	dialog.show();
 }
 
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 
	 try
	 {
		 // Cleared first, so only a successful result of this call sets it again. A result for
		 // request code 0 from LaunchUrlActivity matches neither branch.
		 HasPendingUpload = false;
		 if (requestCode == PHOTO_ACTIVITY)
		 {
	         if (resultCode == Activity.RESULT_OK){
	        	 // Scale and rotate the taken photo, retrying once after running out of memory
	        	 int count = 0;
	        	 while (count < 2){
	        		 
	        		 try {
	        			 
	        			 File fileToResize = new File(lastImageUri.getPath());
	        			 // A missing camera file ends handling without flagging an upload.
	        			 if (!fileToResize.exists())
	        				 return;
	        			 
	        			// decodeScaledFile is given 1024. The bitmap is rotated as rotateBitmap
	        			// decides, falling back to the unrotated bitmap when that returns null,
	        			// then written back over the same file as JPEG at quality 90.
	        			Bitmap bitmap = FileTools.decodeScaledFile(fileToResize, 1024);
	        		 	// A null decode is retried as well. Tries run at count 0 and 1, and if
	        		 	// both fail the loop exits at 2 with HasPendingUpload still false.
	        		 	if (bitmap != null)
	        		 	{
	        		 		Bitmap rotatedBitmap = ScreenShooter.rotateBitmap(lastImageUri.getPath(), bitmap);
	        		 		if (rotatedBitmap == null)
	        		 			rotatedBitmap = bitmap;
	        		 		
	        		 		FileOutputStream out = new FileOutputStream(fileToResize);
	        		 		rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        		 		out.close();        	
	        		 		
	        		 		Toast.makeText(this, getString(R.string.tracker_phototaken), Toast.LENGTH_LONG).show();
	        		 		  
	        		 		// Announces the rewritten file to the media scanner.
	        		 		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastImageUri);
	        		 		sendBroadcast(mediaScanIntent);
	        		 		
	        		 		HasPendingUpload = true;
	        		 		
	        		 		try{
	        		 			rotatedBitmap.recycle();
	        		 			bitmap.recycle();
	        		 		} catch(OutOfMemoryError err) { }
	        		 		
	        		 		break;
	        		 	}
	        		 } catch (OutOfMemoryError ex){
	        		 } catch (Exception ex){
	        			 // Any exception other than running out of memory abandons the result at
	        			 // once, without a retry.
	        			 return;
	        		 }
	        		 
	        		 count++;
	        		 System.gc();
	        	 }
	         }
	         else
	         {
	        	 // A cancelled capture deletes the empty file that createTempFile made.
	        	 File fileToResize = new File(lastImageUri.getPath());
  			 	 if (fileToResize.exists()){
  			 		fileToResize.delete();
  			 	}
	         }
		 }
		 else if (requestCode == GALLERY_ACTIVITY)
		 {
			// A gallery image is used where it lies. Its content URI is resolved to a path, and
			// that file, not a copy, becomes lastImageUri. Null data throws, which is swallowed.
			File fileToResize = new File(FileTools.getRealPathFromURI(this, data.getData()));
			if (!fileToResize.exists())
				return;
			
			lastImageUri = Uri.fromFile(fileToResize);
			
			HasPendingUpload = true;
			Toast.makeText(this, getString(R.string.tracker_phototaken), Toast.LENGTH_LONG).show();
		 }
	 }
	 catch(OutOfMemoryError ex)
	 {
	 }
	 catch (Exception e){
		 
	 }
 }
 
 /**
  * Calls the page's OnAppGoBackPressed. It returns true whenever a WebView exists, whatever the
  * script does.
  */
 boolean SendGoBackToWebView()
	{
		if(webView != null) {
			webView.loadUrl("javascript:OnAppGoBackPressed()");
			return true;
		}
		else
			return false;
	}
	
	
	/**
	 * Posts to the WebView's queue, so the navigation runs on the UI thread even when called from
	 * the bridge. With history, it goes back only if WebClientHelper allows and never finishes.
	 * Without history, it finishes only when finishIfNotAvaliable is true.
	 */
	private void GoBack(final boolean finishIfNotAvaliable)
	{
		if (webView != null)
		{
			webView.post(new Runnable() {
                @Override
                public void run() {
                	if(webView.canGoBack())
                    {
						if (WebClientHelper.canGoBack())
							webView.goBack();
                    }
                    else if (finishIfNotAvaliable)
                    	finish();
                }
            });
		}
		else
		{
			finish();
		}
	}
	
	/**
	 * Cancelable dialog: the back button steps back without finishing, and the positive button
	 * finishes. The positive label is the close title with a fixed prefix removed.
	 */
	void GoBackOrClose()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.app_main_close_desc);
    	builder.setCancelable(true);
    	builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   GoBack(false);
    	           }
    	       });
    	builder.setPositiveButton(getString(R.string.app_main_close_title).replace("DaltaTra: ", ""), new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	   finish();
	           }
	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	/**
	 * Shown while uploading. It cannot be cancelled; No leaves the dialog and the upload alone,
	 * and Yes finishes.
	 */
	void ReallyGoBack()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.app_main_close_desc);
    	builder.setCancelable(false);
    	builder.setNegativeButton(android.R.string.no, null);
    	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	   finish();
	           }
	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	
	/**
	 * Reaction to the connection alert; a subclass can override it, and here it finishes.
	 */
	void ConnectionErrorClicked() 
	{
		finish();
	}
	
	/**
	 * Hides the WebView during loading and shows the wait dialog; onPageLoaded reverses both.
	 */
	private void PageStarted() {
		if (!WebViewEmbbebedOnHeader)
		{
			if (webView != null)
		        webView.setVisibility(View.GONE);
	        
		    ShowProgress(getString(R.string.expansions_activity_pleasewait));
		}
	}
	
	/**
	 * Static, so the location is sent once per process across every instance, not once per page.
	 */
	private static boolean locationJustSendeded = false;
	
	 /**
	  * Outside header mode it shows the view again, reports onPageLoaded and the URL through
	  * presenter.sendGAEvent, and hides the dialog. A failure is logged, not rethrown.
	  */
	 void onPageLoaded() 
	 {
		 try
		 {
			 if (!WebViewEmbbebedOnHeader)
			 {
				 if(webView != null)
				 {
					 webView.setVisibility(View.VISIBLE);
					 if (presenter != null)
						 presenter.sendGAEvent("onPageLoaded", webView.getUrl());
				 }
				 
				 HideProgress();
			 }
		 }
		 catch (Exception e) {
			 Log.e("onPageLoaded", e);
		 }
	}
	
	/**
	 * The back key and outside touches cannot cancel the dialog. Its Cancel listener is attached
	 * after show(), since getButton returns the button only once the dialog is shown; it clears
	 * the WebView's cache and history, dismisses the dialog and finishes.
	 */
	private void ShowProgress(String message) {
		try
		{
			if ( m_ProgressDialog == null && !isFinishing()) {
				m_ProgressDialog = new ProgressDialog(this);
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.setCanceledOnTouchOutside(false);
				m_ProgressDialog.setTitle(getString(R.string.app_main_msg_preparing_view));
				m_ProgressDialog.setMessage(getString(R.string.expansions_activity_pleasewait));
				
		        m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		         
		        m_ProgressDialog.show();
		        
		        m_ProgressDialog.getButton(ProgressDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {           
		            @Override
		            public void onClick(View v) {
		            	if (webView != null)
		            	{
		            		webView.clearCache(true);
		            		webView.clearHistory();
		            	}
		            	
		            	UITools.DismissDialog(m_ProgressDialog);
		            	
		            	finish();	
		            }
		        });
			}
			if ( m_ProgressDialog != null) {
				m_ProgressDialog.setMessage(message);
			}
		} catch (Exception ex) {
	
		}
	}
	
	/**
	 * Dismisses the shared dialog; the field keeps its reference.
	 */
	private void HideProgress()
	{
		UITools.DismissDialog(m_ProgressDialog);
	}
	
	/**
	 * Puts the four strings unchanged into saddr and daddr and names the maps app's activity class
	 * explicitly. If startActivity throws, the call does nothing visible.
	 */
	private void ShowDirectionsIntent(String startLat, String startLng, String destLat, String destLng)
	{
		try
		{
			WaitingForActivity = true;
			
			String url = "http://maps.google.com/maps?saddr=" + startLat + "," + startLng + "&daddr=" + destLat + "," + destLng;
	
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setClassName("com.google.android.apps.maps",
			               "com.google.android.maps.MapsActivity");
			startActivity(i);
		}
		catch (Exception e)
		{
		}
	}
	
	private void ShowShareUrl(String url)
	{
		// Shares the URL as plain text with an empty subject through a chooser.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
	    startActivity(Intent.createChooser(sharingIntent, getString(R.string.routes_activity_share)));
	}
	
	/**
	 * Passes the URL through the static ShowUrlActivity.URL field, which must be set before the
	 * activity starts. Its result comes back with request code 0.
	 */
	private void LaunchUrlActivity(String url)
	{
		try
		{
			ShowUrlActivity.URL = url;
			startActivityForResult(new Intent(this.getBaseContext(), ShowUrlActivity.class), 0);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Header hooks called from the bridge. Here they do nothing, and the getters report false or
	 * -1, so a subclass that shows a header overrides them.
	 */
	void showHeader()
	{
		
	}
	
	boolean isHeaderVisible()
	{
		return false;
	}
	void hideHeader()
	{

	}
	void setHeaderTop(int top)
	{
		
	}
	int getHeaderTop()
	{
		return -1;
	}
	void setHeaderHeight(int height)
	{
	}
	
	int getHeaderHeight()
	{
		return -1;
	}
	
	void showHeaderCloseBtn()
	{
	}

	void hideHeaderCloseBtn()
	{
	}

	/**
	 * Target of the bridge's LaunchProfileActivity; it does nothing here.
	 */
	void ShowProfile(boolean startAtFocoFlag)
	{	
		
	}
	
	/**
	 * Target of the bridge's LaunchExpansionsActivity; it does nothing here.
	 */
	void showExpansions()
	{
       
	}
}
