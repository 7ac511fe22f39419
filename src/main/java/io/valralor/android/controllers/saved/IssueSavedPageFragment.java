/*
 * Shows one saved issue page for offline reading: the image URL and screen size given at
 * construction are turned into an HTML page by HTMLGeneratorForOfflineMode, which is loaded into a
 * web view once the view exists.
 */
package io.valralor.android.controllers.saved;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.valralor.android.R;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.HTMLGeneratorForOfflineMode;

public class IssueSavedPageFragment extends Fragment {

    private static final String TAG = "IssueSavedPageFragment";
    private String imageUrl;
    private int issueWidth;
    private int issueHeight;
    private int screenWidth;
    private int screenHeight;
    private MWWebView webView;
    private View rootView;

    /**
     * The system recreates the fragment through this constructor.
     */
    public IssueSavedPageFragment() {
    }

    /**
     * The values are only stored here and are read later in onViewCreated, so a page shows its
     * image only when the fragment was built through this constructor.
     */
    public IssueSavedPageFragment(String imageUrl, int issueWidth, int issueHeight, int screenWidth, int screenHeight) {
        Log.d(TAG, "IssueSavedPageFragment: ");
        this.imageUrl = imageUrl;
        this.issueHeight = issueHeight;
        this.issueWidth = issueWidth;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        return inflater.inflate(R.layout.issue_saved_page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        webView = rootView.findViewById(R.id.issue_saved_page_webView);

        // The image size passed here is fixed at 2776 by 4134; the issue width and height given
        // to the constructor are not used.
        String html = HTMLGeneratorForOfflineMode.generateUrl(imageUrl, 2776, 4134, screenWidth, screenHeight, getContext().getColor(R.color.background));
        // The page comes from the generated string as UTF-8 HTML rather than from a URL.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
}
