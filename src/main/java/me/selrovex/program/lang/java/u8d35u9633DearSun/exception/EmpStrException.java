/*
 * Unchecked exception whose message reports that the named value is empty.
 */
package me.selrovex.program.lang.java.u8d35u9633DearSun.exception;

public class EmpStrException extends RuntimeException {

    public EmpStrException(final String name) {
        super(name + " is empty");
    }
}
