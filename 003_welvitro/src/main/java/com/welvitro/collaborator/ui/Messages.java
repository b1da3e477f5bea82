/*
 * Looks up UI texts in a bundle loaded once when the class initialises; a missing key yields the
 * key between exclamation marks, so "title" gives "!title!" instead of an exception.
 */
package com.welvitro.collaborator.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The UI bundle's texts, from messages.properties beside this class.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.welvitro.collaborator.ui.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
