/*
 * Supplies TLS pieces for GRS network requests: one shared hostname verifier and SSLSocketFactory
 * instances whose trust comes from a BKS keystore asset. Each createSslSocketFactory call opens
 * the asset again and builds a new trust manager and factory.
 */
package com.huawei.hms.framework.network.grs.http.ssl;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.android.common.ssl.SecureX509TrustManager;

import com.huawei.secure.android.common.ssl.hostname.DefaultHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class GrsSslFactory {

    /**
     * Created once at class load; every getHostnameVerifier call returns this same instance.
     */
    private static final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Create SSLSocketFactory.
     *
     * @param context The app context.
     * @return Create result.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            // The asset path is getBrand("/") followed by "grs_sp.bks"; if getBrand returned "a/",
            // the path would be "a/grs_sp.bks".
            InputStream in = context.getAssets().open(GrsApp.getInstance().getBrand("/")
                    + "grs_sp" + ".bks");
            SecureX509TrustManager trustManager = new SecureX509TrustManager(in, "");
            return new SecureSSLSocketFactory(trustManager);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // A missing asset or a key or algorithm failure is rethrown as AssertionError, an
            // Error, so callers catching only Exception will not intercept it.
            throw new AssertionError(e);
        }
    }
}
