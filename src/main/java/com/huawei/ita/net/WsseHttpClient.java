/*
 * Sends a JSON POST carrying WSSE UsernameToken headers and returns the response body as text.
 * sendAuthRequest records the app key, installs for HTTPS a process-wide socket factory that
 * trusts one bundled certificate, and calls postJson, which refreshes the nonce, timestamp and
 * digest, writes the body, restores a default factory and reads the reply. The credentials live in
 * shared static fields, so requests must go through the synchronized sendAuthRequest to keep one
 * request's values from mixing with another's.
 */
package com.huawei.ita.net;

import android.content.Context;
import android.util.Log;

import com.huawei.ita.util.ByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WsseHttpClient {
    /**
     * Per-request values, overwritten by refreshCredentials on each postJson call.
     */
    private static String nonce;
    private static String created;
    private static String passwordDigest;
    /**
     * Sent as the Username in X-WSSE; a direct postJson call uses whatever the last
     * sendAuthRequest left here.
     */
    private static String appKey;

    public static synchronized String sendAuthRequest(Context context, String url, String appKey, String data) {
        WsseHttpClient.appKey = appKey;

        if (url.startsWith("https://")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(createSslSocketFactory(context));
        }

        try {
            return postJson(url, data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * All bytes are collected before decoding as UTF-8, so a multi-byte character split across two
     * reads of up to 1024 bytes (a 2500-byte body may arrive as 1024, 1024 and 452) is decoded
     * whole.
     */
    public static String readFully(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }

        String content = byteArrayOutputStream.toString("utf-8");

        inputStream.close();
        byteArrayOutputStream.close();
        return content;
    }

    /**
     * Returns the body for status 200, the error body or "" for other statuses, and "" when the
     * URL opens a non-HTTP connection; connecting and reading each time out after 5000 ms.
     */
    public static String postJson(String url, String data) throws IOException {

        URL url1 = new URL(url);
        URLConnection urlConnection = url1.openConnection();
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");

            // Must run before the headers are set, since the X-WSSE header reads the static
            // fields.
            refreshCredentials();

            connection.setRequestProperty("Authorization", "WSSE realm=\"iTA\", profile=\"UsernameToken\", type=\"Appkey\"");
            connection.setRequestProperty("X-WSSE", String.format(Locale.ROOT, "UsernameToken Username=\"%s\",PasswordDigest=\"%s\",Nonce=\"%s\",Created=\"%s\"",
                    appKey, passwordDigest, nonce, created));
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            try {
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                try {
                    dataOutputStream.write(data.getBytes(StandardCharsets.UTF_8));

                    dataOutputStream.flush();
                } finally {
                    dataOutputStream.close();
                }

                // This connection keeps the factory it had when opened; later HTTPS connections
                // anywhere in the process get a platform-trust factory instead of the
                // bundled-certificate one.
                HttpsURLConnection.setDefaultSSLSocketFactory(createDefaultSocketFactory());

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return readFully(connection.getInputStream());
                }
                InputStream errorStream = connection.getErrorStream();
                return errorStream != null ? readFully(errorStream) : "";
            } finally {
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * The keystore holds only the server.cer asset, so server chains are checked against that one
     * certificate; any listed failure logs and falls back to createDefaultSocketFactory.
     */
    private static SSLSocketFactory createSslSocketFactory(Context context) {
        InputStream in = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty keystore, which setCertificateEntry requires.
            keyStore.load(null);
            in = context.getAssets().open("server.cer");
            keyStore.setCertificateEntry("0", cf.generateCertificate(in));
            // Nulled after closing so the finally block doesn't close it twice; the finally still
            // closes it if generateCertificate throws.
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    Log.e("=====", "" + e.getMessage());
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException e) {
            Log.e("=====", "" + e.getMessage());
            sslSocketFactory = createDefaultSocketFactory();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("=====", "" + e.getMessage());
                }
            }
        }
        return sslSocketFactory;
    }

    /**
     * Socket factory backed by the platform's default trust managers.
     */
    private static SSLSocketFactory createDefaultSocketFactory() {
        // Returns null when no context can be created.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("=====", "-> " + e.getMessage());
        }

        return sslContext != null ? sslContext.getSocketFactory() : null;
    }

    /**
     * 16 random bytes from SHA1PRNG; if that algorithm is missing, the nonce and the digest built
     * from it use "".
     */
    private static String generateNonce() {
        String nonceStr;
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[16];
            secureRandom.nextBytes(bytes);
            nonceStr = ByteEncoder.encodeToString(bytes);

        } catch (NoSuchAlgorithmException e) {
            Log.e("=====", "nonce error");
            nonceStr = "";
        }
        return nonceStr;
    }

    /**
     * A new SimpleDateFormat per call, since that class isn't thread-safe; seconds precision with
     * a literal Z.
     */
    private static String currentUtcTimestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        return f.format(new Date());
    }

    /**
     * SHA-256 over the UTF-8 bytes of nonce then created; the encoded 32-byte hash is decoded with
     * a strict UTF-8 decoder, and malformed bytes give "".
     */
    private static String createPasswordDigest() {
        String passwordDigestStr;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            String passwordString = nonce + created;
            sha256.update(passwordString.getBytes(StandardCharsets.UTF_8));
            byte[] passwordDigestStrByte = ByteEncoder.encode(sha256.digest());

            Charset charset = Charset.forName(StandardCharsets.UTF_8.toString());
            passwordDigestStr = charset.newDecoder()
                    .decode(ByteBuffer.wrap(passwordDigestStrByte)).toString();
        } catch (NoSuchAlgorithmException | CharacterCodingException e) {
            passwordDigestStr = "";
            Log.e("=====", "password digest error");
        }

        return passwordDigestStr;
    }

    /**
     * created and nonce must be set first; otherwise the digest would hash the previous request's
     * values.
     */
    private static void refreshCredentials() {
        created = currentUtcTimestamp();
        nonce = generateNonce();
        passwordDigest = createPasswordDigest();
    }

}
