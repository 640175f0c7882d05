/*
 * Unchecked exception carrying only a message, used to report ACS errors.
 */
package com.calvonor.norway.accesshelper;

public class AcsErrorException extends RuntimeException {
    public AcsErrorException(String message){
        super(message);
    }
}
