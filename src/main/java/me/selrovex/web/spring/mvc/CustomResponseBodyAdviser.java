/*
 * Response-body advice that is also Ordered, with order 0 unless an implementation overrides
 * getOrder.
 */
package me.selrovex.web.spring.mvc;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

public interface CustomResponseBodyAdviser<T> extends ResponseBodyAdvice<T>, Ordered {
    @Override
    default int getOrder() {
        return 0;
    }
}
