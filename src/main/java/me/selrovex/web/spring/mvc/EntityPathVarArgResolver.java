/*
 * Turns a controller parameter annotated with @PathVariable into the entity that the path names.
 * supportsParameter accepts the parameter when its declared type is exactly one of supportTypes.
 * resolveArgument reads the raw string from the request's URI template variables. transId converts
 * that string to the id type, and the service chosen by servicesFor looks the entity up with find.
 * Nested subclasses fix the conversion for Integer, Long and String ids, and concrete subclasses
 * supply the types and services.
 */
package me.selrovex.web.spring.mvc;

import java.util.Map;
import java.util.stream.Stream;

import me.selrovex.Entity;
import me.selrovex.biz.EntityCrudServices;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.EmpStrException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.NotNumException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.UnknownException;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;

public abstract class EntityPathVarArgResolver<_Id, _Entity extends Entity<_Id, ?>> implements CustomArgumentResolver {

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        return parameter.hasParameterAnnotation(PathVariable.class) &&
                supportsType(parameter.getParameterType());
    }

    protected boolean supportsType(final Class<?> type) {
        // This is an identity match, so a subclass of a listed type is not supported.
        return supportTypes().anyMatch(e -> e == type);
    }

    /**
     * Called on every supportsType check, so it must return a fresh stream each time; a Stream can
     * be consumed only once.
     */
    protected abstract Stream<Class<?>> supportTypes();

    @Override
    public Object resolveArgument(final MethodParameter parameter, final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest, final WebDataBinderFactory binderFactory) {
        final PathVariable pathVariable = parameter.getParameterAnnotation(PathVariable.class);
        // supportsParameter already requires the annotation, so this only fires when
        // resolveArgument is called without that check.
        if (pathVariable == null) {
            throw new UnknownException();
        }
        // The path variable is looked up under the annotation's value() name, so that name must be
        // set on the parameter.
        @SuppressWarnings("unchecked")
        final Map<String, String> pathVariables = (Map<String, String>) webRequest.getAttribute(
                HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        // A missing variables map and a missing key both yield null, which is rejected like an
        // empty string. For /users/{id} and the path /users/42, value() "id" gives "42".
        final String id = pathVariables == null ? null : pathVariables.get(pathVariable.value());
        if (id == null || id.isEmpty()) {
            throw new EmpStrException("id");
        }
        return getResourceById(id, parameter);
    }

    protected _Entity getResourceById(final String idStr, final MethodParameter parameter) {
        final _Id id = transId(idStr);
        // Whatever find returns for the id is passed straight to the controller.
        return servicesFor(parameter, id).find(id);
    }

    /**
     * Receives the parsed id as well as the parameter, so the service may be chosen by either.
     */
    protected abstract EntityCrudServices<_Id, _Entity, ?> servicesFor(MethodParameter parameter, _Id id);

    /**
     * Turns the non-empty raw path string into the entity's id type.
     */
    protected abstract _Id transId(final String idStr);

    /**
     * Shared base for numeric ids: a parse failure becomes a NotNumException that carries the
     * field name and the raw text.
     */
    public static abstract class NumIdEntityPathVarArgResolver<_Id extends Number, _Entity extends Entity<_Id, ?>>
            extends EntityPathVarArgResolver<_Id, _Entity> {

        @Override
        protected _Id transId(final String idStr) {
            try {
                return numFromStr(idStr);
            } catch (final NumberFormatException e) {
                // For example, "12a" makes the parser throw NumberFormatException, which is
                // rethrown as NotNumException("id", "12a", cause).
                throw new NotNumException("id", idStr, e);
            }
        }

        protected abstract _Id numFromStr(String idStr);
    }

    public static abstract class IntIdEntityPathVarArgResolver<_Entity extends Entity<Integer, ?>>
            extends NumIdEntityPathVarArgResolver<Integer, _Entity> {

        @Override
        protected Integer numFromStr(final String idStr) {
            // Text out of int range, such as "3000000000", also throws NumberFormatException and
            // so ends as NotNumException.
            return Integer.parseInt(idStr);
        }
    }

    public static abstract class LongIdEntityPathVarArgResolver<_Entity extends Entity<Long, ?>>
            extends NumIdEntityPathVarArgResolver<Long, _Entity> {

        @Override
        protected Long numFromStr(final String idStr) {
            // Accepts the full long range; a leading "+" or "-" is allowed by Long.parseLong.
            return Long.parseLong(idStr);
        }
    }

    public static abstract class StrIdEntityPathVarArgResolver<_Entity extends Entity<String, ?>>
            extends EntityPathVarArgResolver<String, _Entity> {

        @Override
        protected String transId(final String idStr) {
            // String ids pass through unchanged; resolveArgument has already rejected null and
            // empty text.
            return idStr;
        }
    }
}
