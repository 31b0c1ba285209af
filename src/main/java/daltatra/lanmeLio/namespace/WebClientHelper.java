package daltatra.lanmeLio.namespace;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Date;

/**
 * Clase auxiliar para manejar los eventos de la carga de la página web.
 * <p>
 * En el evento {@link WebViewClient#shouldOverrideUrlLoading(WebView, String)} se asegura que siempre se añada el parámetro FromApp=true (y opcionalmente FromAppHeader=true).<br> 
 * En el evento {@link WebViewClient#onPageStarted(WebView, String, Bitmap)} se asegura que el objeto de recepción de actualizaciones sea informado.
 * <p>
 * En el evento {@link WebViewClient#onPageFinished(WebView, String)} se asegura que el objeto de recepción de actualizaciones sea informado y se emite la llamada al javascript para informar que la app se detectó.
 */
class WebClientHelper extends WebViewClient {
	
	/**
	 * All state is static and shared by every instance. Each new instance resets it and replaces
	 * the handler.
	 */
	private static Handler _handler = null;
	private static int tries = 0;
	private static boolean withoutErrors = true, IsOnHeader = false;
	public static String retryUrl = "";
	private static String currentUrl = "", backUrl = "";
	
	/**
	 * @param handler Objeto de recepción de actualizaciones
	 * @param isOnHeader Define si se está posicionado en alguna ventana del encabezado de la página o no 
	 */
	public WebClientHelper(Handler handler, boolean isOnHeader) {
		super();
		_handler = handler;
		
		tries=0;
		retryUrl = "";
		currentUrl = "";
		backUrl = "";
		withoutErrors = true;
		IsOnHeader = isOnHeader;
	}

	/**
	 * Añade el parámetro FromApp=true (y opcionalmente FromAppHeader=true) a la URL antes de cargarla.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The check ignores case so the parameter is never added twice. E.g. "a.aspx" becomes
		// "a.aspx?FromApp=true", and on the header "a.aspx?FromApp=true&FromAppHeader=true".
		if (!url.toLowerCase().contains("FromApp=true".toLowerCase())) {
			if (!url.contains("?")) url += "?FromApp=true";
			else url += "&FromApp=true";
		}
		if (IsOnHeader && !url.toLowerCase().contains("FromAppHeader=true".toLowerCase())) {			
			if (!url.contains("?")) url += "?FromAppHeader=true";
			else url += "&FromAppHeader=true";
		}    		

		// Returning true stops the WebView from loading the original URL, so only the modified one
		// is loaded.
		view.loadUrl(url);		
		view.loadUrl("javascript:onDaltaTraAppDetected()");
		
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {    		   		        
		retryUrl = url;
		// Reset on every page start so an error on an earlier page does not hide the next one.
		withoutErrors = true;

		// Handler codes: -1 page started, 0 finished without errors, -2 retrying, -3 retries used
		// up.
		if (_handler != null) _handler.sendEmptyMessage(-1);
	}

	@Override
	public void onPageFinished(WebView view, String url) { 		
		// backUrl only changes when a different URL finishes, so reloading the same page keeps the
		// previous one.
		if (!currentUrl.equals(url)) { backUrl = currentUrl; currentUrl = url; }   		
		
		if (withoutErrors) {
			tries=0; 
			view.loadUrl("javascript:onDaltaTraAppDetected()");
			if (_handler != null) _handler.sendEmptyMessage(0);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		withoutErrors = false;

		// Allows at most two reloads. tries is reset only after a page finishes without errors or
		// when a new instance is created.
		if (tries < 2) { 
			if (_handler != null) _handler.sendEmptyMessage(-2);
			tries++;
			view.loadUrl(failingUrl); 
		} else { if (_handler != null) _handler.sendEmptyMessage(-3); } 
	}
	
	
	/**
	 * Returns false when the previous page is one of these pages. An empty backUrl returns true.
	 */
	public static boolean canGoBack() {
		return !backUrl.toLowerCase().contains("login.aspx") &&
				!backUrl.toLowerCase().contains("register.aspx") &&
				!backUrl.toLowerCase().contains("loginsplitted.aspx") &&
				!backUrl.toLowerCase().contains("newroute.aspx") && 
				!backUrl.toLowerCase().contains("myaccount.aspx");
	}
	
	/**
	 * Returns how many entries were deleted. Entries are deleted when last modified more than
	 * numDays ago, so numDays 0 targets everything older than now. A directory is deleted only
	 * after its contents are gone. DAY_IN_MILLIS is a long, so the product does not overflow int.
	 */
	private static int clearCacheFolder(final File dir, final int numDays) {

        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try
            {
                for (File child:dir.listFiles())
                {
                    //first delete subdirectories recursively
                    if (child.isDirectory())
                    {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS)
                    {
                        if (child.delete())
                        {
                            deletedFiles++;
                        }
                    }
                }
            }
            // on any failure, stop and return what was deleted so far
            catch(Exception e) {}
        }
        return deletedFiles;
    }
	public static void clearCache(final Context context, final int numDays) {
        // The deleted count is discarded.
        clearCacheFolder(context.getCacheDir(), numDays);        
	}

}
