/*
 * Starts the Spring Boot application with asynchronous and scheduled execution turned on. It scans
 * every component under com.crm, so classes in both the news and rely.backend packages become
 * beans.
 */
package com.crm.news;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableScheduling
@SpringBootApplication(scanBasePackages = "com.crm")
public class NewsApplication {

    public static void main(String[] args) {
        SpringApplication.run(NewsApplication.class, args);
    }
}
