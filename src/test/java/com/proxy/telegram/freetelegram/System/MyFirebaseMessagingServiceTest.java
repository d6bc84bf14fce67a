package com.proxy.telegram.freetelegram.System;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private HttpServer server;
    private String images;
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/coin.png"));
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the real port
        // is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request, whatever its path, gets status 200 and the same PNG, with its length as
        // the content length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create runs onCreate, so the service can serve as the Context for system services and
        // the database.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // This row is the exact duplicate that the proxy test sends again.
        new PRSQL(service).getWritableDatabase().execSQL(
                "INSERT INTO ProxyTable (ip,port,secret) VALUES ('127.0.0.1','443','aa')");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count would throw on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    private long proxies(String where) {
        // Opens a new helper on each call, so the count sees whatever the service has written.
        return DatabaseUtils.queryNumEntries(new PRSQL(service).getReadableDatabase(), PRSQL.TABLE_NAME, where);
    }

    private Map<String, String> ads(String pkg) {
        // The package key decides whether the ad is shown; icon and picture point at the local
        // server.
        return map("type", "ads", "title", "New app", "description", "Try it now", "url", "http://127.0.0.1/app",
                "icon_url", images + "icon.png", "image_url", images + "picture.png", "package", pkg);
    }

    private void waitForNotifications() throws InterruptedException {
        // Up to 100 rounds of 50 ms (about 5 s), idling the main looper each round so the step
        // that posts the notification after the download can run.
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void proxyMessageAddsNewProxiesSkipsExactDuplicatesAndStoresTheBanner() throws Exception {
        // The first entry matches the seeded row in ip, port and secret and is skipped; the second
        // differs only in port, so it is added with count 0 and ping 5000, for 2 rows in all.
        JSONObject message = new JSONObject()
                .put("type", "proxy")
                .put("result", new org.json.JSONArray()
                        .put(new JSONObject().put("ip", "127.0.0.1").put("port", "443").put("secret", "aa"))
                        .put(new JSONObject().put("ip", "127.0.0.1").put("port", "444").put("secret", "aa")))
                .put("banner", images + "banner.png")
                .put("link", "http://127.0.0.1/offer");

        // The whole message travels as one string under the data key.
        service.onMessageReceived(new RemoteMessage(map("data", message.toString())));

        assertEquals(2, proxies(null));
        assertEquals(1, proxies("port = '444' AND count = 0 AND ping = 5000"));
        SHP shp = new SHP(service);
        assertEquals(images + "banner.png", shp.GetBanner());
        assertEquals("http://127.0.0.1/offer", shp.GetLink());
    }

    @Test
    public void aMessageWithoutATypeChangesNothing() {
        // Without a type neither proxy nor banner is taken: one row stays and GetBanner still
        // returns an empty string.
        service.onMessageReceived(new RemoteMessage(map("data",
                "{\"result\":[{\"ip\":\"127.0.0.2\",\"port\":\"1\",\"secret\":\"bb\"}],\"banner\":\"b\",\"link\":\"l\"}")));

        assertEquals(1, proxies(null));
        assertEquals("", new SHP(service).GetBanner());
    }

    @Test
    public void adsMessagePostsABigPictureNotificationThatOpensItsUrl() throws Exception {
        // A package name that is not installed lets the ad through.
        service.onMessageReceived(new RemoteMessage(ads("none")));
        waitForNotifications();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New app", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try it now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The picture and large icon in the notification show that both images from the local
        // server arrived.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        // The tap intent is a plain view of the ad's url.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/app", open.getDataString());
    }

    @Test
    public void adsMessageIsSkippedWhenItsPackageIsInstalledOnly() throws Exception {
        // The service's own package counts as installed, so no notification is expected; the 500
        // ms wait and idle leave time for one to appear if it were posted.
        service.onMessageReceived(new RemoteMessage(ads(service.getPackageName())));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());

        // The same ad for a package that is absent is posted, so the skip depends only on the
        // package.
        service.onMessageReceived(new RemoteMessage(ads("com.example.absent")));
        waitForNotifications();
        assertEquals(1, notifications.size());
    }
}
