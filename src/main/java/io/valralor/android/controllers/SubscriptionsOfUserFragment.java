/*
 * Shows the logged-in user's subscriptions in the web view of a MenuPageFragment created without a
 * menu item, so the page loads nothing by itself. When the user is not logged in it shows a toast
 * and sends no request. Otherwise it posts to the subscriptions endpoint and shows either the
 * response's message as a toast or its html in the web view.
 */
package io.valralor.android.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;

import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.SubscriptionsOfUser;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.UserAuth;

/**
 * The logged-in user's subscriptions: the server's html in a menu page, or its message as a
 * toast, as the cart page shows its own.
 */
public class SubscriptionsOfUserFragment extends MenuPageFragment {

    private static final String URL = "https://shop-api.example/api/v1/android/subscriptionsOfUser";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returns early, so no request is sent and the web view stays empty.
        if (!UserAuth.isLoggedIn(getContext())) {
            Toast.makeText(getContext(), R.string.logged_in, Toast.LENGTH_SHORT).show();
            return;
        }
        // Not null here, because super.onViewCreated has just set onWebView.
        MWWebView webView = onWebView.getValue();
        new RequestModel<SubscriptionsOfUser>(getContext(), Request.Method.POST, URL, SubscriptionsOfUser.class, response -> {
            if (!TextUtils.isEmpty(response.message)) {
                // A non-empty message takes the place of the html; the html is then not loaded.
                Toast.makeText(webView.getContext(), response.message, Toast.LENGTH_SHORT).show();
            } else {
                // The base URL lets relative links and resources in the html resolve against the
                // API path.
                webView.loadDataWithBaseURL("https://shop-api.example/api/v1/android/", response.html, "text/html", "utf-8", null);
            }
        }, error -> Toast.makeText(webView.getContext(), R.string.error_network_connection, Toast.LENGTH_SHORT).show());
    }
}
