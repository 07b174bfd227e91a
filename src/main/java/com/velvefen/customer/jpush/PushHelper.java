/*
 * Shows a prompt asking the user to finish basic phone setup. Both buttons write havesetphone =
 * true to the "keloopcustomer" preferences. The positive button also opens PhoneSetUpActivity. The
 * context from the constructor is used to build the dialog, start the activity and reach
 * preferences. Nothing happens when it is null.
 */
package com.velvefen.customer.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velvefen.customer.activities.PhoneSetUpActivity;

public class PushHelper {

    private Context mContext;

    public PushHelper(Context context) {
        mContext = context;
    }

    public void showDialog() {
        if (mContext == null) return;
        AlertDialog.Builder push = new AlertDialog.Builder(mContext);
        push.setTitle("!重要提示");
        push.setMessage("为帮助您正常接单，请完成手机基本设置");
        push.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Showing an AlertDialog needs an Activity context, which also lets this start the
                // activity without FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(mContext, PhoneSetUpActivity.class);
                mContext.startActivity(intent);

                SharedPreferences preferences = mContext.getSharedPreferences("keloopcustomer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // apply writes the flag in the background; it is set before the user has actually
                // finished setup.
                editor.putBoolean("havesetphone", true);
                editor.apply();
            }
        });
        push.setNegativeButton("已设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences = mContext.getSharedPreferences("keloopcustomer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Choosing "already set" records the same flag without opening the setup screen.
                editor.putBoolean("havesetphone", true);
                editor.apply();
            }
        });

        if (mContext == null) return;
        AlertDialog pushDlg = push.create();
        pushDlg.show();
    }
}
