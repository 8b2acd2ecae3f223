/*
 * Robolectric tests for the in-game web view. Most tests drive slot 0 through IGWebView's static
 * t* calls and read the outcome from ShadowIGWebView's static arrays, which hold each slot's state
 * flags, rendered-frame counts and handed-over bitmaps. Setup pauses the choreographer and creates
 * the slot, and work posted by those calls runs only when idle advances the main looper's clock.
 * Web engine callbacks are played by hand on the view's WebViewClient, and interception is checked
 * against a loopback HttpServer that serves compressed bodies with chosen headers.
 */
package com.eltetor.ingame.webview;

import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_CRASHED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_KILLED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_LOADED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_LOAD_FAILED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_BITMAP_READY;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_WEBVIEW_READY;
import static com.eltetor.ingame.webview.IGWebView.STATE_MASK_AD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.eltetor.ingame.nativeside.ShadowIGWebView;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IGWebViewTest {
    private static final String URL = "https://ads.example/ad.html";
    private static final String HTML = "<html><head></head><body>ad</body></html>";
    /**
     * This is what patchHTML makes of HTML: the script goes just before </head>.
     */
    private static final String PATCHED = "<html><head>" + WebViewEnv.get() + "</head><body>ad</body></html>";
    /** Posted work waits behind the next frame's traversal. */
    private static final long STEP = 50;
    /**
     * The flags of a slot whose web view and bitmap are both set up, before any ad outcome.
     */
    private static final int READY = STATE_FLAG_WEBVIEW_READY | STATE_FLAG_BITMAP_READY;

    private IGWebView view;
    /**
     * Started only by tests that call serve; stopServer skips it while it is null.
     */
    private HttpServer server;

    @Before
    public void startAndCreateSlot() {
        // With the choreographer paused, frames come only when idle advances the clock, so the
        // scheduler's endless animator cannot keep the looper busy.
        ShadowChoreographer.setPaused(true);
        // ShadowIGWebView's records are static, so this clears what the previous test left behind.
        ShadowIGWebView.reset();
        // The scheduler's animator belonged to the previous test's main looper.
        IGWebView.sTimeAnim = null;
        // A fully set-up activity hosts the slot's view.
        IGWebView.globalInit(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get(), 100, 5000);
        // Creation is posted, so idle runs it before the view is read from sWebViews.
        IGWebView.tCreateWebView(0);
        idle(STEP);
        view = IGWebView.sWebViews[0];
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void idle(long ms) {
        // Runs each main-looper task that falls due within ms of simulated time, choreographer
        // frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int state() {
        return ShadowIGWebView.states[0];
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    private void load(String url) {
        // A size of 200 by 100 matches the canvas that draw uses, so the handed-over bitmap can be
        // checked against it.
        IGWebView.tLoadURL(0, 200, 100, url);
        idle(STEP);
    }

    private String loadHtml() {
        IGWebView.tLoadHTML(0, 200, 100, HTML);
        idle(STEP);
        // Returns the base URL because onPageFinished completes an ad only when it is given the
        // latest one.
        return shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
    }

    private void draw() {
        // The scheduler and tRenderFrame render only after such a draw, as the tests below show.
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    private static WebResourceRequest request(String method, String url) {
        // A main-frame request with no redirect, gesture or headers; only the method and the URL
        // vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Serves each path's body with its Content-Type and Content-Encoding; other paths get a 404. */
    private String serve(Map<String, String[]> pages, Map<String, byte[]> bodies) throws Exception {
        // Port 0 takes a free port, and the loopback address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] headers = pages.get(exchange.getRequestURI().getPath());
            // A path that has no entry in bodies gets an empty body.
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
            if (headers != null) {
                exchange.getResponseHeaders().add("Content-Type", headers[0]);
                if (headers[1] != null) {
                    exchange.getResponseHeaders().add("Content-Encoding", headers[1]);
                }
            }
            // A length of -1 tells HttpServer there is no body, so a missing path answers 404 with
            // zero bytes. A non-empty body is sent with its exact length.
            exchange.sendResponseHeaders(headers != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port picked at start goes into the base URL that tests append paths to.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static byte[] pack(byte[] data, boolean gzip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes raw deflate (nowrap true, no zlib header) or gzip. Closing the stream in the try
        // finishes the compressed data before it is read out.
        try (OutputStream packed = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            packed.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] body(WebResourceResponse response) throws Exception {
        // Reads through the view's own reader, so the bytes are those the web engine would get.
        return IGWebView.readStream(response.getData());
    }

    @Test
    public void createMakesTheSlotReadyAndReportsTheUserAgent() {
        // Exactly WEBVIEW_READY, since no bitmap is set up before a load.
        assertEquals(STATE_FLAG_WEBVIEW_READY, state());
        assertNotNull(ShadowIGWebView.userAgent);
    }

    @Test
    public void loadUrlReadiesTheBitmapThenTheAdLoadsWhenItsPageFinishes() {
        // The load readies the bitmap once its posted work runs, but the ad counts as loaded only
        // when the page for that same URL finishes.
        load(URL);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertEquals(READY, state());
        client().onPageFinished(view, URL);
        assertEquals(READY | STATE_FLAG_AD_LOADED, state());
    }

    @Test
    public void loadHtmlPatchesItUnderANewBaseUrlEachLoadAndOnlyTheLatestFinishes() {
        String first = loadHtml();
        String second = loadHtml();
        LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals(PATCHED, loaded.data);
        // Each load gets a fresh base URL, so a late finish from the first load is stale and
        // changes no flag.
        assertNotEquals(first, second);
        client().onPageFinished(view, first);
        assertEquals(READY, state());
        client().onPageFinished(view, second);
        assertEquals(READY | STATE_FLAG_AD_LOADED, state());
    }

    @Test
    public void patchHtmlPutsTheScriptInHeadElseBodyElseAfterADoctypeElseFirst() {
        String script = WebViewEnv.get();
        // Placement, shown by example: the script goes before </head> if there is one, else before
        // </body>. With neither, it goes after all the text when a doctype starts it, and before
        // all the text otherwise.
        assertEquals("<head><title>t</title>" + script + "</head><body></body>", IGWebView.patchHTML("<head><title>t</title></head><body></body>"));
        assertEquals("<body>ad" + script + "</body>", IGWebView.patchHTML("<body>ad</body>"));
        assertEquals("<!DOCTYPE html><p>ad" + script, IGWebView.patchHTML("<!DOCTYPE html><p>ad"));
        assertEquals(script + "<p>ad", IGWebView.patchHTML("<p>ad"));
    }

    @Test
    public void interceptionServesGzippedHtmlPatchedInItsDeclaredCharset() throws Exception {
        // é is one byte (0xE9) in ISO-8859-1 but two in UTF-8, so the bytes match only if the
        // declared charset was used both to read and to write the page.
        byte[] html = "<html><head></head><body>caf\u00e9</body></html>".getBytes(StandardCharsets.ISO_8859_1);
        String base = serve(Map.of("/ad.html", new String[] {"text/html; charset=iso-8859-1", "gzip"}), Map.of("/ad.html", pack(html, true)));
        WebResourceResponse response = client().shouldInterceptRequest(view, request("GET", base + "/ad.html"));
        // The charset parameter is split off the MIME type and returned as the encoding. The body
        // is checked as plain patched bytes, so it is served decoded, no longer gzipped.
        assertEquals("text/html", response.getMimeType());
        assertEquals("iso-8859-1", response.getEncoding());
        assertEquals(200, response.getStatusCode());
        String patched = "<html><head>" + WebViewEnv.get() + "</head><body>caf\u00e9</body></html>";
        assertArrayEquals(patched.getBytes(StandardCharsets.ISO_8859_1), body(response));
    }

    @Test
    public void interceptionRules() throws Exception {
        // The image is gzipped so that its check can show the bytes pass through still compressed.
        byte[] png = pack(new byte[] {1, 2, 3}, true);
        String base = serve(Map.of("/ad.html", new String[] {"text/html", "deflate"}, "/pixel.png", new String[] {"image/png", "gzip"}),
                Map.of("/ad.html", pack(HTML.getBytes(StandardCharsets.UTF_8), false), "/pixel.png", png));
        WebViewClient client = client();

        // Uses the URL-string overload; the gzip test uses the request overload.
        WebResourceResponse deflated = client.shouldInterceptRequest(view, base + "/ad.html");
        assertNull("no declared charset", deflated.getEncoding());
        assertArrayEquals("taken as UTF-8", PATCHED.getBytes(StandardCharsets.UTF_8), body(deflated));

        WebResourceResponse image = client.shouldInterceptRequest(view, base + "/pixel.png");
        assertArrayEquals("not HTML: untouched, still encoded", png, body(image));

        // The server's 404 is passed on with its status and an empty body rather than as null.
        WebResourceResponse missing = client.shouldInterceptRequest(view, base + "/gone.html");
        assertEquals(404, missing.getStatusCode());
        assertEquals(0, body(missing).length);

        // No server path serves /favicon.ico, yet the answer is an empty image/png.
        WebResourceResponse favicon = client.shouldInterceptRequest(view, base + "/favicon.ico");
        assertEquals("image/png", favicon.getMimeType());
        assertEquals(0, body(favicon).length);

        // A null answer leaves the request to the web view's own loading.
        assertNull("data: is the web view's own", client.shouldInterceptRequest(view, "data:text/html,ad"));
        File file = File.createTempFile("ad-", ".html");
        file.deleteOnExit();
        assertNull("file: stays with the web view's file access setting", client.shouldInterceptRequest(view, request("GET", file.toURI().toString())));
        assertNull("a POST cannot be sent again as a GET", client.shouldInterceptRequest(view, request("POST", base + "/ad.html")));
    }

    @Test
    public void unloadClearsTheAdAndItsBlankPageNeverFinishesAnAd() {
        load(URL);
        client().onPageFinished(view, URL);
        // tUnload is posted like the loads, so idle runs it before the checks.
        IGWebView.tUnload(0);
        idle(STEP);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertEquals(READY, state());
        // The blank page is not the ad's URL, so its finish must not mark an ad as loaded.
        client().onPageFinished(view, "about:blank");
        assertEquals(READY, state());
    }

    @Test
    public void eachFailureLeavesExactlyOneAdOutcome() {
        WebViewClient client = client();
        load(URL);
        client.onPageFinished(view, URL);
        // The first errors come through the older callback that takes a code and a URL, and the
        // URL is matched against the slot's load.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "https://ads.example/other.html");
        assertEquals("another URL's error is ignored", STATE_FLAG_AD_LOADED, state() & STATE_MASK_AD);
        // The failure replaces AD_LOADED, so the mask holds only AD_LOAD_FAILED.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", URL);
        assertEquals(STATE_FLAG_AD_LOAD_FAILED, state() & STATE_MASK_AD);
        client.onPageFinished(view, URL);
        assertEquals("no page finishes after an error", STATE_FLAG_AD_LOAD_FAILED, state() & STATE_MASK_AD);

        // The newer callbacks get a null error, a null response and a null certificate, so their
        // handling cannot depend on those objects.
        Runnable[] failures = {
            () -> client.onReceivedError(view, request("GET", URL), null),
            () -> client.onReceivedHttpError(view, request("GET", URL), null),
            () -> client.onReceivedSslError(view, null, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, URL)),
        };
        // Each round reloads and finishes the page before one failure, so each failure starts from
        // a loaded ad.
        for (Runnable failure : failures) {
            load(URL);
            client.onPageFinished(view, URL);
            failure.run();
            assertEquals(STATE_FLAG_AD_LOAD_FAILED, state() & STATE_MASK_AD);
        }
        load(URL);
        client.onPageFinished(view, URL);
        // Returning true tells the web view that the lost renderer was handled, so the app is not
        // ended along with it.
        assertEquals(true, client.onRenderProcessGone(view, null));
        assertEquals(STATE_FLAG_AD_CRASHED, state() & STATE_MASK_AD);
    }

    @Test
    public void tRenderFrameDrawsAFrameThatUpdateBitmapHandsOver() {
        // Interval 0 turns off the scheduler's own renders, so only tRenderFrame renders here.
        IGWebView.setAutoUpdateInterval(0, 0);
        // Finishes the ad under the base URL that loadHtml returned.
        client().onPageFinished(view, loadHtml());
        draw();
        IGWebView.tRenderFrame(0);
        idle(STEP);
        assertEquals(1, ShadowIGWebView.framesRendered[0]);
        // Hands the rendered frame to the native side at the load's 200 by 100 size.
        IGWebView.updateBitmap(0);
        assertEquals(200, ShadowIGWebView.bitmaps[0].getWidth());
        assertEquals(100, ShadowIGWebView.bitmaps[0].getHeight());
        // There has been no draw since the last render, so this call renders nothing.
        IGWebView.tRenderFrame(0);
        idle(STEP);
        assertEquals("nothing drawn since", 1, ShadowIGWebView.framesRendered[0]);
    }

    @Test
    public void schedulerRendersOnlyADrawThatFollowsTheLoadAndNothingAtIntervalZero() {
        String baseUrl = loadHtml();
        draw();
        // A draw made before the page finished is never rendered, however long the scheduler runs.
        idle(500);
        assertEquals(0, ShadowIGWebView.framesRendered[0]);
        client().onPageFinished(view, baseUrl);
        draw();
        idle(500);
        // At the interval globalInit set, the draw that followed the finish is rendered within 500
        // ms.
        assertEquals(1, ShadowIGWebView.framesRendered[0]);
        // Once the interval is 0, the scheduler renders nothing more, even after a new draw.
        IGWebView.setAutoUpdateInterval(0, 0);
        draw();
        idle(500);
        assertEquals(1, ShadowIGWebView.framesRendered[0]);
    }

    @Test
    public void slowRendersKillTheAdOnceTheLastFiveReach165msPastTheFirstFrames() {
        // Interval 0 keeps the scheduler out, so only the xRenderFrame calls here render.
        IGWebView.setAutoUpdateInterval(0, 0);
        String baseUrl = loadHtml();
        // Each render here takes 0 ms and, past the first six, overwrites ring entry (frame % 5).
        System.arraycopy(new int[] {0, 0, 0, 100, 100}, 0, view.lastFrameRenderTime_ms, 0, 5);
        for (int frame = 0; frame < 6; frame++) {
            draw();
            view.xRenderFrame();
        }
        assertEquals("the first six frames are exempt", 0, state() & STATE_FLAG_AD_KILLED);
        // The seventh frame writes 0 into entry 1 and checks 0+0+0+82+82 = 164.
        view.lastFrameRenderTime_ms[3] = 82;
        view.lastFrameRenderTime_ms[4] = 82;
        draw();
        view.xRenderFrame();
        assertEquals("164 ms is below the threshold", 0, state() & STATE_FLAG_AD_KILLED);
        // The eighth frame writes 0 into entry 2 and checks 1+0+0+82+82 = 165, which reaches the
        // threshold.
        view.lastFrameRenderTime_ms[0] = 1;
        draw();
        view.xRenderFrame();
        assertEquals(STATE_FLAG_AD_KILLED, state() & STATE_FLAG_AD_KILLED);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertArrayEquals(new int[5], view.lastFrameRenderTime_ms);
        // The killed ad's late finish, under its own base URL, must leave AD_LOADED unset.
        client().onPageFinished(view, baseUrl);
        assertEquals("no page finishes after a kill", 0, state() & STATE_FLAG_AD_LOADED);
        draw();
        view.xRenderFrame();
        // Nine render calls were made, but the native side counted eight frames, so one call at or
        // after the kill rendered nothing.
        assertEquals(8, ShadowIGWebView.framesRendered[0]);
    }
}
