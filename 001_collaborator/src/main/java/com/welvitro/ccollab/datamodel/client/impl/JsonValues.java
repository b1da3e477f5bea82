/*
 * Reads typed values out of Gson JsonObjects. Every reader goes through get, which turns a missing
 * object, an absent member or a JSON null into null. Each typed reader then maps that null to
 * null, to a default, to false, or to an empty list, and array readers skip null items. Text that
 * names no enum constant, or that cannot be parsed as a date, is reported as ParseException. A
 * member of the wrong JSON kind surfaces as Gson's own runtime exception. enumValues,
 * customFieldValues and locator are built from the simpler readers.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the members of the review JSON the server sends (see the wire format): absent and null
 * members give null, empty or the given default, dates and enum names that cannot be read give a
 * ParseException.
 */
final class JsonValues {
    /** The wire format of dates. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private JsonValues() {
    }

    private static JsonElement get(JsonObject json, String name) {
        // A null json is allowed, so the result of object can be passed straight into another
        // reader.
        JsonElement element = json == null ? null : json.get(name);
        return element == null || element.isJsonNull() ? null : element;
    }

    static String string(JsonObject json, String name) {
        JsonElement element = get(json, name);
        // A number or boolean member comes back as its text.
        return element == null ? null : element.getAsString();
    }

    static int integer(JsonObject json, String name, int defaultValue) {
        JsonElement element = get(json, name);
        // The default applies only to an absent or null member; a present member that is not a
        // number throws.
        return element == null ? defaultValue : element.getAsInt();
    }

    static Integer integerOrNull(JsonObject json, String name) {
        JsonElement element = get(json, name);
        // Unlike integer, this keeps an absent member apart from 0.
        return element == null ? null : Integer.valueOf(element.getAsInt());
    }

    static long longValue(JsonObject json, String name, long defaultValue) {
        JsonElement element = get(json, name);
        return element == null ? defaultValue : element.getAsLong();
    }

    static boolean bool(JsonObject json, String name) {
        JsonElement element = get(json, name);
        // An absent or null member reads as false.
        return element != null && element.getAsBoolean();
    }

    static Date date(JsonObject json, String name) throws ParseException {
        String text = string(json, name);
        // An empty string counts as absent and gives null rather than a ParseException.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // A fresh formatter on each call shares no SimpleDateFormat state between threads.
        // Locale.ROOT keeps parsing independent of the default locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(text);
    }

    static <E extends Enum<E>> E enumValue(JsonObject json, String name, Class<E> type, E defaultValue) throws ParseException {
        String text = string(json, name);
        if (text == null) {
            // Only an absent or null member gives the default; an empty string reaches valueOf and
            // throws.
            return defaultValue;
        }
        try {
            // valueOf is case-sensitive: the text must equal the constant name exactly.
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException e) {
            // The offset 0 stands for no particular position in the text.
            throw new ParseException("Unknown " + type.getSimpleName() + " '" + text + "' in member '" + name + "'", 0);
        }
    }

    static JsonObject object(JsonObject json, String name) {
        JsonElement element = get(json, name);
        return element == null ? null : element.getAsJsonObject();
    }

    static List<JsonObject> objects(JsonObject json, String name) {
        JsonElement element = get(json, name);
        if (element == null) {
            // An absent member gives an immutable empty list, while a present one gives a fresh
            // mutable list, so callers must not add to the result.
            return Collections.emptyList();
        }
        List<JsonObject> objects = new ArrayList<JsonObject>();
        for (JsonElement item : element.getAsJsonArray()) {
            // Null items are dropped, so the list can be shorter than the array; an item that is
            // not an object throws.
            if (!item.isJsonNull()) {
                objects.add(item.getAsJsonObject());
            }
        }
        return objects;
    }

    static List<String> strings(JsonObject json, String name) {
        JsonElement element = get(json, name);
        if (element == null) {
            return Collections.emptyList();
        }
        List<String> strings = new ArrayList<String>();
        for (JsonElement item : element.getAsJsonArray()) {
            if (!item.isJsonNull()) {
                strings.add(item.getAsString());
            }
        }
        return strings;
    }

    /**
     * @return the enum constants named in the array member
     */
    static <E extends Enum<E>> List<E> enumValues(JsonObject json, String name, Class<E> type) throws ParseException {
        List<E> values = new ArrayList<E>();
        // An absent member gives an empty list; the first unknown name stops the reading with a
        // ParseException.
        for (String text : strings(json, name)) {
            try {
                values.add(Enum.valueOf(type, text));
            } catch (IllegalArgumentException e) {
                throw new ParseException("Unknown " + type.getSimpleName() + " '" + text + "' in member '" + name + "'", 0);
            }
        }
        return values;
    }

    /**
     * @return the "customFieldValues" member, by field title; empty when absent
     */
    static Map<String, HashSet<String>> customFieldValues(JsonObject json) {
        // LinkedHashMap keeps the titles in the JSON's member order. Each title's values become a
        // HashSet, so duplicates collapse and their order is lost.
        Map<String, HashSet<String>> values = new LinkedHashMap<String, HashSet<String>>();
        JsonObject member = object(json, "customFieldValues");
        if (member != null) {
            for (String title : member.keySet()) {
                values.put(title, new HashSet<String>(strings(member, title)));
            }
        }
        return values;
    }

    /**
     * @return the locator the JSON object describes; the overall locator when it is null
     */
    static ILocator locator(JsonObject json) throws ParseException {
        LocatorType type = enumValue(json, "type", LocatorType.class, LocatorType.OVERALL);
        switch (type) {
        case LINE:
            return new LineLocator(integer(json, "lineNumber", 1));
        case COORDINATE:
            return new CoordinateLocator(integer(json, "page", 1), integer(json, "x", 0), integer(json, "y", 0),
                    integer(json, "size", 0));
        case LABEL:
            return new LabelLocator(string(json, "label"));
        // Covers OVERALL and any other LocatorType constant not named above.
        default:
            return OverallLocator.INSTANCE;
        }
    }
}
