/*
 * Wraps one private SharedPreferences file with typed getters and setters for an intro-seen flag,
 * a banner address, its link and a point count. Each setter commits synchronously before
 * returning.
 */
package com.proxy.telegram.freetelegram.System;

import android.content.Context;
import android.content.SharedPreferences;

public class SHP {
    SharedPreferences pref;
    private static String TAG = SHP.class.getSimpleName();
    SharedPreferences.Editor editor;
    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "PRX";
    private static final String KEY_INTRO = "introseen";
    private static final String KEY_BANNER = "banner";
    private static final String KEY_LINK = "link";
    private static final String KEY_POINT = "point";



    public SHP(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused by every setter.
        editor = pref.edit();
    }
    public void SetIntroSeen(boolean seen) {
        editor.putBoolean(KEY_INTRO, seen);
        editor.commit();
    }
    public boolean IntroSeen() {
        return pref.getBoolean(KEY_INTRO, false);
    }

    public void SetBanner(String banner) {
        editor.putString(KEY_BANNER, banner);
        editor.commit();
    }
    /**
     * The empty default is also what ProxyAdapter reads as no banner.
     */
    public String GetBanner() {
        return pref.getString(KEY_BANNER, "");
    }

    public void SetLink(String link) {
        editor.putString(KEY_LINK, link);
        editor.commit();
    }
    public String GetLink() {
        return pref.getString(KEY_LINK, "");
    }

    public void SetPoint(int point) {
        editor.putInt(KEY_POINT, point);
        editor.commit();
    }
    public int GetPoint() {
        // Returns 5 until SetPoint stores a value.
        return pref.getInt(KEY_POINT, 5);
    }

}
