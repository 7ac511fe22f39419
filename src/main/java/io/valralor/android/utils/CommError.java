/*
 * Turns failures into user-facing messages from string resources. Both methods read those
 * resources through the application-wide App.INSTANCE context, which must be set before either
 * runs. volleyErrorToString picks a message by the Volley error's class, and errorCodeToString by
 * a numeric code. An input that neither method recognises gets a generic text.
 */
package io.valralor.android.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import io.valralor.android.App;
import io.valralor.android.R;

public class CommError {

    private static final String TAG = CommError.class.getSimpleName();

    public static String volleyErrorToString(VolleyError error) {
        Context ctx = App.INSTANCE;
        String value;
        // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested first;
        // swapping these two branches would show the general network message when there is no
        // connection at all.
        if (error instanceof NoConnectionError) {
            value = ctx.getString(R.string.error_no_connection);
        } else if (error instanceof NetworkError) {
            value = ctx.getString(R.string.error_network);
        } else if (error instanceof AuthFailureError) {
            value = ctx.getString(R.string.error_auth);
        } else if (error instanceof ServerError) {
            value = ctx.getString(R.string.error_server);
        } else if (error instanceof TimeoutError) {
            value = ctx.getString(R.string.error_timeout);
        } else if (error instanceof ParseError) {
            value = ctx.getString(R.string.error_parse);
        } else {
            value = ctx.getString(R.string.error_downloading);
        }
        return value;
    }

    public static String errorCodeToString(int code) {
        String val;

        Context context = App.INSTANCE;

        // Each listed code has its own resource, for example 812 yields error_login_812, while 500
        // or 0 fall to the default; adding a code means adding both the case and its string
        // resource.
        switch (code) {
            case 401:
                val = context.getString(R.string.error_login_401);
                break;
            case 801:
                val = context.getString(R.string.error_login_801);
                break;
            case 804:
                val = context.getString(R.string.error_login_804);
                break;
            case 811:
                val = context.getString(R.string.error_login_811);
                break;
            case 812:
                val = context.getString(R.string.error_login_812);
                break;
            case 813:
                val = context.getString(R.string.error_login_813);
                break;
            case 814:
                val = context.getString(R.string.error_login_814);
                break;
            case 815:
                val = context.getString(R.string.error_login_815);
                break;
            case 820:
                val = context.getString(R.string.error_login_820);
                break;
            case 821:
                val = context.getString(R.string.error_login_821);
                break;
            case 822:
                val = context.getString(R.string.error_login_822);
                break;
            case 823:
                val = context.getString(R.string.error_login_823);
                break;
            case 824:
                val = context.getString(R.string.error_login_824);
                break;
            case 825:
                val = context.getString(R.string.error_login_825);
                break;
            case 826:
                val = context.getString(R.string.error_login_826);
                break;
            case 830:
                val = context.getString(R.string.error_login_830);
                break;
            case 831:
                val = context.getString(R.string.error_login_831);
                break;
            case 832:
                val = context.getString(R.string.error_login_832);
                break;
            case 833:
                val = context.getString(R.string.error_login_833);
                break;
            // Generic message for every code not listed above.
            default:
                val = context.getString(R.string.error);
                break;
        }
        return val;
    }
}
