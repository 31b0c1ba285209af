/*
 * Lists the area's points of interest, nearest first, and lets the user pick one as the selected
 * point or open its info page. Each onResume calls ReloadOrders, which binds an empty adapter and
 * starts a worker thread. The worker waits for PointOfInterestMgr to finish loading and builds one
 * row per point. It then hands the rows to the UI thread, where returnRes fills the adapter.
 * Checking a row's box stores its Id in ArEngine.SelectedPointId and reloads the list. Tapping a
 * row passes the point to PointInfoActivity through a static field. A banner ad is added in
 * onCreate unless the no-ads expansion is active.
 */
package daltatra.lanmeLio.namespace;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;

public class PoiListActivity extends ListActivity 
{
	/**
	 * Null until the first reload. Reused while still showing, and dismissed by returnRes.
	 */
	private ProgressDialog m_ProgressDialog = null;
    private OrderAdapter m_adapter;
    /**
     * Replaced on the UI thread by the list getOrders built, just before returnRes reads it.
     */
    private ArrayList<Order> m_orders = null;
    private AdView adView;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.poilistactivity);
		
		Metrics.PACKAGE = "lanmelio.namespace.daltatra";
		
		// Registers this app's drawable and string ids with ResourcesTool in onCreate, so it runs
		// before the first load, which onResume starts.
		InitResourcesTool();
		
		getListView().setBackgroundColor(Color.TRANSPARENT) ;
		// A cache color hint of 0 keeps the transparent background from being filled with a solid
		// color while the list scrolls.
		getListView().setCacheColorHint(0);
		
		CreateAds();
    }
	
	/**
	 * Binds a new empty adapter at once, so the list shows empty until the background load
	 * finishes. The worker always posts returnRes, which dismisses the dialog shown here. A dialog
	 * still showing for an earlier load is kept rather than covered by a second one.
	 */
	private void ReloadOrders() 
	{
		m_orders = new ArrayList<Order>();
		this.m_adapter = new OrderAdapter(this, R.layout.poi_row, m_orders);
        setListAdapter(this.m_adapter);
        Thread thread =  new Thread(null, loadOrders, "MagentoBackground");
        thread.start();
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing())
        	m_ProgressDialog = ProgressDialog.show(PoiListActivity.this, getString(R.string.expansions_activity_pleasewait),getString(R.string.expansions_activity_gettinginfo), true);
	}
	
	/**
	 * Runs only on the UI thread: getOrders calls it from inside runOnUiThread, after setting
	 * m_orders.
	 */
	private final Runnable returnRes = new Runnable() { 
        @Override    
        public void run() { 
        	
            // The adapter holds the list made in ReloadOrders, and getOrders has since swapped
            // m_orders for the list it loaded. So this clear empties only the adapter's list, not
            // the loaded orders.
            m_adapter.clear();
            
            if(m_orders != null && m_orders.size() > 0)
            {
                m_adapter.notifyDataSetChanged();
                
                for(int i=0;i<m_orders.size();i++)
                {
                	m_adapter.add(m_orders.get(i));
        		}
            }
            
            UITools.DismissDialog(m_ProgressDialog);
            // Also covers the empty case, where the clear above is the only change to the adapter.
            m_adapter.notifyDataSetChanged();
        } 
    }; 

	private Runnable loadOrders = new Runnable() 
	{
        @Override
        public void run() 
        {
            getOrders();
        }
    };
    
    /**
     * Polls every 300 ms, with no upper limit, until the manager reports finished or cancelled. A
     * cancelled load leaves the list empty. Any exception is swallowed, but returnRes is still
     * posted. The rows are built in a list of this load's own, handed to m_orders on the UI
     * thread, so loads that overlap don't fill one list.
     */
    private void getOrders()
    {
    	final ArrayList<Order> orders = new ArrayList<Order>();
    	try 
    	{
    		
    		PointOfInterestMgr poiMgr = PointOfInterestMgr.GetInstance();
    		
    		while(!poiMgr.LoadFinished && !poiMgr.LoadCancelled)
    			Thread.sleep(300);
    		
    		if(poiMgr.LoadFinished)
    		{
    			List<PointOfInterest> poiList = poiMgr.GetAllAreaPois();
    			
    			final HashMap<String, Double> distanceList = new HashMap<String, Double>();
    			
    			for(PointOfInterest poi : poiList)
    			{
    				// Distance is measured from the manager's AreaLocation, not from the device.
    				// It is keyed by point Id, so points sharing an Id share one entry.
    				double d = LocationTools.Distance(poiMgr.AreaLocation.getLatitude(), poiMgr.AreaLocation.getLongitude(), poi.latitude, poi.longitude, 'K');
    				
    				distanceList.put(poi.Id, d);
    			}
    			
				// Sorts ascending by the precomputed distance, for example points at 2.5 and 0.8
				// come out as 0.8 then 2.5.
				Collections.sort(poiList,new Comparator<PointOfInterest>()
				{
					@Override
					public int compare(PointOfInterest p1, PointOfInterest p2) 
					{
						return distanceList.get(p1.Id).compareTo(distanceList.get(p2.Id));
					}
				});
    			
    			for(PointOfInterest poi : poiList)
    			{
    				Order o = new Order();
    				
    				o.setOrderId(poi.Id);
	    			o.setOrderName(poi.GetName());
	    			// The distance is formatted by Metrics and inserted into the string resource's
	    			// placeholder.
	    			o.setOrderStatus(getString(R.string.app_customview_distancetxt, Metrics.distanceToString(distanceList.get(poi.Id))));
	    			o.setIcon(PoiBitmapsHelper.GetResouceFromType(poi.Type, 0, poi.Ascended, true));
	    			// True only for the point whose Id matches the current selection. It drives
	    			// the blue background and the checked box.
	    			o.IsAvaliable = ArEngine.SelectedPointId.equals(poi.Id);
					
					o.IsActive = ArEngine.IsVisiblePoint(poi.Id);
					
	
	        		orders.add(o);
    			}
    		}
		} catch (Exception e) { }
        
        runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		m_orders = orders;
        		returnRes.run();
        	}
        });
    }
    
    /**
     * Builds each row from an Order. Recycled rows get their background, checkbox state and
     * listeners set again, so nothing carries over from the previous row.
     */
    private class OrderAdapter extends ArrayAdapter<Order> 
    {

        private ArrayList<Order> items;

        public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) 
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) 
        {
                try
                {
                    if (view == null) 
                    {
	                	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                	view = vi.inflate(R.layout.poi_row, null);
	                	
	                	view.setBackgroundColor(Color.TRANSPARENT);
                    }
	               
	                final Order order = items.get(position);
	                
	                if (order != null) 
	                {
	                    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
	                    TextView topText = (TextView) view.findViewById(R.id.toptext);
	                    TextView bottomText = (TextView) view.findViewById(R.id.bottomtext);
	                    CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxActive);
	                    
	                    if (iconView != null)
	                        iconView.setImageResource(order.getIcon());
	                    
	                    if(topText != null && bottomText != null)
	                    {
	                    	// The point Id kept as a tag is what the row's click listener reads to
	                    	// open the info page.
	                    	topText.setTag(order.getOrderId());
	                    	topText.setText(order.getOrderName());
	                    }
	                    
	                    if(bottomText != null)
	                    	bottomText.setText(order.getOrderStatus());
	                    
	                    // A point that isn't visible gets a grey row and a cleared, disabled
	                    // checkbox. It turns green instead when it is ArEngine.overPoint.
	                    if(!order.IsActive)
	                    {
	                    	if(cb != null)
	                    	{
	                    		cb.setEnabled(false);
	                    		cb.setChecked(false);
	                    	}
	                    	
	                    	view.setBackgroundColor(Color.LTGRAY);
	                    	
	                    	if(ArEngine.overPoint != null && ArEngine.overPoint.Id.equals(order.getOrderId()))
	                    		view.setBackgroundColor(Color.rgb(99, 207, 84));
	                    }
	                    else
	                    {
		                    if(order.IsAvaliable)
		                    	view.setBackgroundColor(Color.BLUE);
		                    else
		                    	view.setBackgroundColor(Color.TRANSPARENT);
		                    
	                        if(cb != null)
	                        {
	                        	// The tag and checked state are set before the new listener is
	                        	// attached. A listener left on a recycled view fires with this
	                        	// row's Id, which differs from its own order's Id, so the check in
	                        	// onCheckedChanged makes it do nothing.
	                        	cb.setTag(order.getOrderId());
	                        	cb.setEnabled(true);
	                        	cb.setChecked(order.IsAvaliable);
	                        	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	                        	{
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) 
									{
										if(buttonView.getTag().toString().equals(order.getOrderId()))
										{
											// Checking reloads the list, so only the newly
											// selected row shows blue and checked. Unchecking just
											// clears the selection, with no reload.
											if(isChecked)
											{
												ArEngine.SelectedPointId = buttonView.getTag().toString();
												ReloadOrders();
											}
											else
												ArEngine.SelectedPointId = "";
										}
									}
	                        	});
	                        }
	                    }
	                    
	                    view.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								TextView topText = (TextView) v.findViewById(R.id.toptext);
								
								ShowPointInfo(topText.getTag().toString());
							}
						});
	                }
                } catch (Exception e) { }

                return view;
        }
        
    }
    
    /**
     * Passes the point through the static PoiToShow with no intent extras, so PointInfoActivity
     * builds its URL from that field.
     */
    private void ShowPointInfo(String pointId)
    {
    	try
    	{
			Toast.makeText(PoiListActivity.this,getString(R.string.app_main_msg_showing_poi_info) , Toast.LENGTH_LONG).show();
    		
			PointOfInterestMgr pointOfInterestMgr = PointOfInterestMgr.GetInstance();
			
			PointOfInterest selectedPoint = pointOfInterestMgr.GetPointOfInterest(pointId);
			
			if(selectedPoint != null)
			{
				PointInfoActivity.PoiToShow = selectedPoint;
				
				Intent pointInfoIntent = new Intent(getBaseContext(), PointInfoActivity.class);	
				startActivityForResult(pointInfoIntent, 0);
			}
    	} catch (Exception e) { }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if (adView != null) {
            adView.resume();
          }
    	
		// Reloads on every resume, including the return from PointInfoActivity, so selection and
		// visibility changes show.
		ReloadOrders();
    }
    
    @Override
    protected void onDestroy()
    {
    	try
    	{
	    	if (adView != null) {
	            adView.destroy();
	          }
	    	
	        super.onDestroy();
	        
			// Detaches every view's drawable callbacks and empties the view groups under the root
			// view.
			unbindDrawables(findViewById(R.id.RootView));
	        System.gc();
    	} catch (Exception e) { }
    }
    
    /**
     * Depth-first: children are unbound before their parent group is emptied.
     */
    private void unbindDrawables(View view) 
    {
        if (view.getBackground() != null) {
          view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            unbindDrawables(((ViewGroup) view).getChildAt(i));
          }
          
          try
          {
        	  ((ViewGroup) view).removeAllViews();
          }
          catch(UnsupportedOperationException ee)
          {
        	  // Some view groups (e.g. adapter views) don't support removeAllViews
          }
        }
    }
    
    @Override
    public void onPause() {
      if (adView != null) {
        adView.pause();
      }
      super.onPause();
    }
    
    /**
     * Creates the banner at most once and shows it. When the no-ads expansion is active, it hides
     * and destroys any existing banner and drops the reference.
     */
    private void CreateAds()
    {
    	try
    	{
    		if(!ExpansionsManager.getInstance(null).isNoAdsActive())
    		{
		        if(adView == null)
		        {
					adView = new AdView(this);
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"); 
					adView.setAdSize(AdSize.BANNER);
			        
			        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAd);
			        layout.addView(adView);
					
			        adView.loadAd(new AdRequest.Builder().build());
		        }
	        
		        adView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			if(adView != null)
    			{
    				adView.setVisibility(View.INVISIBLE);
    				adView.destroy();
    				adView = null;
    			}
    		}
    	} catch (Exception e) { }
    }
    
    private void InitResourcesTool()
    {
    	// The arguments are positional, so adding or removing one shifts the meaning of every
    	// later value.
    	ResourcesTool.Init(R.drawable.icon, R.drawable.downarrow, R.drawable.downarrowred, R.drawable.downarrowblue, R.drawable.downarrowlightblue, 
    			R.drawable.refugiocuidado, R.drawable.refugiolibre, R.drawable.vivaccubierto, R.drawable.vivac, R.drawable.fuente, R.drawable.accomplished,
    			R.drawable.danger, R.drawable.parking, R.drawable.camping, R.drawable.mountain, R.drawable.collado, R.drawable.mirador, R.drawable.puente, R.drawable.cruce, 
    			R.drawable.info, R.drawable.compass, R.drawable.zoom_slider, R.drawable.zoom_in, R.drawable.zoom_pointer, R.drawable.menubutton, R.drawable.camera, R.drawable.mapa,
    			R.drawable.adjustarrows, R.drawable.adjust, R.drawable.adjustsetted, R.drawable.saveadjust, R.drawable.canceladjust, R.drawable.resetadjust, R.drawable.rotate_screen, 
    			-1, -1,
    			R.drawable.poilist, R.drawable.search_poi,
    			R.string.app_name, R.string.app_cust_panel_view_altitudetxt, R.string.app_main_photo_folder, -1, -1,-1, -1, -1,
    			R.string.app_cust_panel_view_calibratingtxt, R.string.app_cust_panel_view_calibratehelptxt);
    }
}
