/*
 * Handles incoming push messages. For each message it loads the stored proxy rows, parses the
 * payload as JSON and acts on its "type" field. A proxy message inserts each entry from "result"
 * into ProxyTable unless checkExist finds the same ip, port and secret, then saves "banner" and
 * "link" through SHP, where ProxyAdapter reads them to decide on its ad row. An ads message builds
 * a notification, but one naming a package is shown only while that package is not installed. Any
 * exception in the handler is printed and the rest of the message is dropped.
 */
package com.proxy.telegram.freetelegram.System;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public PRSQL sql;
    public ArrayList<String> SECRET_Array;
    public ArrayList<String> IP_Array ;
    public ArrayList<String> PORT_Array ;
    public Cursor cursor;
    public String SQLiteDataBaseQueryHolder;
    public SQLiteDatabase sqLiteDatabase;
    public SHP shp;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {


            sql = new PRSQL(this);
            sqLiteDatabase= sql.getWritableDatabase();
            shp=new SHP(getApplicationContext());

            // Reads every stored proxy into the three parallel lists, one index per row, in cursor
            // order.
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM ProxyTable", null);
            SECRET_Array = new ArrayList<String>();
            IP_Array = new ArrayList<String>();
            PORT_Array = new ArrayList<String>();

            SECRET_Array.clear();
            IP_Array.clear();
            PORT_Array.clear();

            // moveToFirst is false on an empty table, so the loop body is skipped and the lists
            // stay empty.
            if (cursor.moveToFirst()) {
                do {

                    IP_Array.add(cursor.getString(cursor.getColumnIndex(PRSQL.Table_Column_2_IP)));
                    PORT_Array.add(cursor.getString(cursor.getColumnIndex(PRSQL.Table_Column_3_PORT)));
                    SECRET_Array.add(cursor.getString(cursor.getColumnIndex(PRSQL.Table_Column_4_SECRET)));

                } while (cursor.moveToNext());


            }
            cursor.close();
            JSONObject json_data ;
            // getData() is a map. Its string form is tried first as JSON text; if that parse
            // throws, the map is wrapped directly with the JSONObject map constructor.
            try {
                json_data = new JSONObject(remoteMessage.getData().toString());
            }catch (Exception ex)
            {
                ex.printStackTrace();

                json_data = new JSONObject(remoteMessage.getData());
            }


            // Payloads that nest their fields under a "data" object are unwrapped, so both shapes
            // are read the same way below.
            if(json_data.has("data"))
            {
                json_data = json_data.getJSONObject("data");
            }
            // A missing "type" makes getString throw, which lands in the outer catch and drops the
            // message; types other than proxy or ads do nothing.
            if (json_data.getString("type").equalsIgnoreCase("proxy")) {
                JSONArray jArray = json_data.getJSONArray("result");

                // Each entry needs ip, port and secret. A missing key throws and ends the loop,
                // but entries already inserted stay in the table because no transaction wraps
                // them.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    // checkExist closes and reopens the helper and replaces sqLiteDatabase, so the
                    // execSQL below writes through the handle it just opened.
                    if (!checkExist(jsonObject.getString("ip"), jsonObject.getString("port"), jsonObject.getString("secret"))) {
                        SQLiteDataBaseQueryHolder = "INSERT INTO ProxyTable (ip,port,secret) VALUES(?, ?, ?);";
                        // Only ip, port and secret are written; id comes from AUTOINCREMENT, and
                        // count and ping take their defaults of 0 and 5000.
                        sqLiteDatabase.execSQL(SQLiteDataBaseQueryHolder, new Object[]{jsonObject.getString("ip"), jsonObject.getString("port"), jsonObject.getString("secret")});
                    } else {
                        Log.d("hast?", "are");
                    }
                }

                // Banner and link are read after the loop, so if either is missing the new rows
                // are kept but neither value is stored.
                String banner =json_data.getString("banner");
                String link =json_data.getString("link");

                // A non-empty banner stored here is what makes ProxyAdapter add its ad row at
                // position 2.
                shp.SetBanner(banner);
                shp.SetLink(link);


            } else if (json_data.getString("type").equalsIgnoreCase("ads")) {

                // The literal "none" means the ad is shown whatever apps are installed.
                if(json_data.getString("package").equals("none"))
                {
                    makeNotification(json_data.getString("title"),
                            json_data.getString("url"),json_data.getString("icon_url"),json_data.getString("image_url"),json_data.getString("description"));

                }else {
                    PackageManager pm = getPackageManager();
                    // The ad names a package, and it is shown only while that package is absent.
                    if (!isPackageInstalled(json_data.getString("package"), pm)) {
                        makeNotification(json_data.getString("title"),
                                json_data.getString("url"),json_data.getString("icon_url"),json_data.getString("image_url"),json_data.getString("description"));

                    }
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false; any
     * returned info counts as installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Opens its own helper and replaces the sql and sqLiteDatabase fields that onMessageReceived
     * uses for its inserts, closing the helper it replaces.
     */
    public boolean checkExist(String ip,String port,String secret)
    {
        sql.close();
        sql = new PRSQL(MyFirebaseMessagingService.this);
        sqLiteDatabase = sql.getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM ProxyTable WHERE ip =?  AND port =?  AND secret =? ", new String[]{ip, port,secret});
        // The match is exact on all three columns, and any count above zero is a duplicate.
        boolean value = c.getCount() > 0;
        c.close();
        return value;
    }
    /**
     * Downloads the icon over HttpURLConnection on the calling thread and decodes it with
     * BitmapFactory. It then starts generatePictureStyleNotification with the text fields, both
     * image addresses and the decoded icon. If the data is not an image, decodeStream yields null
     * and that null is passed on. A malformed address or a network failure only prints the stack
     * trace, and no notification is started.
     */
    public void makeNotification(String title , String url,String iconurl,String imageurl,String description)
    {
        try {
            URL url1 = new URL(iconurl);
                HttpURLConnection connection = (HttpURLConnection) url1
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                new generatePictureStyleNotification(this,title,description,imageurl,iconurl,url,myBitmap).execute();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
