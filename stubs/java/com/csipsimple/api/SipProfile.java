/*
 * Stand-in for the CSipSimple account record (com.csipsimple.api.SipProfile): the public fields
 * the app fills, stored as one row of com.csipsimple.db.DBProvider (one column per field).
 */
package com.csipsimple.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class SipProfile {

    public static final String AUTHORITY = "com.csipsimple.db";
    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTIVE = "active";
    public static final long INVALID_ID = -1;

    /** Separator of the proxies list inside its column. */
    private static final String LIST_SEPARATOR = "|";

    /**
     * Only the public instance fields below become columns; the CSipSimple profile carries further
     * settings, such as its wizard and priority, which this stub neither stores nor reads.
     */
    public long id = INVALID_ID;
    public boolean active = true;
    public String display_name = "";
    public String acc_id;
    public String reg_uri;
    public int reg_timeout = 900;
    public int transport = 0;
    public String realm;
    public String username;
    public String data;
    public String scheme = "Digest";
    public int datatype = 0;
    public String[] proxies;
    public int publish_enabled = 0;
    public int contact_rewrite_method = 2;
    public boolean allow_contact_rewrite = true;
    public boolean allow_via_rewrite = false;
    public String force_contact = "";
    public String vm_nbr = "";
    public boolean mwi_enabled = true;
    public int try_clean_registers = 0;
    public int use_srtp = -1;
    public int use_zrtp = -1;
    public boolean use_rfc5626 = true;
    public String rfc5626_instance_id = "";
    public String rfc5626_reg_id = "";
    public int vid_in_auto_show = -1;
    public int vid_out_auto_transmit = -1;
    public int rtp_port = -1;
    public String rtp_bound_addr = "";
    public String rtp_public_addr = "";
    public int rtp_enable_qos = -1;
    public int rtp_qos_dscp = -1;
    public int sip_stun_use = -1;
    public int media_stun_use = -1;
    public int ice_cfg_use = -1;
    public int ice_cfg_enable = 0;
    public int turn_cfg_use = -1;
    public int turn_cfg_enable = 0;
    public String turn_cfg_server = "";
    public String turn_cfg_user = "";
    public String turn_cfg_password = "";
    public int ipv6_media_use = 0;

    /** The stored fields: every public instance field, each a column of the same name. */
    private static Field[] storedFields() {
        List<Field> list = new ArrayList<>();
        for (Field f : SipProfile.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                list.add(f);
            }
        }
        return list.toArray(new Field[0]);
    }

    /** Every column name, FIELD_ID first. */
    public static String[] columnNames() {
        List<String> names = new ArrayList<>();
        names.add(FIELD_ID);
        for (Field f : storedFields()) {
            if (!f.getName().equals(FIELD_ID)) {
                names.add(f.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    public SipProfile() {
    }

    /** Reads the columns the cursor holds at its current row; others keep their defaults. */
    public SipProfile(Cursor c) {
        for (Field f : storedFields()) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            try {
                Class<?> t = f.getType();
                if (t == long.class) {
                    f.setLong(this, c.getLong(i));
                } else if (t == int.class) {
                    f.setInt(this, c.getInt(i));
                } else if (t == boolean.class) {
                    f.setBoolean(this, c.getInt(i) != 0);
                } else if (t == String.class) {
                    f.set(this, c.getString(i));
                } else if (t == String[].class) {
                    String s = c.getString(i);
                    f.set(this, TextUtils.isEmpty(s) ? null : TextUtils.split(s, "\\" + LIST_SEPARATOR));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The row to write; the id is left out while the profile has none (an insert). */
    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        for (Field f : storedFields()) {
            try {
                String name = f.getName();
                Object v = f.get(this);
                if (name.equals(FIELD_ID)) {
                    if (id != INVALID_ID) {
                        cv.put(FIELD_ID, id);
                    }
                } else if (v == null) {
                    cv.putNull(name);
                } else if (v instanceof Integer) {
                    cv.put(name, (Integer) v);
                } else if (v instanceof Boolean) {
                    cv.put(name, ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Long) {
                    cv.put(name, (Long) v);
                } else if (v instanceof String[]) {
                    cv.put(name, TextUtils.join(LIST_SEPARATOR, (String[]) v));
                } else {
                    cv.put(name, v.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return cv;
    }

    /**
     * The stored account with this id, or a new profile (id INVALID_ID) when there is none.
     */
    public static SipProfile getProfileFromDbId(Context context, long accountId, String[] projection) {
        if (accountId != INVALID_ID) {
            Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
                    projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return new SipProfile(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return new SipProfile();
    }

    /** The host part of reg_uri ("sip:host[:port]" gives "host[:port]"), or "". */
    public String getSipDomain() {
        if (TextUtils.isEmpty(reg_uri)) {
            return "";
        }
        String s = reg_uri.startsWith("sip:") ? reg_uri.substring(4) : reg_uri;
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(at + 1) : s;
    }
}
