/*
 * Filters, stamps, hashes and writes audit events as single log lines through SLF4J. Each public
 * addEventLog overload resolves its IP and role text, then reaches either the DTO path or the
 * string-roles path. Both paths check the enabled switch and the level and type lists from the
 * configuration provider before building anything. They then fill in the date and a salted SHA-256
 * hash, mark the event valid and pass it to logEvent. logEvent is the only place output is
 * produced.
 */
package com.valdetra.eventlogger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdetra.eventlogger.config.LoggingConfigurationProvider;
import com.valdetra.eventlogger.dto.EventLogDTO;
import com.valdetra.eventlogger.dto.enums.EventLogLevel;
import com.valdetra.eventlogger.dto.enums.EventLogResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EventLogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogService.class);
    /**
     * Formats local wall-clock time without a zone offset, so two hosts in different zones print
     * different times for the same instant.
     */
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Master switch checked first by both filtering overloads; when false, nothing is hashed or
     * logged.
     */
    @Value("${eventlogger.enabled:true}")
    private boolean enabled;

    private final LoggingConfigurationProvider configProvider;
    private final ObjectMapper objectMapper;
    /**
     * Salt fed into the digest ahead of the event data in both hash methods, so hashes only match
     * between instances configured with the same salt.
     */
    @Value("${mavara.crm.engine.hash.salt:HASH_SALT_PLACEHOLDER}")
    private String HASH_SALT;

    public EventLogService(LoggingConfigurationProvider configProvider) {
        this.configProvider = configProvider;
        // Used only to render the dynamic-field map as JSON inside the logged line.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Adds an event log using a pre-configured DTO.
     */
    public void addEventLog(EventLogDTO eventLogDTO) {
        if (!enabled) {
            return;
        }
        // Level must be non-null here, because isLoggable calls name() on it.
        if (!isLoggable(eventLogDTO.getLevel()) || !isTypeAllowed(eventLogDTO.getType())) {
            return;
        }

        // A caller-supplied date is kept; only a missing one is replaced with the current time.
        if (eventLogDTO.getDate() == null) {
            eventLogDTO.setDate(new Date());
        }
        // A non-empty hash already on the DTO is kept as is; otherwise it is computed from the
        // date just settled, so the hash always covers the logged date.
        if (eventLogDTO.getHash() == null || eventLogDTO.getHash().isEmpty()) {
            eventLogDTO.setHash(generateHash(
                    eventLogDTO.getUsername(),
                    eventLogDTO.getRole(),
                    eventLogDTO.getIp(),
                    eventLogDTO.getDate(),
                    eventLogDTO.getResult(),
                    eventLogDTO.getLevel()
            ));
        }
        // Set unconditionally, so any event that passes the filters is logged as valid.
        eventLogDTO.setValid(true);

        logEvent(eventLogDTO);
    }

    /**
     * Adds an event log with a roles string and explicit IP.
     */
    public void addEventLog(String username, String roles, String type,
                            String ip,
                            EventLogResult result, EventLogLevel level, String detail) {
        if (!enabled) {
            return;
        }
        if (!isLoggable(level) || !isTypeAllowed(type)) {
            return;
        }

        EventLogDTO dto = new EventLogDTO();
        dto.setUsername(username);
        // The substituted role text, not the raw argument, feeds the hash, so a null roles value
        // hashes as "N/A".
        dto.setRole(roles != null ? roles : "N/A");
        dto.setIp(ip);
        dto.setType(type);
        dto.setResult(result);
        dto.setLevel(level);
        dto.setDetail(detail);
        // This overload always stamps the current time; callers cannot supply a date.
        dto.setDate(new Date());

        dto.setHash(generateHash(username, dto.getRole(), ip, dto.getDate(), result, level));
        dto.setValid(true);

        logEvent(dto);
    }

    /**
     * Adds an event log with multiple roles (Map<String,String>) and explicit IP.
     */
    public void addEventLog(String username, Map<String, String> roles, String type,
                            String ip,
                            EventLogResult result, EventLogLevel level, String detail) {
        // Roles are joined from the map values in the map's iteration order, so {a=ADMIN, b=USER}
        // gives "ADMIN,USER"; an empty map gives an empty string rather than "N/A".
        addEventLog(username, roles != null ? String.join(",", roles.values()) : "N/A", type, ip, result, level, detail);
    }

    /**
     * Adds an event log with multiple roles (Map<String,String>) and HttpServletRequest.
     */
    public void addEventLog(String username, Map<String, String> roles, String type,
                            HttpServletRequest request,
                            EventLogResult result, EventLogLevel level, String detail) {
        // A non-empty forwarding header wins over the socket address.
        final String ip = request != null ? getIpFromRequest(request) : "N/A";
        addEventLog(username, roles, type, ip, result, level, detail);
    }

    /**
     * Logs the event as a single-line, bracketed string.
     */
    private void logEvent(EventLogDTO eventLog) {
        try {
            StringBuilder sb = new StringBuilder();
            BiConsumer<String, Object> appendField = (key, value) ->
                    sb.append(" [(")
                            .append(key).append(":")
                            .append(value != null ? value : "")
                            .append(")]");
            // Format date
            LocalDateTime ldt = eventLog.getDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            // The date must be non-null here; every addEventLog path sets it before calling in.
            String dateStr = ldt.format(ISO_MILLIS);
            // Append each field
            appendField.accept("id", eventLog.getId());
            appendField.accept("username", eventLog.getUsername());
            appendField.accept("role", eventLog.getRole());
            appendField.accept("date", dateStr);
            appendField.accept("ip", eventLog.getIp());
            appendField.accept("type", eventLog.getType());
            appendField.accept("result", eventLog.getResult());
            appendField.accept("level", eventLog.getLevel());
            appendField.accept("hash", eventLog.getHash());
            appendField.accept("valid", eventLog.getValid());
            appendField.accept("detail", eventLog.getDetail());
            appendField.accept("insertDate", eventLog.getInsertDate());
            // Serialize dynamicFields
            String dynamicFieldsJson = objectMapper.writeValueAsString(
                    eventLog.getDynamicFields()
            );
            // The dynamic-field map must be non-null: its entries are walked next, and a null map
            // ends in the catch block with no event line written.
            appendField.accept("dynamicFields", dynamicFieldsJson);
            // Flatten dynamic entries
            for (Map.Entry<String, Object> entry :
                    eventLog.getDynamicFields().entrySet()) {
                // Each dynamic entry is also appended as its own field after the JSON copy, so
                // these values appear twice in the line.
                appendField.accept(entry.getKey(), entry.getValue());
            }
            // Finally, log with prefix
            LOGGER.info("EVENT_LOG:{}", sb.toString().trim());
        } catch (Exception e) {
            // Any formatting or serialization failure is logged and swallowed, so callers of
            // addEventLog never see it.
            LOGGER.error("Failed to serialize EventLogDTO into bracketed format", e);
        }
    }


    /**
     * Despite the getter's name, this is a membership test against a list of level names; an empty
     * list lets every level through.
     */
    private boolean isLoggable(EventLogLevel level) {
        return configProvider.getMinLogLevel().isEmpty() ||
                configProvider.getMinLogLevel().contains(level.name());
    }

    /**
     * An empty type list lets every type through; otherwise the type must match an entry exactly.
     */
    private boolean isTypeAllowed(String type) {
        return configProvider.getAllowedEventTypes().isEmpty() ||
                configProvider.getAllowedEventTypes().contains(type);
    }

    private String getIpFromRequest(HttpServletRequest request) {
        // The header value is returned whole, so a comma-separated chain of addresses is stored
        // unchanged.
        String ip = request.getHeader("X-FORWARDED-FOR");
        return (ip != null && !ip.isEmpty()) ? ip : request.getRemoteAddr();
    }

    private String generateHash(String username, String role, String ip, Date date,
                                EventLogResult result, EventLogLevel level) {
        // Null parts concatenate as the text "null", and the date contributes its epoch
        // milliseconds.
        String dataToHash = username + role + ip + date.getTime() + result + level;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(HASH_SALT.getBytes());
            byte[] digest = md.digest(dataToHash.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits; -1 becomes "ff", giving a
                // 64-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("SHA-256 algorithm not found", e);
            // A missing algorithm yields a null hash, which logEvent prints as an empty field.
            return null;
        }
    }

    /**
     * Renders the full stack trace, including causes, as one string by printing it into an
     * in-memory writer.
     */
    public static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stack = sw.toString();
        pw.close();
        return stack;
    }

    public String hashGenerator(String username, String type,
                                String role, String ip,
                                Date date, String detail,
                                String dynamicFields,
                                EventLogResult result,
                                EventLogLevel level) {
        // This input adds type, detail and dynamicFields to what generateHash uses, so the two
        // methods give different hashes for the same event.
        String beforeHash = username + type + role + ip
                + date.getTime() + detail + dynamicFields
                + result + level;
        System.out.println("Before Hash: " + beforeHash);

        String afterHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(HASH_SALT.getBytes());
            byte[] bytes = md.digest(beforeHash.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits before the first is dropped: byte 0x0a
                // gives 0x10a, which becomes "0a", matching the %02x form.
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16)
                        .substring(1));
            }
            afterHash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        System.out.println("After Hash: " + afterHash);
        // Returns null when SHA-256 is unavailable.
        return afterHash;
    }
}
