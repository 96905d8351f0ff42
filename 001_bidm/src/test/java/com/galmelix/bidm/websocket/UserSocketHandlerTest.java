/*
 * Opens real WebSocket clients to /api/usersocket, two with a currentUser parameter and one
 * without, and calls UserSocketHandler.msgSend directly. A reply must reach only its user's
 * client, as BidmRsp's JSON; 200 parallel sends must all arrive; and closing a client must remove
 * its key from the handler's userSession map.
 */
package com.galmelix.bidm.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.galmelix.bidm.entity.BidmRsp;
import com.galmelix.bidm.websocket.handler.UserSocketHandler;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class UserSocketHandlerTest {
    @LocalServerPort
    private int port;

    @Autowired
    private UserSocketHandler handler;

    /**
     * Queues every text frame the client receives, so the test can poll with timeouts; the
     * handshake itself must finish within five seconds.
     */
    private WebSocketSession connect(String query, BlockingQueue<String> received) throws Exception {
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/api/usersocket" + query).get(5, TimeUnit.SECONDS);
    }

    @Test
    void msgSendReachesThatUserAlone() throws Exception {
        BlockingQueue<String> u1 = new LinkedBlockingQueue<>();
        BlockingQueue<String> u2 = new LinkedBlockingQueue<>();
        BlockingQueue<String> anonymous = new LinkedBlockingQueue<>();
        connect("?currentUser=u1", u1);
        WebSocketSession second = connect("?currentUser=u2", u2);
        connect("", anonymous);

        // No session has this user code; the later checks expect it to reach no client, and its
        // code 1 would tell a stray copy apart.
        handler.msgSend("nobody", new BidmRsp(1, "lost", null));
        // The server records a session just after the handshake answers: send until it arrives.
        String message = null;
        for(int i = 0; i < 50 && message == null; i++) {
            handler.msgSend("u1", new BidmRsp(0, "ok", Collections.singletonMap("id", 7)));
            message = u1.poll(100, TimeUnit.MILLISECONDS);
        }
        assertThat(message).isEqualTo("{\"code\":0,\"msg\":\"ok\",\"data\":{\"id\":7}}");
        // Waits 300 ms to show that nothing sent to u1 reached u2.
        assertThat(u2.poll(300, TimeUnit.MILLISECONDS)).isNull();
        assertThat(anonymous).isEmpty();

        // sends from several threads at once all go out
        IntStream.range(0, 200).parallel().forEach(i -> handler.msgSend("u1", new BidmRsp(0, "ok", null)));
        // Each of the 200 parallel sends must arrive within five seconds, so the handler has to
        // cope with several threads writing to one session.
        for(int i = 0; i < 200; i++) {
            assertThat(u1.poll(5, TimeUnit.SECONDS)).isNotNull();
        }

        // a closed session is dropped
        second.close();
        // Polling this reference sees removals only if the handler changes this map in place
        // rather than replacing it.
        Map<String, ?> sessions = (Map<String, ?>) ReflectionTestUtils.getField(handler, "userSession");
        // The entry goes only once the server sees the close, so wait up to five seconds.
        for(int i = 0; i < 50 && sessions.containsKey("u2"); i++) {
            Thread.sleep(100);
        }
        assertThat(sessions).containsKey("u1").doesNotContainKey("u2");
    }
}
