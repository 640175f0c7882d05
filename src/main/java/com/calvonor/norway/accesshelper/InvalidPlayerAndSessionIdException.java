package com.calvonor.norway.accesshelper;

/**
 * Unchecked, so it propagates without throws clauses. It carries a message only, no cause.
 */
public class InvalidPlayerAndSessionIdException extends RuntimeException {
    public InvalidPlayerAndSessionIdException(final String message) {
        super(message);
    }

}
