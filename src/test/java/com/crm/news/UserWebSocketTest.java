/*
 * Exercises the service's registry of WebSocket connections against real clients. The registry is
 * looked up both by login token and by user info. The tests cover registering and rejecting
 * connections, closing one of two connections, the scheduled sweep that drops tokens with no open
 * connection, and closing all of a user's connections. They also cover connections opened while
 * pushes and sweeps run on other threads.
 */
package com.crm.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.crm.news.service.impl.UserWebSocketServiceImpl;
import com.crm.news.websocket.UserWebSocket;
import com.crm.rely.backend.core.entity.custom.info.InfoEntity;
import com.crm.rely.backend.util.UUIDUtil;

import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;

class UserWebSocketTest extends NewsTestSupport {

    @Autowired
    private UserWebSocketServiceImpl userWebSocketServiceImpl;

    @Test
    void storedLoginIsRegisteredAndUnknownTokenIsClosed() throws Exception {
        String token = login(nextCustomId());
        Client client = connect(token);
        // Sending by token goes to the connections registered under that token.
        userWebSocketService.sendMessage(token, Map.of("n", 1));
        assertEquals("{\"n\":1}", client.next());

        // A token with no login stored in Redis gets its connection closed, and the timed get
        // fails the test if the connection stays open.
        Client unknown = connect(UUIDUtil.getUUID());
        unknown.closed.get(5, TimeUnit.SECONDS);
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void closingOneOfTwoConnectionsOfATokenKeepsTheOther(CapturedOutput output) throws Exception {
        String token = login(nextCustomId());
        Client closing = connect(token);
        Client staying = connect(token);

        closing.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        closing.closed.get(5, TimeUnit.SECONDS);
        // The closed connection leaves the registry asynchronously, so the test waits until
        // exactly one remains.
        await(() -> sockets(token) == 1);
        // The extra pause lets any remaining close handling run before the push.
        Thread.sleep(500);
        userWebSocketService.sendMessage(token, Map.of("n", 2));

        assertEquals("{\"n\":2}", staying.next());
        // Closing must not recurse without end, so the test fails if the captured output contains
        // a StackOverflowError.
        assertFalse(output.getAll().contains("StackOverflowError"));
    }

    @Test
    void scheduleIsOpenDropsTokenWithoutOpenConnection() throws Exception {
        String openToken = login(nextCustomId());
        InfoEntity info = redisService.getEntity(openToken, InfoEntity.class);
        Client client = connect(openToken);
        String deadToken = UUIDUtil.getUUID();
        // Registers a bare UserWebSocket that was never opened, under a token nobody connected
        // with, so the sweep has one dead entry to drop.
        userWebSocketService.push(info, deadToken, new UserWebSocket());

        userWebSocketServiceImpl.scheduleIsOpen();

        assertNull(userWebSocketService.get(deadToken));
        // After the sweep, the user's list must still equal the open token's list.
        assertEquals(userWebSocketService.get(openToken), userWebSocketService.get(info));
        assertFalse(client.closed.isDone());
    }

    @Test
    void onCloseOfUserClosesAllItsConnectionsAndRequestPushReachesItsToken() throws Exception {
        long customId = nextCustomId();
        String token = login(customId);
        Client first = connect(token);
        // A second login of the same customer yields a second token, so the user has two
        // connections under different tokens.
        Client second = connect(login(customId));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Access-Token", token);
        // A push by request takes the token from the Access-Token header, so it addresses the
        // first token's connection.
        userWebSocketService.sendMessage(request, List.of(3));
        assertEquals("[3]", first.next());

        InfoEntity info = redisService.getEntity(token, InfoEntity.class);
        // Closing by user info must end the connections under both tokens and leave the user's
        // list empty rather than removed.
        userWebSocketService.onClose(info);
        first.closed.get(5, TimeUnit.SECONDS);
        second.closed.get(5, TimeUnit.SECONDS);
        assertEquals(List.of(), userWebSocketService.get(info));
    }

    @Test
    void connectsDuringPushesAndCleanupAreAllKept() throws Exception {
        long customId = nextCustomId();
        InfoEntity info = redisService.getEntity(login(customId), InfoEntity.class);
        AtomicBoolean running = new AtomicBoolean(true);
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Two threads keep pushing to the user and sweeping while the main thread opens
        // connections, so that registrations lost through concurrent changes to the lists would
        // show up.
        List<Future<Object>> loops = List.of(threads.submit(() -> {
            while (running.get()) {
                userWebSocketService.sendMessage(info, "x");
            }
            return null;
        }), threads.submit(() -> {
            while (running.get()) {
                userWebSocketServiceImpl.scheduleIsOpen();
            }
            return null;
        }));
        try {
            for (int i = 0; i < 10; i++) {
                String token = login(customId);
                connect(token);
                connect(token);
            }
        } finally {
            running.set(false);
            threads.shutdown();
        }
        for (Future<Object> future : loops) {
            // get rethrows any exception raised inside a loop, which fails the test.
            future.get(5, TimeUnit.SECONDS);
        }
        // Ten logins with two connections each must leave exactly 20 connections registered for
        // the user.
        assertEquals(20, userWebSocketService.get(info).size());
    }
}
