/*
 * Marker subtype of HandlerInterceptor; it adds no methods.
 */
package me.selrovex.web.spring.mvc;

import org.springframework.web.servlet.HandlerInterceptor;

public interface CustomHandlerInterceptor extends HandlerInterceptor {
}
