/*
 * Declares a public class that has no fields or methods.
 */
package com.github.ixrotro.trnightmare.util;

public class SubSortUtils {
}
