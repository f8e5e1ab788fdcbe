/*
 * Holds the level and event-type filter lists that EventLogService reads. The lists are replaced
 * whenever a LoggingSettingsChangedEvent is published. Each list starts empty, which the service
 * treats as no filtering. Either field may be given as a JSON array string or as a list. Anything
 * unparsable or missing falls back to an empty list, which reopens that filter.
 */
package com.valdetra.eventlogger.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DefaultLoggingConfigurationProvider implements LoggingConfigurationProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLoggingConfigurationProvider.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Volatile so readers on other threads see each newly assigned list; the two lists are swapped
     * one after the other, not together.
     */
    private volatile List<String> allowedLogLevels = Collections.emptyList();
    private volatile List<String> allowedEventTypes = Collections.emptyList();

    @Override
    public List<String> getMinLogLevel() {
        return allowedLogLevels;
    }

    @Override
    public List<String> getAllowedEventTypes() {
        return allowedEventTypes;
    }

    /**
     * Called by Spring for each published settings event.
     */
    @EventListener
    public void onLoggingSettingsChanged(LoggingSettingsChangedEvent event) {
        // Handle minLogLevel - it might be a JSON string
        Object rawLevels = event.getMinLogLevel();
        List<String> newLevels;

        // A JSON array such as ["HIGH","MEDIUM"] is parsed into level names.
        if (rawLevels instanceof String) {
            // If it's a JSON string, parse it
            try {
                String jsonString = (String) rawLevels;
                newLevels = objectMapper.readValue(jsonString, new TypeReference<List<String>>() {
                });
            } catch (IOException e) {
                LOGGER.error("Failed to parse minLogLevel JSON", e);
                // A parse failure clears the level filter, so every level passes afterwards.
                newLevels = Collections.emptyList();
            }
        } else if (rawLevels instanceof List) {
            // If it's already a list, use it directly
            newLevels = (List<String>) rawLevels;
        } else {
            newLevels = Collections.emptyList();
        }

        // The list reference is stored as received; later changes by the event's sender show
        // through.
        this.allowedLogLevels = newLevels;

        // Handle allowedEventTypes
        Object rawTypes = event.getAllowedEventTypes();
        List<String> newTypes;

        if (rawTypes instanceof String) {
            // If it's a JSON string, parse it
            try {
                String jsonString = (String) rawTypes;
                newTypes = objectMapper.readValue(jsonString, new TypeReference<List<String>>() {
                });
            } catch (IOException e) {
                LOGGER.error("Failed to parse allowedEventTypes JSON", e);
                newTypes = Collections.emptyList();
            }
        } else if (rawTypes instanceof List) {
            // If it's already a list, use it directly
            newTypes = (List<String>) rawTypes;
        } else {
            newTypes = Collections.emptyList();
        }

        // A null type list from the event lands here as an empty list, allowing all types.
        this.allowedEventTypes = newTypes;

        LOGGER.info("Updated logging config: levels={} types={}",
                allowedLogLevels, allowedEventTypes);
    }
}
