/*
 * Applies the application's other ResponseBodyAdvice beans to each element of a multi-valued
 * response body instead of to the container. supports matches the declared return type against
 * multiValType. beforeBodyWrite derives the element class from the generic return type and builds
 * a synthetic MethodParameter that reports that class. Each element then runs through every
 * adviser that supports this parameter, null results are dropped, and streamToReturnType rebuilds
 * the container. Nested @RestControllerAdvice subclasses cover collections, lists, sets, streams,
 * object arrays and pages, and each receives the full advice list lazily.
 */
package me.selrovex.web.spring.mvc;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.selrovex.data.Page;
import me.selrovex.program.lang.java.u8d35u9633DearSun.ClassKit;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

public abstract class MultiElementAdviser<T> implements CustomResponseBodyAdviser<T> {

    /**
     * Every ResponseBodyAdvice bean, the element advisers included; the raw cast lets each adviser
     * be called with plain Object bodies.
     */
    protected final List<ResponseBodyAdvice<Object>> advisers;

    @SuppressWarnings("unchecked")
    public MultiElementAdviser(final List<ResponseBodyAdvice<?>> advisers) {
        this.advisers = (List) advisers;
    }

    @Override
    public boolean supports(final MethodParameter returnType,
                            final Class<? extends HttpMessageConverter<?>> converterType) {
        // Compares the declared type, not the runtime body. For example, a method declared as
        // ArrayList<Foo> is supported by both the List and the Collection adviser.
        return multiValType().isAssignableFrom(returnType.getParameterType());
    }

    protected abstract Class<?> multiValType();

    /**
     * One synthetic parameter per element class, reused across requests; the map is concurrent
     * because requests call this in parallel.
     */
    private final Map<Class<?>, MethodParameter> methodParameterCache = Maps.newConcurrentMap();

    private MethodParameter getCachedMethodParameter(final Class<?> elementType) {
        return methodParameterCache.computeIfAbsent(elementType, k -> buildElementMethodParameter(elementType));
    }

    @Override
    public T beforeBodyWrite(final T body,
                             final MethodParameter returnType,
                             final MediaType selectedContentType,
                             final Class<? extends HttpMessageConverter<?>> selectedConverterType,
                             final ServerHttpRequest request,
                             final ServerHttpResponse response) {
        // A null body, or no advisers, returns the original object and skips rebuilding the
        // container.
        if (body == null || advisers.isEmpty()) {
            return body;
        }
        // Uses the declared generic type, so List<Foo> yields Foo whatever classes the elements
        // actually have.
        final Class<?> elementType = extractDeepElementType(returnType.getGenericParameterType());
        // A null result, such as a List<T> with a type variable, leaves the body untouched.
        if (elementType == null) {
            return body;
        }
        // An adviser that returns null removes that element, so the result can be shorter than the
        // input. The stream is lazy, so nothing is advised until streamToReturnType consumes it.
        final Stream<Object> advised = bodyToStream(body).map(e -> tryToAdvise(selectedContentType, selectedConverterType, request, response, e, elementType))
                .filter(Objects::nonNull);
        return streamToReturnType(advised, body);
    }

    private Object tryToAdvise(final MediaType selectedContentType, final Class<? extends HttpMessageConverter<?>> selectedConverterType, final ServerHttpRequest request, final ServerHttpResponse response, final Object element, final Class<?> elementType) {
        final MethodParameter methodParameter = getCachedMethodParameter(elementType);
        // Each supporting adviser gets the previous one's result; with none, the element stays.
        Object advised = element;
        // Supporting advisers run in list order, each on the previous one's output.
        for (final ResponseBodyAdvice<Object> adviser : advisers) {
            if (adviser.supports(methodParameter, selectedConverterType)) {
                advised = adviser.beforeBodyWrite(advised, methodParameter, selectedContentType, selectedConverterType, request, response);
            }
        }
        return advised;
    }

    protected abstract Stream<?> bodyToStream(T rawBody);

    @SuppressWarnings("SameParameterValue")
    protected abstract T streamToReturnType(Stream<Object> advisedBodyAsStream, T rawBody);

    /**
     * Follows only the first type argument at each level. Page<? extends Foo> becomes the
     * wildcard, then its upper bound Foo. Foo[] yields Foo, and Map<K, V> yields K.
     */
    private static Class<?> extractDeepElementType(final Type type) {
        if (type instanceof ParameterizedType parameterizedType) {
            final Type firstTypeArg = parameterizedType.getActualTypeArguments()[0];
            return extractDeepElementType(firstTypeArg);
        }
        if (type instanceof Class<?> clazz) {
            return clazz.isArray() ? clazz.getComponentType() : clazz;
        }
        if (type instanceof WildcardType wildcardType) {
            final Type[] upperBounds = wildcardType.getUpperBounds();
            if (upperBounds.length > 0) {
                return extractDeepElementType(upperBounds[0]);
            }
        }
        return null;
    }

    /**
     * Index -1 denotes the method's return value. Only getParameterType is overridden to report
     * the element class; other queries, such as annotations or the declaring method, still answer
     * for Date.clone.
     */
    private static MethodParameter buildElementMethodParameter(final Class<?> elementType) {
        final Method method = ClassKit.methodOf(Date.class, "clone");
        return new MethodParameter(method, -1) {
            @Override
            @SuppressWarnings("NullableProblems")
            public Class<?> getParameterType() {
                return elementType;
            }
        };
    }

