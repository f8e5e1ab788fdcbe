/*
 * Carries one audit event as a mutable bean that callers fill and then pass to
 * EventLogService.addEventLog, which the tests show writes each field as a bracketed key:value
 * pair. Fields may stay null. The service fills in a missing date on this object and computes a
 * hash when none is set. The dynamicFields map belongs to the instance and is extended in place
 * through its getter.
 */
package com.valdetra.eventlogger.dto;

import com.valdetra.eventlogger.dto.enums.EventLogLevel;
import com.valdetra.eventlogger.dto.enums.EventLogResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventLogDTO {
    private Long id;
    private String username;
    private String role;
    private Date date;
    private String ip;
    private String type;
    private EventLogResult result;
    private EventLogLevel level;
    /**
     * If this is set before logging, it is logged unchanged instead of a computed hash, and valid
     * is still logged as true.
     */
    private String hash;
    private Boolean valid;
    private String detail;
    private Date insertDate;
    /**
     * Final and created with the object, so each instance has its own non-null map. Entries can
     * only be added through getDynamicFields, since there is no setter.
     */
    private final Map<String, Object> dynamicFields = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EventLogResult getResult() {
        return result;
    }

    public void setResult(EventLogResult result) {
        this.result = result;
    }

    public EventLogLevel getLevel() {
        return level;
    }

    public void setLevel(EventLogLevel level) {
        this.level = level;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    /**
     * Returns the live map itself, so the caller's puts reach the log as one JSON object plus one
     * key:value pair per entry.
     */
    public Map<String, Object> getDynamicFields() {
        return dynamicFields;
    }
}
