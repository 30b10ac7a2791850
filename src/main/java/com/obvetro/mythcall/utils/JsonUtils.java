package com.obvetro.mythcall.utils;

/**
 * Names the JSON cache file (StringMatcher.JSON_CACHE_NAME); it has no members.
 */
public class JsonUtils {
}
