/*
 * Callback with argument-free success and failure notifications; no result data is passed.
 */
package com.obvetro.mythcall.utils;

public interface ResultCallback {

	public void onSuccess();

	public void onFailure();
}
