/*
 * Intercepts only the paste item of the text context menu, and cut, copy and the rest get the
 * default handling. With a listener set, paste reads the clipboard's first item as text and passes
 * it on, and the field stays unchanged.
 */
package net.garnetix.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import net.garnetix.listener.PasteListener;

/**
 * An EditText whose context-menu paste goes to the PasteListener, when one is set, instead of into
 * the field.
 */
public class MonitoringEditText extends AppCompatEditText {

    private PasteListener pasteListener;

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // With no listener, paste also falls through to the default and goes into the field.
        if (id != android.R.id.paste || pasteListener == null) {
            return super.onTextContextMenuItem(id);
        }
        ClipData clip = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText turns a URI or intent item into text as well; an empty clipboard sends
            // nothing to the listener.
            pasteListener.onPaste(clip.getItemAt(0).coerceToText(getContext()).toString());
        }
        // Returning true marks the item as handled, even when the clipboard was empty, so no
        // default paste follows.
        return true;
    }
}
