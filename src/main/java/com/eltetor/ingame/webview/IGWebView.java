/*
 * Keeps up to 16 off-screen WebViews, one per slot, and copies each rendered page into a bitmap
 * that is handed to native code. globalInit must run first: it stores the activity, the default
 * interval and the timeout, and starts the render scheduler. The public static t-methods post
 * create, load, unload and render work to the main thread. Each view reports page finish, load
 * errors, render-process loss and slow rendering back as state-flag changes keyed by slot. HTTP(S)
 * requests are fetched here so that HTML can have the WebViewEnv script injected before the
 * WebView parses it.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Each instance lives in sWebViews at its own slot index. All of its x-methods and WebViewClient
 * callbacks run on the main thread.
 */
public class IGWebView extends WebView {
    /**
     * Slot numbers passed to the static methods index sWebViews directly, so they must lie in
     * 0..15.
     */
    static final int MAX_WEBVIEWS = 16;

    // C++ code must be compiled with these *exact* values
    static final int STATE_FLAG_WEBVIEW_LOADING = (1 << 0);             // managed by C++ code: WebView is still creating
    static final int STATE_FLAG_WEBVIEW_READY = (1 << 1);              // managed by C++ code: WebView has been instantiated and will be ready to accept content after the next render event
    static final int STATE_FLAG_BITMAP_READY = (1 << 2);               // managed by C++ code: WebView Bitmap is ready for blit
    static final int STATE_FLAG_AD_LOADED = (1 << 4);                  // managed by C++ code: WebView fully loaded content
    static final int STATE_FLAG_AD_LOAD_FAILED = (1 << 8);             // managed by C++ code: webview content reported load error, can't render ad
    static final int STATE_FLAG_AD_CHANGE_DETECTED = (1 << 7);         // managed by C++ code: loaded content has indicated that ad has changed
    static final int STATE_FLAG_AD_CRASHED = (1 << 9);                 // managed by C++ code: webview crashed during rendering
    static final int STATE_FLAG_AD_KILLED = (1 << 10);                 // managed by C++ code: webview ad killed since it took too long to render
    /**
     * Passing this mask as clearFlags drops every earlier ad outcome, so exactly one of loaded,
     * failed, crashed or killed stays set afterwards.
     */
    static final int STATE_MASK_AD = (STATE_FLAG_AD_LOADED | STATE_FLAG_AD_CHANGE_DETECTED | STATE_FLAG_AD_LOAD_FAILED | STATE_FLAG_AD_CRASHED | STATE_FLAG_AD_KILLED);

    static final String TAG = "Eltetor/IGWV";

    /**
     * Set by globalInit and used by createWebView to construct views and attach them to the
     * content view.
     */
    static Activity sActivity = null;
    static IGWebView sWebViews[] = new IGWebView[MAX_WEBVIEWS];
    static TimeAnimator sTimeAnim = null;
    /**
     * Used as both the connect timeout and the read timeout for intercepted requests; globalInit
     * overwrites it.
     */
    static int sTimeout_ms = 10 * 1000;
    /**
     * Read when each IGWebView is constructed, so it must be set by globalInit before any
     * createWebView.
     */
    static int sDefaultAutoUpdateInterval_ms;
    /**
     * The slot must already hold a view. The AtomicInteger lets this be called from any thread
     * while the scheduler reads the value on the main thread.
     */
    public static void setAutoUpdateInterval(int slot, int interval_ms) {
        sWebViews[slot].autoUpdateInterval_ms.set(interval_ms);
    }

    /**
     * Minimum milliseconds between rendered frames for this view. The scheduler treats zero or a
     * negative value as never rendering on its own.
     */
    AtomicInteger autoUpdateInterval_ms = new AtomicInteger(sDefaultAutoUpdateInterval_ms);
    /**
     * Reset to 0 on every load so the first frame after a load passes the interval check at once.
     */
    long lastUpdateTime_ms = 0;

    /**
     * Called from onDraw whenever the WebView wants to repaint.
     */
    native static void onInvalidate(int slot);
    /**
     * Called from updateBitmap while holding the read bitmap's lock.
     */
    native static void onUpdateBitmap(int slot, Bitmap bitmap);
    /**
     * Called after each successful frame, once the buffers have been swapped.
     */
    native static void onRenderFrame(int slot);
    /**
     * Clears clearFlags, then sets setFlags, for the slot. Only xRenderFrame passes true for
     * rateLimit.
     */
    native static void changeState(int slot, int clearFlags, int setFlags, boolean rateLimit);
    native static void setUserAgent(String ua);

