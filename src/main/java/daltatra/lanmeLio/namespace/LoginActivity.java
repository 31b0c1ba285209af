/*
 * Opens WebActivity on the login URL from string resources and sets FinishOnLogin; back closes
 * this activity outright.
 */
package daltatra.lanmeLio.namespace;

import android.os.Bundle;
import android.view.KeyEvent;

public class LoginActivity extends WebActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FinishOnLogin=true;
	}
	
	@Override
	public void loadUrl()
	{
		webView.loadUrl(getString(R.string.app_login_url));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back is handled here and never reaches WebActivity's own key handling.
	    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        return true;
    	}
        return super.onKeyDown(keyCode, event);
	}
}
