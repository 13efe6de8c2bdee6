/*
 * Static helpers for controllers and MVC setup. One builds a 201 Created response whose Location
 * is the current request URL plus an id. Others register String-to-entity converters for request
 * binding. The rest adjust Jackson so it deserializes interface-typed properties and java.time
 * values.
 */
package me.selrovex.web.spring.mvc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import me.selrovex.Entity;

import org.springframework.core.convert.converter.Converter;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public interface SpringMvcHelper {

    static ResponseEntity<Void> entityWithLocation(final String id) {
        // For a POST to /users with id "7", the Location header becomes the request URL with "/7"
        // appended to its path.
        final URI location = ServletUriComponentsBuilder.fromCurrentRequest().path("/{id}").buildAndExpand(id).toUri();
        return ResponseEntity.created(location).build();
    }

    static <T extends Entity<?, ?>> void addIdToDomainConverter(final FormatterRegistry registry,
                                                                final Class<T> domainClass,
                                                                final Converter<String, T> idToDomainConverter) {
        // Once registered, a String request value can be bound to a parameter of domainClass
        // through this converter.
        registry.addConverter(String.class, domainClass, idToDomainConverter);
    }

    static <T extends Entity<?, ?>> void addIdToDomainConverter(final FormatterRegistry registry,
                                                                final Class<T> domainClass,
                                                                final Function<String, T> idToDomainConverter) {
        // The cast selects the Converter overload; without it, the method reference would fit both
        // overloads and the call would be ambiguous.
        addIdToDomainConverter(registry, domainClass, (Converter<String, T>) idToDomainConverter::apply);
    }

    /**
     * 让mvc支持在请求body中直接反序列化一个接口的属性
     *
     * @param objectMapper Object Mapper
     * @param interfaceClass 接口类
     * @param implClass 实现类
     */
    static <I> void jacksonSupportDeserializeInterface(final ObjectMapper objectMapper,
                                                         final Class<I> interfaceClass,
                                                         final Class<? extends I> implClass) {
        final SimpleModule simpleModule = new SimpleModule();
        // Whenever a declared property type is interfaceClass, Jackson instantiates implClass
        // instead. This only helps if objectMapper is the one the message converter uses.
        simpleModule.addAbstractTypeMapping(interfaceClass, implClass);
        objectMapper.registerModule(simpleModule);
    }

    /**
     * Changes, in place, the ObjectMapper of every Jackson converter in the given list.
     */
    static void jacksonSupportJavaTime(final List<HttpMessageConverter<?>> converters) {
        converters.stream()
                .filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .map(MappingJackson2HttpMessageConverter.class::cast)
                .map(MappingJackson2HttpMessageConverter::getObjectMapper)
                .forEach(objectMapper -> {
                    // JSON properties with no matching field are ignored instead of failing the
                    // request.
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    objectMapper.registerModule(new JavaTimeModule());
                });
    }
}
