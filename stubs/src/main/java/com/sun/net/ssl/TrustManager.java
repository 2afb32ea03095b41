// Stand-in for the old JSSE com.sun.net.ssl.TrustManager (gone from current Java): marker of trust managers.
package com.sun.net.ssl;

public interface TrustManager {
}
