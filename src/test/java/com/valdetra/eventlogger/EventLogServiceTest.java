/*
 * Tests EventLogService inside a fresh Spring context per test, built with property overrides, and
 * asserts on the log text it writes to System.err. Output is captured by swapping System.err
 * around each action, so the tests check the exact bracketed EVENT_LOG format rather than return
 * values. They cover the overloads, the N/A fallbacks, DTO date and hash handling, settings
 * filtering, the enabled flag and fixed hash digests. They also cover stack-trace text and the
 * enums' byte codes and Gson form.
 */
package com.valdetra.eventlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.valdetra.eventlogger.config.LoggingSettingsChangedEvent;
import com.valdetra.eventlogger.dto.EventLogDTO;
import com.valdetra.eventlogger.dto.enums.EventLogLevel;
import com.valdetra.eventlogger.dto.enums.EventLogResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;

class EventLogServiceTest {

    private static final EventLogResult OK = EventLogResult.SUCCESS;
    private static final EventLogLevel LOW = EventLogLevel.LOW;

    /**
     * The overrides go first among the property sources so they win over any other source.
     * Scanning must happen before refresh, or no beans would be registered; an empty map keeps the
     * defaults.
     */
    private static AnnotationConfigApplicationContext context(Map<String, Object> properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.scan("com.valdetra.eventlogger");
        context.refresh();
        return context;
    }

    /** What slf4j-simple writes to System.err while the action runs. */
    private static String logged(Runnable action) {
        // System.err is restored in finally, so an action that throws does not leave later output
        // redirected into the buffer.
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return buffer.toString();
    }

    @Test
    void eachOverloadLogsOneSignedLineWithItsRolesAndIp() {
        try (AnnotationConfigApplicationContext context = context(Map.of())) {
            EventLogService service = context.getBean(EventLogService.class);
            Map<String, String> roles = new LinkedHashMap<>();
            roles.put("a", "USER");
            roles.put("b", "AUDITOR");
            MockHttpServletRequest forwarded = new MockHttpServletRequest();
            forwarded.setRemoteAddr("192.0.2.1");
            forwarded.addHeader("X-FORWARDED-FOR", "203.0.113.7");
            MockHttpServletRequest direct = new MockHttpServletRequest();
            direct.setRemoteAddr("192.0.2.2");

            String line = logged(() -> service.addEventLog("alice", "ADMIN", "LOGIN", "192.0.2.10", OK, LOW, "hi"));
            // This counts occurrences of the marker: text holding one EVENT_LOG: splits into two
            // pieces, so 2 - 1 = 1 line.
            assertEquals(1, line.split("EVENT_LOG:").length - 1, line);
            assertTrue(line.contains("[(username:alice)] [(role:ADMIN)]"), line);
            assertTrue(line.contains("[(ip:192.0.2.10)] [(type:LOGIN)] [(result:SUCCESS)] [(level:LOW)]"), line);
            // (?s) lets .* cross the trailing newline. The hash must be 64 lowercase hex
            // characters, the length of a SHA-256 digest in hex.
            assertTrue(line.matches("(?s).*\\[\\(hash:[0-9a-f]{64}\\)] \\[\\(valid:true\\)] \\[\\(detail:hi\\)].*"), line);

            assertTrue(logged(() -> service.addEventLog("bob", roles, "EXPORT", "192.0.2.10", OK, LOW, "x"))
                    .contains("[(role:USER,AUDITOR)]"));
            // The forwarded request has both a remote address and the header, and the header wins.
            // The direct request has only a remote address, which is then used.
            assertTrue(logged(() -> service.addEventLog("bob", roles, "EXPORT", forwarded, OK, LOW, "x"))
                    .contains("[(ip:203.0.113.7)]"));
            assertTrue(logged(() -> service.addEventLog("bob", roles, "EXPORT", direct, OK, LOW, "x"))
                    .contains("[(ip:192.0.2.2)]"));
        }
    }

    @Test
    void missingRolesAndRequestLogAsNotAvailable() {
        try (AnnotationConfigApplicationContext context = context(Map.of())) {
            EventLogService service = context.getBean(EventLogService.class);
            // The casts select the overload, since a bare null would match several signatures.
            assertTrue(logged(() -> service.addEventLog("u", (String) null, "T", "192.0.2.10", OK, LOW, "d"))
                    .contains("[(role:N/A)]"));
            assertTrue(logged(() -> service.addEventLog("u", (Map<String, String>) null, "T", "192.0.2.10", OK, LOW, "d"))
                    .contains("[(role:N/A)]"));
            assertTrue(logged(() -> service.addEventLog("u", Map.of("a", "R"), "T",
                    (HttpServletRequest) null, OK, LOW, "d")).contains("[(ip:N/A)]"));
        }
    }

