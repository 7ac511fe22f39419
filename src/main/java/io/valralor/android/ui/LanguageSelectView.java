/*
 * Builds, when attached, a vertical radio list of the languages configured in the app settings
 * under a header, and hides itself when there is at most one language. Checking a button saves
 * that language through LanguageManager and then restarts the app.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.model.Language;
import io.valralor.android.utils.LanguageManager;

public class LanguageSelectView extends RadioGroup {

    public LanguageSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set before the edit-mode return so the layout preview is vertical too.
        setOrientation(VERTICAL);

        if (isInEditMode()) {
            return;
        }

        final Language[] languages = App.INSTANCE.settings.languages;

        // With zero or one language there is nothing to choose, so the view is GONE.
        if (languages.length > 1) {
            setVisibility(VISIBLE);
            // A view attached again builds its list anew.
            removeAllViews();

            int padding = (int)getResources().getDimension(R.dimen.activity_margin_half);
            TextView header = new TextView(getContext());
            header.setPadding(0, padding, 0, padding);
            header.setText(R.string.language_settings);
            addView(header);

            for (Language language : languages) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setGravity(Gravity.CENTER_VERTICAL);
                radioButton.setText(language.name);
                // The check state is set before the listener is attached, so marking the default
                // language does not trigger a restart.
                radioButton.setChecked(language.isDefault());
                radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // the previously checked button also reports a change when it gets unchecked
                    if (!isChecked) {
                        return;
                    }
                    // The choice is saved before the restart so the restarted app reads the new
                    // language.
                    LanguageManager.getInstance(getContext()).selectLanguage(language.getCode());
                    App.INSTANCE.restartApp();
                });
                addView(radioButton);
            }
        }
        else {
            setVisibility(GONE);
        }
    }

}
