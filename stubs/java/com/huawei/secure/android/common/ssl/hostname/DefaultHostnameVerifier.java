/*
 * Stand-in for the Huawei secure SSL kit's hostname verifier (com.huawei.secure.android.common.
 * ssl.hostname.DefaultHostnameVerifier): a real check of the host name against the server
 * certificate's DNS / IP subject alternative names (or its CN when it has no DNS names), with a
 * "*." wildcard matching exactly one leftmost label.
 */
package com.huawei.secure.android.common.ssl.hostname;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks a host name against the leaf certificate of the session, or a given X509Certificate, and
 * fails on any read or parse error. An IP host, including a bracketed IPv6 host, matches only an
 * equal IP alternative name. Any other host is compared case-insensitively with the DNS
 * alternative names, or with the first CN only when there are none, ignoring a trailing dot. A
 * leading "*." wildcard needs at least two labels after it and stands for exactly one non-empty
 * label.
 */
public class DefaultHostnameVerifier implements HostnameVerifier {

    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate
                    && verify(host, (X509Certificate) chain[0]);
        } catch (SSLException e) {
            return false;
        }
    }

    public boolean verify(String host, X509Certificate cert) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        boolean ip = isIpAddress(h);
        List<String> dnsNames = new ArrayList<>();
        try {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    if (san.size() < 2 || !(san.get(1) instanceof String)) {
                        continue;
                    }
                    int type = (Integer) san.get(0);
                    String value = ((String) san.get(1)).toLowerCase(Locale.ROOT);
                    if (type == SAN_IP && ip && value.equals(h)) {
                        return true;
                    }
                    if (type == SAN_DNS) {
                        dnsNames.add(value);
                    }
                }
            }
        } catch (CertificateParsingException e) {
            return false;
        }
        if (ip) {
            return false;
        }
        if (dnsNames.isEmpty()) {
            String cn = commonName(cert);
            if (cn != null) {
                dnsNames.add(cn.toLowerCase(Locale.ROOT));
            }
        }
        for (String pattern : dnsNames) {
            if (matches(h, pattern)) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(String host, String pattern) {
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (pattern.endsWith(".")) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        if (!pattern.startsWith("*.")) {
            return host.equals(pattern);
        }
        String suffix = pattern.substring(1); // ".example.com"
        // The wildcard needs at least two labels after it and stands for exactly one label.
        if (suffix.indexOf('.', 1) < 0 || !host.endsWith(suffix)) {
            return false;
        }
        String label = host.substring(0, host.length() - suffix.length());
        return !label.isEmpty() && label.indexOf('.') < 0;
    }

    private static boolean isIpAddress(String host) {
        return host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /** The first CN of the subject (RFC 2253 lists the most specific first), or null. */
    private static String commonName(X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName(); // RFC 2253
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= dn.length(); i++) {
            char c = i < dn.length() ? dn.charAt(i) : ',';
            if (c == '\\' && i + 1 < dn.length()) {
                part.append(dn.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else if ((c == ',' || c == '+') && !quoted) {
                String attr = part.toString().trim();
                if (attr.regionMatches(true, 0, "CN=", 0, 3)) {
                    return attr.substring(3);
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return null;
    }
}