    @RestControllerAdvice
    public static class CollectionElementAdviser extends MultiElementAdviser<Collection<?>> {

        /**
         * Compared by exact class in the constructor filter.
         */
        private static final List<Class<?>> CONFLICTING_ADVISER_CLASSES = List.of(ListElementAdviser.class, SetElementAdviser.class);

        private final List<ResponseBodyAdvice<?>> conflictingAdvisers;

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public CollectionElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
            // Keeps only the List and Set advisers out of the injected advice list.
            conflictingAdvisers = advisers.stream()
                    .filter(e -> CONFLICTING_ADVISER_CLASSES.contains(e.getClass()))
                    .toList();
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public int getOrder() {
            // Runs after any advice with a finite order.
            return Ordered.LOWEST_PRECEDENCE;
        }

        @Override
        public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
            if (!super.supports(returnType, converterType)) {
                return false;
            }
            // Steps aside when the List or Set adviser already supports the return type, so a
            // List<Foo> body is advised once. A declared Collection<Foo> or Queue<Foo> is left to
            // this adviser alone.
            return conflictingAdvisers.isEmpty() ||
                    conflictingAdvisers.stream()
                            .noneMatch(e -> e.supports(returnType, converterType));
        }

        @Override
        protected Class<?> multiValType() {
            return Collection.class;
        }

        @Override
        protected Stream<?> bodyToStream(final Collection<?> rawBody) {
            return rawBody.stream();
        }

        @Override
        protected Collection<?> streamToReturnType(final Stream<Object> advisedBodyAsStream, final Collection<?> rawBody) {
            // Always returns an unmodifiable List, whatever Collection type the body had.
            return advisedBodyAsStream.toList();
        }
    }

    @RestControllerAdvice
    public static class ListElementAdviser extends MultiElementAdviser<List<?>> {

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public ListElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
        }

        @Override
        protected Class<?> multiValType() {
            return List.class;
        }

        @Override
        protected Stream<?> bodyToStream(final List<?> rawBody) {
            return rawBody.stream();
        }

        @Override
        protected List<?> streamToReturnType(final Stream<Object> advisedBodyAsStream, final List<?> rawBody) {
            return advisedBodyAsStream.toList();
        }
    }

    @RestControllerAdvice
    public static class SetElementAdviser extends MultiElementAdviser<Set<?>> {

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public SetElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
        }

        @Override
        protected Class<?> multiValType() {
            return Set.class;
        }

        @Override
        protected Stream<?> bodyToStream(final Set<?> rawBody) {
            return rawBody.stream();
        }

        @Override
        protected Set<?> streamToReturnType(final Stream<Object> advisedBodyAsStream, final Set<?> rawBody) {
            // Elements that become equal after advice merge, and the original iteration order is
            // not kept.
            return advisedBodyAsStream.collect(Collectors.toSet());
        }
    }

    @RestControllerAdvice
    public static class StreamElementAdviser extends MultiElementAdviser<Stream<?>> {

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public StreamElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
        }

        @Override
        protected Class<?> multiValType() {
            return Stream.class;
        }

        @Override
        protected Stream<?> bodyToStream(final Stream<?> rawBody) {
            // The body stream is reused directly, so it must not have been consumed before this
            // point.
            return rawBody;
        }

        @Override
        protected Stream<?> streamToReturnType(final Stream<Object> advisedBodyAsStream, final Stream<?> rawBody) {
            // Returns the mapped, lazy stream; advice runs only when the serializer iterates it.
            return advisedBodyAsStream;
        }
    }

    @RestControllerAdvice
    public static class ObjArrElementAdviser extends MultiElementAdviser<Object[]> {

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public ObjArrElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
        }

        @Override
        protected Class<?> multiValType() {
            // Object[].class is assignable from any reference array type such as Foo[], but not
            // from primitive arrays.
            return Object[].class;
        }

        @Override
        protected Stream<?> bodyToStream(final Object[] rawBody) {
            return Stream.of(rawBody);
        }

        @Override
        protected Object[] streamToReturnType(final Stream<Object> advisedBodyAsStream, final Object[] rawBody) {
            // The result is a plain Object[], not an array of the original component type.
            return advisedBodyAsStream.toArray();
        }
    }

    @RestControllerAdvice
    public static class PageElementAdviser extends MultiElementAdviser<Page<?>> {

        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
        public PageElementAdviser(@Lazy final List<ResponseBodyAdvice<?>> advisers) {
            super(advisers);
        }

        @Override
        protected Class<?> multiValType() {
            return Page.class;
        }

        @Override
        protected Stream<?> bodyToStream(final Page<?> rawBody) {
            return rawBody.items().stream();
        }

        @Override
        protected Page<?> streamToReturnType(final Stream<Object> advisedBodyAsStream, final Page<?> rawBody) {
            // Keeps size, curPage and allCount from the original page and replaces only the items.
            // Dropped nulls can leave fewer items than size.
            return Page.of(rawBody.size(), rawBody.curPage(), advisedBodyAsStream, rawBody.allCount());
        }
    }
}
