/*
 * Runs on each WebSocket handshake and copies the caller's user code into the attributes that
 * Spring hands to the new socket session, where later handlers find it under currentUser.
 */
package com.galmelix.bidm.interceptor;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;

/**
 * web socket 握手拦截器
 */
public class HandshakeInterceptor implements org.springframework.web.socket.server.HandshakeInterceptor {
    /**
     * Hands the currentUser query parameter on as the session attribute of the same name. The
     * handshake always goes on, with or without it.
     */
    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
            Map<String, Object> attributes) {
        // The cast works only on a servlet server request; a request of any other kind throws
        // ClassCastException.
        String userCode = ((ServletServerHttpRequest) request).getServletRequest().getParameter("currentUser");
        if(userCode != null) {
            attributes.put("currentUser", userCode);
        }
        return true;
    }

    /**
     * Nothing follows the handshake; an exception passed in here is not acted on.
     */
    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
            Exception exception) {
    }
}
