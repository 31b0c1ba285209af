/*
 * Shows the stored routes as a list and lets the user open, publish, share or email each one.
 * Loading is asynchronous: ReloadOrders installs an empty adapter and starts a thread running
 * getOrders, which builds one Order per route and hands the result to returnRes on the UI thread.
 * Each row's state (uploaded, or waiting in the upload service) decides its icon and tap action in
 * OrderAdapter.getView. Upload progress reaches the screen through PubMgrHandler, registered by
 * ConnectWsApi on every resume, and its messages 1 and -1 trigger a fresh reload.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;

public class RoutesActivity extends ListActivity {
	/**
	 * Set true in onResume and false in onPause, so it is true only while this screen is in the
	 * foreground.
	 */
	public static boolean IsRunning;
	/**
	 * Static and driven by checkBox1: while true, tapping a row builds an email about the route
	 * instead of opening the route viewer.
	 */
	private static boolean emailSendAvaliable;
	/**
	 * Created only while the field is null and never set back to null here, so within one instance
	 * only the first reload shows the wait dialog.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private OrderAdapter m_adapter;
	/**
	 * Replaced by a new list on every reload; returnRes reads whichever list is current when it
	 * runs.
	 */
	private ArrayList<Order> m_orders = null;
	/**
	 * Set just before the publish screen opens so the next onResume skips the cancel-upload
	 * prompt; onResume then clears it.
	 */
	private boolean waitingPublishActivity = false;
	private AdView adView;
	/**
	 * Static and only ever set to true here, so the start-upload prompt in returnRes appears at
	 * most once while the class stays loaded.
	 */
	public static boolean StartUploadServiceAsked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed as the default for every thread, so it also covers the background loader
		// thread started by ReloadOrders.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(RoutesActivity.this));
		setContentView(R.layout.routesactivity);

		View btnImport = findViewById(R.id.buttonDownloadRoutes);
		btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowSearchRoutes();
			}
		});

		btnImport = findViewById(R.id.buttonImportRoutes);
		btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowImportRoutes();
			}
		});

		btnImport = findViewById(R.id.buttonReloadRoutes);
		btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rereads the routes from local storage before the list is rebuilt; getOrders
				// waits until RouteManager reports them loaded.
				RouteManager.GetInstance().LoadFromLocal();
				ReloadOrders();
			}
		});

		CheckBox checkBox1 = (CheckBox)findViewById(R.id.checkBox1);		
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{				
				emailSendAvaliable = buttonView.isChecked();
				if (emailSendAvaliable)
					Toast.makeText(RoutesActivity.this, RoutesActivity.this.getString(R.string.click_on_route_to_send), Toast.LENGTH_LONG).show();
			}
		});

		// Transparent background and cache colour hint let the layout's own background show
		// through, including while the list scrolls.
		this.getListView().setBackgroundColor(Color.TRANSPARENT);
		this.getListView().setCacheColorHint(Color.TRANSPARENT);

		CreateAds();
	}

	/**
	 * Each call builds a fresh list and adapter, so the rows vanish until returnRes refills them
	 * from the background result.
	 */
	private void ReloadOrders() {
		m_orders = new ArrayList<Order>();
		this.m_adapter = new OrderAdapter(this, R.layout.route_row, m_orders);
		setListAdapter(this.m_adapter);
		Runnable viewOrders = new Runnable() {
			@Override
			public void run() {
				getOrders();
			}
		};
		Thread thread =  new Thread(null, viewOrders, "MagentoBackground2");
		thread.start();
		// Shown after the thread starts; the dialog stays up until returnRes dismisses it.
		if (m_ProgressDialog == null)
			m_ProgressDialog = ProgressDialog.show(RoutesActivity.this, this.getString(R.string.expansions_activity_pleasewait), this.getString(R.string.expansions_activity_gettinginfo), true);
		return; 
	}

	/**
	 * Runs on the UI thread. The adapter wraps the same list that OrderAdapter keeps as items, so
	 * clear and add keep items.get(position) in getView in step with the rows shown.
	 */
	private final Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			m_adapter.clear();
			if(m_orders != null && m_orders.size() > 0){
				m_adapter.notifyDataSetChanged();
				for(int i=0;i<m_orders.size();i++)
					m_adapter.add(m_orders.get(i));
			}
			UITools.DismissDialog(m_ProgressDialog);
			m_adapter.notifyDataSetChanged();

			// Offers to start the upload service only when it is not running, uploads are pending
			// and the prompt has not yet been shown.
			if (!WSService.IsRunning && PublishStatusManager.GetInstance().HasPendigUploads() && !StartUploadServiceAsked){
				ShowStartUploadDialog();
				StartUploadServiceAsked = true;
			}

			// With no routes, the reload button is made visible and the import button is hidden.
			if (m_orders.size() == 0){
				findViewById(R.id.buttonReloadRoutes).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonImportRoutes).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs on the background thread started by ReloadOrders. Blocks until RouteManager reports its
	 * routes loaded, checking every 300 ms, then builds a list of its own, handed to m_orders on
	 * the UI thread, so reloads that overlap don't fill one list. Any exception is swallowed but
	 * returnRes is still posted, so the wait dialog is always dismissed.
	 */
	private void getOrders() {
		final ArrayList<Order> orders = new ArrayList<Order>();
		try {
			// Polls every 300 ms; the loop ends only once RouteManager flags its routes as loaded.
			while (!RouteManager.GetInstance().RoutesLoaded){
				Thread.sleep(300);
			}

			Order new_order = null;	
			Route WalkedRoute = null;
			// The route being recorded is left out of the list; routes are matched by Id.
			if (RouteRecorder.GetInstance().IsRecording())
				WalkedRoute = RouteRecorder.GetInstance().GetWalkedRoute();

			List<Route> sortedRoutes = new ArrayList<Route>();
			for (Route route: RouteManager.GetInstance().Routes.values())
			{	

				if (WalkedRoute != null){
					if (!WalkedRoute.Id.equals(route.Id))
						sortedRoutes.add(route);
				}
				else
					sortedRoutes.add(route);
			}

			// The order comes from Route.compareTo, so the list follows whatever ordering Route
			// defines.
			Collections.sort(sortedRoutes, new Comparator<Route>() {
				public int compare(Route r1, Route r2) {
					return r1.compareTo(r2);
				}
			});

			for (Route route: sortedRoutes)
			{		
				new_order = new Order();
				new_order.setOrderId(route.Id);
				new_order.setOrderName(route.Name);
				// Only routes with a duration get a status line, their start time as
				// day/month/year with 24-hour time in the default locale; others get an empty
				// status, which getView hides.
				if (route.HasDuration()) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.getDefault());
					String stringFromDate = sdf.format(route.StartMilis);
					new_order.setOrderStatus(stringFromDate);
				}
				else
					new_order.setOrderStatus("");
				new_order.IsActive = false;
				new_order.IsUploaded = route.IsUploaded();
				// A route the upload service still has waiting is marked unavailable, which greys
				// its row and swaps its tap action in getView.
				new_order.IsAvaliable = !WSService.IsRouteWaiting(route.Id);
				orders.add(new_order);
			}
		} catch (Exception ex){
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the list the adapter was built on; returnRes copies these entries into
				// the adapter.
				m_orders = orders;
				returnRes.run();
			}
		});
	}

	private void ShowMsg(){
		Toast.makeText(RoutesActivity.this, this.getString(R.string.app_route_will_be_showed), Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Binds Order rows to route_row views and wires each row's icon and tap handlers according to
	 * upload state.
	 */
	private class OrderAdapter extends ArrayAdapter<Order> {
		private final ArrayList<Order> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, so every branch below sets visibility, tag and listener
			// again; otherwise a row would keep the handlers of an earlier route.
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.route_row, null);
				}
				Order order = items.get(position);
				if (order != null) {
					TextView topText = (TextView) v.findViewById(R.id.toptext);
					TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
					ImageView upload = (ImageView) v.findViewById(R.id.upload);
					ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBarUp);
					if (topText != null) {
						topText.setTag(order.getOrderId());
						topText.setText(order.getOrderName());            
					}
					if (bottomText != null) {						
						if (!order.getOrderStatus().equals("")) {
							bottomText.setText(order.getOrderStatus());
							bottomText.setVisibility(View.VISIBLE);
						}
						else
							bottomText.setVisibility(View.GONE);
					}
					// The progress bar appears only on rows still waiting in the upload service.
					if (progressBar != null && !order.IsAvaliable) 
						progressBar.setVisibility(View.VISIBLE);
					else
						progressBar.setVisibility(View.GONE);
					// Three states: not uploaded and available shows the upload icon and opens
					// publishing; uploaded and available shows the share icon; waiting rows hide
					// the icon.
					if (upload != null) {
						upload.setImageResource(R.drawable.button_upload);
						if (!order.IsUploaded && order.IsAvaliable) {
							// The route id travels in the view tag, so the shared click handler
							// knows which route the recycled view shows.
							upload.setTag(order.getOrderId());
							upload.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ImageView upload = (ImageView)v;
									ShowUploadRoute(upload.getTag().toString());
								}
							});
							upload.setVisibility(View.VISIBLE);
						}
						else if (order.IsUploaded && order.IsAvaliable) {
							upload.setTag(order.getOrderId());
							upload.setImageResource(R.drawable.button_share);
							upload.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ImageView share = (ImageView)v;
									ShowShareRoute(share.getTag().toString());
								}
							});
							upload.setVisibility(View.VISIBLE);
						}
						else {
							upload.setVisibility(View.GONE);
						}
					}
					// Waiting rows are grey, and tapping one offers to cancel all pending uploads
					// rather than opening the route.
					if (!order.IsAvaliable) {
						v.setOnClickListener(new View.OnClickListener() {
							public void onClick(View aView) {
								ShowCancelUploadDialog();
							}
						});
						v.setBackgroundColor(Color.GRAY);
					}
					else {
						v.setEnabled(true);
						if(order.IsActive){              
							v.setBackgroundColor(Color.BLUE);
						} 
						else { 
							v.setBackgroundColor(Color.TRANSPARENT);
						}
						v.setOnClickListener(new View.OnClickListener() {
							public void onClick(View aView) {
								TextView orderName = (TextView) aView.findViewById(R.id.toptext);
								// Email mode: the subject carries the route name, the body its id,
								// then a URL and the exported JSON. An uploaded route returns
								// early with no email. A route with no waypoints throws at
								// Waypoints.get(0); the body then gets the error text and the
								// email is still offered.
								if(emailSendAvaliable){
									try {	                		
										String bodyText = "", subjectes = "DaltaTra - Envio de ruta: ";																		
										subjectes += orderName.getText();
										
										bodyText += "RouteId: " + orderName.getTag().toString(); 
										try {
											Route ThisRoute = RouteManager.GetInstance().GetRoute(orderName.getTag().toString());
											if (ThisRoute.IsUploaded())
												return;
											// The string resource is filled with the API ticket,
											// the route id and the first waypoint's latitude and
											// longitude.
											bodyText += " | Url: " + getString(R.string.app_uploads_url, 
													DaltaTraAPI.GetInstance().Ticket, 
													ThisRoute.Id, 
													ThisRoute.Waypoints.get(0).latitude, 
													ThisRoute.Waypoints.get(0).longitude);
											bodyText += " | Json: " + ThisRoute.Export();
										}
										catch (Exception ex){ 
											bodyText += "Error getting route json.";
										}										

										Intent emailIntent = new Intent(Intent.ACTION_SEND);
										// The message/rfc822 type restricts the chooser to
										// email-capable apps.
										emailIntent.setType("message/rfc822");
										emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email) });
										emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectes);
										emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
										try {
											startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_activity_intentname)));				
										} catch (ActivityNotFoundException ex) {
											Toast.makeText(RoutesActivity.this, getString(R.string.noemailclients), Toast.LENGTH_SHORT).show();
										}
									}
									catch (Exception ex){}
								}									
								else
									ShowViewRoute(orderName.getTag().toString());
							}
						});
					}
				}
			}
			catch(Exception Ex){}
			return v;
		}
	}


	/**
	 * The handler and service API are connected before the reload, so progress messages arriving
	 * during loading can reach this instance. Reloading on every resume also refreshes the list
	 * after the publish, import, search or viewer screens return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			IsRunning = true;
			ConnectWsApi();
			ReloadOrders();
			
			// checkBox1 is shown only when the service is running and recovering and the publish
			// screen was not just left; that is the same case that raises the cancel prompt.
			if (WSService.IsRunning && WSService.IsRecovering && !waitingPublishActivity){
				ShowCancelUploadDialog();
				findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
			}			
			else
				findViewById(R.id.checkBox1).setVisibility(View.GONE);
			
			waitingPublishActivity = false;
			if (adView != null) adView.resume();
		}
		catch (Exception ex) {
		}
		return;
	}

	/**
	 * Clears IsRunning before pausing the ad; any exception here is swallowed, including one from
	 * super.onPause.
	 */
	@Override
	protected void onPause() {
		try {
			IsRunning = false;
			if (adView != null) adView.pause();
			super.onPause();
		}
		catch (Exception ex) { }
	}

	@Override
	public void onDestroy(){        
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	/**
	 * Shows a banner only while the no-ads expansion is inactive; the view is created once and
	 * reused. When no-ads is active, an existing banner is hidden, destroyed and dropped so a
	 * later call could create it again.
	 */
	private void CreateAds(){
		try{
			if (!ExpansionsManager.getInstance(null).isNoAdsActive()){
				if (adView == null) {
					adView = new AdView(this);						 
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					adView.setAdSize(AdSize.BANNER);
					LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAd);
					ll.addView(adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
				if (adView != null) adView.setVisibility(View.VISIBLE);					
			}
			else{
				if (adView != null){
					adView.setVisibility(View.INVISIBLE);
					adView.destroy();
					adView = null;
				}
			}
		} catch (Exception ex){}
		return;
	}

	/**
	 * The static SelectedRoute and SettedLocation are cleared first so the search screen does not
	 * start with values from an earlier search.
	 */
	private void ShowSearchRoutes() {
		try {
			SearchRoutesActivity.SelectedRoute = null;
			SearchRoutesActivity.SettedLocation = null;						
			Intent intent = new Intent(this.getBaseContext(), SearchRoutesActivity.class);
			startActivityForResult(intent, 1);
		}
		catch (Exception ex){
			return;
		}
	}

	private void ShowImportRoutes() {
		try {
			Intent intent = new Intent(this.getBaseContext(), RoutesImporterActivity.class);
			startActivityForResult(intent, 1);
		}
		catch (Exception ex){
			return;
		}
	}

	/**
	 * Choosing yes starts WSService and reloads, so rows now queued for upload show as waiting.
	 */
	private void ShowStartUploadDialog(){
		new AlertDialog
		.Builder(RoutesActivity.this)
		.setIcon(R.drawable.icon)
		.setTitle(this.getString(R.string.app_name))
		.setMessage(getString(R.string.routes_activity_startpublish))
		.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {          		
			public void onClick(DialogInterface dialog, int which) {
				startService(new Intent(RoutesActivity.this, WSService.class));								
				ReloadOrders();
			}
		})
		.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})                
		.show();                	
	}	

	/**
	 * Choosing yes empties the service's waiting routes and stops the service if it runs, then
	 * reloads so rows become available again.
	 */
	private void ShowCancelUploadDialog(){		
		new AlertDialog
		.Builder(RoutesActivity.this)
		.setIcon(R.drawable.icon)
		.setTitle(this.getString(R.string.app_name))
		.setMessage(getString(R.string.routes_activity_stoppublish))
		.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {          		
			public void onClick(DialogInterface dialog, int which) {
				try {	                	
					WSService.ClearWaitingRoutes();
					if (WSService.IsRunning)
						WSService.forceStop();
					
					ReloadOrders();
				} 
				catch (Exception ex){}
			}
		})
		.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back finishes the whole activity, not just the dialog. The listener returns true
                // for every key, so the dialog itself acts on none of them.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	RoutesActivity.this.finish();
                } 
                return true;
			}
		})
		.show();                	
	}

	/**
	 * The route reaches PublishRouteActivity through its static fields, not the intent; IsOnEdit
	 * false opens it as a new publication.
	 */
	private void ShowUploadRoute(String routeId) {
		try {
			waitingPublishActivity = true;
			Route WalkedRoute = RouteManager.GetInstance().GetRoute(routeId);
			PublishRouteActivity.WalkedRoute = WalkedRoute;						
			PublishRouteActivity.IsOnEdit = false;
			Intent intent = new Intent(this.getBaseContext(), PublishRouteActivity.class);
			startActivityForResult(intent, 1);
		}
		catch (Exception ex){
			return;
		}
	}

	/**
	 * The shared text is the app_route_url template filled with the route name and id, each passed
	 * through Metrics.PrepareForUrl; any "&FromApp=true" in the result is removed before sending.
	 */
	private void ShowShareRoute(String routeId) {
		Route ThisRoute = RouteManager.GetInstance().GetRoute(routeId);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ThisRoute.Name);
		String pubMsg = getString(R.string.app_route_url, 
				Metrics.PrepareForUrl(ThisRoute.Name), 
				Metrics.PrepareForUrl(ThisRoute.Id));
		if (pubMsg.contains("&FromApp=true"))
			pubMsg = pubMsg.replace("&FromApp=true", "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, pubMsg);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.routes_activity_share)));
	}

	/**
	 * The viewer reads the route id from its static TheRouteId; request code 2 sets this launch
	 * apart from the code 1 used by the other screens.
	 */
	private void ShowViewRoute(String routeId) {
		try {
			RouteViewerActivity.TheRouteId = routeId;
			Intent intent = new Intent(this.getBaseContext(), RouteViewerActivity.class);
			startActivityForResult(intent, 2);
		}
		catch (Exception ex){
			return;
		}
	}

	/**
	 * Holds the activity weakly, so the handler registered with PublishStatusManager does not keep
	 * a finished activity alive; messages arriving after collection are dropped.
	 */
	static class PubMgrHandler extends Handler {
		private final WeakReference<RoutesActivity> mThis; 	    	    

		PubMgrHandler(RoutesActivity activity) { 
			mThis = new WeakReference<RoutesActivity>(activity); 
		}
		public void handleMessage(Message msg) { 
			RoutesActivity activity = mThis.get(); 
			if (activity != null) 
				activity.UploadProgress(msg.what);
		} 
	}  

	/**
	 * A new handler is registered on every resume, and the service gets the current API ticket
	 * together with the route, publish-status and point-of-interest managers.
	 */
	private void ConnectWsApi(){
		PubMgrHandler p1 = new PubMgrHandler(this);
		PublishStatusManager.GetInstance().ConnectUploadsHandler(p1);
		WSService.SetWsAPI(
				DaltaTraAPI.GetInstance().Ticket, 
				PublishStatusManager.GetInstance(),
				RouteManager.GetInstance(),
				PointOfInterestMgr.GetInstance());
	}	
	
	/**
	 * Values 1 and -1 both rebuild the list; every other value is ignored.
	 */
	private void UploadProgress(int msg) {		
		try {				
			if (msg == 1){
				ReloadOrders();
			}			
			else if (msg == -1) {
				ReloadOrders();
			}
		}
		catch (Exception ex){}
	}
}
