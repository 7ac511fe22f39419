/*
 * A checkbox that, on attach, shows whether push notifications are enabled. When the user toggles
 * it, it subscribes to or unsubscribes from the news and breaking-news topics, then stores the
 * choice through NotificationsAdapter. Each attach re-reads the stored status.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import io.valralor.android.notifications.NotificationTopicSubscriber;
import io.valralor.android.notifications.NotificationsAdapter;

public class SettingsPushNotificationsCheckBox extends AppCompatCheckBox {
    public SettingsPushNotificationsCheckBox(Context context) {
        super(context);
    }

    public SettingsPushNotificationsCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SettingsPushNotificationsCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On the first attach no listener is set yet, so syncing from the stored status does not
        // subscribe or unsubscribe anything.
        setChecked(NotificationsAdapter.getInstance(getContext()).checkStatus() == NotificationsAdapter.STATUS_ENABLED);

        setOnCheckedChangeListener((compoundButton, isChecked) -> {

            if(isChecked) {
                NotificationTopicSubscriber.subscribeToNews();
                NotificationTopicSubscriber.subscribeToBreakingNews();
            } else {
                NotificationTopicSubscriber.unsubscribeFromNews();
                NotificationTopicSubscriber.unsubscribeFromBreakingNews();
            }

            // Both topic changes run before the new state is stored.
            NotificationsAdapter.getInstance(getContext()).togglePushNotifications(isChecked);
        });
    }
}
