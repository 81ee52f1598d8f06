/*
 * Builds a DialogBuilder from intent extras: icon, message, title, and up to two buttons, each
 * paired with a target intent. It then shows the dialog. A button click tries to start that
 * button's intent, and the dismiss listener finishes the activity.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.welnevel.videodownloader.util.IntentUtils;

/**
 * Shows the dialog its extras describe; a button starts its intent, and the activity closes
 * either way.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra_icon gives 0, which setIcon takes as no icon.
        DialogBuilder dialog = new DialogBuilder(this)
                .withIcon(intent.getIntExtra("extra_icon", 0))
                .withMessage(intent.getStringExtra(Intent.EXTRA_TEXT));
        dialog.setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
        addButton(dialog, DialogInterface.BUTTON_POSITIVE, "extra_positive_text", "extra_positive_intent");
        addButton(dialog, DialogInterface.BUTTON_NEGATIVE, "extra_negative_text", "extra_negative_intent");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Closing on dismiss means the activity lives only as long as its dialog.
                finish();
            }
        });
        dialog.show();
    }

    /**
     * A button is added only when its text extra is present. A missing intent extra still yields a
     * button, but its click starts nothing because tryStartActivity rejects null.
     */
    private void addButton(DialogBuilder dialog, int which, String textExtra, String intentExtra) {
        String text = getIntent().getStringExtra(textExtra);
        final Intent target = getIntent().getParcelableExtra(intentExtra);
        if (text != null) {
            dialog.setButton(which, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    IntentUtils.tryStartActivity(DialogActivity.this, target);
                }
            });
        }
    }
}
