/*
 * AlertDialog subclass whose with* setters return the dialog itself. This lets the icon, message,
 * image and buttons be chained before show.
 */
package com.welnevel.videodownloader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

/**
 * An alert dialog set up by chained calls.
 */
public class DialogBuilder extends AlertDialog {

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder withIcon(int iconRes) {
        setIcon(iconRes);
        return this;
    }

    public DialogBuilder withMessage(String message) {
        setMessage(message);
        return this;
    }

    /**
     * The image becomes the dialog's custom view, replacing any view set before.
     */
    public DialogBuilder withImage(int imageRes) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(imageRes);
        setView(image);
        return this;
    }

    /**
     * Resolves the button text from a string resource through the dialog's context.
     */
    public DialogBuilder withButton(int which, int textRes, OnClickListener listener) {
        setButton(which, getContext().getString(textRes), listener);
        return this;
    }
}
