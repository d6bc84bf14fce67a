/*
 * Binds the stored proxy list to a RecyclerView. Each row shows one entry's ip, port and secret,
 * with buttons that open the proxy link, share it as text, or show it as a QR code that can be
 * shared as an image. When SHP holds a banner, one ad row sits at position 2 and each later
 * position shows the entry one index lower. Every bind of a proxy row starts a ping, and its
 * result goes back into the row and into the count column through the activity's PRSQL helper.
 * getItemCount reveals num rows, raised in steps of 4 by count() and capped by rows().
 */
package com.proxy.telegram.freetelegram.System;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.proxy.telegram.freetelegram.MainActivity;
import com.proxy.telegram.freetelegram.R;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ProxyAdapter extends RecyclerView.Adapter<ProxyAdapter.ViewHolder> {

    /**
     * Proxy entries in display order. Adapter positions map onto it directly, or shifted by one
     * past the ad row.
     */
    private ArrayList<Proxy> list;
public MainActivity mainActivity;
/**
 * Holds the last generated QR image. The dialog's share button reads this field when tapped, so it
 * shares whichever code was generated most recently.
 */
Bitmap bitmap;
    public ProxyAdapter(ArrayList<Proxy> list,MainActivity mainActivity) {
        this.list = list;
        this.mainActivity=mainActivity;
    }

    public Context context;
    /**
     * Each row layout holds both a proxy section and an ad section, and binding sets which one is
     * visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each view holder uses the activity's helper and database handle.
         */
        PRSQL prsql=mainActivity.sql;
        SQLiteDatabase sqLiteDatabase=prsql.getWritableDatabase();
        public TextView iptxt;
        public TextView porttxt;
        public TextView secrettxt;
        public Button connect;
        public TextView pingtxt;
        public Button share;
        public Button qrbtn;
        public RelativeLayout rlpost;
        public RelativeLayout rlad;
        public ImageView banner;
        /**
         * Banner and link are read from preferences at bind time, so a banner saved by a push
         * message appears on the next bind.
         */
        public SHP shp;
        public ViewHolder(View itemView) {
            super(itemView);
            iptxt = itemView.findViewById(R.id.iptxt);
            porttxt = itemView.findViewById(R.id.porttxt);
            secrettxt = itemView.findViewById(R.id.secrettxt);
            connect=itemView.findViewById(R.id.cntbtn);
            pingtxt=itemView.findViewById(R.id.pingtxt);
            share = itemView.findViewById(R.id.sharebtn);
            qrbtn =itemView.findViewById(R.id.qrbtn);
            rlpost =itemView.findViewById(R.id.rlpost);
            rlad =itemView.findViewById(R.id.rlad);
            banner = itemView.findViewById(R.id.banner);

            shp=new SHP(mainActivity.getApplicationContext());

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every row, ad or proxy, inflates the same layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample, parent, false);
        return new ViewHolder(v);
    }
    /**
     * Overwritten on every Ping call, so they hold only the latest connectivity check.
     */
    public ConnectionDetector cd;
    public Boolean isInternetPresent;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // An empty banner, the SHP default, means no ad row; the outer else binds every position
        // straight to the list.
        if(!holder.shp.GetBanner().equalsIgnoreCase("")){
            // Positions 0 and 1 come before the ad row and map straight to list indices.
            if(position<2){
                holder.rlpost.setVisibility(View.VISIBLE);
                holder.rlad.setVisibility(View.GONE);

                holder.iptxt.setText(list.get(position).getIp());
                holder.porttxt.setText(list.get(position).getPort());
                holder.secrettxt.setText(list.get(position).getSecret());

                holder.connect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is final and captured, so the listener acts on the index from
                        // this bind.
                        Connect(position);

                    }
                });
                // Every bind starts a new ping, so a row scrolled back into view is pinged again.
                Ping(holder,position);

                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Share(position);
                    }
                });
                holder.qrbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQRcode( position);
                        Toast.makeText(mainActivity, "Wait! Generate QRCode...",Toast.LENGTH_SHORT).show();

                    }
                });
            }

            else if(position==2){
                // Position 2 is the ad row: the proxy section is hidden and Glide loads the stored
                // banner address into the image.
                holder.rlpost.setVisibility(View.GONE);
                holder.rlad.setVisibility(View.VISIBLE);

                Glide.with(mainActivity).load(holder.shp.GetBanner()).into(holder.banner);

                holder.banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is read at tap time, so a link saved after binding is still the
                        // one opened.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.shp.GetLink()));

                        mainActivity.startActivity(browserIntent);
                    }
                });

            }else{
                // Past the ad row, position p shows list entry p-1. For example, position 3 shows
                // entry 2, and the last position, list.size(), shows the final entry.
                holder.rlpost.setVisibility(View.VISIBLE);
                holder.rlad.setVisibility(View.GONE);

                holder.iptxt.setText(list.get(position-1).getIp());
                holder.porttxt.setText(list.get(position-1).getPort());
                holder.secrettxt.setText(list.get(position-1).getSecret());

                holder.connect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Connect(position-1);

                    }
                });
                Ping(holder,position-1);

                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Share( position-1);
                    }
                });
                holder.qrbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQRcode( position-1);
                        Toast.makeText(mainActivity, "Wait! Generate QRCode...",Toast.LENGTH_SHORT).show();

                    }
                });

            }
        }else {
            // With no banner, positions map one-to-one onto the list.
            holder.rlpost.setVisibility(View.VISIBLE);
            holder.rlad.setVisibility(View.GONE);

            holder.iptxt.setText(list.get(position).getIp());
            holder.porttxt.setText(list.get(position).getPort());
            holder.secrettxt.setText(list.get(position).getSecret());

            holder.connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Connect(position);

                }
            });
            Ping(holder,position);
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Share( position);
                }
            });

            holder.qrbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQRcode( position);
                    Toast.makeText(mainActivity, "Wait! Generate QRCode...",Toast.LENGTH_SHORT).show();

                }
            });
        }



    }
    /**
     * Starts an asynchronous ping for one list entry; results are posted to the UI thread and
     * written to the holder only when showping is set and the holder still shows that entry.
     */
    public void Ping(final ViewHolder holder,final int position)
    {
        // Connectivity is checked once, before any ping starts.
        cd = new ConnectionDetector(mainActivity);

        // get Internet status
        isInternetPresent = cd.isConnectingToInternet();
        // showping on the activity gates every change to pingtxt, and also the count writes in
        // onResult.
        if(mainActivity.showping)
            holder.pingtxt.setText("Checking...");
        // The row keeps the proxy it was last bound to, so a late result for another is not shown.
        holder.pingtxt.setTag(list.get(position));


        // check for Internet status
        if (isInternetPresent) {

            // Pings the entry's ip 5 times with a 10000 ms timeout. Callbacks are handed to the UI
            // thread before they touch views or the helper.
            Ping.onAddress(list.get(position).getIp()).setTimeOutMillis(10000).setTimes(5).doPing(new Ping.PingListener() {
                public void onResult(final PingResult pingResult) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mainActivity.showping)
                            {
                                // A time of 0 counts as a failure. The row shows Disable, and the
                                // stored count becomes the entry's in-memory count plus one; any
                                // other time resets it to 0. For example, an entry with count 2
                                // and time 0 is written as 3.
                                if(pingResult.getTimeTaken()==0f)
                                {
                                    // The tag is compared by reference, so only the same Proxy
                                    // object from this list matches.
                                    if(holder.pingtxt.getTag()==list.get(position)) holder.pingtxt.setText("Disable");
                                    holder.prsql.addCount(list.get(position).getId(),list.get(position).getCount()+1);
                                }
                                else {
                                    if(holder.pingtxt.getTag()==list.get(position)) holder.pingtxt.setText("Ping: "+pingResult.getTimeTaken());
                                    holder.prsql.addCount(list.get(position).getId(),0);


                                }
                            }



                        }
                    });

                }

                public void onFinished(PingStats pingStats) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                // Errors change only the text and leave count as it was.
                public void onError(Exception e) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mainActivity.showping && holder.pingtxt.getTag()==list.get(position))
                            {
                                holder.pingtxt.setText("Can't get ping!");
                            }
                        }
                    });

                }
            });
        } else {
            // Internet connection is not present
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no connection no ping starts and count is untouched.
                    if(mainActivity.showping)
                    {
                        holder.pingtxt.setText("No internet connection!");
                    }
                }
            });
        }
    }
    public void Connect(final int position)
    {
        mainActivity.showConnectFullBanner();

        Toast.makeText(mainActivity,"Please wait,Connecting...",Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://proxy?server="+list.get(position).getIp()+"&port="+list.get(position).getPort()+"&secret="+list.get(position).getSecret()));

                mainActivity.startActivity(browserIntent);
            }
        }, 2000);

    }
    public void Share(int position)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text carries a web proxy link with the same three fields as Connect's link, plus the
        // store page of this app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Use this MTProxy: \nhttps://t.me/proxy?server="+list.get(position).getIp()+"&port="+list.get(position).getPort()+"&secret="+list.get(position).getSecret()+"" +
                "\n *Download this app for more Proxies:\n" +
                "https://play.google.com/store/apps/details?id=com.proxy.telegram.freetelegram");

        sendIntent.setType("text/plain");
        // No chooser is wrapped around this send, unlike the QR share.
        mainActivity.startActivity(sendIntent);
    }

    /**
     * Number of rows currently revealed. It starts at 4 and grows by 4 on each count() call, and a
     * change shows only once the adapter is notified.
     */
    int num=4;
    public void count() {
        num = num + 4;
    }

    /**
     * All rows: the list plus the ad row, which a stored banner adds once the two entries before it
     * are there.
     */
    public int rows() {
        // For example, 5 entries with a banner give 6 rows, while 1 entry with a banner gives 1,
        // since the ad needs positions 0 and 1 filled.
        return list.size() + (mainActivity.shp.GetBanner().equalsIgnoreCase("") || list.size() < 2 ? 0 : 1);
    }

    @Override
    public int getItemCount() {
        // Capped at all rows, so a short list never reports phantom rows.
        if (num > rows()) {
            // For example, with num 4 and 6 rows, 4 are reported; after one count() num is 8 and
            // all 6 are reported.
            return rows();
        } else {
            return num;
        }
    }
    /**
     * Encodes the entry's web proxy link on the calling thread and shows the image in a cancelable
     * dialog. The dialog's share button writes the image as a PNG to the external cache and sends
     * it with the link text through a chooser.
     */
    public void showQRcode(int position)
    {
       final String link="https://t.me/proxy?server="+list.get(position).getIp()+"&port="+list.get(position).getPort()+"&secret="+list.get(position).getSecret();

        try {

             // The code is generated before the dialog is built, so a WriterException leaves no
             // dialog behind.
             bitmap = TextToImageEncode(link);
            final Dialog dialog = new Dialog(mainActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pd_qrcode);
            dialog.setCancelable(true);
            final Button shareqrbtn = (Button) dialog.findViewById(R.id.shareqrbtn);
            ImageView image=(ImageView) dialog.findViewById(R.id.qrimg);
            image.setImageBitmap(bitmap);
            dialog.show();
            shareqrbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        File file = new File(mainActivity.getExternalCacheDir(),"FreeTelegramQRCode.png");
                        FileOutputStream fOut = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        file.setReadable(true, false);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intent.putExtra(Intent.EXTRA_TEXT, "Scan this QR code or click on bottom link to connect MTProxy: \n" +  link+"\n" + " *Download this app for more Proxies:\n" +
                                "https://play.google.com/store/apps/details?id=com.proxy.telegram.freetelegram");
                        intent.setType("image/png");
                        mainActivity.startActivity(Intent.createChooser(intent, "Share image via"));
                    }catch (Exception ex)
                    {
                        // A failure to write or send is only printed, and the dialog stays open.
                        ex.printStackTrace();

                    }

                }
            });

        }
        catch(WriterException e)
        {
            e.printStackTrace();
            // The user sees only a short Error toast.
            Toast.makeText(mainActivity,"Error!",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Width and height in pixels requested from the encoder; it is also passed as the stride to
     * setPixels below.
     */
    public static final int QRcodeWidth = 500 ;
    private static final String IMAGE_DIRECTORY = "/QRcodeDemonuts";
    /**
     * Renders text as a QR bitmap. It asks MultiFormatWriter for a QRcodeWidth-square matrix and
     * maps each set module to the black colour resource and each clear one to white. The values go
     * row by row into a flat array, which is copied into an ARGB_4444 bitmap. An
     * IllegalArgumentException from the encoder returns null, and a WriterException goes to the
     * caller.
     */
    private Bitmap TextToImageEncode(String value) throws WriterException {
        BitMatrix bitMatrix;

        try {
            bitMatrix = new MultiFormatWriter().encode(
                    value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Row-major index: pixel (x, y) is stored at y*width + x, so (3, 2) in a 500-wide
            // matrix lands at 1003.
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        mainActivity.getResources().getColor(R.color.black):mainActivity.getResources().getColor(R.color.white);
            }
        }
        // ARGB_4444 takes two bytes per pixel, so 500x500 needs 500,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // The stride matches the row width only while the matrix width equals QRcodeWidth.
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }
}
