/*
 * Lists the paths of the photos in the static Images list and lets the user delete them one at a
 * time, with a banner ad unless the no-ads expansion is active. Each onResume rebuilds the list
 * from Images and finishes the activity when Images is null or empty. A confirmed delete removes
 * the file through RouteManager, drops the photo from Images and rebuilds the list. Images must be
 * set before this activity starts.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;
import daltatra.lanmeLio.namespace.mvp.views.adapters.ImageAdapter;

public class RouteImagesActivity extends BaseActivity  {
	
	/**
	 * Deletes remove entries from this same static list.
	 */
	public static List<Photo> Images;
	private AdView adView;
	/**
	 * Keeps a second tap from opening another confirm dialog while one is already showing.
	 */
	private boolean dialogIsOpen = false;
	private ImageAdapter adapter;
	private ListView imageList;
	/**
	 * Row whose delete is pending; the dialog's yes button reads the photo path from this view's
	 * ViewHolder tag.
	 */
	private View deleteView = null; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.routeimages_activity);
        Metrics.PACKAGE = "lanmelio.namespace.daltatra";
		CreateAds();
		System.gc();
    }
    
    private void ReloadImages() {	
		if(Images == null) {
			finish();
			return;
		}
		if(Images.size() < 1) {
			finish();
			return;
		}
		// Paths are copied in list order, so row i of the adapter shows Images.get(i); three
		// photos give a three-entry array.
		String[] urls = new String[Images.size()];	
		int i = 0;
		for(Photo p: Images) {
			urls[i] = p.Path;
			i++;
		}
		imageList = (ListView) findViewById(R.id.photoGallery);
        imageList.setBackgroundColor(Color.TRANSPARENT);
        imageList.setCacheColorHint(Color.TRANSPARENT);
        
       	// A new adapter replaces the old one on each reload, so after a delete the list shows the
       	// shortened Images.
       	adapter = new ImageAdapter(this, urls);
        imageList.setAdapter(adapter);
    }
    
    private void removeImage(String path) {
    	Photo toRemove = null;
    	// Only the first photo with an equal path is removed; any later duplicates stay.
    	for(Photo p: Images) {
    		if(p.Path.equals(path)) {
    			toRemove = p;
    			break;
    		}
    	}
    	if(toRemove != null) {
    		Images.remove(toRemove);
    	}
    }
    
    @Override
	public void onResume() {  		
    	super.onResume();
    	try {
    		ReloadImages();
            if (adView != null) {
            	adView.resume();
            }
    	}
		catch(Exception e) {
			lanmeLio.namespace.common.util.Log.e("Error on onResume, err: " + e.getMessage());
		}
	}
    
    @Override
	public void onDestroy() {
    	// adapter and imageList are set only in ReloadImages, which leaves them null when there
    	// were no images to show.
    	if (adapter != null) {
    		// Stops the adapter's image loader thread before detaching the adapter from the list.
    		adapter.imageLoader.stopThread();
    		imageList.setAdapter(null);
    	}
    	if (adView != null) {
			adView.destroy();
		}
    	super.onDestroy();
    }
    
    /**
     * Expects a row view whose tag is an ImageAdapter.ViewHolder.
     */
    public void ShowConfirmDelete(View v) {
    	if(!dialogIsOpen) {
    		this.deleteView = v;
	    	new AlertDialog.Builder(this)
			    .setIcon(R.drawable.icon)
			    .setTitle(getString(R.string.routes_images_activity_confirmdelete_title))
			    .setMessage(getString(R.string.routes_images_activity_confirmdelete_msg))
			    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	 // The media scan broadcast is sent only when the file removal reports
			        	 // success, but the photo leaves the list either way.
			        	 if(RouteManager.GetInstance().RemoveRoutePhoto(((ImageAdapter.ViewHolder) deleteView.getTag()).path)) {
			 		    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , Uri.parse(((ImageAdapter.ViewHolder) deleteView.getTag()).path)));
			        	 }
				    	removeImage(((ImageAdapter.ViewHolder) deleteView.getTag()).path);
				    	// Deleting the last photo makes this reload finish the activity, because
				    	// ReloadImages finishes on an empty list.
				    	ReloadImages();
				    	dialogIsOpen = false;
			        }
			    })
			    .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialogIsOpen = false;
			        }
			    })
			    .show();
    	}
    }
    
    @Override
	public void onPause()  {
    	 if (adView != null) {
    		 adView.pause();
    	 }
    	super.onPause();
	}
    
	private void CreateAds() {
		 try {
			 // With ads allowed, the banner is created once and reused on later calls; with no-ads
			 // active, any existing banner is hidden, destroyed and cleared.
			 boolean remNoAds = ExpansionsManager.getInstance(null).isNoAdsActive();
			 if(!remNoAds) {
				 if(adView == null) {
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.BANNER);
				LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayoutAd);
				adLayout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				 }
			  	adView.setVisibility(View.VISIBLE);
			 }
			 else {				 
				 if(adView != null) {
					 adView.setVisibility(View.INVISIBLE);
					 adView.destroy();
					 adView = null;
				 }
			 }
		 }
		 catch(Exception e) { }
    }
}
