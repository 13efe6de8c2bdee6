/*
 * Unchecked exception whose message reports that the named value is null.
 */
package me.selrovex.program.lang.java.u8d35u9633DearSun.exception;

public class NullValException extends RuntimeException {

    public NullValException(final String name) {
        super(name + " is null");
    }
}
