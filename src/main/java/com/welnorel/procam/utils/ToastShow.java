package com.welnorel.procam.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on a thread that has no Looper, reusing one Toast so that a new message replaces
 * the old text.
 */
public class ToastShow {

    private static Toast toast = null;
    public static void toastShow(Context context,String message) {
        // prepare() throws if the thread already has a Looper, and loop() blocks this thread from
        // then on.
        Looper.prepare();
        if(toast == null){
            toast = Toast.makeText(context,
                    message,
                    Toast.LENGTH_SHORT);
        }else{
            toast.setText(message);
        }
        toast.show();
        Looper.loop();

    }
    public static void toastShow(Context context,int res) {
        Looper.prepare();
        if(toast == null){
            toast = Toast.makeText(context,
                    res,
                    Toast.LENGTH_SHORT);
        }else{
            toast.setText(res);
        }
        toast.show();
        Looper.loop();

    }
}
