/*
 * Declares an empty final class with no fields or methods.
 */
package com.obvetro.mythcall.utils;

public final class PlaceholderUtils {
}
