package com.selraria.aptraderplus;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BackPressCloseHandler {
	
	private long backKeyPressedTime = 0;

    private Context context;

    private final long Interval = 3000;

    public BackPressCloseHandler(Context context) {
		
        this.context = context;
    }

    public void BackPressed() {
		
        Toast toast = Toast.makeText(this.context, context.getResources().getString(R.string.app_finish_double_touch), Toast.LENGTH_SHORT);
        if ( System.currentTimeMillis() > this.backKeyPressedTime + this.Interval ) {
			
            this.backKeyPressedTime = System.currentTimeMillis();

            LinearLayout linearLayout = (LinearLayout)toast.getView();
            if (linearLayout != null) {
                TextView vwText = (TextView)linearLayout.getChildAt(0);
                vwText.setTextSize(15);
            }
            toast.show();
        }
        else if ( System.currentTimeMillis() <= this.backKeyPressedTime + this.Interval ){
            ((MainActivity)this.context).finish();
            toast.cancel();
        }
    }

}
