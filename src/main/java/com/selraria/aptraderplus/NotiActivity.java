/*
 * Shows the title of the latest push packet over the lock screen and finishes itself 30 seconds
 * after creation. It registers with MainApp so setMessage can update the text while it is open. It
 * rereads the stored packet on each resume and unregisters in onDestroy.
 */
package com.selraria.aptraderplus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selraria.aptraderplus.internet.Packet;

public class NotiActivity extends Activity {
    private String url = null;
    private MainApp mainApp = null;
    private TextView textView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Turns the screen on and shows over the lock screen. Touches outside the window pass to
        // whatever lies behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 					
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        setContentView(R.layout.activity_noti);

        mainApp = (MainApp)getApplication();
        mainApp.setNotiActivity(this);

        textView = findViewById(R.id.act_noti_message);

        // Finishes after 30000 ms whether or not the user has touched anything.
        new Handler().postDelayed(new Runnable() {          
            public void run() {
                finish();
            }

        }, 30000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(textView != null) {
            // Rereads the stored packet on every resume, so a message that arrived while the
            // activity was paused is shown.
            Packet pkt = mainApp.getMessage();
            if(pkt != null) {
                url = pkt.get("URL");
                String text = pkt.get("TIT");
                textView.setText(text);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mainApp.setNotiActivity(null);
        super.onDestroy();
    }


    /**
     * May be called from any thread, since the work runs on the UI thread. An empty title keeps
     * the previous text, but url is replaced either way.
     */
    public void setMessage(final Packet pkt) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                url = pkt.get("URL");
                String text = pkt.get("TIT");
                if(textView != null) {
                    if(!"".equals(text)) {
                        textView.setText(text);
                        textView.invalidate();
                    }
                }
            }
        });
    }


}
