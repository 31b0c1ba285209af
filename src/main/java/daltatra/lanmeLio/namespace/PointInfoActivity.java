/*
 * Shows a point's web page. The URL template is filled with the name and Id from the intent extras
 * when there are any, or else from the static PoiToShow set before launch.
 */
package daltatra.lanmeLio.namespace;

import android.os.Bundle;

import lanmeLio.namespace.common.entities.PointOfInterest;

public class PointInfoActivity extends WebActivity 
{
	public static PointOfInterest PoiToShow;
	
	@Override
	public void loadUrl()
	{
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
	        webView.loadUrl(getString(R.string.app_poi_url, 
	        			extras.getString("ascentdedPoiName"), 
	        			extras.getString("ascentdedPoiId")));
		}
		else
			webView.loadUrl(getString(R.string.app_poi_url, 
							PoiToShow.Name, 
							PoiToShow.Id));
	}
}
