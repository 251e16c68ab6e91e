package com.calteto.proxy.server;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calteto.metadata.listener.StreamMetadataReceiver;
import com.calteto.proxy.server.metadata.event.IcyStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

@SuppressWarnings({"deprecation", "rawtypes"})
public class StreamServer implements Runnable {

    // Static, so it turns the verbose logging on or off for every instance at once.
    public static boolean DEBUG = false;
    private ServerSocket serverSocket;
    private Thread serverThread;
    // Zero asks the system for a free port on the first bind. After that it holds the bound port,
    // so the rebind in start asks for that same port number again.
    private int port = 0;
    private Context context;
    private boolean connected = false;
    private StreamMetadataReceiver metadataReceiver = null;
    protected HashMap<?, ?> cache;
    private StreamProxy streamProxy = null;
    private String streamUrl = null;
    // Holds the last icy-metaint value parsed and keeps it across clients; only handleRequest
    // writes it.
    int icyMetaInt = 0;
    // Only ever incremented, so end-of-stream reads add up over the whole life of this server.
    private int idleCount = 0;
    // Written by stop on the caller's thread and read by the loops on the server thread, hence
    // volatile.
    private volatile boolean running = false;

    public StreamServer(StreamMetadataReceiver metadataReceiver, StreamProxy streamProxy, Context context) {
        this.metadataReceiver = metadataReceiver;
        this.streamProxy = streamProxy;
        this.context = context;
    }

    void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    private HttpRequest readRequest(Socket client) {
        BasicHttpRequest httpRequest = null;
        StringTokenizer st;
        String method;
        String uri;
        String httpUri;

        try {
            InputStream is = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();

            if (line == null) {
                //Proxy client closed connection without a request.
                Log.i("StreamServer", "Proxy client closed connection without a request.");

            } else {
                st = new StringTokenizer(line);
                method = st.nextToken();
                uri = st.nextToken();
                if(DEBUG) Log.d("StreamServer", uri);
                httpUri = uri.substring(1);
                if(DEBUG) Log.d("StreamServer", httpUri);

                httpRequest = new BasicHttpRequest(method, httpUri);
            }

        } catch (IOException e) {
            //Error parsing request
            Log.e("StreamServer", "Error parsing request", e);
        }

        return httpRequest;
    }

