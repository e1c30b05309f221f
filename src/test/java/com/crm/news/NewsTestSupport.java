/*
 * Shared base for the integration tests. It boots the whole service on a random port, points JMS
 * at a non-persistent embedded broker, writes logins into Redis and opens JDK WebSocket clients to
 * the /webSocket endpoint. A test calls login to get a token, then connect to open a client with
 * it, then reads pushed text through Client.next. The sockets and await helpers let a test wait
 * until the service's registry of connections has changed.
 */
package com.crm.news;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.news.service.UserWebSocketService;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.UUIDUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The running service on a random port, real Redis, an in-VM broker, and JDK WebSocket clients.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.activemq.broker-url=vm://localhost?broker.persistent=false")
public abstract class NewsTestSupport {

    /**
     * Starting the counter at the current time in milliseconds makes it unlikely that ids from one
     * run repeat ids left in Redis by an earlier run.
     */
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    @LocalServerPort
    protected int port;

    @Autowired
    protected StringRedisTemplate stringRedisTemplate;

    @Autowired
    protected UserWebSocketService userWebSocketService;

    @Autowired
    protected RedisService redisService;

    protected static long nextCustomId() {
        return ids.incrementAndGet();
    }

    /**
     * Stores a login of the customer under a new token, and the customer under its key, as the login service does.
     */
    protected String login(long customId) {
        String token = UUIDUtil.getUUID();
        // The JSON has the shape of InfoEntity, with the enum given by its name.
        String info = "{\"id\":" + customId + ",\"prefix\":\"PREFIX_CUSTOM\"}";
        stringRedisTemplate.opsForValue().set(token, info);
        // The key is the user-type prefix plus the id, for example CUSTOM:42.
        stringRedisTemplate.opsForValue().set(PrefixEnum.PREFIX_CUSTOM.getCode() + customId, info);
        return token;
    }

    /**
     * Connects and waits until the service has registered the connection or closed it.
     */
    protected Client connect(String token) throws Exception {
        // Counting the connections before connecting lets the wait tell the new registration apart
        // from connections the token already had.
        int before = sockets(token);
        Client client = new Client();
        client.webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/webSocket?Access-Token=" + token), client)
                .get(5, TimeUnit.SECONDS);
        // Returns once the server has either closed the socket, as it does for an unknown token,
        // or registered one more connection. await fails the test after about five seconds.
        await(() -> client.closed.isDone() || sockets(token) > before);
        return client;
    }

    protected int sockets(String token) {
        List<?> userWebSockets = userWebSocketService.get(token);
        return userWebSockets == null ? 0 : userWebSockets.size();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds in all, then checks once more so that
        // a condition that never held fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static class Client implements WebSocket.Listener {

        /**
         * Text frames received, as strings in arrival order.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        /**
         * Completes with the close status code, or with -1 after an error.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();

        WebSocket webSocket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            messages.add(data.toString());
            // Asks for one more message. The JDK client delivers only requested messages, so
            // without this call only the first push would arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.complete(-1);
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within five seconds, which then fails the caller's
            // assertEquals.
            return messages.poll(5, TimeUnit.SECONDS);
        }
    }
}
