/*
 * Event outcomes, each backed by a byte code and to a numeric Gson name. Codes are not contiguous,
 * so getEnum scans all constants and throws for any unmatched byte.
 */
package com.valdetra.eventlogger.dto.enums;

import com.google.gson.annotations.SerializedName;

public enum EventLogResult {
    @SerializedName("1")
    SUCCESS((byte) 1),

    @SerializedName("2")
    FAILURE((byte) 2),

    @SerializedName("4")
    UNKNOWN((byte) 4),

    @SerializedName("19")
    INVALID((byte) 19);

    public final byte value;

    EventLogResult(byte value) {
        this.value = value;
    }

    public static EventLogResult getEnum(byte b) {
        for (EventLogResult num : values())
            if (b == num.value)
                return num;
        throw new RuntimeException("Your byte " + b + " was not a backing value for enum.");
    }
}
