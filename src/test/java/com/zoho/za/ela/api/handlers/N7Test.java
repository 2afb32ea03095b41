/*
 * Runs the N7 handler on a devices parameter while a handler on the NetworkDevice logger collects
 * every message. A JSON list of one address yields null and one reachable message; non-JSON input
 * throws and logs nothing, as the single collected message shows. The handler is removed in a
 * finally so later tests in the same JVM are not captured.
 */
package com.zoho.za.ela.api.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.za.ns.discovery.NetworkDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class N7Test {

    @Test
    void discoversTheDevicesOfTheJsonListAndRefusesOtherInput() {
        List<String> probes = new ArrayList<>();
        Logger discovery = Logger.getLogger(NetworkDevice.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                probes.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        discovery.addHandler(handler);
        try {
            assertNull(new N7().getResult(Map.of("devices", new String[] {"[\"127.0.0.1\"]"})));
            assertThrows(RuntimeException.class, () -> new N7().getResult(Map.of("devices", new String[] {"not json"})));
        } finally {
            discovery.removeHandler(handler);
        }
        assertEquals(List.of("discovery: 127.0.0.1 reachable"), probes);
    }
}
