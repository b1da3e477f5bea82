package com.welvitro.util.commons;

/**
 * The project's name for the commons-lang object helpers.
 */
public class ObjectUtils extends org.apache.commons.lang.ObjectUtils {
}
