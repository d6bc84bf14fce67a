/*
 * Fetches one picture over HTTP on an AsyncTask worker thread and, back on the main thread, posts
 * a notification showing it whose tap opens url through a view intent. The constructor takes every
 * piece of content, the large icon as a ready Bitmap, so doInBackground only fetches imageUrl and
 * onPostExecute only builds and posts. The notification id is fixed at 1, so each new notification
 * replaces the one this class posted before.
 */
package com.proxy.telegram.freetelegram.System;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.proxy.telegram.freetelegram.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the ad's picture off the main thread, then posts a big-picture notification whose
 * tap opens the ad's url; a failed download posts the notification without the picture.
 */
public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    private String title, message, imageUrl, iconUrl, url;
    private Bitmap icon;

    public generatePictureStyleNotification(Context context, String title, String message, String imageUrl, String iconUrl, String url, Bitmap icon) {
        super();
        this.mContext = context;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
        this.url = url;
        this.icon = icon;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream in = connection.getInputStream();
            // decodeStream gives null for bytes that are not an image, which reaches onPostExecute
            // just as a failed download does.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent, replacing its
        // extras, instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new Notification.BigPictureStyle().bigPicture(result))
                .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }
}
