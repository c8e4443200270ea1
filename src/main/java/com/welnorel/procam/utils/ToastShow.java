package com.welnorel.procam.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread on the main thread, reusing one Toast so that a new message
 * replaces the old text.
 */
public class ToastShow {

    private static Toast toast = null;
    public static void toastShow(final Context context,final String message) {
        // Another thread hands the toast to the main thread and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { toastShow(context, message); } });
            return;
        }
        if(toast == null){
            toast = Toast.makeText(context,
                    message,
                    Toast.LENGTH_SHORT);
        }else{
            toast.setText(message);
        }
        toast.show();

    }
    public static void toastShow(final Context context,final int res) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { toastShow(context, res); } });
            return;
        }
        if(toast == null){
            toast = Toast.makeText(context,
                    res,
                    Toast.LENGTH_SHORT);
        }else{
            toast.setText(res);
        }
        toast.show();

    }
}
