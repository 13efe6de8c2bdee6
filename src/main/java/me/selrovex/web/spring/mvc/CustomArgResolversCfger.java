package me.selrovex.web.spring.mvc;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Collects every CustomArgumentResolver bean and hands them all to Spring MVC, so a new resolver
 * only needs to be a bean implementing that interface.
 */
@Configuration
public class CustomArgResolversCfger implements WebMvcConfigurer {

    private final List<CustomArgumentResolver> resolvers;

    public CustomArgResolversCfger(final List<CustomArgumentResolver> resolvers) {
        this.resolvers = resolvers;
    }

    @Override
    public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> resolvers) {
        // Appends after the resolvers already in the list; the list order is kept and nothing is
        // deduplicated.
        resolvers.addAll(this.resolvers);
    }
}
