package com.welvitro.collaborator.json.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Requests and responses of the JSON API are interfaces of getters and setters backed by a JSON
 * object: getX()/isX() reads member "x", setX(v) writes it. Members that are such interfaces
 * themselves, or lists, are converted on the way. A list given to a setter stays the member's
 * value: getX() returns it, and what is added to it is sent. A file is sent as {"name",
 * "content": its bytes in base64}.
 */
public class JsonUtils {
    /**
     * One Gson instance is shared by every conversion; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /** Implemented by every JSON-backed object. */
    public interface IJsonBacked {
        JsonObject toJsonObject();
    }

    /**
     * @return a new, empty request or response of the given type
     */
    public static <T> T create(Class<T> type) {
        return wrap(type, new JsonObject());
    }

    static <T> T wrap(Class<T> type, JsonObject json) {
        // The proxy also implements IJsonBacked, so toJson can recognise it and read its JSON
        // back.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, IJsonBacked.class },
                new BeanHandler(json)));
    }

    /**
     * Converts a Java value (a JSON-backed object, a collection, a primitive, a string) to JSON.
     */
    public static JsonElement toJson(Object value) {
        // A null Java value becomes JSON null, not a missing member.
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof IJsonBacked) {
            return ((IJsonBacked) value).toJsonObject();
        }
        // The whole file is read into memory and then base64-encoded.
        if (value instanceof File) {
            File file = (File) value;
            JsonObject json = new JsonObject();
            json.addProperty("name", file.getName());
            try {
                json.addProperty("content", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file)));
            } catch (IOException e) {
                // The exception is unchecked so that setters taking a File need not declare
                // IOException.
                throw new UncheckedIOException("Could not read " + file, e);
            }
            return json;
        }
        // Items are converted one by one, so a list of JSON-backed objects becomes an array of
        // their objects.
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    /**
     * Converts JSON to a value of the given type: interfaces become JSON-backed objects, lists
     * are converted item by item, the rest is read by Gson.
     */
    public static Object fromJson(JsonElement json, Type type) {
        // A missing member, a JSON null and a void return type all give null.
        if (json == null || json.isJsonNull() || type == void.class || type == Void.class) {
            return null;
        }
        // A list read here is a new ArrayList. Adding to it changes no JSON unless it is passed to
        // a setter.
        if (type instanceof ParameterizedType && List.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<Object>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item, itemType));
            }
            return list;
        }
        // This wraps the member's own JsonObject, so setters on the nested object change the
        // parent's JSON too.
        if (type instanceof Class && ((Class<?>) type).isInterface()) {
            return wrap((Class<?>) type, json.getAsJsonObject());
        }
        return GSON.fromJson(json, type);
    }

    /**
     * One handler belongs to each proxy and holds that proxy's JSON and its tracked lists.
     */
    private static final class BeanHandler implements InvocationHandler {
        private final JsonObject json;
        /** The lists given to setters, by member. */
        private final Map<String, List<?>> lists = new HashMap<String, List<?>>();

        BeanHandler(JsonObject json) {
            this.json = json;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Before every call, each tracked list is written back, so later additions to it
            // appear in toJsonObject, toString and equals.
            for (Map.Entry<String, List<?>> list : lists.entrySet()) {
                json.add(list.getKey(), toJson(list.getValue()));
            }
            if (name.equals("toJsonObject")) {
                return json;
            }
            if (name.equals("equals")) {
                // Content equality with any JSON-backed object. A null argument or a plain object
                // gives false.
                return args[0] instanceof IJsonBacked && json.equals(((IJsonBacked) args[0]).toJsonObject());
            }
            if (name.equals("hashCode")) {
                return json.hashCode();
            }
            if (name.equals("toString")) {
                return json.toString();
            }
            // The member's old list is untracked first, so a non-list value fully replaces it.
            if (name.startsWith("set") && args != null && args.length == 1) {
                lists.remove(member(name.substring(3)));
                if (args[0] instanceof List) {
                    lists.put(member(name.substring(3)), (List<?>) args[0]);
                }
                json.add(member(name.substring(3)), toJson(args[0]));
                return null;
            }
            // Any other method is read as a getter: "is" drops two letters, and anything else
            // drops three.
            String member = member(name.substring(name.startsWith("is") ? 2 : 3));
            // A list given to a setter is returned as that same instance.
            if (lists.containsKey(member)) {
                return lists.get(member);
            }
            Object value = fromJson(json.get(member), method.getGenericReturnType());
            // A missing primitive becomes false or zero, since a proxy that returns null for a
            // primitive throws NullPointerException.
            if (value == null && method.getReturnType().isPrimitive()) {
                return method.getReturnType() == boolean.class ? Boolean.FALSE : GSON.fromJson("0", method.getReturnType());
            }
            return value;
        }

        private static String member(String property) {
            // "ReviewId" becomes "reviewId". A method named only "get", "set" or "is" throws here
            // on the empty property.
            return Character.toLowerCase(property.charAt(0)) + property.substring(1);
        }
    }
}
