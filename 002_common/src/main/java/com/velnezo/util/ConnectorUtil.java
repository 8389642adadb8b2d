package com.velnezo.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The one place the JSON mappers are made: unknown properties are ignored when reading, and
 * objects without properties are written as {}.
 */
public final class ConnectorUtil {

    private ConnectorUtil() {
    }

    /**
     * This variant writes null properties as JSON nulls.
     */
    public static ObjectMapper createObjectMapper() {
        return createObjectMapper(false);
    }

    /**
     * @param skipNulls leave null properties out of the JSON written, as for payloads sent to
     *                  outside servers
     */
    public static ObjectMapper createObjectMapper(boolean skipNulls) {
        // Ignoring unknown properties lets JSON that holds fields the current class lacks still be
        // read into it.
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        if (skipNulls) {
            // NON_NULL applies to every object this mapper writes, nested ones included, unless a
            // class sets its own inclusion.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return objectMapper;
    }
}
