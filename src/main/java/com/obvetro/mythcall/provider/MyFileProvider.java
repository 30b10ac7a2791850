/*
 * Subclasses the support FileProvider unchanged, inheriting all of its behavior.
 */
package com.obvetro.mythcall.provider;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {

}
