package me.toptas.fancyshowcase.listener;

/**
 * Stand-in for FancyShowCaseView's DismissListener: told that a showcase was dismissed by the user
 * or skipped because its showOnce id was already seen.
 */
public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