    // The HTTP client's connections use ProxyConnection, so an "ICY 200 OK" status line parses as
    // HTTP 1.0. If that setup throws, a default client is used instead, which cannot parse such a
    // status line. Returns null when execute throws one of the three caught exception types.
    private HttpResponse fetchStream(String uri) {
        DefaultHttpClient httpclient;
        try {
            httpclient = new DefaultHttpClient();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(
                    new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ProxyConnManager mngr = new ProxyConnManager(
                    httpclient.getParams(), registry);
            // The new client is built with the first client's params, so only the connection
            // manager changes.
            httpclient = new DefaultHttpClient(mngr, httpclient.getParams());

        } catch (Exception e) {
            httpclient = new DefaultHttpClient();

        }

        HttpGet method = new HttpGet(uri);
        // Asks the server to interleave metadata in the body; the interval comes back in an
        // icy-metaint header.
        method.addHeader("Icy-MetaData", "1");

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "" + tManager.getDeviceId();
        String tmSerial = "" + tManager.getSimSerialNumber();
        String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The UUID's high 64 bits come from the hash of the Android ID and its low 64 from the
        // device ID hash shifted left by 32, ORed with the SIM serial hash. Values that are null
        // turn into the text "null" through the string concatenation above.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        // Stays "?" if the package lookup throws.
        String versionName = "?";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        method.setHeader("User-Agent", "MCR Android Player " + versionName + " : " + Build.MANUFACTURER + "-|-" + Build.PRODUCT + "-|-" + Build.VERSION.SDK_INT + "-|-" + deviceId);

        HttpResponse res = null;

        try {
            if(DEBUG) Log.d("StreamServer", "starting download");
            res = httpclient.execute(method);
            if(DEBUG) Log.d("StreamServer", "downloaded");
        } catch (ClientProtocolException e) {
            Log.e("StreamServer", "Error downloading", e);
        } catch (IOException e) {
            Log.e("StreamServer", "Error downloading", e);
        } catch (IllegalArgumentException e) {
            Log.e("StreamServer", "Error downloading", e);
        }

        return res;
    }

    // Serves one client: it fetches streamUrl, sniffs the body, sends the upstream status and
    // headers, then copies the body until stop, a write failure, or the idle limit. It returns
    // only when that copying ends, so run serves no other client in the meantime.
    private void handleRequest(HttpRequest request, Socket client) throws IOException {
        // The request content is not used; every client gets streamUrl. If the request is null or
        // the fetch fails, this method leaves the socket open and run closes it.
        if (request != null && streamUrl != null) {
            if(DEBUG) Log.d("StreamServer", "processing");
            HttpResponse realResponse = fetchStream(streamUrl);

            if (realResponse != null) {
                if(DEBUG) Log.d("StreamServer", "downloading...");

                //IceCast hack
                boolean isShoutCast = false;
                // Four bytes are peeked under mark so they can be pushed back; only the first
                // three are compared.
                byte head[] = new byte[4];
                BufferedInputStream bufferedIn = new BufferedInputStream(realResponse.getEntity().getContent());
                IcyStream icyStream = null;
                InputStream in = bufferedIn;
                boolean writeFailed = false;
                try {
                    bufferedIn.mark(4);
                    int len = bufferedIn.read(head, 0, 4);

                    // At least three bytes are needed to hold "ICY"; a short read leaves
                    // isShoutCast false. The non-short-circuit | and & make the test
                    // case-insensitive, so "icy" and "IcY" match as well.
                    if (len > 2) {
                        if ((head[0] == 'I' | head[0] == 'i') & (head[1] == 'C' | head[1] == 'c') & (head[2] == 'Y' | head[2] == 'y')) {
                            isShoutCast = true;
                        }
                    }
                    // Rewinds to the mark, so the peeked bytes still reach the client.
                    bufferedIn.reset();

                    Header[] headers = realResponse.getAllHeaders();

                    String icyMetaIntVal = null;
                    for (Header header : headers) {
                        if(DEBUG) Log.v(header.getName(), header.getValue());
                        // The name is matched ignoring case, and the last match wins. A non-numeric
                        // value makes parseInt throw NumberFormatException, which ends this client.
                        if (header.getName().equalsIgnoreCase("icy-metaint")) {
                            icyMetaIntVal = header.getValue();
                            icyMetaInt = Integer.parseInt(header.getValue());

                        }
                    }
                    // An "ICY" prefix takes precedence over the header. Either IcyStream gets this
                    // server's receiver and the proxy, so metadata it finds can reach
                    // StreamProxy.onMetadata. A plain stream is copied unchanged.
                    if (isShoutCast) {
                        icyStream = new IcyStream(bufferedIn);
                        icyStream.setReceiver(metadataReceiver);
                        icyStream.setProxy(streamProxy);
                        in = icyStream;
                        if(DEBUG) Log.v("isShoutCast", "yes");
                    } else if(icyMetaIntVal != null) {
                        if(DEBUG) Log.v("isIceCast", "yes");
                        icyStream = new IcyStream(bufferedIn, icyMetaIntVal);
                        icyStream.setReceiver(metadataReceiver);
                        icyStream.setProxy(streamProxy);
                        in = icyStream;
                    } else {
                        if(DEBUG) Log.v("isRegularStream", "yes");
                        in = bufferedIn;
                    }

                    // The upstream status line and every header, icy-metaint included, are passed
                    // through unchanged.
                    StatusLine sline = realResponse.getStatusLine();
                    HttpResponse response = new BasicHttpResponse(sline);
                    response.setHeaders(headers);

                    if(DEBUG) Log.d("StreamServer", "reading headers");
                    // Example: an upstream "ICY 200 OK" was parsed as version 1.0, so the client
                    // gets "HTTP/1.0 200 OK\r\n", each header as "Name: value\r\n", and a blank
                    // line.
                    StringBuilder httpString = new StringBuilder();
                    httpString.append(response.getStatusLine().toString());
                    if(DEBUG) Log.d("StreamServer", httpString.toString());
                    httpString.append("\r\n");

                    for (Header header : response.getAllHeaders()) {
                        httpString.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");

                    }

                    httpString.append("\r\n");
                    if(DEBUG) Log.d("StreamServer", "headers done");
                    // The headers are encoded with the platform default charset.
                    byte[] buffer = httpString.toString().getBytes();
                    int readBytes;
                    if(DEBUG) Log.d("StreamServer", "writing to client");
                    client.getOutputStream().write(buffer, 0, buffer.length);
                    setConnected(true);

                    // Start streaming content.
                    byte[] buff = new byte[50 * 1024];
                    while (running) {

                        readBytes = in.read(buff, 0, buff.length);

                        // After end of stream, reads keep returning -1 and the loop spins. At the
                        // 100000th such read running is cleared, which also ends the accept loop
                        // in run, so the whole server stops, not just this client.
                        if (readBytes == -1) {
                            if(DEBUG) Log.d("StreamServer", "bytes read == 0 -- times seen - " + idleCount);
                            idleCount++;
                            if (idleCount == 100000) {
                                running = false;
                            }
                        } else {
                            try {
                                // A failed write ends this client and sets writeFailed so that
                                // notifyStreamEnded is skipped.
                                client.getOutputStream().write(buff, 0, readBytes);
                            } catch (SocketException e) {
                                e.printStackTrace();
                                writeFailed = true;
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                writeFailed = true;
                                break;
                            }
                        }

                    }
                } catch (Exception e) {
                    // Other failures, such as a non-numeric icy-metaint, are logged here. The
                    // finally block still runs and reports the stream as ended.
                    Log.e("", e.getMessage(), e);

                } finally {
                    // When icyStream is used, in is the same object, so it is closed twice.
                    if (in != null) {
                        in.close();
                    }
                    if (icyStream != null) {
                        icyStream.close();
                    }
                    // run closes the same socket again in its own finally.
                    client.close();
                    // Not flushed when streaming ended because the client could not be written to
                    if (!writeFailed) {
                        // Runs after a normal end and after a caught exception; only a failed
                        // client write skips it.
                        streamProxy.notifyStreamEnded();
                    }
                }
            }
        }
    }

    // Swaps in ProxyConnOperator so every pooled connection is a ProxyConnection.
    class ProxyConnManager extends SingleClientConnManager {
        private ProxyConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
            return new ProxyConnOperator(sr);
        }
    }

