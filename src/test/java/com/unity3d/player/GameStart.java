/*
 * First reads back the bar, cutout, size, insets and fold state left by launching the activity.
 * Then it starts a loopback server that gzips one ad page and drives two slots through IGWebView's
 * static calls, playing the web engine's callbacks by hand. Posted work runs only inside step,
 * which advances the main looper, and the render scheduler's frames come only through the four
 * idleFor calls. At the end it stops the server so that slot 1's next load fails, then unloads
 * slot 0, printing the flags after each step.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.eltetor.ingame.nativeside.ShadowIGWebView;
import com.eltetor.ingame.webview.IGWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.zip.GZIPOutputStream;

/**
 * The game's start, with Robolectric as the Android host: launches the activity and prints what the
 * window-bars and folding-screen jobs produced, then makes the engine's calls into the in-game web
 * view and does the web engine's part for its pages, printing the native side's state after each
 * step. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private static final String AD_PAGE = "<!DOCTYPE html><html><head><title>ad</title></head><body>served ad</body></html>";

    @Test
    public void start() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The bar setup the player made at launch is read back through its WindowSupport.
        WindowSupport support = activity.mUnityPlayer.mWindowSupport;
        // The mask of the three bar types that barNames can name.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.captionBar();
        System.out.println("requested bars: " + barNames(support.getRequestedVisibleInsets()));
        // Hidden means those of the three types the window's insets controller does not request as
        // visible. If only captionBar is requested, statusBars and navigationBars print.
        System.out.println("hidden bars: " + barNames(bars & ~activity.getWindow().getInsetsController().getRequestedVisibleTypes()));
        System.out.println("bar behaviour: " + support.getSystemBarsBehavior());
        System.out.println("cutout mode: " + activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        System.out.println("display size: " + support.getDisplaySize());
        // The insets from the last dispatch the player kept, narrowed to the system bars.
        System.out.println("insets at the player: " + activity.mUnityPlayer.mLastInsets.getInsets(WindowInsets.Type.systemBars()));
        System.out.println("folding features: " + UnityFoldingFeaturesWrapper.getInstance().currentFoldingFeaturesJson());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request gzips the page anew and sends the compressed length, with the charset and
        // the encoding declared in the headers.
        server.createContext("/ad.html", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write(AD_PAGE.getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        String url = site + "/ad.html";

        // The render scheduler's endless animator runs on frames that only idleFor lets come.
        ShadowChoreographer.setPaused(true);
        IGWebView.globalInit(activity, 100, 5000);
        IGWebView.tCreateWebView(0);
        // Two slots, 0 and 1, to match the two slots that step prints.
        IGWebView.tCreateWebView(1);
        step("created two slots");
        System.out.println("user agent: " + ShadowIGWebView.userAgent);
        // Slot 0 gets inline HTML at 300x250, and slot 1 gets the served page at 320x50.
        IGWebView.tLoadHTML(0, 300, 250, "<html><body>inline ad</body></html>");
        IGWebView.tLoadURL(1, 320, 50, url);
        step("loaded HTML into slot 0 and " + url + " into slot 1");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView made the player's frame layout child 0, so the slots' views are taken as
        // children 1 and 2, in creation order.
        IGWebView[] views = {(IGWebView) content.getChildAt(1), (IGWebView) content.getChildAt(2)};
        // Kept because slot 0's page finishes only under this base URL.
        String inline = shadowOf(views[0]).getLastLoadDataWithBaseURL().baseUrl;
        System.out.println("slot 0 HTML as patched: " + shadowOf(views[0]).getLastLoadDataWithBaseURL().data);

        // The web engine's part: it asks the view for the page, then reports each load finished.
        WebResourceResponse page = client(views[1]).shouldInterceptRequest(views[1], url);
        // The body comes back decoded from gzip and patched, so it prints as UTF-8 text.
        System.out.println("slot 1 page as served: " + new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        client(views[0]).onPageFinished(views[0], inline);
        client(views[1]).onPageFinished(views[1], url);
        step("pages finished");

        // The screen's part: a draw pass; then the render scheduler runs and the engine takes the frames.
        for (IGWebView view : views) {
            // One 320x250 canvas covers both slot sizes, and this draw is what the scheduler waits
            // for before it renders.
            view.draw(new Canvas(Bitmap.createBitmap(320, 250, Bitmap.Config.ARGB_8888)));
        }
        // idleFor runs what is due by its end once: one animator frame a call, each rendering one slot.
        for (int frame = 0; frame < 4; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        for (int slot = 0; slot < 2; slot++) {
            // Hands the slot's last rendered frame over to ShadowIGWebView.bitmaps before that
            // array is read.
            IGWebView.updateBitmap(slot);
            Bitmap bitmap = ShadowIGWebView.bitmaps[slot];
            System.out.println("slot " + slot + ": frames rendered " + ShadowIGWebView.framesRendered[slot] + ", bitmap handed over " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        // With the server stopped, slot 1's next fetch cannot connect.
        server.stop(0);
        String failing = site + "/next.html";
        IGWebView.tLoadURL(1, 320, 50, failing);
        step("loaded " + failing + " into slot 1 with its server gone");
        // A null interception result leaves the fetch to the web engine, which would fail here, so
        // its error report for the same URL is played by hand.
        if (client(views[1]).shouldInterceptRequest(views[1], failing) == null) {
            client(views[1]).onReceivedError(views[1], WebViewClient.ERROR_CONNECT, "connection refused", failing);
        }
        step("slot 1 load failed");
        // Per the unload test, this clears slot 0's ad flags and keeps it ready, which the next
        // print shows.
        IGWebView.tUnload(0);
        step("unloaded slot 0");
    }

    private static WebViewClient client(IGWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** Lets the main looper run the posted calls, then prints each slot's state flags. */
    private static void step(String what) throws IllegalAccessException {
        // 50 ms of simulated time lets the posted calls run before the flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println(what + ":");
        for (int slot = 0; slot < 2; slot++) {
            StringJoiner names = new StringJoiner(" | ");
            // Flag names come from IGWebView's own STATE_FLAG_ constants by reflection, so a new
            // flag prints without any change here.
            for (Field field : IGWebView.class.getDeclaredFields()) {
                if (field.getName().startsWith("STATE_FLAG_")) {
                    // setAccessible allows a static field of any visibility to be read, and
                    // getInt(null) reads its static value.
                    field.setAccessible(true);
                    if ((ShadowIGWebView.states[slot] & field.getInt(null)) != 0) {
                        names.add(field.getName());
                    }
                }
            }
            System.out.println("  slot " + slot + " state: " + names);
        }
    }

    private static String barNames(int types) {
        // statusBars | captionBar prints as [statusBars | captionBar], and no bits print as [].
        StringJoiner names = new StringJoiner(" | ", "[", "]");
        if ((types & WindowInsets.Type.statusBars()) != 0) {
            names.add("statusBars");
        }
        if ((types & WindowInsets.Type.navigationBars()) != 0) {
            names.add("navigationBars");
        }
        if ((types & WindowInsets.Type.captionBar()) != 0) {
            names.add("captionBar");
        }
        return names.toString();
    }
}
