package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The custom field values of one custom field target, by field title, with the listeners
 * registered for each field. The model classes that are custom field targets delegate to it.
 */
final class CustomFieldValues {
    /** A listener together with the field object it was registered with. */
    private static final class Registration {
        /**
         * Kept so that listeners get back the field object they registered with, even when several
         * field objects share a title.
         */
        final ICustomField customField;
        final ICustomFieldListener listener;

        Registration(ICustomField customField, ICustomFieldListener listener) {
            this.customField = customField;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object other) {
            // The field is compared by identity, matching the identityHashCode in hashCode. The
            // same listener on two field objects with the same title gives two registrations.
            return other instanceof Registration && ((Registration) other).customField == customField
                    && ((Registration) other).listener.equals(listener);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(customField) * 31 + listener.hashCode();
        }
    }

    private final ICustomFieldTarget target;
    /**
     * Values are keyed by field title, not by field object.
     */
    private Map<String, HashSet<String>> values;
    /**
     * This map is guarded by this object's lock. Each list is copy-on-write, so it can be read
     * outside the lock while listeners are added or removed.
     */
    private final Map<String, List<Registration>> registrations = new HashMap<String, List<Registration>>();

    CustomFieldValues(ICustomFieldTarget target, Map<String, HashSet<String>> values) {
        this.target = target;
        this.values = values;
    }

    /**
     * @return a copy of the field's value, empty when it has none
     */
    HashSet<String> get(ICustomField customField) {
        // A null field or a title with no value gives an empty set. The copy keeps callers from
        // changing the stored value.
        HashSet<String> value = customField == null ? null : values.get(customField.getTitle());
        return value == null ? new HashSet<String>() : new HashSet<String>(value);
    }

    synchronized void addListener(ICustomField customField, ICustomFieldListener listener) {
        List<Registration> forTitle = registrations.get(customField.getTitle());
        if (forTitle == null) {
            forTitle = new CopyOnWriteArrayList<Registration>();
            registrations.put(customField.getTitle(), forTitle);
        }
        ((CopyOnWriteArrayList<Registration>) forTitle).addIfAbsent(new Registration(customField, listener));
    }

    synchronized void removeListener(ICustomField customField, ICustomFieldListener listener) {
        List<Registration> forTitle = registrations.get(customField.getTitle());
        if (forTitle != null) {
            // A new Registration finds the stored one through equals, since it compares the field
            // by identity and the listener by equals.
            forTitle.remove(new Registration(customField, listener));
        }
    }

    /**
     * Takes the new values and records a customFieldChanged for each field whose value changed,
     * including fields that no longer have a value.
     */
    void update(Map<String, HashSet<String>> newValues, ModelChanges changes) {
        Map<String, HashSet<String>> oldValues = values;
        values = newValues;
        // The union of old and new titles means a field that lost its value is reported too. For
        // example, old {"A": {"x"}} and new {} reports A with an empty set.
        HashSet<String> titles = new HashSet<String>(oldValues.keySet());
        titles.addAll(newValues.keySet());
        for (String title : titles) {
            HashSet<String> oldValue = valueOrEmpty(oldValues.get(title));
            final HashSet<String> newValue = valueOrEmpty(newValues.get(title));
            // A missing value and an empty set count as equal, so a field going from absent to
            // empty is not reported.
            if (!oldValue.equals(newValue)) {
                List<Registration> forTitle;
                synchronized (this) {
                    // The list is read under the lock but used outside it. Being copy-on-write, it
                    // tolerates listeners being added or removed meanwhile.
                    forTitle = registrations.get(title);
                }
                if (forTitle != null) {
                    // Each listener gets its own copy of the new value, so one listener cannot
                    // change what another sees.
                    changes.record(forTitle, registration -> registration.listener.customFieldChanged(target,
                            registration.customField, new HashSet<String>(newValue)));
                }
            }
        }
    }

    private static HashSet<String> valueOrEmpty(HashSet<String> value) {
        return value == null ? new HashSet<String>() : value;
    }
}
