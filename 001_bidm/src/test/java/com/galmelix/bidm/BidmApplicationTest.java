/*
 * Starts the whole application on a random port and checks startup wiring: BidmConfig bound with
 * exactly one database entry holding its four keys, and HttpInterceptor present in the chain MVC
 * builds for a request.
 */
package com.galmelix.bidm;

import static org.assertj.core.api.Assertions.assertThat;

import com.galmelix.bidm.config.BidmConfig;
import com.galmelix.bidm.interceptor.HttpInterceptor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class BidmApplicationTest {
    @Autowired
    private BidmConfig config;

    @Autowired
    private RequestMappingHandlerMapping mapping;

    @Test
    void startBindsConfigAndRegistersInterceptor() throws Exception {
        assertThat(config.getDb()).hasSize(1);
        assertThat(config.getDb().get(0)).containsKeys("name", "url", "username", "password");

        // Spring Boot's error controller maps /error, so a handler is found whose chain carries
        // the registered interceptors.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/error");
        // Handler lookup with path patterns reads this cached parsed path from the request.
        ServletRequestPathUtils.parseAndCache(request);
        assertThat(mapping.getHandler(request).getInterceptorList()).hasAtLeastOneElementOfType(HttpInterceptor.class);
    }
}
