package io.appworks.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.appworks.player.model.Podcast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The played podcasts, newest first: a JSON list in the "podcasts" preferences under "played",
 * with the API base last passed to the player under "base". A podcast's audio file is kept in
 * files/podcasts/&lt;id&gt;; it is written to a ".part" file first, so a kept file is always whole.
 */
public class PodcastStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("podcasts", Context.MODE_PRIVATE);
    }

    public static List<Podcast> played(Context context) {
        return new Gson().fromJson(prefs(context).getString("played", "[]"), new TypeToken<List<Podcast>>() {}.getType());
    }

    public static List<Podcast> kept(Context context) {
        List<Podcast> kept = new ArrayList<>();
        for (Podcast podcast : played(context)) {
            if (file(context, podcast).exists()) kept.add(podcast);
        }
        return kept;
    }

    /** Moves the podcast to the top of the list, stamped with the time it was played. */
    static void add(Context context, Podcast podcast, String base) {
        List<Podcast> list = played(context);
        for (Iterator<Podcast> it = list.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(it.next().id, podcast.id)) it.remove();
        }
        podcast.playedAt = System.currentTimeMillis();
        list.add(0, podcast);
        prefs(context).edit().putString("played", new Gson().toJson(list)).putString("base", base).apply();
    }

    static String base(Context context) {
        return prefs(context).getString("base", null);
    }

    static File file(Context context, Podcast podcast) {
        return new File(context.getFilesDir(), "podcasts/" + podcast.id);
    }

    /** Copies the audio file on a background thread. */
    static void keep(Context context, Podcast podcast) {
        File file = file(context, podcast);
        File part = new File(file.getPath() + ".part");
        new Thread(() -> {
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(podcast.audiofile).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } finally {
                    connection.disconnect();
                }
                part.renameTo(file);
            } catch (IOException e) {
                e.printStackTrace();
                part.delete();
            }
        }).start();
    }
}
