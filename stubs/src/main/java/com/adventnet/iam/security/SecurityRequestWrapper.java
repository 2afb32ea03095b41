// Stand-in for the framework's checked request (com.adventnet.iam.security.SecurityRequestWrapper).
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
    }

    /** The names of the request's parameters. */
    public List<String> getDynamicParamNames() {
        return Collections.list(getParameterNames());
    }
}
