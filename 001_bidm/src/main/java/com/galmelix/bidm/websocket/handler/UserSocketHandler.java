/*
 * Tracks open WebSocket sessions by the user code in each session's currentUser attribute and
 * sends JSON responses to one user. A connect adds or replaces that user's entry, a close drops
 * that exact session, and msgSend looks the session up and writes a text frame. The synchronized
 * map guards these changes, which arrive from separate connection callbacks.
 */
package com.galmelix.bidm.websocket.handler;

import com.galmelix.bidm.entity.BidmRsp;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class UserSocketHandler extends TextWebSocketHandler {
    /**
     * Keeps one session per user code. A new connection with the same code replaces the earlier
     * one, and a closed session is removed.
     */
    private Map<String, WebSocketSession> userSession = Collections.synchronizedMap(new HashMap<>());

    /**
     * Sessions with a null or empty user code are not recorded.
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // 按当前用户编码记录会话
        String userCode = getUserCode(session);
        if(userCode!= null && !userCode.isEmpty()) {
            this.userSession.put(userCode, session);
        }
    }

    /**
     * Removal goes by session rather than user code: if the user reconnected, the map already
     * holds the new session, the old one is no longer a value, and nothing is removed.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // 移除已关闭的会话，同一用户的新会话保留
        this.userSession.values().remove(session);
    }

    private String getUserCode(WebSocketSession session) {
        return (String) session.getAttributes().get("currentUser");
    }

    /**
     * 向指定客户端发送消息
     */
    public void msgSend(String userCode, BidmRsp rsp) {
        // An unknown user code or a closed session drops the message without error.
        WebSocketSession session = this.userSession.get(userCode);
        if(session != null && session.isOpen()) {
            try {
                // 同一会话的消息逐条发送
                synchronized(session) {
                    // Locking the session stops two threads from writing to one connection at
                    // once, because concurrent sends on one WebSocketSession are not supported. A
                    // failed send is printed and not rethrown.
                    session.sendMessage(new TextMessage(rsp.toJson().toString()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
