package me.selrovex.program.lang.java.u8d35u9633DearSun;

import java.lang.reflect.Method;

import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.UnknownException;

public interface ClassKit {

    /**
     * The public method of that name without parameters; fails with UnknownException when there is
     * none.
     */
    static Method methodOf(final Class<?> clazz, final String name) {
        // getMethod sees only public methods, inherited ones included, and here only those without
        // parameters. The checked exception is rethrown unchecked, keeping the cause.
        try {
            return clazz.getMethod(name);
        } catch (final NoSuchMethodException e) {
            throw new UnknownException("no public method " + name + "() in " + clazz.getName(), e);
        }
    }
}
