/*
 * Thin static wrappers around Firebase Analytics that log fixed event names with fixed parameter
 * keys. Each call fetches the shared analytics instance for the given context.
 */
package io.valralor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    public static void sendScreen(Activity activity, String screenName) {
    }

    public static void logShare(Context context, String whereFrom) {
        Bundle bundle = new Bundle();
        bundle.putString("share_text", whereFrom);
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent("share", bundle);
    }

    public static void logArticle(Context context, String articleTitle,int articleId){
        Bundle bundle = new Bundle();
        bundle.putString("articleTitle", articleTitle);
        // The numeric id is sent as a string parameter, e.g. 4521 becomes "4521".
        bundle.putString("articleID",String.valueOf(articleId));
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent("Article", bundle);
    }

    public static void logHomePageCategory(Context context,String articleTitle){
        Bundle bundle = new Bundle();
        // Uppercases with the default locale; a null title throws NullPointerException before
        // anything is logged.
        bundle.putString("homePageTitle",articleTitle.toUpperCase());
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent("HomePageCategory", bundle);
    }

    public static void logSwipe(Context context,String swipeTitle){
        Bundle bundle=new Bundle();
        bundle.putString("swipeTitle",swipeTitle);
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent("Swipe",bundle);
    }

    public static void logEvent(Context context, String eventName){
        // Logs a bare event with no parameters under a name chosen by the caller.
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent(eventName,null);
    }


}
