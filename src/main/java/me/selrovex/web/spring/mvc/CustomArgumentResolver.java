/*
 * Marker type whose beans CustomArgResolversCfger puts ahead of Spring's own argument resolvers.
 */
package me.selrovex.web.spring.mvc;

import org.springframework.web.method.support.HandlerMethodArgumentResolver;

public interface CustomArgumentResolver extends HandlerMethodArgumentResolver {
}
