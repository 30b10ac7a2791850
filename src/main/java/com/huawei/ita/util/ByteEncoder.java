package com.huawei.ita.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (standard alphabet, padded, no line breaks) for the WSSE nonce and password digest.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    /** The Base64 text of the bytes, as ASCII bytes. */
    public static byte[] encode(byte[] data) {
        return encodeToString(data).getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data == null ? new byte[0] : data, Base64.NO_WRAP);
    }
}
