package com.huawei.ita.status;

/**
 * Readable descriptions of the phone-auth status codes, and the parse of a server status code.
 */
public final class AuthStatusMessages {

    /** A server code that is not a number. */
    public static final int UNKNOWN_CODE = -1;

    private AuthStatusMessages() {
    }

    public static String getMessage(int code) {
        switch (code) {
            case 1000:
                return "Success";
            case 1007:
                return "Network error";
            case 1019:
                return "Server returned an error";
            case 1022:
                return "Initialization success";
            case 1023:
                return "No pre-fetched phone number available";
            case UNKNOWN_CODE:
                return "Unknown status";
            default:
                return "Status " + code;
        }
    }

    /** The numeric value of a server status code, or UNKNOWN_CODE. */
    public static int parseCode(String code) {
        if (code == null) {
            return UNKNOWN_CODE;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return UNKNOWN_CODE;
        }
    }
}
