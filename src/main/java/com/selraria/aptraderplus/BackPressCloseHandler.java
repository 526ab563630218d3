/*
 * Implements a press-back-twice-to-exit rule. The first back press shows a short toast and records
 * its time. A second press within the interval finishes the activity and cancels that toast. The
 * context passed in is the activity that gets finished, and it is cast to MainActivity.
 */
package com.selraria.aptraderplus;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BackPressCloseHandler {
	
	/**
	 * Time of the last toast-showing press, in epoch milliseconds. Starting at 0 puts the first
	 * press outside the window.
	 */
	private long backKeyPressedTime = 0;

    private Context context;

    /**
     * Window in milliseconds. For example, a press at t=1000 followed by one at t=3500 exits,
     * while a second press at t=4500 shows the toast again.
     */
    private final long Interval = 3000;

    private Toast shownToast = null;

    public BackPressCloseHandler(Context context) {
		
        this.context = context;
    }

    public void BackPressed() {
		
        Toast toast = Toast.makeText(this.context, context.getResources().getString(R.string.app_finish_double_touch), Toast.LENGTH_SHORT);
        if ( System.currentTimeMillis() > this.backKeyPressedTime + this.Interval ) {
			
            this.backKeyPressedTime = System.currentTimeMillis();

            // The toast view may not be a LinearLayout, so the text size only changes when the
            // view is one and its first child is a TextView.
            LinearLayout linearLayout = toast.getView() instanceof LinearLayout ? (LinearLayout)toast.getView() : null;
            if (linearLayout != null && linearLayout.getChildAt(0) instanceof TextView) {
                TextView vwText = (TextView)linearLayout.getChildAt(0);
                vwText.setTextSize(15);
            }
            toast.show();
            shownToast = toast;
        }
        else if ( System.currentTimeMillis() <= this.backKeyPressedTime + this.Interval ){
            ((MainActivity)this.context).finish();
            shownToast.cancel();
        }
    }

}
