/*
 * Sends POST requests through HttpURLConnection and makes at most three attempts. After the third
 * failure, the last error is wrapped in a RequestException. Each attempt opens a fresh connection
 * with fixed timeouts and, for https, a TLS factory built once per client. It then adds the
 * caller's headers, writes the body, and accepts only 2xx statuses. Success bodies are read
 * through a pooled read buffer and output stream that share one ByteArrayPool, then decoded as
 * UTF-8 and logged along with traffic sizes.
 */
package com.veltevio.sdkf.network;

import com.veltevio.sdkf.cache.ByteArrayPool;
import com.veltevio.sdkf.cache.HttpClient;
import com.veltevio.sdkf.cache.PooledByteArrayOutputStream;
import com.veltevio.sdkf.cache.RequestException;
import com.veltevio.sdkf.cache.Response;
import com.veltevio.sdkf.log.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class UrlHttpClient implements HttpClient {

    /**
     * Built once per client and null if TLS setup fails; https connections then keep the
     * platform's default factory.
     */
    private final SSLSocketFactory sslSocketFactory = createSslSocketFactory();
    /**
     * Keeps at most 4096 bytes of released arrays in total, and arrays larger than that are never
     * kept.
     */
    private final ByteArrayPool bufferPool = new ByteArrayPool(DEFAULT_POOL_SIZE);


    private SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Throwable t) {
            return null; // returns null if fail
        }
    }

    @Override
    public Response execute(String url, Map headers, byte[] content) throws RequestException {
        // The counter rises before each try. Failures on tries 1 and 2 are logged and loop, while
        // a failure on try 3 is rethrown, so at most three requests go out.
        int retryCount = 0;
        do {
            retryCount++;
            if(retryCount > 1) {
                Logger.logWarn("[Network] retry count: " + retryCount);
            }
            Response response = new Response();
            HttpURLConnection connection = null;
            try {
                connection = openConnection(url);
                addRequestHeaders(connection, headers);
                writeRequestBody(connection, content);
                int status = connection.getResponseCode();
                Logger.logInfo("[Network] Response status code: " + status);
                response.setStatusCode(status);

                // A non-2xx status becomes an IOException so it takes the same retry path; a 500
                // on the third try surfaces as RequestException("IOException").
                if (status >= HttpURLConnection.HTTP_OK && status <= 299) {
                    byte[] body = readResponseBody(connection);
                    response.setBody(new String(body, "UTF-8"));
                    Logger.logInfo("[Network] Response body: " + response.getBody());
                    // trafffic statistics
                    int request = content != null ? content.length : 0;
                    // getContentLength is -1 when the length is unknown, so the logged size falls
                    // back to the decoded body re-encoded in the platform charset; it is only used
                    // for logging.
                    int length = connection.getContentLength();
                    if(length <= 0) {
                        length = response.getBody() != null ? response.getBody().getBytes().length : 0;
                    }
                    Logger.logInfo("[Network] Traffic statistics, req: " + formatBytes(request) + ", resp: " + formatBytes(length));

                    return response;
                } else {
                    throw new IOException("statusCode == " + status);
                }

            } catch (SocketTimeoutException timeoutException) {
                // This branch must come before the IOException one, because SocketTimeoutException
                // is a subclass of it; only the wrapped message differs.
                Logger.logError("[Network] TimeoutException");
                if (retryCount >= 3) {
                    Logger.logError("[Network] retry failed, retry count: " + retryCount);
                    throw new RequestException("TimeoutException", timeoutException);
                }
            } catch (IOException ioException) {
                Logger.logError("[Network] IOException");
                if (retryCount >= 3) {
                    Logger.logError("[Network] retry failed, retry count: " + retryCount);
                    throw new RequestException("IOException", ioException);
                }
            } catch (Throwable t) {
                // Covers runtime failures too, such as a null headers map, under the same
                // three-try rule.
                Logger.logError("[Network] Exception: " + t.getMessage());
                if (retryCount >= 3) {
                    Logger.logError("[Network] retry failed, retry count: " + retryCount);
                    throw new RequestException("Throwable", t);
                }
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }

        } while (true);
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL uri = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        // One 20-second value bounds both connecting and each read; exceeding either raises
        // SocketTimeoutException.
        int timeout = DEFAULT_CONNECTION_TIMEOUT;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if ("https".equals(uri.getProtocol()) && sslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }

        return connection;
    }

    private void addRequestHeaders(HttpURLConnection connection, Map headers) {
        // Keys and values must be Strings; otherwise the implicit casts throw ClassCastException,
        // which execute handles like any other failure.
        for (Map.Entry<String, String> entry:((Set<Map.Entry<String, String>>)headers.entrySet())) {
            String key = entry.getKey();
            String value = entry.getValue();

            connection.addRequestProperty(key, value);
        }
    }

    private void writeRequestBody(HttpURLConnection connection, byte[] content) throws IOException {
        // write request body
        connection.setDoOutput(true);
        DataOutputStream out = null;
        try {
            // Opening the output stream sends the request, so this must come before
            // getResponseCode. A null content throws NullPointerException, which ends up in
            // execute's Throwable branch.
            out = new DataOutputStream(connection.getOutputStream());
            out.write(content);
        } catch (IOException ioex) {
            Logger.logError("[Network] write request body fail.");
            throw ioex;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private byte[] readResponseBody(HttpURLConnection connection) throws IOException {
        byte[] body = null;
        InputStream in = null;
        // If getInputStream throws, the error stream is tried instead; when that is null too, the
        // method returns null.
        try {
            in = connection.getInputStream();
        } catch (IOException ex) {
            in = connection.getErrorStream();
        }
        if (in != null) {
            try {
                // The content length, -1 when unknown, is only a sizing hint, because the output
                // stream starts at no less than 256 bytes.
                body = readStream(in, connection.getContentLength());
            } catch (IOException e) {
                Logger.logError("[Network] read response body fail.");
                throw e;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return body;
    }

    private static final int DEFAULT_POOL_SIZE = 4096;
    private static final int DEFAULT_LENGTH = 1024;

    /*
        * Reads the contents of an InputStream into a byte[].
        * */
    private byte[] readStream(InputStream in, int estimatedSize) throws IOException {
        // Both the stream's backing array and the 1024-byte read buffer come from bufferPool, and
        // the pool may hand back larger arrays than requested.
        PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(bufferPool, estimatedSize);
        byte[] buffer = null;
        try {
            buffer = bufferPool.acquire(DEFAULT_LENGTH);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // toByteArray copies only count bytes, so the pooled arrays can go back to the pool in
            // finally.
            return bytes.toByteArray();
        } finally {
            // The read buffer is returned first and close returns the stream's array. The pool
            // then evicts the least recently released arrays once the total passes 4096 bytes.
            bufferPool.release(buffer);
            bytes.close();
        }
    }


    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;

    /**
     * Values above 1024 print as truncated whole kilobytes: 1500 gives "1 kb", while 1024 gives
     * "1024 b".
     */
    private static String formatBytes(long bytes) {
        if (bytes > 1024) {
            return ((int) (bytes / 1024.0)) + " kb";
        } else {
            return bytes + " b";
        }
    }
}
