/*
 * Checks how HtmlTimePack derives a TimePack from a request. The window comes from an explicit
 * DateRange whose dates are read in the client zone stored in the session, or from a named
 * timeFrame such as LastDay that ends now. With neither, it runs from today's midnight until now.
 * The request and session are dynamic proxies over plain maps, so the test can read back what
 * HtmlTimePack stores in the session.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class HtmlTimePackTest {

    /** A request with the given parameters and a session with the given attributes. */
    private static HttpServletRequest request(Map<String, Object> session, String... parameters) {
        // Holds the request attributes that the proxy below reads and writes.
        Map<String, Object> attributes = new HashMap<>();
        // On the session proxy, getAttribute reads the given map, and every other call stores its
        // first two arguments as a key and value.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> method.getName().equals("getAttribute") ? session.get(args[0]) : session.put((String) args[0], args[1]));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSession":
                            return httpSession;
                        case "getParameter":
                            // Parameters come as name/value pairs in order, so "DateRange", "true"
                            // makes getParameter("DateRange") return "true". A name that is not
                            // listed gives null.
                            for (int i = 0; i < parameters.length; i += 2) {
                                if (parameters[i].equals(args[0])) {
                                    return parameters[i + 1];
                                }
                            }
                            return null;
                        case "getAttribute":
                            return attributes.get(args[0]);
                        default:
                            // Any other method, such as setAttribute, stores its first two
                            // arguments as a request attribute.
                            return attributes.put((String) args[0], args[1]);
                    }
                });
    }

    /**
     * Reads a local date-time in the named zone and returns its epoch milliseconds.
     */
    private static long time(String calendarDate, String zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.parse(calendarDate).getTime();
    }

    @Test
    void windowFromDateRangeTimeFrameOrToday() throws Exception {
        Map<String, Object> session = new HashMap<>();
        session.put("clientTimeZoneID", "Asia/Kolkata");
        TimePack range = new HtmlTimePack(request(session, "DateRange", "true", "startDate", "2026-01-05 10:00:00", "endDate", "2026-01-06 09:30:00")).getTimePack();
        assertEquals("2026-01-05 10:00:00", range.getStartDate());
        assertEquals("2026-01-06 09:30:00", range.getEndDate());
        // The end time in milliseconds comes from the end date read in the session's client zone,
        // not in the JVM default zone.
        assertEquals(time("2026-01-06 09:30:00", "Asia/Kolkata"), range.getEndTimeInLong());
        // The chosen start date is also written back into the session.
        assertEquals("2026-01-05 10:00:00", session.get("startDate"));

        TimePack lastDay = new HtmlTimePack(request(new HashMap<>(), "timeFrame", "LastDay")).getTimePack();
        // This session has no client zone, so the dates are read in the JVM default zone.
        long end = time(lastDay.getEndDate(), TimeZone.getDefault().getID());
        // LastDay spans exactly 24 × 3,600,000 ms and ends within a minute of the current time.
        assertEquals(24 * 3_600_000L, end - time(lastDay.getStartDate(), TimeZone.getDefault().getID()));
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 60_000);

        session = new HashMap<>();
        session.put("clientTimeZoneID", "Asia/Kolkata");
        TimePack today = new HtmlTimePack(request(session)).getTimePack();
        // With neither a DateRange nor a timeFrame, the window starts at midnight of today.
        assertTrue(today.getStartDate().endsWith(" 00:00:00"), today.getStartDate());
        assertEquals(today.getStartDate(), session.get("startDate"));
        assertTrue(Math.abs(System.currentTimeMillis() - today.getEndTimeInLong()) < 60_000);
    }
}
