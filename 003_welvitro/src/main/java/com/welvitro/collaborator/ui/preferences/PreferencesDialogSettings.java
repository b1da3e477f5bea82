/*
 * Adapts a preferences node to the dialog settings interface: each section is a child node and
 * each setting a key in that node. Numbers and booleans use the node's typed accessors, while
 * string arrays are stored as a Java-serialized byte array. Sections are wrapped in a new object
 * on every lookup rather than cached, so all instances for a name share one node. File-based load
 * and save are unsupported; save() flushes the node instead, and backing store errors are logged
 * rather than thrown.
 */
package com.welvitro.collaborator.ui.preferences;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.ISimpleSaveDialogSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SerializationUtils;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PreferencesDialogSettings implements ISimpleSaveDialogSettings {

    /**
     * All reads and writes go straight to this node.
     */
    private Preferences prefs;

    public PreferencesDialogSettings(Preferences prefs) {
        this.prefs = prefs;
    }

    public IDialogSettings addNewSection(String name) {
        // node() creates the child if it is missing, so adding the same name twice yields the same
        // underlying section.
        return new PreferencesDialogSettings(prefs.node(name));
    }

    /**
     * Copies recursively: a child node named like the source is created, each source sub-section
     * is copied into it, then every key is copied.
     */
    public void addSection(IDialogSettings sectionToBeAdded) {
        if (!(sectionToBeAdded instanceof PreferencesDialogSettings)) {
            // Only sections backed by preferences can be copied this way.
            throw new UnsupportedOperationException("Could not add dialog settings section");
        }
        PreferencesDialogSettings prefsSectionToBeAdded = (PreferencesDialogSettings) sectionToBeAdded;
        PreferencesDialogSettings newSection = new PreferencesDialogSettings(prefs.node(prefsSectionToBeAdded.getName()));
        for (IDialogSettings section : prefsSectionToBeAdded.getSections()) {
            newSection.addSection(section);
        }
        try {
            for (String key : prefsSectionToBeAdded.prefs.keys()) {
                // Values are copied in their stored string form, so numbers, booleans and arrays
                // keep their encoding.
                newSection.put(key, prefsSectionToBeAdded.prefs.get(key, null));
            }
        } catch (BackingStoreException e) {
            CollaboratorUI.log("Could not copy Dialog Preferences section", e);
        }
    }

    public String get(String key) {
        return prefs.get(key, null);
    }

    public String[] getArray(String key) {
        // Reads back the bytes written by put(String, String[]); a missing key gives null.
        byte[] bytes = prefs.getByteArray(key, null);
        return bytes == null ? null : (String[]) SerializationUtils.deserialize(bytes);
    }

    public boolean getBoolean(String key) {
        // A missing key gives false.
        return prefs.getBoolean(key, false);
    }

    /**
     * A missing key is reported as NumberFormatException, so the numeric getters fail the same way
     * for absent and malformed values.
     */
    private String getNotNullValue(String key) throws NumberFormatException {
        String value = prefs.get(key, null);
        if (value == null) {
            throw new NumberFormatException("Key " + key + " not present");
        }
        return value;
    }

    public double getDouble(String key) throws NumberFormatException {
        return Double.parseDouble(getNotNullValue(key));
    }

    public float getFloat(String key) throws NumberFormatException {
        return Float.parseFloat(getNotNullValue(key));
    }

    public int getInt(String key) throws NumberFormatException {
        return Integer.parseInt(getNotNullValue(key));
    }

    public long getLong(String key) throws NumberFormatException {
        return Long.parseLong(getNotNullValue(key));
    }

    public String getName() {
        return prefs.name();
    }

    public IDialogSettings getSection(String sectionName) {
        try {
            // A missing section yields null instead of being created, unlike addNewSection.
            if (!prefs.nodeExists(sectionName)) {
                return null;
            }
            return new PreferencesDialogSettings(prefs.node(sectionName));
        } catch (BackingStoreException e) {
            CollaboratorUI.log("Could not determine if section named '" + sectionName + "' exists", e);
            return null;
        }
    }

    public IDialogSettings[] getSections() {
        String[] childrenNames;
        try {
            childrenNames = prefs.childrenNames();
        } catch (BackingStoreException e) {
            CollaboratorUI.log("Could not get sub-sections", e);
            // On failure the section list is empty rather than an error.
            childrenNames = ArrayUtils.EMPTY_STRING_ARRAY;
        }
        IDialogSettings[] sections = new IDialogSettings[childrenNames.length];
        for (int i = 0; i < childrenNames.length; i++) {
            sections[i] = new PreferencesDialogSettings(prefs.node(childrenNames[i]));
        }
        return sections;
    }

    public void load(Reader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void load(String fileName) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void put(String key, String[] value) {
        // Java serialization turns the whole array into one byte value for the key.
        prefs.putByteArray(key, SerializationUtils.serialize(value));
    }

    public void put(String key, double value) {
        prefs.putDouble(key, value);
    }

    public void put(String key, float value) {
        prefs.putFloat(key, value);
    }

    public void put(String key, int value) {
        prefs.putInt(key, value);
    }

    public void put(String key, long value) {
        prefs.putLong(key, value);
    }

    public void put(String key, String value) {
        prefs.put(key, value);
    }

    public void put(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    public void save(Writer writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void save(String fileName) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Persists pending changes of this node and its children; failures are only logged.
     */
    public void save() {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            CollaboratorUI.log("Could not save dialog settings", e);
        }
    }
}
