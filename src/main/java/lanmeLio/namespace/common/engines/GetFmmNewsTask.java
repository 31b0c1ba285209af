/*
 * Scrapes news headlines and a few named links from a web page and publishes them through static
 * fields. getHeadlinesFromWeb downloads the page and cuts out the headline block. As a side effect
 * it fills the static link strings from an embedded comment. doInBackground rewrites that block so
 * it parses as XML and turns each child element into a FmmNew. onPostExecute stores the result in
 * LastResult and posts message 0, or posts -1 when nothing was parsed. Receivers read LastResult
 * and the static strings rather than data in the message.
 */
package lanmeLio.namespace.common.engines;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lanmeLio.namespace.common.entities.fmm.FmmNew;
import lanmeLio.namespace.common.entities.fmm.FmmNewsTaskResult;
import lanmeLio.namespace.common.util.XMLfunctions;

public class GetFmmNewsTask extends AsyncTask<Void, Void, FmmNewsTaskResult> {
    private final Handler _mHandler;

    /**
     * Used both as the page to fetch and as the prefix for the relative links in each headline.
     */
    private static final String FmmUrl = "http://www.mountain-federation.example";

    public GetFmmNewsTask(Handler handler) {
        _mHandler = handler;
    }

    @Override
    protected FmmNewsTaskResult doInBackground(Void... arg0) {
        try {
            Thread.currentThread().setName("GetFmmNewsTask");

            // An empty string means the fetch failed or the headline block was missing;
            // doInBackground then returns null.
            String html = getHeadlinesFromWeb();
            if (!html.equals("")) {

                FmmNewsTaskResult res = new FmmNewsTaskResult();

                // Rewrite the headline HTML fragment so it can be parsed as XML
                html = html.replace("\t", " ").replace("\n", " ").replace("\r", " ").replace("class=\"ja-headlines-suggest_dialog jahl-horizontal\"", "").replace("style=\"visibility:visible\"", "").replace("style=\"visibility:hidden\"", "").replace("style=\"white-space:nowrap; \"", "").replace("id=\"jahl-wapper-items-jalh-modid196\"", "id=##jahl-wapper-items-jalh-modid196##").replace("<!-- HEADLINE CONTENT -->", "").replace("<!-- //HEADLINE CONTENT -->", "").replace("title=\"", "title=##").replace("\">", "##>").replace("\"  href=\"", "##  href=##").replace("\"", "").replace("##", "\"");
                // If XMLfromString returns null, res is still returned with no news, so the caller
                // gets message 0 with an empty list.
                Document doc = XMLfunctions.XMLfromString(html);
                if (doc != null) {
                    // The id is found only because the rewrite restored real quotes around it. If
                    // the element is absent, root is null and the outer catch makes the method
                    // return null.
                    Element root = doc.getElementById("jahl-wapper-items-jalh-modid196");
                    NodeList elements = root.getChildNodes();
                    // Whitespace-only text nodes pass the empty check, but they have no second
                    // child, so the inner catch skips them.
                    for (int i = 0; i < elements.getLength(); i++) {
                        Node node = elements.item(i);
                        String txt = node.getTextContent();
                        if (!txt.equals("")) {
                            try {
                                FmmNew news = new FmmNew();
                                // Id is the list position at insert time, so ids run 0..n-1 with
                                // no gaps even when entries are skipped.
                                news.Id = res.News.size();
                                news.Text = txt.trim();
                                // The child at index 1 is taken to be the anchor that carries the
                                // title and href; entries without it are skipped by the inner
                                // catch.
                                news.Description = node.getChildNodes().item(1).getAttributes().getNamedItem("title").getTextContent().replace("\n", "").trim();
                                // For example, an href of "/news/1" becomes FmmUrl + "/news/1".
                                news.Link = FmmUrl + node.getChildNodes().item(1).getAttributes().getNamedItem("href").getTextContent().replace("\n", "");
                                res.News.add(news);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return res;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shared by every instance and overwritten by each successful run; a failed run leaves the
     * previous value.
     */
    public static FmmNewsTaskResult LastResult = null;
    /**
     * Set by getHeadlinesFromWeb. Each keeps its old value when its key is absent from the page.
     */
    public static String ParteDeAccidente = "";
    public static String Formacion = "";
    public static String Altitud = "";
    public static String Facebook = "";
    public static String Twitter = "";

    @Override
    protected void onPostExecute(FmmNewsTaskResult result) {
        try {
            if (result == null) {
                _mHandler.sendEmptyMessage(-1);
                return;
            }
            System.gc();
            LastResult = result;

            // The message carries no payload; the handler reads LastResult.
            _mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
        }
    }

    private String getHeadlinesFromWeb() {
        String res = "";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Honours the JVM's proxy settings (http.proxyHost, http.proxyPort)
        httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), null));
        HttpContext localContext = new BasicHttpContext();
        HttpGet httpGet = new HttpGet(FmmUrl);
        httpGet.setHeader("Content-type", "text/html; charset=utf-8");

        try {
            HttpResponse response = httpClient.execute(httpGet, localContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String html = EntityUtils.toString(entity, HTTP.UTF_8);
                // The end marker must appear after the start marker. Otherwise substring throws a
                // runtime exception, which the catches below do not handle, and doInBackground
                // returns null.
                if (html.contains("<div style=\"white-space:nowrap; \" id=\"jahl-wapper-items-jalh-modid196\">")) {
                    res = html.substring(
                            html.indexOf("<div style=\"white-space:nowrap; \" id=\"jahl-wapper-items-jalh-modid196\">"),
                            html.indexOf("<!-- //HEADLINE CONTENT -->\r\n\t\t</div>") + "<!-- //HEADLINE CONTENT -->\r\n\t\t</div>".length()
                    );
                }

                // Extra values are embedded in an HTML comment as 'key:value' pairs
                try {
                    final String startUnserializeValues = "<!--{";
                    final String endUnserializeValues = "}-->";
                    // Only the first occurrence of each marker is used.
                    int start = html.indexOf(startUnserializeValues);
                    int end = html.indexOf(endUnserializeValues);
                    if (start > -1 && end > -1) {
                        start += startUnserializeValues.length();
                        String valsStr = html.substring(start, end);
                        // Quotes are stripped and pairs are split on commas, so a value cannot
                        // contain a comma.
                        String[] valsArr = valsStr.replace("'", "").split(",");
                        for (String v : valsArr) {
                            String[] sp = v.split(":");
                            switch (sp[0]) {
                                case "ParteDeAccidente":
                                    ParteDeAccidente = sp[1] + ":" + sp[2];
                                    break;
                                case "Formacion":
                                    Formacion = sp[1] + ":" + sp[2];
                                    break;
                                case "Altitud":
                                    Altitud = sp[1] + ":" + sp[2];
                                    break;
                                case "Facebook":
                                    Facebook = sp[1] + ":" + sp[2];
                                    break;
                                case "Twitter":
                                    Twitter = sp[1] + ":" + sp[2];
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        // Empty when there is no entity, a network error occurs or the headline block is missing;
        // the static strings may still have been updated.
        return res;
    }
}
