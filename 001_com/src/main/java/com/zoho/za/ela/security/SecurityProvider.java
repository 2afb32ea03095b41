/*
 * Extends the default security provider with rules for dynamic request parameters, string
 * encryption and decryption, and a session-based check of where a request comes from. encrypt and
 * decrypt share one key, built lazily from a system property, and report their outcome in a JSON
 * object with status and value keys rather than throwing. The origin check answers from a session
 * attribute, which it sets once a matching request parameter is seen.
 */
package com.zoho.za.ela.security;

import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.ads.fw.util.CommonUtil;

import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Security class for protecting the application.
 */

public class SecurityProvider extends DefaultSecurityProvider {
    private static final Logger LOGGER = Logger.getLogger(SecurityProvider.class.getName());

    /**
     * Used as both the Cipher transformation and the key algorithm, so mode and padding are the
     * provider's defaults for that name.
     */
    private static final String ALGO = SecurityUtil.SecurityVariables.ENCRYPTION_ALGORITHM.value;
    /**
     * Built on the first generateKey call and reused afterwards, so later changes to the system
     * property are not seen.
     */
    private static Key generatedKey = null;
    
    public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
        SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
        List<String> dynamicParams = securedRequest.getDynamicParamNames();
        // A request with no dynamic parameter names yields null rather than an empty list.
        if (dynamicParams == null || dynamicParams.size() == 0) return null;
        List<ParameterRule> retValue = new ArrayList<ParameterRule>(dynamicParams.size());
        for (String dynamicParamName : dynamicParams) {
            // Every name gets the same fixed settings with type "String"; only the name differs.
            ParameterRule pr = new ParameterRule(dynamicParamName, null, 0, -1, 0, 50, "String", "");
            retValue.add(pr);
        }
        return retValue;
    }
    
    public static JSONObject encrypt(String data) throws Exception {
        JSONObject response = new JSONObject();
        // Empty input returns an empty object with no status key; null input throws
        // NullPointerException before the try.
        if (data.length() > 0) {
        try {
            // Preset so that any exception below, which the catch only logs, leaves status error
            // with no value key.
            response.put("status","error");
            LOGGER.log(Level.FINE, "Inside new encrypt");
            Key key = generateKey();
            Cipher     cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Both directions use the platform default charset, so non-ASCII text round-trips only
            // when both run under the same one.
            byte [] encryptedByteValue = cipher.doFinal(data.getBytes());
            String encryptedValue = Base64.getEncoder().encodeToString(encryptedByteValue);
            response.put("value", encryptedValue);
            response.put("status","success");
            LOGGER.log(Level.FINE, "End of new encrypt");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while Encryting password : " + e);
        }
    }
        return response;
    }

    public static JSONObject decrypt(String encryptedData) throws Exception {
        JSONObject response = new JSONObject();
        String decryptedValue = "";
        if (encryptedData.length() > 0) {
        try{
            response.put("status","error");
            LOGGER.log(Level.FINE, "Inside new decrypt");
            Key key = generateKey();
            Cipher     cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed Base64, or ciphertext made with another key, throws here or in doFinal and
            // ends as status error.
            byte[] decordedValue = Base64.getDecoder().decode(encryptedData);
            byte[] decryptedByteValue = cipher.doFinal(decordedValue);
            decryptedValue = new String(decryptedByteValue);
            response.put("value", decryptedValue);
            response.put("status","success");
            LOGGER.log(Level.FINE, "End of new decrypt");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting decryptedValue : " + e);
        }
    }
        return response;
    }

    private static Key generateKey() throws Exception {
        if (generatedKey == null) {
            // AES takes only 16, 24 or 32 byte keys, so a property of another length makes
            // cipher.init fail, and a missing property throws NullPointerException; callers report
            // both as status error.
            generatedKey = new SecretKeySpec(System.getProperty("com.adventnet.iam.secretkey").getBytes(), ALGO);
        }
        return generatedKey;
    }

    public static boolean isRequestFromLog360(HttpServletRequest request) {
      LOGGER.fine("Log360 check request url : " + request.getRequestURL());
      LOGGER.fine("Log360 check request  string : " + request.getQueryString());
  
      // getSession() creates a session if none exists.
      String requestFromLog360 = (String) request.getSession().getAttribute(SecurityUtil.SecurityVariables.LOG360_SESSION_ATTRIBUTE.value);
      if (requestFromLog360!=null && "true".equals(requestFromLog360)) {//NO I18N
        return true;
      }
      else { 
        String Log360_Request_Param = request.getParameter(SecurityUtil.SecurityVariables.LOG360_REQUEST_PARAM.value);
        if (Log360_Request_Param!=null && CommonUtil.getProductParamValue(SecurityUtil.SecurityVariables.LOG360_ADSPRODUCTTABLE_VALUE.value).equals(Log360_Request_Param)) {
          // Later requests in this session then pass the attribute check above without sending the
          // parameter.
          request.getSession().setAttribute(SecurityUtil.SecurityVariables.LOG360_SESSION_ATTRIBUTE.value, "true");
          return true;
        }
      }
      
      return false;
    }  
}
