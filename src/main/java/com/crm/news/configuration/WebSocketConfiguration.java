/*
 * Registers ServerEndpointExporter, which makes @ServerEndpoint-annotated beans known to the
 * standard WebSocket container.
 */
package com.crm.news.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfiguration {

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
