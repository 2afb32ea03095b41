package com.zoho.za.ela.security;

/**
 * Common class of contants used through out the code.
 */

public class SecurityUtil {
    enum SecurityVariables {
        ENCRYPTION_ALGORITHM("AES"),
        LOG360_REQUEST_PARAM("Log360_Request"),
        LOG360_SESSION_ATTRIBUTE("Log360FrameCheck"),
        LOG360_ADSPRODUCTTABLE_VALUE("PARENT_APP_SEQNO"), //Here we have check the access through Log360 instead of iAMSecurity.
        PRODUCT_NAME_COOKIE_LOG360("CalvoDex Log360");

        String value;
        private SecurityVariables(String value) {
            this.value = value;
        }
    }
}
