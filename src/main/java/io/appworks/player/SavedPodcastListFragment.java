package io.appworks.player;

import io.appworks.player.model.Podcast;

import java.util.List;

/**
 * Lists the played podcasts whose audio file is kept, for offline listening.
 */
public class SavedPodcastListFragment extends HistoryPodcastListFragment {

    @Override
    protected List<Podcast> podcasts() {
        return PodcastStore.kept(requireContext());
    }
}
