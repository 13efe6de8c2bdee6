/*
 * Makes every CustomArgumentResolver bean take part in Spring MVC argument resolution.
 * addArgumentResolvers hands them to Spring's custom list. Once all singletons exist,
 * afterSingletonsInstantiated rewrites each RequestMappingHandlerAdapter's resolver list so they
 * come first.
 */
package me.selrovex.web.spring.mvc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class CustomArgResolversCfger implements WebMvcConfigurer, SmartInitializingSingleton {

    /**
     * Every bean implementing CustomArgumentResolver; both callbacks below add this same list.
     */
    private final List<CustomArgumentResolver> resolvers;

    private final ObjectProvider<RequestMappingHandlerAdapter> adapters;

    public CustomArgResolversCfger(final List<CustomArgumentResolver> resolvers,
                                   final ObjectProvider<RequestMappingHandlerAdapter> adapters) {
        this.resolvers = resolvers;
        this.adapters = adapters;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Spring's own resolvers, PathVariableMethodArgumentResolver among them, stand before the
        // custom ones and would take every @PathVariable parameter; so these go ahead of all.
        adapters.forEach(adapter -> {
            // The custom resolvers come first and the adapter's current list follows; the first
            // resolver that supports a parameter wins. The custom ones added by
            // addArgumentResolvers also appear later, but those copies are never reached.
            final List<HandlerMethodArgumentResolver> all = new ArrayList<>(resolvers);
            all.addAll(adapter.getArgumentResolvers());
            adapter.setArgumentResolvers(all);
        });
    }

    @Override
    public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> resolvers) {
        // Spring places this custom list after its built-in resolvers.
        resolvers.addAll(this.resolvers);
    }
}
