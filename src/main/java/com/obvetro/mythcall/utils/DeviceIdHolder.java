package com.obvetro.mythcall.utils;

/**
 * The device identifier DeviceIdUtil worked out last, kept for the life of the process.
 */
public class DeviceIdHolder {

	public static String deviceId;
}
