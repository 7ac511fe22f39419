/*
 * Displays one gallery image. newInstance stores the image URL in the fragment arguments, and
 * onCreateView reads it back and has Glide load it into a zoomable TouchImageView, with a
 * placeholder drawable shown until the image arrives.
 */
package io.valralor.android.controllers.gallery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.ui.TouchImageView;

/**
 * GalleryItemFragment is a fragment with ImageView that is displayed in GalleryActivity.
 */
public class GalleryItemFragment extends BaseFragment
{
    private static final String TAG         = GalleryItemFragment.class.getSimpleName();
    private static final String ARG_URL     = "ARG_URL";

    /**
     * Keeping the URL in the arguments bundle lets the system recreate the fragment with the same
     * image.
     */
    public static GalleryItemFragment newInstance(String url)
    {
        GalleryItemFragment f = new GalleryItemFragment();
        Bundle args = new Bundle();
        args.putString(GalleryItemFragment.ARG_URL, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.gallery_item_fragment, container, false);
        TouchImageView image = view.findViewById(R.id.image);
        String url = getArguments().getString(ARG_URL);
        // Glide.with(this) ties the request to this fragment's lifecycle, and fitCenter scales the
        // image to fit inside the view.
        Glide.with(this).load(url).placeholder(R.drawable.empty_image_placeholder).fitCenter().into(image);
        return view;
    }
}
