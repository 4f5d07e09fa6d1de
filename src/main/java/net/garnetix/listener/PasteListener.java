package net.garnetix.listener;

/**
 * Gets the clipboard text that MonitoringEditText keeps out of the field.
 */
public interface PasteListener {
    void onPaste(String text);
}
