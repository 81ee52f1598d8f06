/*
 * Displays one tutorial page made of a title and an image resource. The owner calls setPage before
 * the view is created, and onViewCreated binds the views and fills them from those values. The
 * values also go into the saved state, so a page recreated by the system restores them in onCreate
 * before its view exists.
 */
package com.welnevel.videodownloader.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.free.video.save.app.R;

public class TutorialPageFragment extends Fragment {

    @Bind(R.id.fragment_tutorial_page_tip)
    TextView mTitleTextView;

    @Bind(R.id.fragment_tutorial_page_image)
    ImageView mImageImageView;

    private String title;
    /**
     * When setPage is never called and there is no saved state, title and imageResId keep their
     * defaults of null and 0.
     */
    private int imageResId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page recreated by the system, as on rotation, gets back its content
        if (savedInstanceState != null) {
            setPage(savedInstanceState.getString("title"), savedInstanceState.getInt("imageResId"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("imageResId", imageResId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_page, container, false);
    }

    /**
     * Only stores the values; a call made after onViewCreated does not update the views already
     * shown.
     */
    public void setPage(String title, int imageResId) {
        this.title = title;
        this.imageResId = imageResId;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        // fill view with the page content
        mTitleTextView.setText(title);
        mImageImageView.setImageResource(imageResId);
    }
}
