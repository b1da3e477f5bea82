/*
 * Reads texts by key from one resource bundle loaded at class initialisation.
 */
package com.welvitro.collaborator.resourcebundlers;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The core bundle's texts, from messages.properties beside this class.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.welvitro.collaborator.resourcebundlers.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in '!', such as "!foo!", instead of an
            // exception.
            return '!' + key + '!';
        }
    }

    public static String getString(String key, Object[] args) {
        // Args fill {0}, {1} and so on in the looked-up text.
        return MessageFormat.format(getString(key), args);
    }
}
