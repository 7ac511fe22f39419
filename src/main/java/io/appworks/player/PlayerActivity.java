/*
 * Holds one ExoPlayer at a time and keeps a play/pause button and a status line in step with it.
 * play() reads the podcast from the current intent, records it with PodcastStore.add, picks a file
 * or URL source and builds a new player, so onNewIntent must call setIntent first and release the
 * old player before play() replaces it. A player listener calls showState after each batch of
 * player events.
 */
package io.appworks.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.appworks.player.model.Podcast;
import io.valralor.android.R;

import java.io.File;

/**
 * Plays the podcast passed as "BUNDLE_PODCAST" (from its kept file when there is one, else from
 * its URL while a copy is kept), and adds it to the played list.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Replaced by each play() call; the button handler and showState always use the current one.
     */
    private SimpleExoPlayer player;
    private Button playButton;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playButton = findViewById(R.id.player_play);
        status = findViewById(R.id.player_status);
        playButton.setOnClickListener(view -> {
            // After playback has ended, rewinds to the start before flipping playWhenReady, so the
            // tap does not act on the ended position.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        // Runs after the views are looked up, because play() ends in showState, which writes to
        // them.
        play();
    }

    /** Callers start this screen with FLAG_ACTIVITY_REORDER_TO_FRONT, so a running one gets the next podcast here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // play() reads getIntent(), so without this it would play the first podcast again.
        setIntent(intent);
        // The old player would otherwise keep its resources once the field points to the new one.
        player.release();
        play();
    }

    private void play() {
        Podcast podcast = (Podcast) getIntent().getSerializableExtra("BUNDLE_PODCAST");
        ((TextView) findViewById(R.id.player_title)).setText(podcast.title);
        // Records the podcast before playback starts, so the history shows it even if loading then
        // fails.
        PodcastStore.add(this, podcast, getIntent().getStringExtra("base"));
        File file = PodcastStore.file(this, podcast);
        Uri uri;
        // PodcastStore.keep renames the ".part" file to this name only after a full download, so
        // an unfinished download is not used here.
        if (file.exists()) {
            uri = Uri.fromFile(file);
        } else {
            uri = Uri.parse(podcast.audiofile);
            // Streams from the URL while a background copy starts, so the next play of this
            // podcast can use the file.
            PodcastStore.keep(this, podcast);
        }
        player = new SimpleExoPlayer.Builder(this).build();
        // onEvents fires once per batch of changes, so the screen is redrawn after state,
        // playWhenReady or error changes.
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player p, Player.Events events) {
                showState();
            }
        });
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "player"));
        player.prepare(new ProgressiveMediaSource.Factory(factory).createMediaSource(uri));
        player.setPlayWhenReady(true);
        // Shows the starting state before any event has arrived.
        showState();
    }

    private void showState() {
        int state = player.getPlaybackState();
        playButton.setText(player.getPlayWhenReady() ? R.string.player_pause : R.string.player_play);
        // Checked in order: an error, then buffering, then ended, then playing or paused. For
        // example, while buffering with playWhenReady true the button reads pause and the status
        // reads buffering.
        status.setText(player.getPlayerError() != null ? R.string.player_error
                : state == Player.STATE_BUFFERING ? R.string.player_buffering
                : state == Player.STATE_ENDED ? R.string.player_ended
                : player.isPlaying() ? R.string.player_playing : R.string.player_paused);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so the player does not outlive the screen.
        player.release();
        super.onDestroy();
    }
}
