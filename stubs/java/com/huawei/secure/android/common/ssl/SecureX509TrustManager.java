/*
 * Stand-in for the Huawei secure SSL kit's trust manager (com.huawei.secure.android.common.ssl.
 * SecureX509TrustManager): a real X509TrustManager over the certificates of a keystore stream (BKS,
 * else the platform's default keystore type) with its password; when the stream cannot be read as
 * either type it trusts what the system trusts.
 */
package com.huawei.secure.android.common.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureX509TrustManager implements X509TrustManager {

    private final X509TrustManager delegate;
    private final boolean fromStream;

    public SecureX509TrustManager(InputStream in, String password) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = readAll(in);
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore store = null;
        for (String type : bytes.length == 0 ? new String[0] : new String[] {"BKS", KeyStore.getDefaultType()}) {
            try {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(new ByteArrayInputStream(bytes), pass);
                store = ks;
                break;
            } catch (GeneralSecurityException | IOException e) {
                // not this type (or not available here): try the next one
            }
        }
        fromStream = store != null;
        delegate = trustManagerOf(store);
    }

    /** Whether the certificates come from the given stream (false: system default). */
    public boolean isFromStream() {
        return fromStream;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The X509 trust manager of the store; a null store means the system's trusted roots. */
    private static X509TrustManager trustManagerOf(KeyStore store) throws NoSuchAlgorithmException, IOException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            tmf.init(store);
        } catch (KeyStoreException e) {
            throw new IOException("cannot read trust store", e);
        }
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("no X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
