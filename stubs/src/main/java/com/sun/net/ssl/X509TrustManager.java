// Stand-in for the old JSSE com.sun.net.ssl.X509TrustManager (gone from current Java): the boolean trust checks.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

    X509Certificate[] getAcceptedIssuers();

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);
}
