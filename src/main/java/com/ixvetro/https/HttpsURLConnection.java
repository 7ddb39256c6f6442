package com.ixvetro.https;

import com.ixvetro.SSL.SSLParams;
import com.ixvetro.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * An HttpsURLConnection sends one HTTP/1.1 request to an https: URL over an SSL connection,
 * directly or through an HTTP proxy tunnel, and reads the whole response.
 *
 * <p>The request goes out when the connection connects (or, when doOutput is set, once the
 * body written to {@link #getOutputStream()} is complete, at {@link #getInputStream()}). The
 * response body is read whole and kept in memory, delimited by Content-Length, by chunked
 * transfer encoding or by the end of the stream.</p>
 *
 * <p>Without pipelining each connection opens its own {@link HttpsRequest} and closes it once
 * the response is read (or on {@link #disconnect()}). With pipelining, connections to the same
 * server through the same proxy, with the same SSL parameters, share one HttpsRequest while it
 * stays alive: each request is sent at once and queued, and the responses are read in the order
 * the requests were sent.</p>
 *
 * <p>There are no redirects, cookies, authentication or caching.</p>
 */
public class HttpsURLConnection extends HttpURLConnection {
    private static final int DEFAULT_PORT = 443;

    /**
     * The HttpsRequests that pipelining connections may still share, by {@link #key}.
     */
    private static final Hashtable<List<Object>, HttpsRequest> liveRequests =
            new Hashtable<List<Object>, HttpsRequest>();

    private SSLParams params;
    private String host;
    private int port;
    private String proxyHost;
    private int proxyPort;
    private boolean doPipelining;
    /**
     * Server host, port, proxy host, proxy port and SSL parameters: what a shared HttpsRequest
     * must match.
     */
    private List<Object> key;

    private volatile HttpsRequest request;
    private Map<String, List<String>> requestProperties;
    private ByteArrayOutputStream requestBody;
    private boolean sent;

    private boolean responseRead;
    private IOException failure;
    private String httpVersion;
    /**
     * Response header keys and values in the order received; entry 0 is the status line with a
     * null key.
     */
    private List<String> headerKeys = new ArrayList<String>();
    private List<String> headerValues = new ArrayList<String>();
    private byte [] body;
    private InputStream inputStream;
    private InputStream errorStream;

    /**
     * Construct a connection to the URL's server through an HTTP proxy tunnel.
     */
    public HttpsURLConnection(URL url, SSLParams params, String proxyHost, int proxyPort,
            boolean doPipelining) {
        super(url);
        this.params = params;
        this.host = url.getHost();
        this.port = (url.getPort() != -1) ? url.getPort() : DEFAULT_PORT;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.doPipelining = doPipelining;
        this.key = Arrays.<Object>asList(host, port, proxyHost, proxyPort, params);
    }

    /**
     * Construct a direct connection to the URL's server.
     */
    public HttpsURLConnection(URL url, SSLParams params, boolean doPipelining) {
        this(url, params, null, -1, doPipelining);
    }

    /**
     * Open the SSL connection (or join the shared one when pipelining). When doOutput is not
     * set the request is sent at once; otherwise it is sent with its body at getInputStream.
     */
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        // Read before connected is set: URLConnection refuses it afterwards.
        requestProperties = getRequestProperties();
        request = openRequest();
        connected = true;
        if (!doOutput) {
            try {
                sendRequest();
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }
    }

    /**
     * A buffer for the request body, sent with the request. A GET becomes a POST.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false"
                    + " - call setDoOutput(true)");
        }
        if (sent) {
            throw new ProtocolException("Cannot write output after reading input.");
        }
        if (requestBody == null) {
            if (method.equals("GET")) {
                method = "POST";
            }
            connect();
            requestBody = new ByteArrayOutputStream();
        }
        return requestBody;
    }

    /**
     * Return the response body. A status of 400 or more throws an IOException
     * (FileNotFoundException for 404 and 410); the body is then in getErrorStream().
     */
    public synchronized InputStream getInputStream() throws IOException {
        readResponseOnce();
        if (!doInput) {
            throw new ProtocolException("Cannot read from URLConnection if doInput=false"
                    + " (call setDoInput(true))");
        }
        if (responseCode >= 400) {
            if (responseCode == 404 || responseCode == 410) {
                throw new FileNotFoundException(url.toString());
            }
            throw new IOException("Server returned HTTP response code: " + responseCode
                    + " for URL: " + url);
        }
        if (inputStream == null) {
            inputStream = new ByteArrayInputStream(body);
        }
        return inputStream;
    }

    public synchronized InputStream getErrorStream() {
        if (responseRead && failure == null && responseCode >= 400) {
            if (errorStream == null) {
                errorStream = new ByteArrayInputStream(body);
            }
            return errorStream;
        }
        return null;
    }

    public String getHeaderField(int n) {
        readQuietly();
        synchronized (this) {
            return (n >= 0 && n < headerValues.size()) ? headerValues.get(n) : null;
        }
    }

    /**
     * The last value of the header named (in any case), or null.
     */
    public String getHeaderField(String name) {
        readQuietly();
        synchronized (this) {
            return field(name);
        }
    }

    /**
     * The Title-Case key of the nth header; null for n = 0, the status line.
     */
    public String getHeaderFieldKey(int n) {
        readQuietly();
        synchronized (this) {
            return (n >= 0 && n < headerKeys.size()) ? headerKeys.get(n) : null;
        }
    }

    /**
     * Close this connection's own HttpsRequest. A shared (pipelining) one is closed, and no
     * longer shared, only when no queued request still waits for its response.
     */
    public void disconnect() {
        HttpsRequest r = request;
        if (r == null) {
            return;
        }
        synchronized (r.getSendingLock()) {
            if (!doPipelining || r.getPLRequestCount() == 0) {
                r.setConnAlive(false);
                liveRequests.remove(key, r);
                r.close();
            }
        }
    }

    public boolean usingProxy() {
        HttpsRequest r = request;
        return r != null && r.usingProxy();
    }

    /**
     * A live shared HttpsRequest when pipelining, else a new one.
     */
    private HttpsRequest openRequest() throws IOException {
        if (doPipelining) {
            HttpsRequest r = liveRequests.get(key);
            if (r != null && r.isConnAlive()) {
                return r;
            }
        }
        HttpsRequest r;
        if (proxyHost != null) {
            r = new HttpsRequest(host, port, params, 1, proxyHost, proxyPort,
                    "Host: " + host + ":" + port + "\r\n");
        } else {
            r = new HttpsRequest(host, port, params, 1, null, -1, null);
        }
        if (doPipelining) {
            r.setDoingPipeline(true);
            r.setConnAlive(true);
            liveRequests.put(key, r);
        }
        return r;
    }

    /**
     * Send the request line, headers and body, queueing this connection in the same step so
     * that the queue keeps the order of the requests on the wire.
     */
    private void sendRequest() throws IOException {
        byte [] content = (requestBody != null) ? requestBody.toByteArray() : null;
        String headers = requestHeaders(content);
        while (true) {
            HttpsRequest r = request;
            synchronized (r.getSendingLock()) {
                if (!doPipelining || r.isConnAlive()) {
                    r.addPLRequest(this);
                    try {
                        r.setHeaders(headers);
                        r.setContent(content);
                        r.sendHeaders(false);
                        r.sendBody();
                    } catch (IOException | RuntimeException e) {
                        r.removePLRequest(r.indexOfRequest(this));
                        r.setConnAlive(false);
                        liveRequests.remove(key, r);
                        if (r.getPLRequestCount() == 0) {
                            r.close();
                        }
                        throw e;
                    }
                    sent = true;
                    return;
                }
            }
            // The shared connection was given up after this one joined it: take another.
            request = openRequest();
        }
    }

    private String requestHeaders(byte [] content) {
        String file = url.getFile();
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(file.length() == 0 ? "/" : file)
                .append(" HTTP/1.1\r\n");
        if (!hasRequestProperty("Host")) {
            sb.append("Host: ").append(host);
            if (port != DEFAULT_PORT) {
                sb.append(':').append(port);
            }
            sb.append("\r\n");
        }
        if (!doPipelining && !hasRequestProperty("Connection")) {
            sb.append("Connection: close\r\n");
        }
        if (content != null) {
            sb.append("Content-Length: ").append(content.length).append("\r\n");
        }
        for (Map.Entry<String, List<String>> e : requestProperties.entrySet()) {
            if (e.getKey() == null
                    || (content != null && e.getKey().equalsIgnoreCase("Content-Length"))) {
                continue;
            }
            for (String value : e.getValue()) {
                sb.append(e.getKey()).append(": ").append(value == null ? "" : value)
                        .append("\r\n");
            }
        }
        return sb.append("\r\n").toString();
    }

    private boolean hasRequestProperty(String name) {
        for (String k : requestProperties.keySet()) {
            if (name.equalsIgnoreCase(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Send the request if still needed, then wait for this connection's turn and read the
     * response. Earlier queued connections are made to read theirs first (their own errors
     * stay theirs). A failure is kept and thrown again on every later call.
     */
    private synchronized void readResponseOnce() throws IOException {
        if (!responseRead && failure == null) {
            try {
                connect();
                if (!sent) {
                    sendRequest();
                }
                while (!responseRead) {
                    int index = request.indexOfRequest(this);
                    if (index < 0) {
                        throw new IOException("HTTPS request not queued");
                    } else if (index == 0) {
                        readResponse();
                    } else {
                        try {
                            request.requestGetInputStream(0);
                        } catch (IOException e) {
                            // That connection keeps its error for its own caller.
                        }
                    }
                }
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * For the header getters, which return what there is rather than throw.
     */
    private void readQuietly() {
        try {
            readResponseOnce();
        } catch (IOException e) {
            // The fields read so far, or none, are returned.
        }
    }

    /**
     * Read the status line, headers and body of this connection's response, then leave the
     * queue; the HttpsRequest is closed when it is no longer alive and nobody waits on it, or
     * at once when the read failed.
     */
    private void readResponse() throws IOException {
        boolean keepAlive = false;
        boolean failed = true;
        try {
            synchronized (request.getReceivingLock()) {
                InputStream in = request.getInputStream();
                if (in == null) {
                    throw new IOException("SSL connection not ready");
                }
                readHead(in);
                keepAlive = readBody(in);
                failed = false;
            }
        } catch (RuntimeException e) {
            throw new IOException(e.toString(), e);
        } finally {
            responseRead = true;
            HttpsRequest r = request;
            synchronized (r.getSendingLock()) {
                r.removePLRequest(r.indexOfRequest(this));
                if (!keepAlive) {
                    r.setConnAlive(false);
                    liveRequests.remove(key, r);
                }
                // After a failure the stream is out of step: later queued requests must fail
                // rather than read the rest of this response as theirs.
                if (failed || (!r.isConnAlive() && r.getPLRequestCount() == 0)) {
                    r.close();
                }
            }
        }
    }

    private void readHead(InputStream in) throws IOException {
        headerKeys.clear();
        headerValues.clear();
        String statusLine = HttpUtils.readCanonicalLine(in);
        if (statusLine == null) {
            throw new EOFException("No HTTP response from " + host);
        }
        int sp1 = statusLine.indexOf(' ');
        if (!statusLine.startsWith("HTTP/") || sp1 < 0) {
            throw new ProtocolException("Invalid HTTP response '" + statusLine + "'");
        }
        int sp2 = statusLine.indexOf(' ', sp1 + 1);
        httpVersion = statusLine.substring(0, sp1);
        try {
            responseCode = Integer.parseInt(
                    statusLine.substring(sp1 + 1, sp2 < 0 ? statusLine.length() : sp2).trim());
        } catch (NumberFormatException e) {
            throw new ProtocolException("Invalid HTTP response '" + statusLine + "'");
        }
        responseMessage = (sp2 < 0) ? null : statusLine.substring(sp2 + 1).trim();
        headerKeys.add(null);
        headerValues.add(statusLine);

        String line;
        while ((line = HttpUtils.readCanonicalLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            headerKeys.add(HttpUtils.toTitleCase(line.substring(0, colon).trim()));
            headerValues.add(line.substring(colon + 1).trim());
        }
        if (line == null) {
            throw new EOFException("HTTP response headers cut short");
        }
    }

    /**
     * Read the body into memory. Returns whether the connection can carry another request.
     */
    private boolean readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean delimited = true;
        String length = field("Content-Length");
        if (method.equals("HEAD") || responseCode == 204 || responseCode == 304
                || responseCode < 200) {
            // No body.
        } else if (hasToken(field("Transfer-Encoding"), "chunked")) {
            readChunked(in, out);
        } else if (length != null) {
            long n;
            try {
                n = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid Content-Length '" + length + "'");
            }
            readFully(in, out, n);
        } else {
            byte [] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
            delimited = false;
        }
        body = out.toByteArray();

        String connection = field("Connection");
        boolean persistent = httpVersion.equals("HTTP/1.0")
                ? hasToken(connection, "keep-alive") : !hasToken(connection, "close");
        return delimited && persistent;
    }

    private static void readChunked(InputStream in, ByteArrayOutputStream out)
    throws IOException {
        while (true) {
            String line = HttpUtils.readCanonicalLine(in);
            if (line == null) {
                throw new EOFException("Chunked HTTP body cut short");
            }
            int semi = line.indexOf(';');
            String size = (semi >= 0 ? line.substring(0, semi) : line).trim();
            long n;
            try {
                n = Long.parseLong(size, 16);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Invalid chunk size '" + line + "'");
            }
            if (n < 0) {
                throw new ProtocolException("Invalid chunk size '" + line + "'");
            }
            if (n == 0) {
                break;
            }
            readFully(in, out, n);
            // The CRLF after the chunk data.
            HttpUtils.readCanonicalLine(in);
        }
        // Trailer headers, up to the blank line, are dropped.
        String line;
        while ((line = HttpUtils.readCanonicalLine(in)) != null && line.length() > 0) {
        }
    }

    private static void readFully(InputStream in, ByteArrayOutputStream out, long n)
    throws IOException {
        byte [] buf = new byte[4096];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                throw new EOFException("HTTP body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /**
     * The last value of a response header, or null.
     */
    private String field(String name) {
        if (name == null) {
            return null;
        }
        for (int i = headerKeys.size() - 1; i > 0; i--) {
            if (name.equalsIgnoreCase(headerKeys.get(i))) {
                return headerValues.get(i);
            }
        }
        return null;
    }

    /**
     * Whether a comma-separated header value holds the token, in any case.
     */
    private static boolean hasToken(String value, String token) {
        if (value != null) {
            for (String t : value.split(",")) {
                if (t.trim().equalsIgnoreCase(token)) {
                    return true;
                }
            }
        }
        return false;
    }
}
