/*
 * Example Spring Boot application whose component scan also covers the library's mvc package, so
 * library beans such as the interceptor registrar load with it. Users live in one in-memory map
 * held by UserServices, seeded with two entries and written to by the create endpoint. A user id
 * in the path reaches controllers through UserResolver, and an id in a query parameter through the
 * converter set up in WebConfig. Every User body on the way out passes UserAdviser, and every
 * request passes StampInterceptor.
 */
package me.selrovex.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import me.selrovex.Entity;
import me.selrovex.biz.EntityCrudServices;
import me.selrovex.data.Page;
import me.selrovex.web.spring.mvc.CustomHandlerInterceptor;
import me.selrovex.web.spring.mvc.EntityPathVarArgResolver;
import me.selrovex.web.spring.mvc.SpringMvcHelper;
import me.selrovex.web.spring.mvc.SpringWebKit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.MethodParameter;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * An application using the library, as a user writes one: it scans the library's package and
 * supplies an entity, its services, a resolver, an adviser, an interceptor and the helpers' set-up.
 */
@SpringBootApplication(scanBasePackages = {"me.selrovex.example", "me.selrovex.web.spring.mvc"})
public class ExampleApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // Entity keyed by Integer, with the record itself as the self type argument.
    public record User(Integer id, String name) implements Entity<Integer, User> {
    }

    // Marker interface whose one implementation here is Email; Jackson cannot build an interface
    // without extra mapping, which WebConfig supplies.
    public interface Contact {
    }

    public record Email(String address) implements Contact {
    }

    // Body of the profiles endpoint; contact is typed by the interface and since is a java.time
    // value, so it exercises both Jackson set-ups in WebConfig.
    public record Profile(String name, Contact contact, LocalDate since) {
    }

    // In-memory service keyed by id; Void fills the third type parameter.
    @Service
    public static class UserServices implements EntityCrudServices<Integer, User, Void> {

        /**
         * Seeded with ids 1 and 2 and copied into a ConcurrentHashMap because Map.of is immutable
         * and create writes to it, possibly from concurrent requests; package-private so the
         * controller reads and writes it directly.
         */
        final Map<Integer, User> users = new ConcurrentHashMap<>(Map.of(1, new User(1, "ann"), 2, new User(2, "bob")));

        @Override
        public User find(final Integer id) {
            // Returns null for an id not in the map.
            return users.get(id);
        }
    }

    // Turns a path variable into a User for parameters of the types in supportTypes; the test
    // expects NotNumException for a non-numeric id and EmpStrException when the request has no id.
    @Component
    public static class UserResolver extends EntityPathVarArgResolver.IntIdEntityPathVarArgResolver<User> {

        private final UserServices services;

        public UserResolver(final UserServices services) {
            this.services = services;
        }

        @Override
        protected Stream<Class<?>> supportTypes() {
            // Only User parameters are resolved; further entity classes would be listed here.
            return Stream.of(User.class);
        }

        @Override
        protected EntityCrudServices<Integer, User, ?> servicesFor(final MethodParameter parameter, final Integer id) {
            // Every parameter and id maps to the same service; both arguments allow a choice per
            // parameter or id.
            return services;
        }
    }

    /** Marks every user written to a response with a "!" after the name. */
    @ControllerAdvice
    public static class UserAdviser implements ResponseBodyAdvice<User> {

        /**
         * Applies only when the declared return type is exactly User; a List<User> or Page<User>
         * return has another parameter type, so this check alone rejects it.
         */
        @Override
        public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
            return returnType.getParameterType() == User.class;
        }

        @Override
        public User beforeBodyWrite(final User body, final MethodParameter returnType, final MediaType contentType,
                                    final Class<? extends HttpMessageConverter<?>> converterType,
                                    final ServerHttpRequest request, final ServerHttpResponse response) {
            // Builds a new record because records are immutable; id 2 named bob goes out as bob!,
            // and the stored user keeps its plain name.
            return new User(body.id(), body.name() + "!");
        }
    }

    // Being a bean of the library's interceptor type is enough: CustomInterceptorsCfger registers
    // it without further set-up.
    @Component
    public static class StampInterceptor implements CustomHandlerInterceptor {

        @Override
        public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {
            // Set before the handler runs, so the header is on the response even when the handler
            // fails later.
            response.setHeader("X-Intercepted", "yes");
            // True lets the request go on to the controller; false would end it here.
            return true;
        }
    }

    @Component
    public static class WebConfig implements WebMvcConfigurer {

        private final UserServices services;

        public WebConfig(final UserServices services, final ObjectMapper objectMapper) {
            this.services = services;
            // Registered in the constructor, before any request is served, so JSON for a Contact
            // is mapped to Email on the shared mapper, as the profiles test checks.
            SpringMvcHelper.jacksonSupportDeserializeInterface(objectMapper, Contact.class, Email.class);
        }

        @Override
        public void addFormatters(final FormatterRegistry registry) {
            // Integer.valueOf throws NumberFormatException for text such as abc, and an unknown id
            // yields null from find.
            final Function<String, User> byId = id -> services.find(Integer.valueOf(id));
            // Lets @RequestParam User parameters be filled from an id string, as in
            // /users/find?id=1.
            SpringMvcHelper.addIdToDomainConverter(registry, User.class, byId);
        }

        @Override
        public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
            // Adjusts the converters already in the list; the plain-converter test expects
            // java.time values and unknown properties to be handled.
            SpringMvcHelper.jacksonSupportJavaTime(converters);
        }
    }

    @RestController
    public static class UserController {

        private final UserServices services;

        public UserController(final UserServices services) {
            this.services = services;
        }

        @GetMapping("/users/{id}")
        public User one(@PathVariable("id") final User user) {
            // Returns the user unchanged; the mark is added only on the way out by UserAdviser.
            return user;
        }

        @GetMapping("/users/find")
        public User find(@RequestParam("id") final User user) {
            // Same as one, but the id comes from the query string.
            return user;
        }

        @PostMapping("/users")
        public ResponseEntity<Void> create(@RequestBody final User user) {
            // Overwrites any user with the same id; ConcurrentHashMap rejects a null key, so a
            // body without id throws here.
            services.users.put(user.id(), user);
            // Answers 201 with a Location header built from the id; the test expects the request
            // URL followed by /3 for id 3.
            return SpringMvcHelper.entityWithLocation(String.valueOf(user.id()));
        }

        @GetMapping("/users/list")
        public List<User> list() {
            // These endpoints return the same users in different container types; the test expects
            // each element advised exactly once in every case.
            return List.copyOf(services.users.values());
        }

        @GetMapping("/users/set")
        public Set<User> set() {
            return Set.copyOf(services.users.values());
        }

        @GetMapping("/users/collection")
        public Collection<User> collection() {
            // Returns the live view of the map, not a copy.
            return services.users.values();
        }

        @GetMapping("/users/stream")
        public Stream<User> stream() {
            return services.users.values().stream();
        }

        @GetMapping("/users/array")
        public User[] array() {
            return services.users.values().toArray(User[]::new);
        }

        @GetMapping("/users/page")
        public Page<User> page() {
            // Size 2, page 1 and total 5 are fixed, independent of how many users are stored.
            return Page.of(2, 1, services.users.values().stream(), 5);
        }

        @PostMapping("/profiles")
        public Profile profile(@RequestBody final Profile profile) {
            // Echoes the body, so the response shows how the interface-typed contact was read.
            return profile;
        }

        @PostMapping("/uploads")
        public String upload(@RequestParam("file") final MultipartFile file) {
            // Returns the absolute path of the saved file; the test expects a name built from the
            // original stem and extension, and WrongArgException for an empty upload.
            return SpringWebKit.transfer(file).getAbsolutePath();
        }
    }
}
