/*
 * Unchecked exception naming an argument, its wrong value and the expected one.
 */
package me.selrovex.program.lang.java.u8d35u9633DearSun.exception;

public class WrongArgException extends RuntimeException {

    public WrongArgException(final String name, final Object value, final String expected) {
        super(name + " is " + value + ", expected " + expected);
    }
}
