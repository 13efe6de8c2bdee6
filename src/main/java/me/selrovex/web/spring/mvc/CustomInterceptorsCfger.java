package me.selrovex.web.spring.mvc;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers every CustomHandlerInterceptor bean with Spring MVC, in list order, so a new
 * interceptor only needs to be a bean implementing that interface.
 */
@Configuration
public class CustomInterceptorsCfger implements WebMvcConfigurer {

    private final List<CustomHandlerInterceptor> interceptors;

    public CustomInterceptorsCfger(final List<CustomHandlerInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // Registered in list order, which is the order preHandle runs in. Spring fills the list
        // from every bean of that type, and an empty list registers nothing.
        interceptors.forEach(registry::addInterceptor);
    }
}
