/*
 * Checks how FeignConfiguration sets headers on an outgoing Feign request, first inside an
 * incoming servlet request and then outside any request. Inside a request, it must copy the
 * Access-Token and Language headers and store the incoming token in Redis under a new Feign-Token
 * key for at most 300 seconds. Outside a request, it must create a token that serves as both
 * Feign-Token and Access-Token and is stored under itself.
 */
package com.crm.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.news.configuration.FeignConfiguration;

import feign.RequestTemplate;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class FeignConfigurationTest extends NewsTestSupport {

    @Autowired
    private FeignConfiguration feignConfiguration;

    /**
     * Joins all values of a header with commas, and gives an empty string when the header is
     * absent.
     */
    private String header(RequestTemplate template, String name) {
        return String.join(",", template.headers().getOrDefault(name, List.of()));
    }

    @Test
    void applyPassesOnTheRequestsTokenAndLanguage() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Access-Token", "incoming-token");
        request.addHeader("Language", "en");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        RequestTemplate template = new RequestTemplate();
        try {
            feignConfiguration.apply(template);
        } finally {
            // Resetting in finally stops the bound request from leaking to later tests on the same
            // thread, even when apply throws.
            RequestContextHolder.resetRequestAttributes();
        }

        assertEquals("incoming-token", header(template, "Access-Token"));
        assertEquals("en", header(template, "Language"));
        String feignToken = header(template, "Feign-Token");
        assertEquals("incoming-token", redisService.getEntity(feignToken, String.class));
        // getExpire returns seconds, so this bound checks that the key has a positive expiry of at
        // most five minutes.
        long ttl = stringRedisTemplate.getExpire(feignToken);
        assertTrue(ttl > 0 && ttl <= 300, "ttl " + ttl);
    }

    @Test
    void applyOutsideARequestMakesANewToken() throws Exception {
        RequestTemplate template = new RequestTemplate();
        feignConfiguration.apply(template);

        String feignToken = header(template, "Feign-Token");
        assertFalse(feignToken.isEmpty());
        assertEquals(feignToken, header(template, "Access-Token"));
        assertEquals(feignToken, redisService.getEntity(feignToken, String.class));
    }
}
