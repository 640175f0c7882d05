package com.calvonor.norway.accesshelper;

/**
 * Unchecked and message-only, like the player and session variant.
 */
public class InvalidRoleAndSessionIdException extends RuntimeException {
    public InvalidRoleAndSessionIdException(final String message) {
        super(message);
    }

}
