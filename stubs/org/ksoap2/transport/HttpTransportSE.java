/*
 * Small replacement for ksoap2-android (not served in a usable form): posts a SOAP 1.1 envelope
 * over HttpURLConnection and reads the reply into it. When the system property
 * "soap.endpoint.override" is set (e.g. "http://127.0.0.1:8089"), its scheme, host and port
 * replace those of the URL given, the path kept; unset, the URL stands.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    public static final String ENDPOINT_OVERRIDE_PROPERTY = "soap.endpoint.override";
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** Sends envelope.bodyOut with that SOAPAction and leaves the reply in envelope.bodyIn. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        envelope.bodyIn = null;
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) endpoint().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // A null action becomes the word null in quotes here, unlike ksoap2, which sends an
            // empty quoted action instead.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            // A fault comes with status 500 and is read like any reply; other errors may have no
            // envelope at all.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("HTTP status " + status);
            try (InputStream reply = in) {
                envelope.parse(reply);
            } catch (IOException e) {
                if (status < 400) throw e;
                throw new IOException("HTTP status " + status, e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private URL endpoint() throws IOException {
        URL target = new URL(url);
        String override = System.getProperty(ENDPOINT_OVERRIDE_PROPERTY);
        if (override == null || override.isEmpty()) return target;
        return new URL(new URL(override), target.getFile());
    }
}
