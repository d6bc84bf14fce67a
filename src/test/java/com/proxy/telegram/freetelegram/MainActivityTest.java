/*
 * Robolectric tests that drive MainActivity through the same clicks a user makes and check the
 * proxy list read from ProxyTable, the coin balance in SHP, load more, ping, connect, share, the
 * QR dialog and a stored banner row. launch builds and starts the activity, then advances the main
 * looper clock so delayed work has run before any assertion. The helpers read shown rows from the
 * list's first child and count table rows with an optional WHERE clause, so a test can check the
 * screen and the database side by side.
 */
package com.proxy.telegram.freetelegram;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nex3z.notificationbadge.NotificationBadge;
import com.proxy.telegram.freetelegram.System.PRSQL;
import com.proxy.telegram.freetelegram.System.ProxyAdapter;
import com.proxy.telegram.freetelegram.System.SHP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Link of the newest bundled proxy, which row 0 shows on first start; the connect, share and
     * QR tests compare against it.
     */
    private static final String NEWEST = "https://t.me/proxy?server=127.0.0.10&port=4440&secret=36f02db73ff4e8947fb3be5c4ac9b589";

    /** Starts the app as its launcher does and lets the ads' 1 to 3 s set-up run. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four seconds on the looper clock runs every task due by then, past the longest 3 s
        // delay.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Polls every 50 ms, running due main-looper tasks each round, for at most 200 rounds (about
     * 10 s); if the condition never holds, the final assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ViewGroup rows(MainActivity activity) {
        // Child 0 of the list is the vertical container holding one view per bound row, so its
        // child count is the number of rows shown.
        return (ViewGroup) activity.recyclerView.getChildAt(0);
    }

    private static String text(MainActivity activity, int row, int id) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static long rowsWhere(MainActivity activity, String where) {
        // A null where counts every row of ProxyTable.
        return DatabaseUtils.queryNumEntries(activity.sqLiteDatabase, PRSQL.TABLE_NAME, where);
    }

    @Test
    public void firstStartImportsTheBundledProxiesAndShowsTheNewestFourAndTheHelp() {
        MainActivity activity = launch();

        assertEquals(10, rowsWhere(activity, null));
        assertEquals(4, rows(activity).getChildCount());
        assertEquals("127.0.0.10", text(activity, 0, R.id.iptxt));
        assertEquals("4440", text(activity, 0, R.id.porttxt));
        assertEquals("127.0.0.7", text(activity, 3, R.id.iptxt));
        assertEquals("5", activity.coin.getTextView().getText().toString());
        // Six rows remain hidden, so load more is offered.
        assertEquals(View.VISIBLE, activity.LoadMoreBTN.getVisibility());
        assertTrue(activity.sv.isShowing());
    }

    @Test
    public void aLaterStartImportsNothingShowsNoHelpAndDropsRowsThatFailedMoreThanFourTimes() {
        MainActivity first = launch();
        // Row 1 gets five failures and row 2 four plus a 120 ms ping; the second launch reuses the
        // same database.
        first.sql.addCount(1, 5);
        first.sql.addCount(2, 4);
        first.sql.addPing(2, 120);

        MainActivity second = launch();

        // 10 rows minus the dropped row 1 leaves 9; all but row 2 still hold the default ping
        // 5000, giving 8.
        assertEquals(9, rowsWhere(second, null));
        assertEquals(0, rowsWhere(second, "id = 1"));
        assertEquals(1, rowsWhere(second, "id = 2 AND count = 4 AND ping = 120"));
        assertEquals(8, rowsWhere(second, "ping = 5000"));
        assertNull(second.sv);
    }

    @Test
    public void coinBadgeReadsZeroOnStyleOneAndAnyOtherBalanceOnStyleTwo() {
        MainActivity activity = launch();
        NotificationBadge badge = activity.coin;

        // A zero balance draws the badge grey (0xFF9E9E9E) and any other, such as 7, green
        // (0xFF2E7D32).
        activity.shp.SetPoint(0);
        activity.updateShowCoin();
        assertEquals("0", badge.getTextView().getText().toString());
        assertEquals(0xFF9E9E9E, ((GradientDrawable) badge.getBadgeBackgroundDrawable()).getColor().getDefaultColor());

        activity.shp.SetPoint(7);
        activity.updateShowCoin();
        assertEquals("7", badge.getTextView().getText().toString());
        assertEquals(0xFF2E7D32, ((GradientDrawable) badge.getBadgeBackgroundDrawable()).getColor().getDefaultColor());
    }

    @Test
    public void loadMoreShowsFourMoreRowsForTwoCoinsAndHidesOnceAllShow() {
        MainActivity activity = launch();

        // Each load more costs 2 coins and adds up to four rows: 5 → 3 coins with 8 rows shown,
        // then 3 → 1 with only the last 2 rows, after which nothing is left and the button hides.
        activity.LoadMoreBTN.performClick();
        assertEquals(8, rows(activity).getChildCount());
        assertEquals(3, activity.shp.GetPoint());
        assertEquals(View.VISIBLE, activity.LoadMoreBTN.getVisibility());

        activity.LoadMoreBTN.performClick();
        assertEquals(10, rows(activity).getChildCount());
        // Row 9, the last, is the oldest bundled proxy.
        assertEquals("127.0.0.1", text(activity, 9, R.id.iptxt));
        assertEquals(View.GONE, activity.LoadMoreBTN.getVisibility());
        assertEquals(1, activity.shp.GetPoint());
    }

    @Test
    public void tooFewCoinsTakeNothingAndOfferTheRewardedVideoAndTheInterstitial() {
        MainActivity activity = launch();

        // One coin is below the 2 that load more costs, so no rows are added and the rewarded
        // video plays instead.
        activity.shp.SetPoint(1);
        activity.LoadMoreBTN.performClick();
        assertTrue(ShadowToast.showedToast("No Coin! See this ad and reward 10 coins"));
        assertEquals(4, rows(activity).getChildCount());
        // 1 + 10 from the video; the interstitial then closes at 11 and adds nothing
        assertEquals(11, activity.shp.GetPoint());

        // Ping with no coins checks nothing, so row 0's ping text stays empty.
        activity.shp.SetPoint(0);
        activity.pingbtn.performClick();
        assertTrue(ShadowToast.showedToast("No Coin! See this video and reward 10coins"));
        assertEquals("", text(activity, 0, R.id.pingtxt));
        // 0 + 10 from the video, + 2 when the interstitial closes at 10
        assertEquals(12, activity.shp.GetPoint());
    }

    @Test
    public void pingAllTakesOneCoinAndShowsEachRowsTimeResettingItsFailures() throws Exception {
        MainActivity activity = launch();
        // The newest row, id 10 at row 0, gets three failures so their reset to zero after a ping
        // can be seen.
        activity.sql.addCount(10, 3);

        activity.pingbtn.performClick();
        // Pinging all rows costs one coin (5 → 4), and each row shows Checking... until its result
        // arrives.
        assertEquals(4, activity.shp.GetPoint());
        assertEquals("Checking...", text(activity, 0, R.id.pingtxt));

        // Pings finish off the main thread; wait until all four rows show a time.
        waitFor(() -> {
            for (int row = 0; row < 4; row++) {
                if (!text(activity, row, R.id.pingtxt).startsWith("Ping: ")) return false;
            }
            return true;
        });
        // substring(6) drops the six characters of "Ping: ", leaving the number, which must be
        // positive.
        assertTrue(Float.parseFloat(text(activity, 0, R.id.pingtxt).substring(6)) > 0);
        assertEquals(1, rowsWhere(activity, "id = 10 AND count = 0"));
    }

    @Test
    public void pingShowsDisableForSilentRowsAnErrorForUnknownHostsAndTheOfflineMessage() throws Exception {
        SHP shp = new SHP(RuntimeEnvironment.getApplication());
        shp.SetIntroSeen(true);
        new PRSQL(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO ProxyTable (ip,port,secret) VALUES ('255.255.255.255','1','aa'), ('no-such-host.invalid','2','bb')");
        MainActivity activity = launch();

        activity.pingbtn.performClick();
        waitFor(() -> !text(activity, 0, R.id.pingtxt).equals("Checking...")
                && !text(activity, 1, R.id.pingtxt).equals("Checking..."));
        assertEquals("Can't get ping!", text(activity, 0, R.id.pingtxt));
        assertEquals("Disable", text(activity, 1, R.id.pingtxt));
        assertEquals(1, rowsWhere(activity, "ip = '255.255.255.255' AND count = 1"));

        // a row bound to another proxy while its ping still runs does not show that ping's result
        ProxyAdapter.ViewHolder holder = activity.adapter.onCreateViewHolder(rows(activity), 0);
        activity.adapter.onBindViewHolder(holder, 1);
        // Waits, up to 200 × 50 ms, until the main looper has a task queued, so the rebind below
        // happens while the position-1 ping is still in flight.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With the active network removed, the rebind to position 0 shows the offline text at
        // once; the idle then lets the position-1 ping deliver its late result, which must not
        // replace that text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.adapter.onBindViewHolder(holder, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("No internet connection!", holder.pingtxt.getText().toString());

        // While offline, the ping button puts the message on every shown row instead of
        // Checking....
        activity.pingbtn.performClick();
        assertEquals("No internet connection!", text(activity, 0, R.id.pingtxt));
        assertEquals("No internet connection!", text(activity, 1, R.id.pingtxt));
    }

    @Test
    public void rewardedVideoAddsTenAndAClosedInterstitialTwoWhileTheBalanceIsTenOrLess() {
        MainActivity activity = launch();

        // The coin icon plays the rewarded video: 5 + 10 = 15, and the badge shows the new
        // balance.
        activity.iccoin.performClick();
        assertEquals("You got 10Coins", ShadowToast.getTextOfLatestToast());
        assertEquals(15, activity.shp.GetPoint());
        assertEquals("15", activity.coin.getTextView().getText().toString());

        // At 11 coins the same tap leaves the balance unchanged.
        activity.shp.SetPoint(11);
        activity.iccoin.performClick();
        assertEquals(11, activity.shp.GetPoint());

        // Closing the interstitial adds 2 only while the balance is 10 or less: 10 → 12, then 12
        // stays 12.
        activity.shp.SetPoint(10);
        activity.showConnectFullBanner();
        assertEquals(12, activity.shp.GetPoint());
        activity.showConnectFullBanner();
        assertEquals(12, activity.shp.GetPoint());
    }

    @Test
    public void connectShowsTheInterstitialThenOpensTheProxyInTelegramTwoSecondsLater() {
        MainActivity activity = launch();

        // Connecting first shows the interstitial, which closes at 5 coins and so adds 2 (5 → 7).
        rows(activity).getChildAt(0).findViewById(R.id.cntbtn).performClick();
        assertEquals("Please wait,Connecting...", ShadowToast.getTextOfLatestToast());
        assertEquals(7, activity.shp.GetPoint());
        // Nothing has started at 1.9 s; the further 0.1 s, reaching 2 s, starts the view intent.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(NEWEST.replace("https://t.me/", "tg://"), intent.getDataString());
    }

    @Test
    public void shareSendsTheProxyLinkAndTheStoreLinkAsText() {
        MainActivity activity = launch();

        rows(activity).getChildAt(0).findViewById(R.id.sharebtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The proxy link ends its own line, and this package's store page appears in the same
        // text.
        assertTrue(text, text.contains(NEWEST + "\n"));
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.proxy.telegram.freetelegram"));
    }

    @Test
    public void qrCodeDialogShowsTheLinksCodeAndSharesItAsAnImage() throws Exception {
        MainActivity activity = launch();

        // Tapping the QR button shows a toast, then a dialog whose image is a 500 × 500 code;
        // reading every pixel back with ZXing must give the newest proxy's link exactly.
        rows(activity).getChildAt(0).findViewById(R.id.qrbtn).performClick();
        assertEquals("Wait! Generate QRCode...", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrimg)).getDrawable()).getBitmap();
        assertEquals(500, code.getWidth());
        int[] pixels = new int[500 * 500];
        code.getPixels(pixels, 0, 500, 0, 0, 500, 500);
        assertEquals(NEWEST, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(500, 500, pixels)))).getText());

        // Sharing writes the code as FreeTelegramQRCode.png in the external cache and starts a
        // chooser wrapping an image/png send that carries the file's Uri and the link text.
        dialog.findViewById(R.id.shareqrbtn).performClick();
        File file = new File(activity.getExternalCacheDir(), "FreeTelegramQRCode.png");
        assertTrue(file.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(NEWEST + "\n"));
    }

    @Test
    public void aStoredBannerTakesListPositionTwoOpensItsLinkAndLoadMoreStillReachesTheOldestRow() throws Exception {
        // The bundled coin picture serves as the banner file; the intro flag, banner path and link
        // are stored and four proxies added, all before launch.
        File image = File.createTempFile("banner", ".png");
        Files.copy(Paths.get("src/main/res/drawable/coin.png"), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SHP shp = new SHP(RuntimeEnvironment.getApplication());
        shp.SetIntroSeen(true);
        shp.SetBanner(image.getPath());
        shp.SetLink("http://127.0.0.1/offer");
        new PRSQL(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO ProxyTable (ip,port,secret)"
                + " VALUES ('127.0.1.1','1','aa'), ('127.0.1.2','2','bb'), ('127.0.1.3','3','cc'), ('127.0.1.4','4','dd')");
        MainActivity activity = launch();

        View bannerRow = rows(activity).getChildAt(2);
        assertEquals(View.GONE, bannerRow.findViewById(R.id.rlpost).getVisibility());
        assertEquals(View.VISIBLE, bannerRow.findViewById(R.id.rlad).getVisibility());
        assertEquals("127.0.1.3", text(activity, 1, R.id.iptxt));
        assertEquals("127.0.1.2", text(activity, 3, R.id.iptxt));
        assertEquals(View.VISIBLE, activity.LoadMoreBTN.getVisibility());
        activity.LoadMoreBTN.performClick();
        assertEquals("127.0.1.1", text(activity, 4, R.id.iptxt));
        assertEquals(View.GONE, activity.LoadMoreBTN.getVisibility());
        ImageView banner = bannerRow.findViewById(R.id.banner);
        // The banner picture appears after a delay, so wait for a drawable before tapping.
        waitFor(() -> banner.getDrawable() != null);

        banner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/offer", intent.getDataString());
    }
}
