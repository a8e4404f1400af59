/*
 * Performs one HTTP request per command on a worker thread that execute or multipartExecute
 * starts; run either keeps the body as text or streams it into the file named by setFilename. Both
 * methods post completion and progress through the inherited message methods, and
 * handleCommandMessage turns these into Fire or a progress callback. One static client, connection
 * manager and context are built by the constructor when none exists, and all instances share them.
 * A PHPSESSID cookie is captured after each successful request and re-added before each later one,
 * guarded by the class lock. Callers set the URL, headers, post body and file name before execute.
 */
package app.pattern;

import android.os.Message;
import android.util.Pair;


import app.util.FileUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.dalrino.starg.global.Constants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpCommand extends SimpleCommand implements Runnable {

    final static String TAG = "HttpCommand";

    /**
     * Codes stored in errorCode: 1002 covers request failures, non-200 statuses and stream errors,
     * and 1003 means the destination file could not be prepared.
     */
    public final int ERR_HTTP_INVALID_SIZE = 1001;
    public final int ERR_HTTP_INTERNAL_ERROR = 1002;
    public final int ERR_HTTP_FILE_ERROR = 1003;
    
    /**
     * Each download read takes at most 20480 bytes, so a 50000-byte body needs at least three
     * reads, for example 20480, 20480 and 9040 bytes.
     */
    private final int BUFFER_SIZE = 20480;
    /**
     * Both message kinds come from getCommandId() when the instance is built, and
     * handleCommandMessage tells them apart by message.what.
     */
    private final int completedMsg = getCommandId();
    private final int progressMsg = getCommandId();
    /**
     * Minimum gap in milliseconds between two progress messages.
     */
    private final long PROGRESS_NOTI_TIME = 100;
    
    protected OnHttpCommandProgressListener progressListener = null;

    protected String url = null;
    /**
     * Holds the body of a text request and stays empty for file downloads and cache hits.
     */
    protected String responseText = "";
    /**
     * All instances share this client. reset() sets it to null, and so does run after shutting
     * down a private client; the next constructor call then builds a new pooled one.
     */
    protected static DefaultHttpClient httpClient = null;
    protected Thread thread = null;
    protected HttpRequestBase httpRequest = null;
    /**
     * The shared context carries the empty credentials provider; when it is null, run executes
     * requests without a context.
     */
    protected static HttpContext httpContext;
    /**
     * Open only from execute to the end of run for a file download; being non-null is what sends
     * run into the file branch.
     */
    protected FileOutputStream oStream = null;
    /**
     * Set by cancel under this object's lock; afterwards run queues no completion and
     * handleCommandMessage drops any message already queued.
     */
    protected boolean aborted = false;
    /**
     * True only when execute or multipartExecute created a private client because the shared one
     * was missing; run then shuts that client down.
     */
    protected boolean needShutdown = false;
    protected HashMap<String, String> headers = null;
    protected String filename = null;
    protected long lastTime = 0;
    
    /**
     * When the list is non-null, execute sends a POST instead of a GET. execute casts every value
     * to String, while multipartExecute also accepts ContentBody values.
     */
    protected ArrayList<Pair<String, Object>> postBody = null;
    protected MultipartEntity multipartEntity;
    
    /**
     * Taken from the entity, which reports a negative length when the server gives none; progress
     * listeners then see that negative total.
     */
    protected long contentLength = 0;
    protected long currentSize = 0;
    
    protected static String userAgent = "";
    
    /**
     * Once cacheHit is set, it stays set, because reset() does not clear it, and later runs on the
     * same instance skip the request.
     */
    protected boolean reuseCachedFile = false;
    protected boolean cacheHit = false;
    
    // 최근에 실행되고 있으거나 가장 마지막에 실행된 요청
    static HttpCommand requestingCommand;

    /**
     * Pool created by the constructor with one connection in total and one per route.
     */
    static ClientConnectionManager clientConnectionManager;

    // 세션 쿠키
    protected static String sessionCookie;
    /**
     * The cookie's domain and path are copied so applySessionCookie can re-create it with the same
     * scope; all three fields are read and written under the class lock.
     */
    protected static String sessionCookieDomain;
    protected static String sessionCookiePath;
    
    /**
     * Starts at 200 and changes only from a received response or an HttpResponseException, so a
     * connection failure leaves it at 200.
     */
    protected int statusCode = 200;
    
    /**
     * Builds the shared client when none exists: http on port 80, https on 443, no Expect:
     * 100-continue, a 5 s connect timeout, a 10 s read timeout, and keep-alive durations taken
     * from the server's hints. A failure here is only printed, which leaves httpClient null, and
     * execute then falls back to a private client.
     */
    public HttpCommand() {
        if (httpClient == null) {
            try {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                HttpParams params = new BasicHttpParams();
                
                // A limit of one connection means commands running at the same time take turns on
                // the single pooled connection.
                params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
                params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
                params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf8");
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 10000);

                // No credentials are registered, so no user name or password is sent (HttpClient 4.5
                // refuses a null entry).
                CredentialsProvider credsProvider = new BasicCredentialsProvider();

                clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
                httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);
                httpClient = new DefaultHttpClient(clientConnectionManager, params);
                
                httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces any pairs added earlier with addPostVariable; passing null turns the request back
     * into a GET.
     */
    public void setPostBody(ArrayList<Pair<String, Object>> postBody) {
        this.postBody = postBody;
    }
    
    public String getFilename() {
        return filename;
    }

    /**
     * Creates the list on first use and always appends, so a repeated key is sent twice.
     */
    public void addPostVariable(String key, String value) {
        if (postBody == null) {
            postBody = new ArrayList<Pair<String, Object>>();
        }
        
        postBody.add(new Pair<String, Object>(key, value));
    }
    
    public void setReuseCachedFile(boolean flag) {
        reuseCachedFile = flag;
    }

    /**
     * Prepares the request on the calling thread and leaves the network work to run on a new
     * thread. With a file name set, it either reuses an existing file or creates the directory and
     * file and opens a stream. If that setup fails, it stores 1003 and posts completion without
     * starting a thread.
     */
    @Override
    public void execute() {
        // Set before any early return, so it names this command even when file setup fails.
        requestingCommand = this;

        Logger.writeLog(Logger.TAG_COMM, TAG + " URL : " + url);

        if (filename != null) {
            // The file is checked for a cache hit only when reuse is on; when reuse is off, an
            // existing file is truncated by the new output stream.
            if (reuseCachedFile && FileUtil.fileExists(filename)) {
                // 캐쉬가 존재하기 때문에 cacheHit 상태로 만들고 별도 처리없이 완료 처리 한다.
                cacheHit = true;
                
                Logger.writeLog(Logger.TAG_COMM, "Cache Hit : " + filename);
            } else {
                try {
                    FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
                    
                    File destFile = new File(filename);
                    destFile.createNewFile();

                    oStream = new FileOutputStream(destFile);
                } catch (Throwable e) {
                    oStream = null;
                    
                    errorCode = ERR_HTTP_FILE_ERROR;
                    
                    // Posts completion with no delay and returns before a thread exists, so run
                    // never executes for this command.
                    sendMessage(obtainCommandMessage(completedMsg, 0, 0), 0);
                    
                    return;
                }
            }
        }
        
        // On a cache hit no request is built, but the thread below still starts, so run reports
        // completion in the usual way.
        if (cacheHit == false) {
            // 요청 생성
            if (postBody != null) {
                int count = postBody.size();

                ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(count);

                for (int i = 0; i < count; i++) {
                    Pair<String, Object> pair = postBody.get(i);
                    
                    // Values are cast to String, so a ContentBody added through setPostBody throws
                    // ClassCastException here, on the calling thread.
                    paramList.add(new BasicNameValuePair(pair.first, (String) pair.second));

                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_COMM, "Param : " + pair.first + "-" + pair.second);
                    }
                }

                HttpPost post = new HttpPost(url);

                try {
                    // If encoding fails, only the stack trace is printed and the POST goes out
                    // without a body.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);

                    post.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                httpRequest = post;
            } else {
                httpRequest = new HttpGet(url);
            }

            // Headers from the map are added, not set; setHeader below then replaces any
            // User-Agent from the map with the static user agent when one is configured.
            if (headers != null) {
                Iterator<Map.Entry<String, String>> itor = headers.entrySet().iterator();

                while (itor.hasNext()) {
                    Map.Entry<String, String> entry = itor.next();

                    httpRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }

            if (userAgent != null && userAgent.length() > 0) {
                httpRequest.setHeader("User-Agent", userAgent);
            }

            // Fallback for a missing shared client: it has the same timeouts but default pooling.
            // It is stored in the static field, so other commands use it until run shuts it down
            // and clears the field.
            if (httpClient == null) {
                httpClient = new DefaultHttpClient();

                needShutdown = true;

                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
            }
        }

        // A new thread is started on every call, and cancel joins it.
        thread = new Thread(this);
        thread.start();
    }
    
    
    /**
     * Sends postBody as browser-compatible multipart form data: ContentBody values become parts as
     * given, and other values are cast to String and sent as UTF-8 text parts. It neither opens a
     * file nor adds the header map. With a null postBody, only the client check and the thread
     * start happen.
     */
    public void multipartExecute() {
        if (postBody != null) {
            Logger.writeLog(Logger.TAG_COMM, TAG + " URL : " + url);
            
            multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            Charset chars = Charset.forName(HTTP.UTF_8);

            String name;

            int count = postBody.size();

            for (int i = 0; i < count; i++) {
                Pair<String, Object> pair = postBody.get(i);

                name = pair.first;
                
                if (pair.second instanceof ContentBody) {
                    multipartEntity.addPart(name, (ContentBody) pair.second);
                } else {
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_COMM, "Param : " + pair.first + "-" + pair.second);
                    }
    
                    try {
                        multipartEntity.addPart(name, new StringBody((String) pair.second, chars));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            HttpPost post = new HttpPost(url);
            post.setEntity(multipartEntity);
            post.setHeader("Accept-Charset", "UTF-8");
            
            if (userAgent != null && userAgent.length() > 0) {
                post.setHeader("User-Agent", userAgent);
            }
            
            httpRequest = post;
        }

        if (httpClient == null) {
            httpClient = new DefaultHttpClient();

            needShutdown = true;

            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
        }

        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Re-adds the captured PHPSESSID cookie to the client's store before each request, so a client
     * rebuilt after reset() or a shutdown still sends the session. It runs on the worker thread
     * under the same class lock as the capture in run and as clearSessionCookie. Any failure is
     * swallowed, and the request goes out without the cookie.
     */
    void applySessionCookie() {
        synchronized (HttpCommand.class) {
            if (sessionCookie != null) {
                try {
                    CookieStore store = httpClient.getCookieStore();
                    
                    if (store != null) {
                        BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", sessionCookie);
                        
                        cookie.setDomain(sessionCookieDomain);
                        cookie.setPath(sessionCookiePath);
                        
                        store.addCookie(cookie);
                    }
                } catch (Throwable e) {
                    
                }
            }
        }
    }

    /**
     * Does nothing while httpRequest is null, as after a cache hit or a file-setup failure.
     * Otherwise it sets aborted under the lock that run also uses, aborts the request so the
     * worker's blocking I/O ends, and joins the thread, so reset() clears fields only after run
     * has finished with them.
     */
    @Override
    public void cancel() {
        if (httpRequest != null) {
            synchronized (this) {
                aborted = true;
            }
            
            httpRequest.abort();

            try {
                thread.join();
            } catch (Throwable e) {

            }
            
            reset();
            // reset() clears the flag; set again so a completion already queued is still ignored.
            aborted = true;
        }
    }

    public void setOnHttpCommandProgressListener(OnHttpCommandProgressListener listener) {
        progressListener = listener;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setUrl(String urlStr) {
        url = urlStr;
    }
    
    public String getUrl() {
        return url;
    }

    public void setHeaderMap(HashMap<String, String> headerMap) {
        headers = headerMap;
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Clears the per-request fields so the instance can be reused, including the shared static
     * httpClient, which is later replaced by a constructor call or by execute's fallback.
     * filename, postBody, cacheHit, the byte counters and statusCode keep their values.
     */
    public void reset() {
        progressListener = null;
        url = null;
        responseText = "";
        httpClient = null;
        thread = null;
        httpRequest = null;
        oStream = null;
        aborted = false;
        needShutdown = false;
        headers = null;
    }
    
    /**
     * Body of the worker thread. On a cache hit it does no network work. Otherwise it applies the
     * session cookie, sends the request into the file or into responseText, sets errorCode,
     * captures the session cookie after success, and shuts down a private client. Completion is
     * posted only if cancel has not set aborted.
     */
    public void run() {
        if (cacheHit == false) {
            applySessionCookie();
            
            if (oStream != null) {
                try {
                    HttpResponse response;
                    
                    if (httpContext == null) {
                        response = httpClient.execute(httpRequest);
                    } else {
                        response = httpClient.execute(httpRequest, httpContext);
                    }
                    
                    statusCode = response.getStatusLine().getStatusCode();
                    
                    // Only status 200 is streamed into the file. Any other status drains the body
                    // and is turned into error 1002 by the throw below, and the file created in
                    // execute stays empty.
                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        
                        contentLength = entity.getContentLength();
                        
                        InputStream stream = entity.getContent();
                        
                        byte[] data = new byte[BUFFER_SIZE];
                        
                        int size;
                        
                        currentSize = 0;
                        // lastTime is moved back by PROGRESS_NOTI_TIME so the first chunk posts
                        // progress at once: with lastTime at t-100, a read at t gives a gap of
                        // 100, which meets the limit.
                        lastTime = System.currentTimeMillis() - PROGRESS_NOTI_TIME;
                        
                        long time;
                        
                        while (true) {
                            size = stream.read(data, 0, BUFFER_SIZE);
                            
                            if (size > 0) {
                                currentSize += size;
                                
                                oStream.write(data, 0, size);
                                
                                time = System.currentTimeMillis();

                                // Later chunks post progress only after the gap is reached; reads
                                // at t, t+40 and t+110 post at t and at t+110 only.
                                if (time - lastTime >= PROGRESS_NOTI_TIME) {
                                    lastTime = time;
                                    sendMessage(obtainCommandMessage(progressMsg, 0, 0), 0);
                                }
                            } else {
                                // A read that returns 0 also ends the loop, not only the -1 that
                                // marks end of stream.
                                break;
                            }
                        }
                        
                        oStream.close();
                        
                        errorCode = ERR_SUCCESS;
                    } else {
                        // The body is read to its end so the single pooled connection is released.
                        if (response.getEntity() != null) {
                            response.getEntity().consumeContent();
                        }
                        throw new Throwable(response.getStatusLine().getReasonPhrase());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    
                    // Only ERR_SUCCESS is replaced by 1002; any other code already stored is kept.
                    if (errorCode == ERR_SUCCESS) {
                        errorCode = ERR_HTTP_INTERNAL_ERROR;
                    }

                    try {
                        oStream.close();
                    } catch (Throwable e2) {
                        
                    }
                }
                
                oStream = null;
            } else {
                // BasicResponseHandler returns the body as a string for statuses below 300 and
                // throws HttpResponseException otherwise, and the catch below takes the status
                // code from that exception.
                ResponseHandler<String> handler = new BasicResponseHandler();

                try {
                    if (httpContext == null) {
                        responseText = httpClient.execute(httpRequest, handler);
                    } else {
                        responseText = httpClient.execute(httpRequest, handler, httpContext);
                    }

                    errorCode = ERR_SUCCESS;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    
                    // The class is compared exactly, so a subclass of HttpResponseException leaves
                    // statusCode unchanged.
                    if (e.getClass().equals(HttpResponseException.class)) {
                        HttpResponseException responseException = (HttpResponseException) e;
                        
                        statusCode = responseException.getStatusCode();
                    }
                    
                    errorCode = ERR_HTTP_INTERNAL_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    
                    errorCode = ERR_HTTP_INTERNAL_ERROR;
                }
            }
            
            // Cookies are scanned only after success. The first PHPSESSID in the store is copied
            // together with its domain and path, and the loop stops there.
            if (errorCode == ERR_SUCCESS && httpClient != null) {
                try {
                    CookieStore store = httpClient.getCookieStore();

                    if (store != null) {
                        List<Cookie> cookieList = store.getCookies();

                        if (cookieList != null) {
                            int count = cookieList.size();

                            int i = 0;
                            Cookie cookie;

                            for (i = 0; i < count; i++) {
                                cookie = cookieList.get(i);

                                if (cookie.getName().equals("PHPSESSID")) {
                                    synchronized (HttpCommand.class) {
                                        sessionCookie = cookie.getValue();
                                        sessionCookieDomain = cookie.getDomain();
                                        sessionCookiePath = cookie.getPath();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    
                }
            }
            
            // Only a private client made by execute or multipartExecute is shut down; the shared
            // pooled client stays open.
            if (needShutdown) {
                httpClient.getConnectionManager().shutdown();
                // The next command then builds a new shared client instead of reusing this one.
                httpClient = null;
            }
        }
        
        // Uses the same lock as cancel: either cancel sets aborted first and no completion is
        // queued, or the message is queued and the flag makes handleCommandMessage drop it.
        synchronized (this) {
            if (!aborted) {
                sendMessage(obtainCommandMessage(completedMsg, 0, 0), 0);
            }
        }
    }

    /**
     * Once aborted, every message is ignored. A completion message calls Fire, and a progress
     * message passes contentLength and currentSize to the listener, read when the message is
     * handled, so currentSize may already be past the value it had when the message was posted.
     */
    @Override
    void handleCommandMessage(Message message) {
        if (!aborted) {
            if (message.what == completedMsg) {
                Fire();
            } else if (message.what == progressMsg) {
                if (progressListener != null) {
                    progressListener.onHttpCommandProgress(this, contentLength, currentSize);
                }
            }
        }
    }
    
    /**
     * totalSize is the entity's content length, which is negative when the server sends none.
     */
    public static interface OnHttpCommandProgressListener {
        public void onHttpCommandProgress(HttpCommand command, long totalSize, long currentSize);
    }
    
    /**
     * Forgets the captured session so later requests stop re-adding it; cookies already in the
     * client's store are not removed here.
     */
    public static void clearSessionCookie() {
        synchronized (HttpCommand.class) {
            sessionCookie = null;
            sessionCookiePath = null;
            sessionCookieDomain = null;
        }
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Static, so the value applies to every later request from any instance; a null or empty value
     * leaves the User-Agent header unset.
     */
    public static void setUserAgent(String userAgent) {
        HttpCommand.userAgent = userAgent;
    }
}
