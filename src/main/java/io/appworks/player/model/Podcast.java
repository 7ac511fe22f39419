package io.appworks.player.model;

import java.io.Serializable;

/**
 * A podcast as a page opens it (JSInterfaceBase.openPlayer); playedAt is set when the player keeps it.
 */
public class Podcast implements Serializable {
    public String id, title, audiofile, thumbnail, category, description;
    public Long playedAt;

    public Podcast(String id, String title, String audiofile, String thumbnail, String category, String description, Long playedAt) {
        this.id = id;
        this.title = title;
        this.audiofile = audiofile;
        this.thumbnail = thumbnail;
        this.category = category;
        this.description = description;
        this.playedAt = playedAt;
    }
}
