/*
 * Shows a serializable Gallery passed in the launch intent as a swipeable pager, with one image
 * fragment per entry and a number label and caption for the current image. start() packs the
 * gallery into the intent, and onCreate reads it back under the same key. If the gallery or its
 * image list is absent, onCreate shows a toast and finishes. Otherwise it installs an adapter and
 * a page listener, and both read the same gallery field. showInfo keeps the two labels in step
 * with the selected page.
 */
package io.valralor.android.controllers.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.valralor.android.R;
import io.valralor.android.request.model.Gallery;

import java.util.Locale;

/**
 * GalleryActivity displays the images of a gallery in a pager.
 */
public class GalleryActivity extends AppCompatActivity
{
    private static final String TAG             = GalleryActivity.class.getSimpleName();
    private static final String ARG_GALLERY     = "ARG_GALLERY";

    private ViewPager pager;
    private TextView captionLabel;
    private TextView numberLabel;
    private Gallery gallery;

    /**
     * The Gallery must be serializable, because it travels as an intent extra and onCreate casts
     * it back from getSerializableExtra.
     */
    public static void start(Context context, Gallery gallery)
    {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(ARG_GALLERY, gallery);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.gallery_activity);
        gallery = (Gallery) getIntent().getSerializableExtra(ARG_GALLERY);
        pager = findViewById(R.id.pager);
        captionLabel = findViewById(R.id.image_caption);
        numberLabel = findViewById(R.id.image_number);

        if (gallery == null || gallery.images == null) {
            Toast.makeText(this, getString(R.string.error_open_gallery), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches
            // the resumed state; neighboring pages stay started.
            pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
            {
                @Override
                public int getCount()
                {
                    // Checks again for a missing gallery or list and returns 0, so the pager then
                    // shows no pages.
                    if (gallery == null || gallery.images == null || gallery.images.size() == 0) {
                        return 0;
                    }

                    return gallery.images.size();
                }

                @Override
                public Fragment getItem(int position)
                {
                    return GalleryItemFragment.newInstance(gallery.images.get(position).imageUrl);
                }
            });

            // For a single image the labels are not filled here; the listener below fills them
            // only when the selected page changes.
            if (gallery.images.size() > 1) {
                showInfo(0);
            }

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    showInfo(position);
                }
            });
        }
    }

    private void showInfo(int position)
    {
        // Position is zero-based, so the third of five images reads as the image string followed
        // by "3 / 5".
        numberLabel.setText(String.format(Locale.getDefault(), "%s %d / %d", getString(R.string.image), position + 1, gallery.images.size()));
        captionLabel.setText(gallery.images.get(position).caption);
    }
}