    @Test
    void dtoGetsDateAndSaltedHashUnlessGivenAndItsDynamicFields() {
        try (AnnotationConfigApplicationContext context = context(Map.of())) {
            EventLogService service = context.getBean(EventLogService.class);
            EventLogDTO dated = new EventLogDTO();
            dated.setUsername("carol");
            dated.setRole("USER");
            dated.setIp("192.0.2.20");
            dated.setType("UPDATE");
            dated.setResult(OK);
            dated.setLevel(EventLogLevel.HIGH);
            dated.setDate(new Date(0));
            dated.getDynamicFields().put("field", "email");
            String line = logged(() -> service.addEventLog(dated));
            // printf '%s' 'HASH_SALT_PLACEHOLDERcarolUSER192.0.2.200SUCCESSHIGH' | sha256sum
            assertTrue(line.contains("[(hash:3caa12897266ab7fe2f07005441f232a913b21e89df82b6c6ba35dee97b88116)] [(valid:true)]"), line);
            // Dynamic fields appear twice: once as a JSON object and once as a separate pair per
            // key.
            assertTrue(line.contains("[(dynamicFields:{\"field\":\"email\"})] [(field:email)]"), line);

            EventLogDTO hashed = new EventLogDTO();
            hashed.setLevel(LOW);
            // A preset hash is logged as given. Since no date was set, the service writes one into
            // the DTO itself, checked on the next line.
            hashed.setHash("given");
            assertTrue(logged(() -> service.addEventLog(hashed)).contains("[(hash:given)] [(valid:true)]"));
            assertNotNull(hashed.getDate());
        }
    }

    @Test
    void publishedSettingsFilterLevelsAndTypesAndMalformedLevelsAllowAll() {
        try (AnnotationConfigApplicationContext context = context(Map.of())) {
            EventLogService service = context.getBean(EventLogService.class);
            // Publishing reaches the service before the next line runs. The three calls show that
            // a LOW level or a type outside the list each drop the event.
            context.publishEvent(new LoggingSettingsChangedEvent(context, "[\"HIGH\"]", List.of("LOGIN")));
            assertEquals("", logged(() -> service.addEventLog("u", "R", "LOGIN", "192.0.2.10", OK, LOW, "d")));
            assertEquals("", logged(() -> service.addEventLog("u", "R", "EXPORT", "192.0.2.10", OK, EventLogLevel.HIGH, "d")));
            assertTrue(logged(() -> service.addEventLog("u", "R", "LOGIN", "192.0.2.10", OK, EventLogLevel.HIGH, "d"))
                    .contains("EVENT_LOG:"));

            // The level JSON lacks its closing bracket, so parsing fails and an error is logged.
            // After that, even a LOW EXPORT event is logged, so levels are no longer filtered and
            // the empty type list filters no type.
            String error = logged(() -> context.publishEvent(new LoggingSettingsChangedEvent(context, "[HIGH", List.of())));
            assertTrue(error.contains("Failed to parse minLogLevel JSON"), error);
            assertTrue(logged(() -> service.addEventLog("u", "R", "EXPORT", "192.0.2.10", OK, LOW, "d"))
                    .contains("EVENT_LOG:"));
        }
    }

    @Test
    void disabledLoggerLogsNothing() {
        // With eventlogger.enabled set to false, both the string overload and the DTO overload
        // write nothing.
        try (AnnotationConfigApplicationContext context = context(Map.of("eventlogger.enabled", "false"))) {
            EventLogService service = context.getBean(EventLogService.class);
            EventLogDTO dto = new EventLogDTO();
            dto.setLevel(LOW);
            assertEquals("", logged(() -> {
                service.addEventLog("u", "R", "T", "192.0.2.10", OK, LOW, "d");
                service.addEventLog(dto);
            }));
        }
    }

    @Test
    void hashGeneratorHashesSaltThenFields() {
        // The two contexts differ only in the salt property, so the differing digests for
        // identical inputs show that the salt enters the hash. Changing field order or formatting
        // in hashGenerator breaks these fixed digests.
        try (AnnotationConfigApplicationContext plain = context(Map.of());
             AnnotationConfigApplicationContext salted = context(Map.of("mavara.crm.engine.hash.salt", "pepper"))) {
            assertEquals("f877df2f334b2504b0f13cc46ea3445e6e9a4cc694f4d9bc037a9e6a819634d0",
                    plain.getBean(EventLogService.class).hashGenerator("u", "t", "r", "ip", new Date(0), "d", "{}", OK, LOW));
            assertEquals("70cb74da0005f97865cd1e7fa2c9db0ed9cabe74f07d9b967ac5f8c35ac169af",
                    salted.getBean(EventLogService.class).hashGenerator("u", "t", "r", "ip", new Date(0), "d", "{}", OK, LOW));
        }
    }

    @Test
    void stackTraceHoldsClassMessageAndFrames() {
        // A static call, so no context is needed.
        String trace = EventLogService.getStackTrace(new IllegalStateException("boom"));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"), trace);
        assertTrue(trace.contains("\tat "), trace);
    }

    @Test
    void codesMapToEnumsAndBack() {
        // getEnum maps a byte code to its constant, and an unknown code such as 99 throws.
        assertEquals(EventLogLevel.HIGH, EventLogLevel.getEnum((byte) 3));
        assertEquals(EventLogResult.INVALID, EventLogResult.getEnum((byte) 19));
        assertThrows(RuntimeException.class, () -> EventLogLevel.getEnum((byte) 99));
        assertThrows(RuntimeException.class, () -> EventLogResult.getEnum((byte) 99));
        Gson gson = new Gson();
        // Gson writes and reads these enums by their code as a JSON string, not by constant name.
        assertEquals("\"3\"", gson.toJson(EventLogLevel.HIGH));
        assertEquals(EventLogResult.INVALID, gson.fromJson("\"19\"", EventLogResult.class));
    }
}
