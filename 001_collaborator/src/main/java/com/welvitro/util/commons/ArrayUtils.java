package com.welvitro.util.commons;

/**
 * The project's name for the commons-lang array helpers.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {
}
