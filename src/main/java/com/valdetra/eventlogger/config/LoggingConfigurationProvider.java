/*
 * Supplies the level and event-type lists used to filter events.
 */
package com.valdetra.eventlogger.config;

import java.util.List;

public interface LoggingConfigurationProvider {
    List<String> getMinLogLevel();
    List<String> getAllowedEventTypes();
}
