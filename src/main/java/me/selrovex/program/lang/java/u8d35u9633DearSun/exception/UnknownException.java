/*
 * Unchecked catch-all exception, built with no message, with only a cause, or with message and
 * cause.
 */
package me.selrovex.program.lang.java.u8d35u9633DearSun.exception;

public class UnknownException extends RuntimeException {

    public UnknownException() {
    }

    public UnknownException(final Throwable cause) {
        super(cause);
    }

    public UnknownException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
