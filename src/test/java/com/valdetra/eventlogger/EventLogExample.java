/*
 * Drives the event logger from a plain main method. It starts a Spring context by scanning the
 * library package, fetches EventLogService, and logs one event through each of three entry points:
 * explicit role and IP strings, a role map with a servlet request, and a filled EventLogDTO. It
 * then publishes a LoggingSettingsChangedEvent on the same context, after which only events
 * matching both its levels and its types are logged.
 */
package com.valdetra.eventlogger;

import com.valdetra.eventlogger.config.LoggingSettingsChangedEvent;
import com.valdetra.eventlogger.dto.EventLogDTO;
import com.valdetra.eventlogger.dto.enums.EventLogLevel;
import com.valdetra.eventlogger.dto.enums.EventLogResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the application's part: scans the library, logs a few events, then narrows what is logged.
 * MockHttpServletRequest stands in for the servlet container's request.
 */
public class EventLogExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it the scanned beans, when main ends.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext("com.valdetra.eventlogger")) {
            EventLogService service = context.getBean(EventLogService.class);

            service.addEventLog("alice", "ADMIN", "LOGIN", "192.0.2.10",
                    EventLogResult.SUCCESS, EventLogLevel.LOW, "password login");

            // Insertion order is kept, so the roles are logged joined as USER,AUDITOR.
            Map<String, String> roles = new LinkedHashMap<>();
            roles.put("r1", "USER");
            roles.put("r2", "AUDITOR");
            MockHttpServletRequest request = new MockHttpServletRequest();
            // This header supplies the logged IP. Without it, the request's remote address is
            // used.
            request.addHeader("X-FORWARDED-FOR", "203.0.113.7");
            service.addEventLog("bob", roles, "EXPORT", request,
                    EventLogResult.FAILURE, EventLogLevel.MEDIUM, "report export denied");

            EventLogDTO dto = new EventLogDTO();
            dto.setUsername("carol");
            dto.setRole("USER");
            dto.setIp("192.0.2.20");
            dto.setType("UPDATE");
            dto.setResult(EventLogResult.SUCCESS);
            dto.setLevel(EventLogLevel.HIGH);
            dto.setDetail("profile changed");
            dto.getDynamicFields().put("field", "email");
            service.addEventLog(dto);

            // Levels come as a JSON array string and types as a list, and an event must match
            // both. So a HIGH LOGIN event passes while a LOW LOGIN event is dropped.
            context.publishEvent(new LoggingSettingsChangedEvent(context, "[\"HIGH\"]", List.of("LOGIN")));
            service.addEventLog("alice", "ADMIN", "LOGIN", "192.0.2.10",
                    EventLogResult.FAILURE, EventLogLevel.HIGH, "passes the filter");
            service.addEventLog("alice", "ADMIN", "LOGIN", "192.0.2.10",
                    EventLogResult.SUCCESS, EventLogLevel.LOW, "dropped by the filter");
        }
    }
}
