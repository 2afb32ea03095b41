// Stand-in for the old JSSE com.sun.net.ssl.SSLContext (gone from current Java): adapts to javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * The key managers here are javax.net.ssl ones, unlike the old com.sun.net.ssl.SSLContext,
     * whose init took com.sun.net.ssl.KeyManager instances.
     */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.TrustManager[] adapted = null;
        if (trustManagers != null) {
            adapted = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                adapted[i] = adapt((X509TrustManager) trustManagers[i]);
            }
        }
        context.init(keyManagers, adapted, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    private static javax.net.ssl.X509TrustManager adapt(final X509TrustManager manager) {
        return new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!manager.isClientTrusted(chain)) {
                    throw new CertificateException("Client certificate not trusted");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!manager.isServerTrusted(chain)) {
                    throw new CertificateException("Server certificate not trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] issuers = manager.getAcceptedIssuers();
                return issuers == null ? new X509Certificate[0] : issuers;
            }
        };
    }
}
