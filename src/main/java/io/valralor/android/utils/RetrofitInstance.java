/*
 * Holds one Retrofit client for the news API base URL, with Gson converting JSON. The first
 * getRetrofitInstance call builds it, and later calls return that same object.
 */
package io.valralor.android.utils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client for the news API, built on first use.
 */
public class RetrofitInstance {

    private static final String BASE_URL = "https://news.example/api/v1/android/";
    private static Retrofit retrofit;

    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
