package io.valralor.android.notifications.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.valralor.android.App;
import io.valralor.android.notifications.NotificationTopicSubscriber;
import io.valralor.android.notifications.NotificationsAdapter;
import io.valralor.android.request.model.Topic;

import java.util.HashSet;

/**
 * Stores all the available topics.
 * Also provides save and checking current selection.
 */
public class TopicsRepository {

    private static final String PREF_KEY_NOTIFICATIONS_TOPICS_EVER_SET = "PREF_KEY_NOTIFICATIONS_TOPICS_EVER_SET";
    private static TopicsRepository instance;
    private final Context context;
    private HashSet<String> itemsFromStorage;
    private SharedPreferences sharedPreferences;
    private Topic[] topics;

    public static TopicsRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TopicsRepository(context.getApplicationContext());
        }
        return instance;
    }

    private TopicsRepository(Context context) {
        this.context = context;
        // Constructing this requires App.INSTANCE to be set, even though a context is passed.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        itemsFromStorage = new HashSet<>(sharedPreferences.getStringSet("notification topics", new HashSet<>()));

        // Without a selected language topics stay null until setTopics is called.
        if(App.INSTANCE.settings.getSelectedLanguage() != null) {
            setTopics();
            enable(topics);
        }
    }

    public void setTopics() {
        this.topics = App.INSTANCE.settings.getSelectedLanguage().topics;
    }

    /**
     * checks if topics were ever set
     * @return true if the topic selection was stored before
     */
    private boolean areTopicsEverSet() {
        return sharedPreferences.contains(PREF_KEY_NOTIFICATIONS_TOPICS_EVER_SET);
    }

    /**
     * enable flag for all selected topics and their subtopics
     * @param topics topics to update
     */
    private void enable(Topic[] topics) {
        if (topics == null) {
            return;
        }
        for (Topic topic : topics) {
            // The stored set is the source of truth; each topic's flag is rebuilt from it,
            // subtopics included.
            topic.isEnabled = itemsFromStorage.contains(topic.topic);
            if (topic.hasSubtopics()) {
                enable(topic.subTopics);
            }
        }
    }

    public Topic[] getTopics() {
        return topics;
    }

    public void subscribe(Topic topic) {
        subscribeWithoutSave(topic);
        save();
    }

    private void subscribeWithoutSave(Topic topic) {
        // only subscribe if user enabled notification for it
        if (shouldSubscribe()) {
            NotificationTopicSubscriber.subscribe(topic.topic);
        }

        itemsFromStorage.add(topic.topic);
        topic.isEnabled = true;
        // Enabling a topic enables its whole subtree.
        subscribeToAllTopics(topic.subTopics);
    }

    private boolean shouldSubscribe() {
        return sharedPreferences.getBoolean("custom notifications", true);
    }

    /**
     * resets the selection to all topics, saves it and subscribes to the default news topics
     */
    public void subscribeToAllTopics() {
        // Clearing first drops stored topics that no longer exist in the current list.
        itemsFromStorage.clear();
        subscribeToAllTopics(topics);
        save();
        NotificationTopicSubscriber.subscribeToNews();
        NotificationTopicSubscriber.subscribeToBreakingNews();
    }

    /**
     * If push notifications are enabled, subscribes to the selected topics from {@link #itemsFromStorage},
     * or to all topics if no selection was ever stored, and then to the default news topics.
     */
    public void subscribeToAllIfEnabledTopics() {
        boolean globalPushNotifications = NotificationsAdapter.getInstance(context).areNotificationsEnabled();
        if (globalPushNotifications) {
            // A stored selection is resubscribed as it stands.
            if (!itemsFromStorage.isEmpty()) {
                subscribeAllSelectedTopics();
                sharedPreferences.edit().putBoolean(PREF_KEY_NOTIFICATIONS_TOPICS_EVER_SET, true).apply();
            } else {
                // An empty selection after a previous save means the user deselected everything,
                // so it is respected; only a first run selects all topics.
                if (!areTopicsEverSet()) {
                    subscribeToAllTopics(topics);
                    save();
                    sharedPreferences.edit().putBoolean(PREF_KEY_NOTIFICATIONS_TOPICS_EVER_SET, true).apply();
                }
            }

            NotificationTopicSubscriber.subscribeToNews();
            NotificationTopicSubscriber.subscribeToBreakingNews();
        }
    }

    /**
     * subscribes to the given topics and their subtopics without saving
     * @param topics topics to subscribe to
     */
    private void subscribeToAllTopics(Topic[] topics) {
        if (topics == null || topics.length == 0) {
            return;
        }
        for (Topic topic : topics) {
            subscribeWithoutSave(topic);
        }
    }

    public void subscribeAllSelectedTopics() {
        for (String topic : itemsFromStorage) {
            NotificationTopicSubscriber.subscribe(topic);
        }
    }

    public void unsubscribe(Topic topic) {
        unsubscribeWithoutSave(topic);
        save();
    }

    public void unsubscribeFromAllTopics() {
        unsubscribeFromAllTopics(topics);

        // Unsubscribing from the tree already removed its names; clearing also drops stored names
        // not present in the tree.
        itemsFromStorage.clear();
        save();

        NotificationTopicSubscriber.unsubscribeFromNews();
        NotificationTopicSubscriber.unsubscribeFromBreakingNews();
    }

    private void unsubscribeWithoutSave(Topic topic) {
        NotificationTopicSubscriber.unsubscribe(topic.topic);

        itemsFromStorage.remove(topic.topic);
        topic.isEnabled = false;
        unsubscribeFromAllTopics(topic.subTopics);
    }

    private void unsubscribeFromAllTopics(Topic[] topics) {
        if (topics == null || topics.length == 0) {
            return;
        }
        for (Topic topic : topics) {
            unsubscribeWithoutSave(topic);
        }
    }

    public void unsubscribeAllSelectedTopics() {
        for (String topic : itemsFromStorage) {
            NotificationTopicSubscriber.unsubscribe(topic);
        }
    }

    protected void save() {
        // The set is written as is; callers must not rely on later changes to it being stored
        // without another save.
        sharedPreferences.edit().putStringSet("notification topics", itemsFromStorage).apply();
    }

    public void selectDefaultTopics() {
        subscribeToAllTopics();
    }

    public boolean areAllTopicsSelected() {
        // An empty selection never counts as all selected, even when the topic list is empty;
        // nor does any selection while there are no topics.
        return !itemsFromStorage.isEmpty() && topics != null && allTopicsSelected(topics);
    }

    private boolean allTopicsSelected(Topic[] topics) {
        for (Topic topic : topics) {
            if (!itemsFromStorage.contains(topic.topic)) {
                return false;
            }
            if (topic.subTopics != null && !allTopicsSelected(topic.subTopics)) {
                return false;
            }
        }
        return true;
    }


    public String getLocalizedTopicTitle(Topic topic) {
        // Looks only at top-level topics of the selected language; subtopics keep their own name.
        Topic[] globalTopicsList = App.INSTANCE.settings.getSelectedLanguage().topics;
        for (Topic localizedTopic : globalTopicsList) {
            if(topic.topic.equals(localizedTopic.topic)) {
                return localizedTopic.name;
            }
        }

        return topic.name;
    }
}
