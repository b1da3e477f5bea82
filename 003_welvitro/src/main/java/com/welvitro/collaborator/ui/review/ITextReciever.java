package com.welvitro.collaborator.ui.review;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;

/**
 * A widget the user writes text into, such as a new comment or defect, that also takes the keys
 * typed elsewhere, for example in a read-only compare viewer, so that typing there starts the
 * text here.
 */
public interface ITextReciever {
    String getText();

    void setText(String text);

    boolean isEditable();

    void setEditable(boolean editable);

    /**
     * Takes a key typed elsewhere.
     */
    void keyPressed(KeyEvent e);

    /**
     * Takes the release of a key typed elsewhere.
     */
    void keyReleased(KeyEvent e);

    /**
     * Helpers for implementations.
     */
    public static final class Util {
        private Util() {
        }

        /**
         * Moves a character typed elsewhere into the receiver's text box: the box gets the focus
         * and the character replaces the box's selection, or goes in at its caret, so the user
         * goes on typing there. Keys that type nothing (arrows, function keys, shortcuts with
         * Ctrl, Alt or Command, control characters) are left alone, as is everything while the
         * receiver or its box is not editable.
         */
        public static void handleKeyPress(ITextReciever receiver, KeyEvent e, StyledText text) {
            // An event that something has already consumed is left alone, so one key reaches at
            // most one receiver.
            if (!e.doit || text == null || text.isDisposed()) {
                return;
            }
            if (!receiver.isEditable() || !text.getEditable() || !text.isEnabled()) {
                return;
            }
            // Shortcuts stay with their key bindings. Shift is not in the mask, so capitals are
            // still typed.
            if ((e.stateMask & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) != 0) {
                return;
            }
            // Keys that type nothing, such as arrows and function keys, come with character 0.
            if (e.character == 0 || Character.isISOControl(e.character)) {
                return;
            }
            text.setFocus();
            // The caret is placed from the start of the selection, because insert replaces the
            // selection. For example, with 3..7 selected, typing "a" puts it at 3 and the caret at
            // 4.
            int offset = text.getSelection().x;
            text.insert(String.valueOf(e.character));
            text.setCaretOffset(offset + 1);
            // Consumes the key so that the control it was typed in does not act on it as well.
            e.doit = false;
        }
    }
}
