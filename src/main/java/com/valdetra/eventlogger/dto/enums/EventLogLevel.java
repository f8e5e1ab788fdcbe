/*
 * Severity levels, each tied to a byte code and to a numeric string used by Gson. getEnum maps a
 * byte back by scanning all constants and throws for unmatched codes.
 */
package com.valdetra.eventlogger.dto.enums;

import com.google.gson.annotations.SerializedName;

public enum EventLogLevel {
    @SerializedName("1")
    LOW((byte) 1),

    @SerializedName("2")
    MEDIUM((byte) 2),

    @SerializedName("3")
    HIGH((byte) 3),

    @SerializedName("10")
    UNKNOWN((byte) 10);

    public final byte value;

    EventLogLevel(byte value) {
        this.value = value;
    }

    public static EventLogLevel getEnum(byte b) {
        for (EventLogLevel num : values())
            if (b == num.value)
                return num;
        throw new RuntimeException("Your byte " + b + " was not a backing value for enum.");
    }
}
