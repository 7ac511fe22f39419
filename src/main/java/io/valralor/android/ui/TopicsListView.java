/*
 * Builds, on every attach, a list of notification topic checkboxes from TopicsRepository. The list
 * has an optional description, an optional all-topics checkbox, and subtopic holders filled by
 * recursion. Each topic checkbox subscribes or unsubscribes its topic and cascades to its direct
 * subtopic checkboxes, whose own listeners carry the change further down. The all-topics checkbox
 * updates the repository and then silently updates every checkbox through refreshAll.
 * checkIfAllSelected brings it back in line with the repository without firing its listener.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.notifications.fcm.TopicsRepository;
import io.valralor.android.request.model.Topic;

public class TopicsListView extends LinearLayout {

    /**
     * Set in onAttachedToWindow. Every listener here uses it, so they only work after an attach.
     */
    TopicsRepository topicsRepository;
    /**
     * Null unless the select-all option is on. refreshAll skips it.
     */
    CheckBox allTopicsCheckBox;
    private String TAG = "TopicsListView";

    public TopicsListView(Context context) {
        super(context);
    }

    public TopicsListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TopicsListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Handles the all-topics checkbox. The repository changes first, then the whole tree is
     * updated to match.
     */
    final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                topicsRepository.subscribeToAllTopics();
            } else {
                topicsRepository.unsubscribeFromAllTopics();
            }

            refreshAll(isChecked, TopicsListView.this);
        }
    };

    /**
     * For each child, finds its R.id.checkbox, sets it with the listener removed, restores the
     * listener saved in its tag, and recurses into its subtopics_holder. Children without a
     * checkbox, such as the description, are skipped.
     */
    protected void refreshAll(boolean isChecked, ViewGroup viewGroup) {

        // A child with no subtopics_holder makes the recursive call pass null, which ends that
        // branch here.
        if(viewGroup == null) return;

        for(int i = 0; i < viewGroup.getChildCount(); i++) {

            CheckBox checkBox = viewGroup.getChildAt(i).findViewById(R.id.checkbox);

            if(checkBox != null && allTopicsCheckBox != checkBox) {

                // Update silently, then restore the topic's own listener stored in the tag
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) checkBox.getTag());

                // Each holder's direct children are topic items, so the recursion reaches every
                // nesting level.
                refreshAll(isChecked, viewGroup.getChildAt(i).findViewById(R.id.subtopics_holder));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(isInEditMode()) {
            return;
        }

        topicsRepository = TopicsRepository.getInstance(getContext());
        // A view attached again builds its list anew.
        removeAllViews();

        // The description is shown only when there is at least one topic.
        if (topicsRepository.getTopics() != null && topicsRepository.getTopics().length > 0) {

            AppCompatTextView description = new AppCompatTextView(getContext());

            if (getResources().getBoolean(R.bool.has_got_notification_for_all_teams)) {
                description.setText(R.string.notifications_select_teams_topic_description);
            } else {
                description.setText(R.string.notifications_topic_description);
            }

            int padding = getResources().getDimensionPixelSize(R.dimen.topics_label_padding);
            description.setPadding(padding, padding, padding, padding);
            addView(description);
        }

        if (App.INSTANCE.settings.options.showSelectAllTopics) {
            // inflate with this as root attaches the view and returns this, so the new view is
            // read back as the last child.
            LayoutInflater.from(getContext()).inflate(R.layout.notification_topic_all, this);
            allTopicsCheckBox = (CheckBox) getChildAt(getChildCount() - 1);
            allTopicsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        // With null topics no items are built, but the all-topics checkbox is still synced below.
        if (topicsRepository.getTopics() != null) {
            showAllTopics(topicsRepository.getTopics(), TopicsListView.this);
        }
        checkIfAllSelected();

    }

    /**
     * Recurses into each topic's subtopics_holder, so every level uses the same item layout and
     * listeners.
     */
    protected void showAllTopics(Topic[] topics, ViewGroup rootLayout) {

        for (Topic topic : topics) {

            // A topic with an empty name is skipped together with all of its subtopics.
            if(TextUtils.isEmpty(topic.topic)) {
                continue;
            }

            LayoutInflater.from(getContext()).inflate(R.layout.notification_topic_item, rootLayout);

            ViewGroup topicView = (ViewGroup) rootLayout.getChildAt(rootLayout.getChildCount()-1);
            CheckBox checkBox = topicView.findViewById(R.id.checkbox);
            checkBox.setText(TopicsRepository.getInstance(getContext()).getLocalizedTopicTitle(topic));

            // The checkbox is set before its listener is attached, so showing the stored state
            // subscribes nothing.
            checkBox.setChecked(topic.isEnabled);

            ViewGroup subtopicsView = topicView.findViewById(R.id.subtopics_holder);

            // Checking the subtopic boxes fires their own listeners. Each subtopic is therefore
            // subscribed one by one, and checkIfAllSelected runs once per box changed.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        topicsRepository.subscribe(topic);
                    } else {
                        topicsRepository.unsubscribe(topic);
                    }

                    for (int i = 0; i < subtopicsView.getChildCount(); i++) {
                        CheckBox checkBox = subtopicsView.getChildAt(i).findViewById(R.id.checkbox);
                        checkBox.setChecked(isChecked);
                    }

                    checkIfAllSelected();
                }
            };

            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            // The tag keeps this listener so refreshAll can restore it after a silent update.
            checkBox.setTag(onCheckedChangeListener);

            boolean hasSubtopics = topic.subTopics != null && topic.subTopics.length > 0;

            ImageView btnToggle = topicView.findViewById(R.id.btn_toggle);
            // INVISIBLE keeps the button's space in the row, whereas the holder below uses GONE
            // and takes no space.
            btnToggle.setVisibility(hasSubtopics ? View.VISIBLE : View.INVISIBLE);

            // A topic with subtopics starts expanded.
            subtopicsView.setVisibility(hasSubtopics ? View.VISIBLE : View.GONE);
            btnToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (subtopicsView.getVisibility() == View.VISIBLE) {
                        subtopicsView.setVisibility(View.GONE);
                        btnToggle.setImageResource(R.drawable.ic_arrow_drop_down);
                    } else {
                        subtopicsView.setVisibility(View.VISIBLE);
                        btnToggle.setImageResource(R.drawable.ic_arrow_drop_up);
                    }
                }
            });

            if (hasSubtopics) {
                showAllTopics(topic.subTopics, subtopicsView);
            }
        }
    }

    /**
     * The listener is removed while the box is set, so the sync does not subscribe to or
     * unsubscribe from every topic.
     */
    private void checkIfAllSelected() {
        if (allTopicsCheckBox != null) {
            allTopicsCheckBox.setOnCheckedChangeListener(null);
            allTopicsCheckBox.setChecked(topicsRepository.areAllTopicsSelected());
            allTopicsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }
}
