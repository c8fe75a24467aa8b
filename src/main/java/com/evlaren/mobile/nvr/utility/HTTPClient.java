/*
 * Wraps the Apache HTTP client for authenticated GET and POST calls to a server, with each call
 * building its own DefaultHttpClient that offers the given username and password to any auth scope
 * and shutting its connection manager down when finished. HTTPGetDownload streams a 200 reply into
 * a temporary file named by MainActivity, reporting progress after each chunk and stopping when
 * the activity asks. HTTPGet and HTTPPost retry with a pause between attempts and return the whole
 * body of the first 200 reply, or null once every attempt fails. The short overloads fill in the
 * defaults, and no state is kept between calls.
 */
package com.evlaren.mobile.nvr.utility;

import com.evlaren.mobile.nvr.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPClient {
    static public boolean HTTPGetDownload ( MainActivity TargetActivity,
                                            String szTargetURL, String szID, String szPassword ) {
        // Uses a 5000 ms connect timeout.
        return HTTPGetDownload( TargetActivity, szTargetURL, szID, szPassword, 5000 );
    }

    /**
     * Streams the body to TargetActivity.GenTempFilePathName() and returns true only for a 200
     * response whose byte count equals the reported Content-Length, or that is read to its end
     * when no length is reported. Any other status or an IOException gives false.
     */
    static public boolean HTTPGetDownload ( MainActivity TargetActivity,
                                   String szTargetURL, String szID, String szPassword,
                                             int nConnectTimeout ) {
        boolean bSucceed = false, bCancel = false;
        DefaultHttpClient HTTPClient = null;
        FileOutputStream fosStream = null;
        try {
            HttpGet GetConn = new HttpGet(szTargetURL);
            HttpParams Parameters = new BasicHttpParams();
            // Only the connect timeout is set here; unlike HTTPGet and HTTPPost, no socket read
            // timeout is given for the download.
            HttpConnectionParams.setConnectionTimeout(Parameters, nConnectTimeout);
            HTTPClient = new DefaultHttpClient(Parameters);
            HTTPClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(szID, szPassword));
            HttpResponse Response = HTTPClient.execute(GetConn);
            int nStatusCode = Response.getStatusLine().getStatusCode();
            if( nStatusCode == HttpURLConnection.HTTP_OK ) {
                // The library reports -1 when the reply carries no Content-Length, which the
                // success test below relies on.
                long nFileTotalLen = Response.getEntity().getContentLength();
                long nFileDownloadLen = 0;
                InputStream isStream = Response.getEntity().getContent();
                // Each read fills at most 8192 bytes, so progress is reported once per read; a
                // 20000-byte body takes at least three reads.
                byte[] pBuffer = new byte[8192];
                int nCount;
                // The file is opened only after a 200 status, so any other status writes nothing
                // to disk.
                fosStream = new FileOutputStream(TargetActivity.GenTempFilePathName());
                do {
                    nCount = isStream.read(pBuffer);
                    if( nCount == -1 )
                        break;
                    fosStream.write(pBuffer, 0, nCount);
                    nFileDownloadLen += nCount;
                    // A true return from the activity is a cancel request; the chunk just read has
                    // already been written, so the file keeps everything received so far.
                    bCancel = TargetActivity.UpdateEventDownloadProgress(nFileDownloadLen, nFileTotalLen);
                } while (!bCancel);
                if( !bCancel ) {
                    fosStream.close();
                    isStream.close();
                }
                // A cancelled transfer normally ends short of the total, so it reports false.
                // Without a Content-Length (-1, as with a chunked reply) a transfer read to its
                // end counts as complete.
                if( nFileTotalLen == nFileDownloadLen || ( nFileTotalLen < 0 && !bCancel ) )
                    bSucceed = true;
            }
        }
        catch( IOException e ) {
            // Connection failures, timeouts and file write errors all land here and leave bSucceed
            // false.
            e.printStackTrace();
        }
        finally {
            // A cancel or an error leaves the streams open above: close the file, and shut the
            // connection without reading the rest.
            try {
                if( fosStream != null )
                    fosStream.close();
            }
            catch( IOException e ) {
            }
            if( HTTPClient != null )
                HTTPClient.getConnectionManager().shutdown();
        }
        return bSucceed;
    }

    static public byte[] HTTPGet ( String szTargetCGI, String szID, String szPassword ) {
        // Defaults are three attempts, a 500 ms pause, a 5000 ms connect timeout and a 30000 ms
        // read timeout.
        return HTTPGet( szTargetCGI, szID, szPassword, 3, 500, 5000, 30000 );
    }

    static public byte[] HTTPGet ( String szTargetCGI, String szID, String szPassword,
                                   int nRetry, int nRetrySleepMilliSec,
                                   int nConnectTimeoutMilliSec, int nSocketTimeoutMilliSec ) {
        // With nRetry of zero or less no request is made and null is returned.
        for( int i=0; i<nRetry; i++ ) {
            DefaultHttpClient HTTPClient = null;
            try {
                HttpGet GetConn = new HttpGet(szTargetCGI);
                HttpParams Parameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(Parameters, nConnectTimeoutMilliSec);
                HttpConnectionParams.setSoTimeout(Parameters, nSocketTimeoutMilliSec);
                HTTPClient = new DefaultHttpClient(Parameters);
                HTTPClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(szID, szPassword));
                HttpResponse Response = HTTPClient.execute(GetConn);
                int nStatusCode = Response.getStatusLine().getStatusCode();
                // A non-200 status throws nothing; it falls through to the pause and the next
                // attempt. The body is copied out by toByteArray before the finally block shuts
                // the connection down, so the returned array stays usable.
                if( nStatusCode == HttpURLConnection.HTTP_OK )
                    return EntityUtils.toByteArray(Response.getEntity());
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
            finally {
                // Each attempt's client is shut down, so a refused reply does not hold its
                // connection open across the retries.
                if( HTTPClient != null )
                    HTTPClient.getConnectionManager().shutdown();
            }
            try {
                // The pause also follows the last failed attempt, so with the defaults a call that
                // fails every time spends an extra 1500 ms asleep.
                Thread.sleep(nRetrySleepMilliSec, 0);
            }
            catch (InterruptedException e) {
                // An interrupt is only printed; the loop carries on with the next attempt.
                e.printStackTrace();
            }
        }
        return null;
    }

    static public byte[] HTTPPost ( String szTargetCGI, String szParam, String szID, String szPassword ) {
        // The single parameter becomes a form field with an empty value, so the encoded body is
        // the URL-encoded name followed by "=".
        List<BasicNameValuePair> PostData = new ArrayList<>();
        PostData.add(new BasicNameValuePair( szParam, "" ));
        return HTTPPost( szTargetCGI, PostData, szID, szPassword, 3, 500, 5000, 30000 );
    }

    static public byte[] HTTPPost ( String szTargetCGI, List<BasicNameValuePair> PostParams,
                                    String szID, String szPassword ) {
        return HTTPPost( szTargetCGI, PostParams, szID, szPassword, 3, 500, 5000, 30000 );
    }

    static public byte[] HTTPPost( String szTargetCGI, List<BasicNameValuePair> PostParams,
                                   String szID, String szPassword,
                                   int nRetry, int nRetrySleepMilliSec,
                                   int nConnectTimeout, int nSocketTimeout ) {
        for( int i=0; i<nRetry; i++ ) {
            DefaultHttpClient HTTPClient = null;
            try {
                HttpPost PostConn = new HttpPost(szTargetCGI);
                // The form entity is rebuilt on every attempt and encoded as UTF-8, so a retry
                // sends the same body again.
                PostConn.setEntity(new UrlEncodedFormEntity(PostParams, HTTP.UTF_8));
                HttpParams Parameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(Parameters, nConnectTimeout);
                HttpConnectionParams.setSoTimeout(Parameters, nSocketTimeout);
                HTTPClient = new DefaultHttpClient(Parameters);
                HTTPClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(szID, szPassword));
                HttpResponse Response = HTTPClient.execute(PostConn);
                int nStatusCode = Response.getStatusLine().getStatusCode();
                // As in HTTPGet, a non-200 reply is retried and the body is read into memory
                // before the client shuts down.
                if( nStatusCode == HttpURLConnection.HTTP_OK )
                    return EntityUtils.toByteArray(Response.getEntity());
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
            finally {
                // Each attempt's client is shut down, so a refused reply does not hold its
                // connection open across the retries.
                if( HTTPClient != null )
                    HTTPClient.getConnectionManager().shutdown();
            }
            try {
                Thread.sleep(nRetrySleepMilliSec, 0);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
