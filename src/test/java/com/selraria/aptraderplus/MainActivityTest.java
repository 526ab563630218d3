package com.selraria.aptraderplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selraria.aptraderplus.internet.Packet;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN_URL = "https://talk.chatservice.example/apt/login";
    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    @Before
    public void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The talk server, as the app reaches it through stubs/hosts. */
    private static ServerSocket talkServer() throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8086));
        server.setSoTimeout(5000);
        return server;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.main_act_webview);
    }

    private static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The page navigates to a URL holding the packet, as the web app does. */
    private static void pageSends(Activity activity, String packet) throws Exception {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://talk.chatservice.example/apt/" + URLEncoder.encode(packet, "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String readPacket(Socket socket) throws Exception {
        StringBuilder text = new StringBuilder();
        InputStream in = socket.getInputStream();
        while (!text.toString().endsWith("</PKT>")) {
            text.append((char) in.read());
        }
        return text.toString();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startOnlineStoresTheTokenAndShowsTheWebApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LOGIN_URL, lastUrl(activity));
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertFalse(app.getPrefs().getString("TOK", "").isEmpty());
    }

    @Test
    public void startOfflineShowsTheNetworkPage() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("file:///android_asset/network.html", lastUrl(activity));
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void pageCommandsActAndReachTheTalkServer() throws Exception {
        try (ServerSocket server = talkServer()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Socket link = server.accept();
            idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

            String open = "<PKT><GBN>9000</GBN><CMD>20</CMD><URL>/room/7</URL></PKT>";
            pageSends(activity, open);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
            ViewActivity viewActivity = Robolectric.buildActivity(ViewActivity.class, view).setup().get();
            assertEquals(LOGIN_URL + "/room/7", shadowOf((WebView) viewActivity.findViewById(R.id.view_act_webview)).getLastLoadedUrl());
            assertEquals(open, readPacket(link));

            pageSends(activity, "<PKT><GBN>9000</GBN><CMD>22</CMD><VALUE>N</VALUE></PKT>");
            assertEquals("N", app.getPrefs().getString(Defines.CFG_NOTIFICATION, null));

            pageSends(activity, "<PKT><GBN>9000</GBN><CMD>5</CMD><URL>https://talk.chatservice.example/apt/m</URL></PKT>");
            assertEquals("https://talk.chatservice.example/apt/m", lastUrl(activity));

            pageSends(activity, "<PKT><GBN>9000</GBN><CMD>1</CMD><HIDE>1</HIDE></PKT>");
            assertTrue(activity.isFinishing());

            shadowOf(webView(activity)).pushEntryToHistory("http://other.example/");
            pageSends(activity, "<PKT><GBN>9000</GBN><CMD>22</CMD><VALUE>Y</VALUE></PKT>");
            assertEquals("N", app.getPrefs().getString(Defines.CFG_NOTIFICATION, null));
        }
    }

    @Test
    public void viewActivityClosesWithoutAUrl() {
        assertTrue(Robolectric.buildActivity(ViewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void talkLinkHandsPacketsToThePageAndReconnectsAfterADrop() throws Exception {
        try (ServerSocket server = talkServer()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Socket link = server.accept();
            idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
            assertEquals(MyFirebaseMessagingService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            link.getOutputStream().write("<PKT><GBN>300</GBN><MSG>안녕</MSG></PKT>".getBytes(StandardCharsets.UTF_8));
            idleUntil(() -> lastUrl(activity).startsWith("javascript:"));
            assertEquals("javascript:JSRecv('\\u003cPKT\\u003e\\u003cGBN\\u003e300\\u003c/GBN\\u003e"
                    + "\\u003cMSG\\u003e안녕\\u003c/MSG\\u003e\\u003c/PKT\\u003e')", lastUrl(activity));

            link.close();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
            server.setSoTimeout(500);
            assertThrows(java.net.SocketTimeoutException.class, server::accept);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            server.setSoTimeout(5000);
            server.accept().close();
        }
    }

    @Test
    public void finishedPagesOpenThePushedRoomThenHandTheTokenToTheMainPage() {
        Intent push = new Intent(app, MainActivity.class).putExtra("ROOM_URL", LOGIN_URL + "/room/3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        WebView web = webView(activity);

        shadowOf(web).getWebViewClient().onPageFinished(web, LOGIN_URL);
        assertEquals(LOGIN_URL + "/room/3", lastUrl(activity));

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://talk.chatservice.example/apt/m");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Packet token = new Packet(0x0011);
        token.add("TOKEN", app.getPrefs().getString("TOK", null));
        assertEquals("javascript:JSRecv('" + token.toJS().replace("<", "\\u003c").replace(">", "\\u003e") + "')",
                lastUrl(activity));

        push.putExtra("ROOM_URL", "file:///data/data/com.selraria.aptraderplus/shared_prefs/x.xml");
        activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), LOGIN_URL);
        assertEquals(LOGIN_URL, lastUrl(activity));
    }

    /** What the WebView answers for a picked file; Robolectric has no WebView provider. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputHandsThePickedImageOrNullToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> page = picked::set;
        Uri image = Uri.fromFile(File.createTempFile("pick", ".png"));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // no talk server here: a retry fails
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get()[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(picked.get());

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        picked.set(new Uri[0]);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertNull(picked.get());
    }

    @Test
    public void kitKatUploadPostsThePickedImageAndHandsTheNameToThePage() throws Exception {
        File image = File.createTempFile("pick", ".png");
        Files.write(image.toPath(), "IMAGE-BYTES".getBytes(StandardCharsets.UTF_8));
        AtomicReference<String> posted = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/up", exchange -> {
            posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(" photo_1.png\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            int sdk = Build.VERSION.SDK_INT;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
            pageSends(activity, "<PKT><GBN>9000</GBN><CMD>31</CMD><URL>http://localhost:"
                    + server.getAddress().getPort() + "/up</URL></PKT>");
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(posted.get().contains("IMAGE-BYTES"));
            assertEquals("javascript:AdroidUp('\\u003cfile_name\\u003ephoto_1.png\\u003c/file_name\\u003e')",
                    lastUrl(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backKeyClosesOnTheMainPageAfterASecondPressAndGoesBackElsewhere() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity);
        shadowOf(web).pushEntryToHistory(LOGIN_URL);
        shadowOf(web).pushEntryToHistory("https://talk.chatservice.example/apt/room/3");

        activity.onBackPressed();
        assertEquals(LOGIN_URL, web.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_finish_double_touch), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity loading = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReflectionHelpers.setField(shadowOf(webView(loading)), "originalUrl", null); // no page has loaded yet
        loading.onBackPressed();
        loading.onBackPressed();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        AtomicReference<String> version = new AtomicReference<>("0.9.99");
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/details", exchange -> {
            byte[] page = ("<div itemprop=\"softwareVersion\"> " + version.get() + " </div>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        store.start();
        String marketUrl = System.getProperty("market.url");
        System.setProperty("market.url", "http://localhost:" + store.getAddress().getPort() + "/details?id=");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            version.set("1.0.1");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Uri.parse("market://details?id=com.selraria.aptraderplus"),
                    shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            System.setProperty("market.url", marketUrl);
            store.stop(0);
        }
    }

    @Test
    public void leavingClearsTheBadgeAndDropsTheTalkLink() throws Exception {
        try (ServerSocket server = talkServer()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Socket link = server.accept();
            controller.destroy();

            Intent badge = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
            assertEquals("com.selraria.aptraderplus", badge.getStringExtra("badge_count_package_name"));
            assertEquals(0, badge.getIntExtra("badge_count", -1));
            link.setSoTimeout(5000);
            assertEquals(-1, link.getInputStream().read());
        }
    }
}
