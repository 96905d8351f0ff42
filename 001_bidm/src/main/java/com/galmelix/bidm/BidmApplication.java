/*
 * Boots Spring from this class, whose package roots component scanning, and as an MVC configurer
 * adds the HTTP interceptor ahead of request handlers.
 */
package com.galmelix.bidm;

import com.galmelix.bidm.interceptor.HttpInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 服务启动类
 */
@SpringBootApplication
public class BidmApplication implements WebMvcConfigurer {
    public static void main(String[] args) {
        SpringApplication.run(BidmApplication.class, args);
    }

    /**
     * HttpInterceptor handles every request.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Made with new rather than as a bean, so Spring injects nothing into it; with no path
        // patterns given it covers all paths.
        registry.addInterceptor(new HttpInterceptor());
    }
}
