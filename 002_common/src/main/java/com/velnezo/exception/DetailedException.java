package com.velnezo.exception;

import lombok.Getter;

/**
 * A refusal with a message and the names of the fields it concerns.
 */
@Getter
public class DetailedException extends RuntimeException {
    /**
     * Empty when the caller names no fields.
     */
    private final String[] fieldNames;

    public DetailedException(String message, String... fieldNames) {
        super(message);
        this.fieldNames = fieldNames;
    }
}
