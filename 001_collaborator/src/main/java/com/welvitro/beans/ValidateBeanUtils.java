/*
 * Copies bean properties to and from string maps through java.beans introspection. A getter and
 * setter pair of type String or File added to ScmOptions can then be loaded and saved by its
 * property name with no change here. Only properties that have both accessors and one of those two
 * types take part, in both directions.
 */
package com.welvitro.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;

/**
 * Reads and writes the text and file properties of option beans as string maps, by property name.
 */
public class ValidateBeanUtils {
    private ValidateBeanUtils() {
    }

    private static PropertyDescriptor[] properties(Object bean) {
        try {
            // Stopping at Object.class leaves out getClass, which would otherwise appear as a
            // read-only property named class.
            return Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isStored(PropertyDescriptor property) {
        // Both accessors are required because loading calls the setter and saving calls the
        // getter.
        return property.getReadMethod() != null && property.getWriteMethod() != null
                && (property.getPropertyType() == String.class || property.getPropertyType() == File.class);
    }

    private static Object invoke(java.lang.reflect.Method method, Object bean, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the accessor's own exception becomes the
            // cause.
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Sets each property of the options that the map names; other keys are ignored.
     */
    public static void loadFromMapBestEffort(Map<String, String> map, ScmOptions options) {
        for (PropertyDescriptor property : properties(options)) {
            String value = map.get(property.getName());
            // Null means the key is absent, while an empty string is still set. For a File
            // property the text "src" becomes new File("src"), which is relative to the working
            // directory.
            if (value != null && isStored(property)) {
                invoke(property.getWriteMethod(), options,
                        property.getPropertyType() == File.class ? new File(value) : value);
            }
        }
    }

    /**
     * Puts each property of the options that differs from the defaults into the map.
     */
    public static void saveToMap(Properties map, ScmOptions options, ScmOptions defaults) throws GeneralSecurityException {
        for (PropertyDescriptor property : properties(options)) {
            if (!isStored(property)) {
                continue;
            }
            Object value = invoke(property.getReadMethod(), options);
            // ObjectUtils.equals treats two nulls as equal, and a null value is never written. For
            // example, scm "git" against a default of "git" is left out of the map.
            if (value != null && !ObjectUtils.equals(value, invoke(property.getReadMethod(), defaults))) {
                map.setProperty(property.getName(), value.toString());
            }
        }
    }
}
