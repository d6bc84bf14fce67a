/*
 * Runs the single screen of a proxy list app: it shows proxy rows stored in an SQLite table,
 * charges coins kept through SHP for extra actions, and hands out coins when ads are watched.
 * onCreate sets up ads and views first, then prepares the table and fills the list; on the first
 * launch it also imports the bundled proxies and shows a showcase hint. The coin balance is shared
 * by the load-more button, the ping button and every ad callback, and each change to it is
 * followed by updateShowCoin so the badge matches the stored value.
 */
package com.proxy.telegram.freetelegram;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nex3z.notificationbadge.NotificationBadge;
import com.proxy.telegram.freetelegram.System.ConnectionDetector;
import com.proxy.telegram.freetelegram.System.PRSQL;
import com.proxy.telegram.freetelegram.System.Proxy;
import com.proxy.telegram.freetelegram.System.ProxyAdapter;
import com.proxy.telegram.freetelegram.System.SHP;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {

    final Handler mHandler = new Handler();
    public PRSQL sql;
    public Cursor cursor;
    public SQLiteDatabase sqLiteDatabase;
    public ConnectionDetector cd;
    public Boolean isInternetPresent;
    public Display display;
    public int displaywidth;
    public int displayheight;
    public RecyclerView recyclerView;
    public LinearLayoutManager mLayoutManager;
    public Button LoadMoreBTN;
    public ProxyAdapter adapter;
    public String SQLiteDataBaseQueryHolder;
    public ArrayList<Proxy> list;
    public NotificationBadge coin;
    public SHP shp;
    public ShowcaseView sv;
    public AdView bannerAd;
    public ImageView iccoin;
    public ImageButton pingbtn;
    /**
     * Set to true by the ping button and never reset here; the adapter is redrawn right after it
     * changes.
     */
    public boolean showping = false;
    /**
     * Coin prices: one load-more press costs 2 and one ping-all press costs 1.
     */
    public int CoinForViewMore = 2;
    public int CoinForPingAll = 1;

    /**
     * The two interstitials and the rewarded ad stay null until the delayed tasks in setupAds run.
     */
    private InterstitialAd connectFullAd;
    private InterstitialAd rewardErrorFullAd;
    private RewardedVideoAd videoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        // Forces English as the default locale and resource configuration, whatever the device
        // language.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        shp = new SHP(getApplicationContext());

        // check Intro opened
        if (!shp.IntroSeen()) {
            setupAds();
            setupComponent();
            addProxy();
            deleteFailedProxies();
            getProxies();
            // The flag is stored only after the import succeeds or fails, so the bundled proxies
            // are inserted on the first launch alone.
            shp.SetIntroSeen(true);
            showHelp();
        } else {
            setupAds();
            setupComponent();
            deleteFailedProxies();
            getProxies();
        }
        addTopic();
    }

    public void showHelp() {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Turns 12 dp into pixels; at density 2.0 the margin is 24 px on every side.
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        lps.setMargins(margin, margin, margin, margin);

        // Points the hint at the coin icon, whose click opens the rewarded video.
        ViewTarget target = new ViewTarget(R.id.icon, this);
        sv = new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setTarget(target)
                .setContentTitle("Coin")
                .setContentText("Click here for get Coins")
                .setStyle(R.style.CustomShowcaseTheme2)
                .build();
        sv.setButtonPosition(lps);
    }

    public void setupAds() {

        bannerAd = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        // The three ads are created one after another, at 1, 2 and 3 seconds. Until each task
        // runs, its field is still null.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                connectFullAd = new InterstitialAd(MainActivity.this);
                connectFullAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                connectFullAd.loadAd(new AdRequest.Builder().build());
                connectFullAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        connectFullAd.loadAd(new AdRequest.Builder().build());
                        if (shp.GetPoint() <= 10) shp.SetPoint(shp.GetPoint() + 2);
                        updateShowCoin();
                    }
                });

            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            public void run() {

                rewardErrorFullAd = new InterstitialAd(MainActivity.this);
                rewardErrorFullAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
                rewardErrorFullAd.loadAd(new AdRequest.Builder().build());
                rewardErrorFullAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        rewardErrorFullAd.loadAd(new AdRequest.Builder().build());
                        if (shp.GetPoint() <= 10) shp.SetPoint(shp.GetPoint() + 2);
                        updateShowCoin();
                    }
                });

            }
        }, 3000);

        new Handler().postDelayed(new Runnable() {
            public void run() {

                videoAd = MobileAds.getRewardedVideoAdInstance(MainActivity.this);
                videoAd.setRewardedVideoAdListener(MainActivity.this);
                loadRewardedVideoAd();
            }
        }, 2000);
    }

    public void setupComponent() {

        cd = new ConnectionDetector(this);
        // The connection state is read once here and not refreshed later.
        isInternetPresent = cd.isConnectingToInternet();

        display = getWindowManager().getDefaultDisplay();

        Point point = new Point();

        display.getSize(point);

        displaywidth = point.x;
        displayheight = point.y;

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        // A grid with one span lays the proxies out as a single column.
        mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setLayoutManager(mLayoutManager);

        LoadMoreBTN = (Button) findViewById(R.id.loadmore);

        sql = new PRSQL(this);

        sqLiteDatabase = sql.getWritableDatabase();

        coin = (NotificationBadge) findViewById(R.id.coins);

        iccoin = (ImageView) findViewById(R.id.icon);

        updateShowCoin();

        iccoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardVideo();
            }
        });

        pingbtn = (ImageButton) findViewById(R.id.pingbtn);

        pingbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With at least 1 coin, the flag is set, every row is redrawn and 1 coin is taken.
                // With 0 coins, the rewarded video and the interstitial are both tried instead.
                if (shp.GetPoint() >= CoinForPingAll) {
                    showping = true;
                    adapter.notifyDataSetChanged();
                    shp.SetPoint(shp.GetPoint() - CoinForPingAll);
                    updateShowCoin();
                } else {
                    Toast.makeText(MainActivity.this, "No Coin! See this video and reward 10coins", Toast.LENGTH_SHORT).show();
                    showRewardVideo();
                    showConnectFullBanner();
                }
            }
        });
    }

    public void updateShowCoin() {
        // A zero balance is written as the text "0" with the styleone background, and any other
        // balance goes through setNumber with styletwo. Context.getDrawable(int) needs API 21, so
        // older devices keep the default badge background.
        if (shp.GetPoint() == 0) {
            coin.setText("0");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                coin.setBadgeBackgroundDrawable(getDrawable(R.drawable.styleone));
            }
        } else {
            coin.setNumber(shp.GetPoint());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                coin.setBadgeBackgroundDrawable(getDrawable(R.drawable.styletwo));
            }
        }
    }

    public void getProxies() {
        // Reading from the last row back to the first puts the rows that come last in query order
        // at the top of the list.
        cursor = sqLiteDatabase.rawQuery("SELECT * FROM ProxyTable", null);

        list = new ArrayList<>();

        // The adapter is built around the empty list, which is then filled before it is attached
        // to the RecyclerView.
        adapter = new ProxyAdapter(list, this);

        if (cursor.moveToLast()) {
            do {
                list.add(new Proxy(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("ip")),
                        cursor.getString(cursor.getColumnIndex("port")),
                        cursor.getString(cursor.getColumnIndex("secret")),
                        cursor.getInt(cursor.getColumnIndex("count")),
                        cursor.getInt(cursor.getColumnIndex("ping"))));
            }
            while (cursor.moveToPrevious());
        }

        recyclerView.setAdapter(adapter);

        // All values are copied into Proxy objects before this point, so the cursor can be closed.
        cursor.close();

        // The button is hidden once the adapter already shows every row, the ad row included; with
        // an empty table both sides are 0 and it hides at once.
        if (adapter.getItemCount() >= adapter.rows()) {
            LoadMoreBTN.setVisibility(View.GONE);
        }

        LoadMoreBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press that costs 2 coins asks the adapter, through count(), to grow what it
                // shows. It then attaches the adapter again and hides the button once everything
                // is shown. For example, a balance of 3 becomes 1. A balance below 2 tries the ads
                // instead.
                if (shp.GetPoint() >= CoinForViewMore) {

                    adapter.count();
                    recyclerView.setAdapter(adapter);

                    if (adapter.getItemCount() >= adapter.rows()) {
                        LoadMoreBTN.setVisibility(View.GONE);
                    }

                    shp.SetPoint(shp.GetPoint() - CoinForViewMore);

                    updateShowCoin();
                } else {
                    Toast.makeText(MainActivity.this, "No Coin! See this ad and reward 10 coins", Toast.LENGTH_SHORT).show();
                    showRewardVideo();
                    showConnectFullBanner();
                }
            }
        });
    }

    public void addTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    public void addProxy() {
        // Each line of the raw proxy file is read as ip,port,secret and becomes one INSERT into
        // ProxyTable.
        InputStream is = getResources().openRawResource(R.raw.proxy);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        String line = "";
        String table = "ProxyTable";
        String columns = "ip,port,secret";
        String insert = "INSERT INTO " + table + " (" + columns + ") VALUES(";

        try {
            // All inserts share one transaction. endTransaction in the finally block commits only
            // after setTransactionSuccessful has been reached. An IOException, or any other
            // exception thrown in the loop (for example a line with fewer than three fields),
            // leaves every row from the file uninserted.
            sqLiteDatabase.beginTransaction();
            while ((line = reader.readLine()) != null) {
                StringBuilder sb = new StringBuilder(insert);

                // Only the first three comma-separated fields are used, and any extra fields are
                // ignored.
                String[] fields = line.split(",");

                sb.append("'" + fields[0] + "','");
                sb.append(fields[1] + "','");
                sb.append(fields[2] + "'");
                sb.append(");");

                Log.d("LINE IS: ", sb.toString());

                sqLiteDatabase.execSQL(sb.toString());

            }
            sqLiteDatabase.setTransactionSuccessful();
            reader.close();

        } catch (IOException e1) {
            Log.wtf("THIS", "ERR READ DATA" + line, e1);
            e1.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void deleteFailedProxies() {
        // Drops every row whose count column is 5 or more before the list is read.
        sqLiteDatabase.execSQL("DELETE FROM ProxyTable WHERE count > 4");
    }

    public void showRewardVideo() {
        // the rewarded ad is only created a moment after start
        if (videoAd != null) {
            videoAd.show();
        }
    }

    public void showConnectFullBanner() {
        // The interstitial shows only once its field exists and its ad has finished loading.
        // Otherwise nothing happens.
        if (connectFullAd != null && connectFullAd.isLoaded()) {
            connectFullAd.show();
        }
    }

    public void showFullBannerRewardError() {
        if (rewardErrorFullAd.isLoaded()) {
            rewardErrorFullAd.show();
        }
    }

    private void loadRewardedVideoAd() {
        // Starts loading the next rewarded video. This runs when the ad is created, when a video
        // closes, and after a reward.
        videoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/ZZZZZZZZZZ",
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Toast.makeText(this, "You got 10Coins", Toast.LENGTH_SHORT).show();
        // The toast always says 10 coins, but the coins are only added when the balance is 10 or
        // less. For example, 4 becomes 14, while 12 stays 12.
        if (shp.GetPoint() <= 10) shp.SetPoint(shp.GetPoint() + 10);
        updateShowCoin();
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
