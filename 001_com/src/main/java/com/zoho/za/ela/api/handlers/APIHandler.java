package com.zoho.za.ela.api.handlers;

import java.util.Map;

/** A handler of the program's API: answers one request from its parameters (name to values). */
public interface APIHandler {

    Object getResult(Map<String, String[]> requestMap);
}