    // this Bitmap contains the last successfully rendered web-"frame"
    Bitmap mBitmapR;
    /**
     * Back buffer that xRenderFrame draws into before swapping it with mBitmapR. Both bitmaps
     * share one size and are reallocated together in resize.
     */
    Bitmap mBitmapW;
    Canvas mCanvasR;
    Canvas mCanvasW;

    /**
     * Index into sWebViews. It is set by createWebView before init and is used in every
     * changeState call.
     */
    int mSlot = 0;

    /**
     * Counter that makes each loadHTML base URL unique. It is only incremented on the main thread
     * in xLoadHTML.
     */
    static long sHTMLReqAlloc = 0;

    // prevent contentID collisions with ads not loaded through
    // this API...
    String mLastUsedContentID;
    /**
     * Once true, a later page-finished event cannot mark the content as loaded. It is set by
     * errors, crashes, unload and the slow-render kill, and cleared by each new load.
     */
    boolean mDoNotFinish = false;
    /**
     * Gate checked by xRenderFrame. Unload and the slow-render kill turn it off.
     */
    boolean mRender = true;

    /**
     * Set by onDraw and cleared by each rendered frame, so frames are only captured after the
     * WebView asks to repaint.
     */
    boolean mViewUpdated = false;
    boolean mLoaded = false;
    /**
     * The scheduler only renders a view once it has repainted after its content finished loading.
     */
    boolean mViewUpdatedPostLoad = false;

    /**
     * Counts frames across loads and is never reset. It selects the ring slot in
     * lastFrameRenderTime_ms.
     */
    int totalFramesRendered = 0;
    static final int NUM_LAST_FRAME_RENDER_TIMES = 5;
    /**
     * Ring buffer of the most recent per-frame draw durations, summed against the kill threshold.
     */
    final int[] lastFrameRenderTime_ms = new int[NUM_LAST_FRAME_RENDER_TIMES];

    public IGWebView(Context context) {
        super(context);
    }

    public IGWebView(Context context, AttributeSet set) {
        super(context, set);
    }

