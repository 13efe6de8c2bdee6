/*
 * Unchecked exception for a named value that is not a number, keeping the cause.
 */
package me.selrovex.program.lang.java.u8d35u9633DearSun.exception;

public class NotNumException extends RuntimeException {

    public NotNumException(final String name, final String value, final Throwable cause) {
        super(name + " is not a number: " + value, cause);
    }
}
