/*
 * Carries new logging settings to listeners through Spring's event mechanism. The level setting is
 * a single string, which the default provider parses as a JSON array. Event types arrive as a
 * ready list. Either value may be null.
 */
package com.valdetra.eventlogger.config;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class LoggingSettingsChangedEvent extends ApplicationEvent {
    private final String minLogLevel;
    private final List<String> allowedEventTypes;

    public LoggingSettingsChangedEvent(Object source,
                                       String minLogLevel,
                                       List<String> allowedEventTypes) {
        super(source);
        this.minLogLevel = minLogLevel;
        this.allowedEventTypes = allowedEventTypes;
    }

    public String getMinLogLevel() {
        return minLogLevel;
    }

    public List<String> getAllowedEventTypes() {
        return allowedEventTypes;
    }
}
