/*
 * Boots the whole example application and drives it through MockMvc, checking entity resolution
 * from path and query, body advice on single and multi-valued results, the Location header,
 * interface and java.time JSON handling, upload storage and the interceptor header. All tests
 * share the one in-memory user map, so createAnswersLocation leaves user 3 behind; the collection
 * checks use hasItems and everyItem instead of exact sizes, so they hold whatever order the tests
 * run in.
 */
package me.selrovex.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.EmpStrException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.NotNumException;
import me.selrovex.program.lang.java.u8d35u9633DearSun.exception.WrongArgException;
import me.selrovex.web.spring.mvc.SpringMvcHelper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.ServletWebRequest;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    /**
     * Sends requests through the full MVC stack, with resolvers, advice and interceptors, without
     * starting a server.
     */
    @Autowired
    MockMvc mvc;

    /**
     * The resolver bean, called directly to reach a request with no path variables at all.
     */
    @Autowired
    ExampleApplication.UserResolver resolver;

    @Test
    void pathVariableResolvesToEntity() throws Exception {
        // Id 2 resolves to the seeded user and comes back with the adviser's mark.
        mvc.perform(get("/users/2")).andExpect(jsonPath("$.name").value("bob!"));
        // MockMvc rethrows the unhandled failure wrapped in another exception, so the check is on
        // its cause.
        assertThatThrownBy(() -> mvc.perform(get("/users/abc"))).hasCauseInstanceOf(NotNumException.class);
        // Parameter 0 of UserController.one, the User path variable, as the resolver sees it.
        final MethodParameter parameter = new MethodParameter(
                ExampleApplication.UserController.class.getMethod("one", ExampleApplication.User.class), 0);
        // The bare mock request carries no path variables, and the resolver must fail with
        // EmpStrException instead of returning null.
        assertThatThrownBy(() -> resolver.resolveArgument(parameter, null, new ServletWebRequest(new MockHttpServletRequest()), null))
                .isInstanceOf(EmpStrException.class);
    }

    @Test
    void everyElementOfMultiValuedBodyAdvisedOnce() throws Exception {
        // hasItems checks that both seeded users are present, and everyItem that each name ends in
        // a single "!", so an element advised twice, like ann!!, fails the pattern.
        for (final String kind : List.of("list", "set", "collection", "stream", "array")) {
            mvc.perform(get("/users/" + kind))
                    .andExpect(jsonPath("$[*].name", hasItems("ann!", "bob!")))
                    .andExpect(jsonPath("$[*].name", everyItem(matchesPattern("\\w+!"))));
        }
        // Page items are advised, while size, curPage and allCount arrive as the controller set
        // them.
        mvc.perform(get("/users/page"))
                .andExpect(jsonPath("$.items[*].name", hasItems("ann!", "bob!")))
                .andExpect(jsonPath("$.size").value(2))
                .andExpect(jsonPath("$.curPage").value(1))
                .andExpect(jsonPath("$.allCount").value(5));
    }

    @Test
    void createAnswersLocation() throws Exception {
        // Creates id 3, which stays in the shared map for the rest of the run.
        mvc.perform(post("/users").contentType(MediaType.APPLICATION_JSON).content("{\"id\":3,\"name\":\"cid\"}"))
                .andExpect(status().isCreated())
                .andExpect(header().string("Location", "http://localhost/users/3"));
    }

    @Test
    void requestParameterConvertedToEntity() throws Exception {
        // The query id goes through the converter registered in WebConfig.
        mvc.perform(get("/users/find").param("id", "1")).andExpect(jsonPath("$.name").value("ann!"));
    }

    @Test
    void interfaceTypedPropertyDeserialised() throws Exception {
        // The contact carries no type information, so reading it relies on the interface mapping
        // to Email; the echo shows the address survived.
        mvc.perform(post("/profiles").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"ann\",\"contact\":{\"address\":\"ann@example.org\"}}"))
                .andExpect(jsonPath("$.contact.address").value("ann@example.org"));
    }

    /**
     * Record with one java.time field, for checking the converter set-up outside the application
     * context.
     */
    record Day(LocalDate day) {
    }

    @Test
    void javaTimeAndUnknownPropertiesOnPlainConverter() throws Exception {
        // A fresh ObjectMapper, not the application's, so any java.time support comes only from
        // the helper.
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(new ObjectMapper());
        SpringMvcHelper.jacksonSupportJavaTime(List.of(converter));
        // Taken from the converter after the helper ran, so whatever mapper it now holds is the
        // one tested.
        final ObjectMapper mapper = converter.getObjectMapper();
        // The extra unknown property must not make reading fail.
        final Day day = mapper.readValue("{\"day\":\"2026-12-12\",\"unknown\":1}", Day.class);
        assertThat(day.day()).isEqualTo(LocalDate.of(2026, 12, 12));
        assertThat(mapper.writeValueAsString(day)).contains("2026");
    }

    @Test
    void uploadSavedToTempFile() throws Exception {
        // Uploads five bytes under the name notes.txt; the response body is the saved file's path.
        final String path = mvc.perform(multipart("/uploads").file(new MockMultipartFile("file", "notes.txt", "text/plain", "hello".getBytes())))
                .andReturn().getResponse().getContentAsString();
        final File saved = new File(path);
        // The saved name keeps the original stem as prefix and the extension as suffix, with
        // anything allowed between.
        assertThat(saved.getName()).startsWith("notes").endsWith(".txt");
        assertThat(Files.readString(saved.toPath())).isEqualTo("hello");
        // Removes the file so repeated runs leave no temp files behind.
        saved.delete();
        // An empty upload is rejected with WrongArgException, found as the cause of MockMvc's
        // exception.
        assertThatThrownBy(() -> mvc.perform(multipart("/uploads").file(new MockMultipartFile("file", "empty.txt", "text/plain", new byte[0]))))
                .hasCauseInstanceOf(WrongArgException.class);
    }

    @Test
    void customInterceptorRuns() throws Exception {
        // Any request handled by MVC passes the interceptor; /users/1 is simply one that succeeds.
        mvc.perform(get("/users/1")).andExpect(header().string("X-Intercepted", "yes"));
    }
}
