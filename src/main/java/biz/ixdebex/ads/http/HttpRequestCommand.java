/*
 * Performs an HTTP GET of url on the worker thread supplied by AsyncCommand and keeps the response
 * body as a UTF-8 string. Call setUrl, and optionally setUseHttpClient, before execute. The
 * request goes through Apache HttpClient with a TLS socket factory or through HttpURLConnection.
 * Both paths hand the response stream to readStream, which fills responseBody or sets errorCode
 * and errorMessage. Unless cancelled, onRequestFinished then runs on the worker thread, before
 * AsyncCommand posts the completion callback.
 */
package biz.ixdebex.ads.http;

import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.util.Logger2;
import biz.ixdebex.ads.util.TlsSocketFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestCommand extends AsyncCommand {
    /**
     * False by default, which selects the HttpURLConnection path.
     */
    private boolean useHttpClient;
    protected String url;

    /**
     * Stays null if the request fails, or if the HttpURLConnection path gets a status other than
     * 200.
     */
    private String responseBody;

    /**
     * Hook for subclasses. It runs on the worker thread before notifyCompleted is posted, so it
     * can parse responseBody and call setData.
     */
    protected void onRequestFinished() {

    }

    /**
     * Copies the stream in 1024-byte chunks until read returns 0 or -1 or the command is
     * cancelled, then decodes the bytes as UTF-8. After a cancel in mid-read, the bytes read so
     * far still become responseBody.
     */
    private void readStream(InputStream inputStream) {
        BufferedOutputStream bufferedOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // a failing read reports 500, any other failure -100
        int failureCode = -100;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
            byte[] buff = new byte[1024];
            int len;
            while (!cancelled) {
                // Switched around each read so the catch can tell a failed read (500) from a
                // failure while buffering or decoding (-100).
                failureCode = 500;
                len = inputStream.read(buff);
                failureCode = -100;
                if (len <= 0) {
                    break;
                }
                bufferedOutputStream.write(buff, 0, len);
            }
            // Flushes the buffered bytes into the byte array before toString reads it; without
            // this, bytes still held in the buffer would be missing. The second close in finally
            // has no further effect.
            bufferedOutputStream.close();
            responseBody = byteArrayOutputStream.toString("UTF-8");

        } catch (Throwable e) {
            // For example, an IOException from read leaves failureCode at 500, while an encoding
            // error from toString leaves -100. responseBody keeps whatever value it had before.
            errorCode = failureCode;
            errorMessage = e.getMessage();

        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }


    public final void setUseHttpClient(boolean useHttpClient) {
        this.useHttpClient = useHttpClient;
    }

    public final void performRequest() {
        Logger2.log("PromoSdk", "HTTP Request : " + url);

        if (useHttpClient) {
            InputStream in = null;
            try {
                SchemeRegistry schemeRegistry = new SchemeRegistry();

                // Registers plain sockets on port 80 and TlsSocketFactory on 443, so url may use
                // either scheme.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));

                HttpParams httpParams = new BasicHttpParams();
                // Allows one connection in total and one per route. A new client is built on every
                // call, so the limit covers this request only.
                httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
                httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                        new ConnPerRouteBean(1));

                httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "utf8");

                // Sets null credentials for AdDeviceInfo.host on any port, so no authentication is
                // sent to that host.
                AuthScope authScope = new AuthScope(AdDeviceInfo.host, -1);

                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

                credentialsProvider.setCredentials(authScope, null);

                ClientConnectionManager connMgr =
                        new ThreadSafeClientConnManager(httpParams, schemeRegistry);

                HttpContext httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);

                HttpClient httpClient = new DefaultHttpClient(connMgr, httpParams);

                HttpGet httpGet = new HttpGet(url);

                // This path does not check the status code, so the body of an error response is
                // read like any other.
                HttpResponse resp = httpClient.execute(httpGet, httpContext);
                HttpEntity entity = resp.getEntity();

                // Buffers the whole entity in memory before readStream reads it.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

                in = bufferedEntity.getContent();

                readStream(in);

            } catch (Exception e) {
                // Failures while connecting or opening the stream report 500 with the exception's
                // text. readStream catches its own errors and does not throw to here.
                errorCode = 500;
                errorMessage = e.toString();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                // Sets a 10-second connect timeout; no read timeout is set.
                connection.setConnectTimeout(10000);
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                Logger2.log("PromoSdk", "HTTP Response : " + responseCode);

                // Any status other than 200, including other 2xx codes, is reported as error 500
                // with the real status in the message, e.g. "HTTP Error : 404".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    readStream(inputStream);
                } else {
                    errorCode = 500;
                    errorMessage = "HTTP Error : " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = 500;
                errorMessage = e.toString();

            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Checked again here so onRequestFinished does not run for a cancelled command.
        if (!cancelled) {
            onRequestFinished();
        }
    }

    public final String getResponseBody() {
        return responseBody;
    }

    /**
     * Only calls AsyncCommand.execute.
     */
    @Override
    public void execute() {
        super.execute();
    }
}