    // Creates ProxyConnection objects, the step that brings in IcyLineParser.
    class ProxyConnOperator extends DefaultClientConnectionOperator {
        public ProxyConnOperator(SchemeRegistry sr) {
            super(sr);
        }

        @Override
        public OperatedClientConnection createConnection() {
            return new ProxyConnection();
        }
    }

    // Parses responses with IcyLineParser in place of the default line parser.
    class ProxyConnection extends DefaultClientConnection {
        @Override
        protected HttpMessageParser createResponseParser(final SessionInputBuffer buffer, final HttpResponseFactory responseFactory, final HttpParams params) {
            return new DefaultResponseParser(buffer, new IcyLineParser(), responseFactory, params);
        }
    }

    // Lets a status line begin with "ICY" where "HTTP/x.y" is expected, and reports it as version
    // 1.0.
    private class IcyLineParser extends BasicLineParser {
        @Override
        public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
            // Standard HTTP versions are handled by the base parser first; only a failed check
            // falls through to the ICY test.
            boolean superFound = super.hasProtocolVersion(buffer, cursor);

            if (superFound) {
                return true;
            }

            int index;
            int protolength = "ICY".length();
            if (buffer.length() < protolength) {
                return false;
            }

            // A negative cursor checks the last three characters. Zero skips leading whitespace
            // first: for "  ICY 200 OK" the index becomes 2 and "ICY" matches. Any other position
            // is checked as it stands.
            index = cursor.getPos();

            if (index < 0) {
                // end of line, no tolerance for trailing whitespace
                index = buffer.length() - protolength;

            } else if (index == 0) {
                // beginning of line, tolerate leading whitespace
                while ((index < buffer.length()) && HTTP.isWhitespace(buffer.charAt(index))) {
                    index++;
                }
            }

            boolean foundmatch;
            // Stops substring from running past the end when whitespace filled the rest of the
            // buffer.
            if (index + protolength > buffer.length()) {
                foundmatch = false;
            } else {
                foundmatch = buffer.substring(index, index + protolength).equals("ICY");
            }

            return foundmatch;
        }

