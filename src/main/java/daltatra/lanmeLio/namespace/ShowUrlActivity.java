/*
 * Loads whatever address the static URL field holds into the inherited web view.
 */
package daltatra.lanmeLio.namespace;

public class ShowUrlActivity extends WebActivity {

    public static String URL = "";

    @Override
    public void loadUrl() {

        webView.loadUrl(URL);

    }

}
