package com.selraria.aptraderplus;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selraria.aptraderplus.internet.Packet;

public class MainApp extends Application {
    private MainActivity mainActivity = null;
    private NotiActivity notiActivity = null;
    private Packet message = null;

    public void setMainActivity(MainActivity activity) { mainActivity = activity; }

    public void setNotiActivity(NotiActivity activity) { notiActivity = activity; }

    public SharedPreferences getPrefs() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public Packet getMessage() { return message; }

    /** 푸시 메시지: 열린 팝업에 넘기거나 팝업을 띄운다. */
    public void setMessage(Packet pkt) {
        message = pkt;
        if(notiActivity != null) {
            notiActivity.setMessage(pkt);
        } else {
            startActivity(new Intent(this, NotiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