    public IGWebView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
    }

    static void initRenderScheduler()
    {
        // Returns early if a scheduler exists, so repeated globalInit calls still share one
        // animator.
        if (sTimeAnim != null) return;

        sTimeAnim = new TimeAnimator();
        sTimeAnim.setTimeListener(new RenderScheduler());
        // With a near-infinite duration, the animator keeps calling onTimeUpdate on every
        // animation frame until the process ends.
        sTimeAnim.setDuration(Long.MAX_VALUE);
        sTimeAnim.start();
    }

    public static void globalInit(final Activity activity, int defaultAutoUpdateInterval_ms, int timeout_ms)
    {
        sActivity = activity;
        sDefaultAutoUpdateInterval_ms = defaultAutoUpdateInterval_ms;
        sTimeout_ms = timeout_ms;
        // The animator and the probe WebView must be created on the main thread. The user agent
        // comes from a plain WebView's default settings, and an empty string is sent if that
        // fails.
        postToUIThread(new Runnable() { public void run() {
            initRenderScheduler();
            String ua = "";
            try { ua = new WebView(sActivity).getSettings().getUserAgentString(); }
            catch (Exception e) { ua = ""; }
            setUserAgent(ua);
        } });
    }

    /**
     * Runs on the main thread on every animation frame. It draws at most one slot per tick so that
     * frame capture cost stays bounded.
     */
    static class RenderScheduler implements TimeAnimator.TimeListener
    {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime)
        {
            final long ts = System.currentTimeMillis();
            // The shared cursor advances before each check, so the next tick resumes after the
            // slot that last rendered. For example, if slot 3 renders, the next tick starts
            // checking at slot 4, and slot 15 wraps to 0.
            for (int i = 0; i < MAX_WEBVIEWS; ++i)
            {
                sLastUpdatedWebViewID = (sLastUpdatedWebViewID + 1) % MAX_WEBVIEWS;
                final IGWebView view = sWebViews[sLastUpdatedWebViewID];
                if (view == null) continue;
                {
                    final int interval = view.autoUpdateInterval_ms.get();
                    if (interval > 0 && (ts - view.lastUpdateTime_ms) >= interval)
                    {
                        // The break happens only when xRenderFrame actually drew. A view that is
                        // due but not yet repainted lets the loop move on to the next slot.
                        if (view.mViewUpdatedPostLoad && view.xRenderFrame())
                            break;
                    }
                }
            }
        }
    }

    static int sLastUpdatedWebViewID = 0;

    /**
     * Copies the whole stream into memory in 4 KB chunks until read returns -1. The caller still
     * owns the stream and closes it.
     */
    static byte[] readStream(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buf = new byte[4096];

        for ( ; ; ) {
            int rd = 0;
            try { rd = is.read(buf); }
            catch (IOException e) {
                Log.e(TAG, "failed to read input stream to array:");
                throw e;
            }
            if (rd < 0) break;
            baos.write(buf, 0, rd);
        }
        return baos.toByteArray();
    }

    /**
     * Returns the value after the last charset= parameter, matched case-insensitively, with the
     * value's case kept. For example, "text/html; Charset=ISO-8859-1" gives "ISO-8859-1". It
     * returns null when no such parameter exists.
     */
    static String detectCharset(final String contentTypeHeader)
    {
        String charset = null;
        String[] values = contentTypeHeader.split(";");
        for (String value : values) {
            value = value.trim();
            if (value.toUpperCase().startsWith("CHARSET="))
                charset = value.substring("charset=".length());
        }
        return charset;
    }

    /**
     * Injects the WebViewEnv script before the first closing head tag, or else before the first
     * closing body tag. quoteReplacement keeps any $ or backslash in the script literal.
     */
    static String patchHTML(final String htmlSource)
    {
        final String overrideScript = WebViewEnv.get();
        String source = htmlSource.replaceFirst("</head", Matcher.quoteReplacement(overrideScript + "</head"));
        // An unchanged length means the pattern was not found. An empty script also leaves the
        // length unchanged and falls through to the append or prepend branch harmlessly.
        if (source.length() == htmlSource.length())
            source = htmlSource.replaceFirst("</body", Matcher.quoteReplacement(overrideScript + "</body"));
        if (source.length() == htmlSource.length())
        {
            // Neither a head nor a body end tag was found: append the script
            // to documents with a DOCTYPE, prepend it to everything else.

            if (htmlSource.contains("DOCTYPE")) {
                source = htmlSource + overrideScript;
            } else {
                source = overrideScript + htmlSource;
            }
        }
        return source;
    }

    /**
     * WebView calls must happen on the main thread, so every t-method routes its work through
     * here.
     */
    static void postToUIThread(Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    /**
     * Runs on the main thread. ts is the time the request was queued, so the first log line
     * reports queue wait time.
     */
    static void createWebView(final int slot, final long ts)
    {
        long ts0 = System.currentTimeMillis();

        IGWebView view = new IGWebView(sActivity);
        // The slot has to be assigned before init, because the callbacks installed there report
        // state using mSlot.
        view.mSlot = slot;
        long ts1 = System.currentTimeMillis();
        view.init();
        long ts2 = System.currentTimeMillis();
        // The view starts at 300x250 and is sized to the content later by resize. Attaching it to
        // the activity is what lets the WebView lay out and draw.
        sActivity.addContentView(view, new FrameLayout.LayoutParams(300, 250));
        long ts3 = System.currentTimeMillis();
        // The view is stored before READY is signalled, so a load requested in response finds it
        // in its slot.
        sWebViews[slot] = view;
        changeState(slot, STATE_FLAG_WEBVIEW_LOADING, STATE_FLAG_WEBVIEW_READY, false);
        Log.d(TAG, String.format("OpenWebView wait time: %d ms, createWebView took %d ms", ts0 - ts, ts3 - ts0));
        Log.d(TAG, String.format("OpenWebView metrics (ms): ctor=%d init=%d acv=%d", ts1-ts0, ts2-ts1, ts3-ts2));
    }

    public static void tCreateWebView(int slot)
    {
        final long ts = System.currentTimeMillis();
        postToUIThread(new Runnable() { public void run() { createWebView(slot, ts); } });
    }

    /**
     * Hands native code the current front-buffer bitmap. Locking on that bitmap stops it from
     * being swapped back and redrawn while native code reads it. The method does nothing if resize
     * has not yet run.
     */
    public static void updateBitmap(int slot)
    {
        final Bitmap bitmap = sWebViews[slot].mBitmapR;
        if (bitmap == null)
            return;
        synchronized (bitmap) {
            onUpdateBitmap(slot, bitmap);
        }
    }

    void onPageFinished(final String contentID) {
        Log.d(TAG, "onPageFinished:" + ((mDoNotFinish) ? "dnf:" : "") + contentID);
        // Only the finish event for the URL passed to loadUrl, or the base URL of
        // loadDataWithBaseURL, counts. Finish events for other URLs and finishes after an error
        // are ignored.
        if (mDoNotFinish || !contentID.equals(mLastUsedContentID)) return; // prevent injection/collision on content ID
        onLoaded();
    }

    void onLoaded()
    {
        // Clears any earlier ad outcome and sets only LOADED. invalidate then triggers an onDraw
        // so that mViewUpdatedPostLoad becomes true.
        changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOADED, false);
        mLoaded = true;
        invalidate();
    }

    void onLoadError(final String contentID) {
        // Only errors for the main content URL fail the ad. A broken subresource with a different
        // URL is ignored.
        if (!contentID.equals(mLastUsedContentID)) return;  // prevent injection/collision on content ID
        mDoNotFinish = true;
        changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOAD_FAILED, false);
    }

    void onAdCrash() {
        mDoNotFinish = true;
        changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_CRASHED, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view consumes no touch or click input.
        return false;
    }

    @Override
    public boolean performClick() {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init()
    {
        final IGWebView me = this;

        setClickable(false);
        setFocusable(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);
        WebSettings webSettings = getSettings();
        // The remaining settings turn off zoom, file access and DOM storage, and enable
        // JavaScript, which the injected script needs.
        webSettings.setUseWideViewPort(false);

        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                me.onPageFinished(url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // called for older android versions
                Log.d(TAG, "onReceivedError(old) url=" + failingUrl);
                // Every error callback passes the failing URL. onLoadError compares it with the
                // content ID, so only failures of the main document count.
                me.onLoadError(failingUrl);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // called for newer android versions
                final String url = request.getUrl().toString();
                Log.d(TAG, "onReceivedError(new) url=" + url);
                me.onLoadError(url);
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                final String url = request.getUrl().toString();
                Log.d(TAG, "onReceivedHttpError url=" + url);
                me.onLoadError(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                final String url = error.getUrl();
                Log.d(TAG, "onReceivedSslError url=" + url);
                me.onLoadError(url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the framework the app handled the render-process loss.
                // Without it the app process is terminated too.
                me.onAdCrash();
                // true means that our app did not crash with the webview.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                if (url != null) {
                    WebResourceResponse resp = shouldInterceptImpl(url);
                    if (resp != null)
                        return resp;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // The body of a POST or other method can't be sent again from here, and super would
                // fetch it through the URL-only form as a GET, so it stays with the WebView.
                if (!"GET".equals(request.getMethod())) return null;
                final WebResourceResponse resp = shouldInterceptImpl(request.getUrl().toString());
                return (resp != null) ? resp : super.shouldInterceptRequest(view, request);
            }

            WebResourceResponse shouldInterceptImpl(final String url)
            {
                // Returning null leaves the request to the WebView's own loader. The same happens
                // for non-HTTP schemes and on any exception below.
                if (url.startsWith("data:"))
                    return null; // data: is handled by the webview here.

                if (url.endsWith("/favicon.ico")) {
                    // serve an empty favicon instead of fetching it
                    InputStream is = new ByteArrayInputStream(new byte[]{});
                    // The body is zero-length whatever the declared type, so the site's icon is
                    // never fetched.
                    return new WebResourceResponse("image/png", null, is);
                }

                try {
                    URL u = new URL(url);
                    // Only http and https are fetched here. Any other scheme, such as file:, stays
                    // with the WebView and its own access settings.
                    if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https"))
                        return null;
                    URLConnection uc = u.openConnection();
                    uc.setConnectTimeout(sTimeout_ms);
                    uc.setReadTimeout(sTimeout_ms);
                    // Caching is turned off so that each load fetches fresh content.
                    uc.setUseCaches(false);
                    uc.setDefaultUseCaches(false);

                    InputStream is;
                    try {
                        is = uc.getInputStream();
                    } catch (FileNotFoundException e) {
                        // fake out a 404
                        is = new ByteArrayInputStream(new byte[0]);
                    }

                    String ct = uc.getContentType();
                    String mt = (ct != null) ? ct.split(";")[0].trim() : null;      // mime type
                    String charset = (ct != null) ? detectCharset(ct) : null;       // charset (if any)
                    String ce = uc.getContentEncoding();

                    // Only HTML is buffered, decompressed and rewritten. Any other type is
                    // streamed to the WebView unchanged.
                    if (ct != null && ct.startsWith("text/html"))
                    {
                        if (ce != null)
                        {
                            if (ce.equals("gzip"))
                            {
                                is = new GZIPInputStream(is);
                            } else
                            if (ce.equals("deflate"))
                            {
                                is = new InflaterInputStream(is, new Inflater(true)) {
                                    @Override
                                    public void close() throws IOException { super.close(); inf.end(); }
                                };
                            }
                        }
                        byte[] htmlRaw = readStream(is);
                        is.close();
                        Charset cs;
                        {
                            // Without a charset parameter, the HTML is decoded and re-encoded as
                            // UTF-8. An unknown charset name throws, and the outer catch then
                            // returns null.
                            String charsetName = (charset != null) ? charset.toUpperCase() : "UTF-8";
                            cs = Charset.forName(charsetName);
                            String html = new String(htmlRaw, cs);
                            html = patchHTML(html);
                            is = new ByteArrayInputStream(html.getBytes(charsetName));
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Map<String,String> headers = new HashMap<>();
                        // Skips the null key that holds the HTTP status line. Repeated values are
                        // joined: two Set-Cookie values a=1 and b=2 become "a=1, b=2".
                        for (Map.Entry<String,List<String>> hs : uc.getHeaderFields().entrySet())
                        {
                            if (hs.getKey() == null || hs.getValue() == null) continue;
                            // Repeated values are joined into one, as the map holds one per name.
                            for (String value : hs.getValue())
                                headers.merge(hs.getKey(), value, (a, b) -> a + ", " + b);
                        }
                        return new WebResourceResponse(mt, charset,
                                (uc instanceof HttpURLConnection) ? ((HttpURLConnection)uc).getResponseCode() : 200,
                                (uc instanceof HttpURLConnection) ? ((HttpURLConnection)uc).getResponseMessage() : "OK",
                                headers,
                                is);
                    } else {
                        // couldn't pass these important headers along... fingers crossed
                        return new WebResourceResponse(mt, charset, is);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to intercept request:");
                    e.printStackTrace();
                }

                return null;
            }
        });

        // A value of 100 sets a 100% initial scale.
        setInitialScale(100);
    }

    /**
     * The bitmaps are reallocated only when the size changes, so same-size loads reuse them.
     * BITMAP_READY is still signalled on every call.
     */
    void resize(final int width, final int height) {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        if (mBitmapR == null || mBitmapR.getWidth() != width || mBitmapR.getHeight() != height) {
            mBitmapR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvasR = new Canvas(mBitmapR);
            mBitmapW = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvasW = new Canvas(mBitmapW);
        }
        changeState(mSlot, 0, STATE_FLAG_BITMAP_READY, false);
    }

    void xLoadURL(final int width, final int height, final String contentID)
    {
        long ts0 = System.nanoTime();
        resize(width, height);
        long ts1 = System.nanoTime();
        // The URL itself serves as the content ID that page-finish and error callbacks must match.
        mLastUsedContentID = contentID;
        mDoNotFinish = false;
        mLoaded = false;
        mRender = true;
        lastUpdateTime_ms = 0;
        // The state flags were reset just above, so callbacks from the new page see the fresh ID.
        loadUrl(contentID);

        long ts2 = System.nanoTime();
        Log.i(TAG, String.format("LoadURL (main) took %.2f ms (resize=%.2f ms)",
                (ts2-ts0)/1e6, (ts1-ts0)/1e6));
    }

    public static void tLoadURL(final int slot, final int width, final int height, final String contentID) {
        postToUIThread(new Runnable() { public void run() {
            sWebViews[slot].xLoadURL(width, height, contentID);
        } });
    }

    void xLoadHTML(final int width, final int height, final String html)
    {
        long ts0 = System.nanoTime();
        String patchResult = patchHTML(html);
        long ts1 = System.nanoTime();
        resize(width, height);
        long ts2 = System.nanoTime();
        // A fresh fragment per call gives each HTML load a distinct base URL. Late callbacks from
        // an earlier load then no longer match mLastUsedContentID.
        String contentID = "https://ingame.eltetor.com/#" + (sHTMLReqAlloc++);
        mLastUsedContentID = contentID;
        mDoNotFinish = false;
        mLoaded = false;
        mRender = true;
        lastUpdateTime_ms = 0;
        loadDataWithBaseURL(contentID, patchResult, "text/html", "utf-8", null);

        long ts3 = System.nanoTime();
        Log.i(TAG, String.format("LoadHTML (main) took %.2f ms (patchHTML=%.2f ms, resize=%.2f ms)",
                (ts3-ts0)/1e6, (ts1-ts0)/1e6, (ts2-ts1)/1e6));
    }
    public static void tLoadHTML(final int slot, final int width, final int height, final String html) {
        postToUIThread(new Runnable() { public void run() {
            sWebViews[slot].xLoadHTML(width, height, html);
        } });
    }

    void xUnload()
    {
        // With mDoNotFinish set, the finish event for about:blank cannot report LOADED. With
        // mRender false, no more frames are drawn for this slot.
        mLastUsedContentID = "about:blank";
        mDoNotFinish = true;
        mLoaded = true;
        mRender = false;
        changeState(mSlot, STATE_MASK_AD, 0, false);
        loadUrl(mLastUsedContentID);
    }

    public static void tUnload(final int slot)
    {
        postToUIThread(new Runnable() { public void run() {
            sWebViews[slot].xUnload();
        } });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw is not called here, so nothing is drawn on screen. The repaint is only
        // recorded and reported, and the pixels are captured later by xRenderFrame.
        mViewUpdated = true;
        if (mLoaded)
            mViewUpdatedPostLoad = true;

        onInvalidate(mSlot);
    }

    boolean xRenderFrame()
    {
        try {
            // Returns true whenever a draw was attempted, even if it then threw. The scheduler
            // relies on this to end its tick.
            boolean canRender = mRender && mViewUpdated && mBitmapW != null;
            if (!canRender) return false;

            // Uses the rate-limited form to clear the change-detected flag on each frame.
            changeState(mSlot, STATE_FLAG_AD_CHANGE_DETECTED, 0, true);

            final long ts = System.currentTimeMillis();
            lastUpdateTime_ms = ts;

            mViewUpdated = false;
            mViewUpdatedPostLoad = false;
            synchronized (mBitmapW) {
                mCanvasW.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mCanvasW.save();
                // Shifts the canvas by the scroll offset so the visible area lands at the bitmap's
                // origin.
                mCanvasW.translate(-getScrollX(), -getScrollY());
                super.onDraw(mCanvasW);
                mCanvasW.restore();
            }

            // After the swap, mBitmapR holds the newest frame and the old front buffer becomes the
            // next back buffer.
            Canvas canvasR = mCanvasR;
            mCanvasR = mCanvasW;
            mCanvasW = canvasR;

            Bitmap bitmapR = mBitmapR;
            mBitmapR = mBitmapW;
            mBitmapW = bitmapR;

            onRenderFrame(mSlot);

            // Kill the ad if the sum of the last N frame render
            // times reaches the threshold
            final int frameCounter = totalFramesRendered++;
            // The first six frames (counters 0 to 5) are not timed. Frame 6 writes entry 1, frame
            // 7 entry 2, and so on around the ring of five.
            if (frameCounter > NUM_LAST_FRAME_RENDER_TIMES)
            {
                final int t = (int)(System.currentTimeMillis() - ts);
                lastFrameRenderTime_ms[frameCounter % NUM_LAST_FRAME_RENDER_TIMES] = t;

                int sumTime = 0;
                for (int _t : lastFrameRenderTime_ms)
                    sumTime += _t;

                final int threshold = 165;
                // For example, five frames of 33 ms sum to exactly 165 and trigger the kill, while
                // 32 ms each does not.
                if (sumTime >= threshold)
                {
                    Log.e(TAG, String.format("killing current ad on slot %d since it's taking too long to render (last %d frame sum): %d (actual) >= %d (threshold)", mSlot, NUM_LAST_FRAME_RENDER_TIMES, sumTime, threshold));

                    // Stop rendering. This should be the last update.
                    mRender = false;
                    mDoNotFinish = true;
                    // The ring is zeroed so that a later load starts its sum from nothing.
                    for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; ++i)
                        lastFrameRenderTime_ms[i] = 0;

                    // Unload the ad.
                    loadUrl("about:blank");
                    changeState(mSlot, 0, STATE_FLAG_AD_KILLED, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onDraw:");
            e.printStackTrace();
        }
        return true;
    }

    public static void tRenderFrame(int slot) {
        postToUIThread(new Runnable() { public void run() {
            sWebViews[slot].xRenderFrame();
        } });
    }

    static {
        // Loaded when the class is initialised, before any of the native methods can be called.
        System.loadLibrary("eltetor-sdk-ingame-webview");
    }
}
