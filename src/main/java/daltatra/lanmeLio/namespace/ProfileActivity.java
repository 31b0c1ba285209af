/*
 * Loads the profile page, or the notifications page when the static ShowNotifications flag is set.
 */
package daltatra.lanmeLio.namespace;

public class ProfileActivity extends WebActivity 
{
	public static boolean ShowNotifications = false;
	
	@Override
	public void loadUrl() 
	{
		if(!ShowNotifications)
			webView.loadUrl(getString(R.string.app_profile_url));
		else
			webView.loadUrl(getString(R.string.app_notifications_url));
	}
}
