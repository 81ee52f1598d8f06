/*
 * Dialog-only activity that asks the user for a rating. Rate passes this package's name to
 * AppStoreActivity. Later only dismisses the dialog. Any dismissal finishes the activity.
 * MainActivity launches it through start once a rating has been requested.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.free.video.save.app.R;

/**
 * Asks for a rating: Rate opens this app's store page, Later closes.
 */
public class RateMeActivity extends Activity {

    public static void start(Context context) {
        // NEW_TASK lets callers pass a non-activity context.
        context.startActivity(new Intent(context, RateMeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogBuilder dialog = new DialogBuilder(this)
                .withMessage(getString(R.string.rate_me))
                .withButton(DialogInterface.BUTTON_POSITIVE, R.string.button_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        startActivity(AppStoreActivity.createIntent(RateMeActivity.this, getPackageName()));
                    }
                })
                .withButton(DialogInterface.BUTTON_NEGATIVE, R.string.button_later, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
