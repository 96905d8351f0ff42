/*
 * Turns on WebSocket support and serves UserSocketHandler at /api/usersocket, running a handshake
 * interceptor on each connection attempt.
 */
package com.galmelix.bidm.websocket;

import com.galmelix.bidm.websocket.handler.UserSocketHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class BidmWebSocketConfig implements WebSocketConfigurer {
    @Autowired
    private UserSocketHandler userHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // UserSocketHandler stores a connection only if its session attributes hold a non-empty
        // currentUser string. Those attributes are filled during the handshake, so a connection
        // that arrives without one still opens but can never receive msgSend messages.
        registry.addHandler(userHandler, "/api/usersocket")
                .addInterceptors(new com.galmelix.bidm.interceptor.HandshakeInterceptor());
    }
}