        @Override
        public Header parseHeader(CharArrayBuffer buffer) {
            // Headers are left to the base parser, so icy-* headers come out as ordinary headers.
            Header dubiousHeader = super.parseHeader(buffer);

            return dubiousHeader;

        }

        @Override
        public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
            if (buffer == null) {
                throw new IllegalArgumentException("Char array buffer may not be null");
            }

            if (cursor == null) {
                throw new IllegalArgumentException("Parser cursor may not be null");
            }

            int protolength = "ICY".length();
            int indexFrom = cursor.getPos();
            int indexTo = cursor.getUpperBound();

            skipWhitespace(buffer, cursor);
            int index = cursor.getPos();

            // After whitespace there must be room for "ICY" plus four more characters. For "ICY
            // 200 OK" at index 0, 0+3+4=7 is at most 10, so parsing goes on; a bare "ICY" throws
            // ParseException.
            if (index + protolength + 4 > indexTo) {
                throw new ParseException("Not a valid protocol version: " + buffer.substring(indexFrom, indexTo));
            }

            ProtocolVersion ver;

            // Non-ICY text goes to the base parser, with the cursor already past the whitespace.
            if (!buffer.substring(index, index + protolength).equals("ICY")) {
                ver = super.parseProtocolVersion(buffer, cursor);


            } else {
                // Moves the cursor just past "ICY" so status-code parsing starts at the following
                // space.
                cursor.updatePos(index + protolength);
                ver = createProtocolVersion(1, 0);
            }

            return ver;
        }
    }

    private void setConnected(boolean b) {
        connected = b;
    }

    public int getPort() {
        return port;
    }

    public void bindSocket() {
        try {
            connected = false;
            cache = new HashMap<>();
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 2}));
            // accept wakes every 5000 ms; run uses each timeout to call notifyStreamEnded.
            serverSocket.setSoTimeout(5000);
            // Reads back the port the system picked when the field was zero, for StreamProxy to
            // put in its URL.
            port = serverSocket.getLocalPort();
            if(DEBUG) Log.d("StreamServer", "port " + port + " obtained");
        } catch (UnknownHostException e) {
            Log.e("StreamServer", "Error initializing server", e);
        } catch (IOException e) {
            Log.e("StreamServer", "Error initializing server", e);
        }
    }

    // A second start on a running server stops it and binds again on the same port number before a
    // new thread is made.
    public void start() {
        if (running) {
            stop();    // stop existing thread
            bindSocket(); // rebind socket, so we start with new cache
        }

        if (serverSocket == null) {
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
        }

        running = true;
        serverThread = new Thread(this);
        serverThread.start();
    }

    // Clearing running first makes both loops exit. Closing the socket unblocks accept. The join
    // waits at most 5000 ms, so the old thread may still be running when stop returns. The
    // never-started check comes after the socket is closed.
    public void stop() {
        running = false;
        connected = false;
        setConnected(false);

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }

        if (serverThread == null) {
            throw new IllegalStateException("Cannot stop proxy; it has not been started.");
        }

        // Interrupts the server thread before waiting on it in join.
        serverThread.interrupt();

        try {
            serverThread.join(5000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Each client is handled to the end before the next accept. A SocketTimeoutException here
    // comes from the idle accept and triggers notifyStreamEnded.
    @Override
    public void run() {
        if(DEBUG) Log.d("StreamServer", "running");

        Socket client = null;
        while (running) {
            try {
                try {
                    // Blocks for at most the 5000 ms socket timeout set in bindSocket.
                    client = serverSocket.accept();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (client == null) {
                    continue;
                }

                if(DEBUG) Log.d("StreamServer", "client connected");

                // A null request still reaches handleRequest, which does nothing with it, and the
                // finally below closes the socket.
                HttpRequest request = readRequest(client);

                try {
                    handleRequest(request, client);
                } catch (SocketException ignore) {
                } finally {
                    // Closes the client on every path, including the SocketException that is
                    // ignored above.
                    client.close();
                }

            } catch (SocketTimeoutException e) {
                streamProxy.notifyStreamEnded();

            } catch (IOException e) {
                // Other I/O errors are logged and the loop goes on accepting while running is set.
                Log.e("StreamServer", "Error connecting to client", e);
            }
        }

        // Reached once running is false, whether through stop or the idle limit in handleRequest.
        Log.d("StreamServer", "Proxy interrupted. Shutting down.");
    }
}
