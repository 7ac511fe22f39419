/*
 * Keeps a short list of stopped notification ids in default shared preferences as a JSON array.
 * The constructor loads the list once, saveStop appends to it and writes it back, and isStopped
 * checks membership in the in-memory copy. Each instance holds its own copy, so ids saved through
 * one instance are not seen by an instance created earlier.
 */
package io.valralor.android.notifications.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FcmStopFilter {
    private static final String TAG = "FcmStopFilter";


    private static final String PREF = "preferences";
    private static final String PREF_STOP = "stopped_notifications";
    private SharedPreferences sharedPreferences;
    private List<Integer> list;

    public FcmStopFilter(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadSaved();
    }

    private void loadSaved(){
        String json = sharedPreferences.getString(PREF_STOP, null);
        if(json == null){
            Log.e(TAG, "no data saved");
            list = new ArrayList<>();
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Integer>>() {}.getType();
            list = gson.fromJson(json, type);
        }
    }

    private static final int MAX_SAVED = 10;
    /**
     * Duplicates are ignored. Once ten ids are held, the oldest at index 0 is dropped before
     * appending, so saving an eleventh id removes the first one.
     */
    public void saveStop(int id){
        if(list.contains(id)){
            Log.e(TAG, "notification id already stopped: " + id);
            return;
        }
        // keep only the most recent ids
        if(list.size() >= MAX_SAVED){
            list.remove(0);
        }

        list.add(id);
        String json = new Gson().toJson(list);
        sharedPreferences.edit().putString(PREF_STOP, json).apply();
    }

    public boolean isStopped(int id){
        Log.e(TAG, "isStopped id=" + id + " : " + list.contains(id));
        return list.contains(id);
    }


}
