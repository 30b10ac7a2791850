package com.huawei.ita.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the auth server settings (SERVER_URL, SERVER_URL_TEST, ACCOUNT_API) from the asset
 * {@value #CONFIG_ASSET}. A missing or unreadable asset gives empty Properties.
 */
public final class ConfigLoader {

    public static final String CONFIG_ASSET = "ita_config.properties";

    private ConfigLoader() {
    }

    public static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_ASSET);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            Log.e("ConfigLoader", "cannot read asset " + CONFIG_ASSET + ": " + e.getMessage());
        }
        return properties;
    }
}
