/*
 * Runs as a single Robolectric test with native graphics, so the drawn window holds real pixels.
 * Any push goes first, so the proxies, banner or ad notification it carries are in place before
 * the launcher activity starts. After launch the main looper clock advances 4 s, then real time
 * passes for background work, and only then are the badge, the rows, the hidden list entries, two
 * flags and the notifications printed and the decor view drawn to a file.
 */
package com.proxy.telegram.freetelegram;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nex3z.notificationbadge.NotificationBadge;
import com.proxy.telegram.freetelegram.System.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. With -Dpush=FILE it first hands FILE's keys and values to the
 * service registered for com.google.firebase.MESSAGING_EVENT; then it launches the manifest's
 * launcher activity, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unset or empty push property skips delivery entirely.
        String push = System.getProperty("push");
        if (push != null && !push.isEmpty()) {
            // The file must hold one JSON object; each top-level key becomes one data entry.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(push)), "UTF-8"));
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // toString turns a nested object or array into its JSON text, so a key holding an
                // object reaches the service as one string, as RemoteMessage data requires.
                data.put(key, json.get(key).toString());
            }
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            // The first service in this package matching the messaging action receives the push;
            // with none registered get(0) throws and the run fails.
            String service = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
            FirebaseMessagingService messaging = (FirebaseMessagingService) Robolectric
                    .buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get();
            System.out.println("push delivered to " + service + ": " + data);
            messaging.onMessageReceived(new RemoteMessage(data));
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Passing the launch intent makes the activity's getIntent return it, as a real launcher
        // start would.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Up to 5 s of wall time, idling after every 100 ms so results posted back to the main
        // thread run.
        for (int i = 0; i < 50; i++) { // the ad notification's picture downloads off the main thread
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        System.out.println("== " + launch.getComponent().getClassName());
        System.out.println("coins: " + ((NotificationBadge) activity.findViewById(R.id.coins)).getTextView().getText());
        // The list's first child holds one view per bound row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rv)).getChildAt(0);
        int shown = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A visible rlpost marks a proxy row; any other row is printed as a banner and not
            // counted in shown.
            if (row.findViewById(R.id.rlpost).getVisibility() == View.VISIBLE) {
                shown++;
                System.out.println("row " + i + ": " + text(row, R.id.iptxt) + " port " + text(row, R.id.porttxt)
                        + " secret " + text(row, R.id.secrettxt) + " " + text(row, R.id.pingtxt));
            } else {
                System.out.println("row " + i + ": banner");
            }
        }
        if (activity instanceof MainActivity) { // the rows that load more would reveal, pushed ones among them
            ArrayList<Proxy> list = ((MainActivity) activity).list;
            // Printing starts at shown, the number of proxy rows on screen, so only list entries
            // not yet displayed appear.
            for (int i = shown; i < list.size(); i++) {
                System.out.println("after load more: " + list.get(i).getIp() + " port " + list.get(i).getPort()
                        + " secret " + list.get(i).getSecret());
            }
        }
        System.out.println("load more shown: " + (activity.findViewById(R.id.loadmore).getVisibility() == View.VISIBLE));
        System.out.println("help overlay shown: " + (activity instanceof MainActivity
                && ((MainActivity) activity).sv != null && ((MainActivity) activity).sv.isShowing()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Prints every notification the shadow recorded, including one posted by a pushed ad.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        View window = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // target must already exist under the working directory; PNG ignores the quality argument
        // because it is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
