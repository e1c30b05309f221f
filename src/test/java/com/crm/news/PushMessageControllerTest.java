/*
 * Checks that pushes reach connected WebSocket clients both through the REST endpoints under
 * /push/message and through the JMS queues the service listens on. Each test logs in fresh
 * customers, connects, sends pushes and reads each payload as the JSON text the client receives.
 * So string data "hi" arrives quoted, while a number arrives bare.
 */
package com.crm.news;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jms.core.JmsTemplate;

class PushMessageControllerTest extends NewsTestSupport {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JmsTemplate jmsTemplate;

    /**
     * Returns only the status code, because delivery is checked on the clients.
     */
    private HttpStatus post(String path, Object body) {
        return restTemplate.postForEntity("/push/message" + path, body, String.class).getStatusCode();
    }

    @Test
    void tokenPushReachesEveryConnectionOfTheToken() throws Exception {
        String token = login(nextCustomId());
        Client first = connect(token);
        Client second = connect(token);

        assertEquals(HttpStatus.OK, post("/custom/token/notice", Map.of("token", token, "data", Map.of("n", 1))));
        assertEquals("{\"n\":1}", first.next());
        assertEquals("{\"n\":1}", second.next());
        // A blank token fails the NotBlank check, so the endpoint answers 400.
        assertEquals(HttpStatus.BAD_REQUEST, post("/custom/token/notice", Map.of("token", " ", "data", 1)));
    }

    @Test
    void customIdPushReachesTheCustomersConnections() throws Exception {
        long customId = nextCustomId();
        Client client = connect(login(customId));

        assertEquals(HttpStatus.OK, post("/manager/custom/id/notice", Map.of("customId", customId, "data", "hi")));
        assertEquals("\"hi\"", client.next());
        // Leaving out customId fails the NotNull check on the entity.
        assertEquals(HttpStatus.BAD_REQUEST, post("/manager/custom/id/notice", Map.of("data", "hi")));
    }

    @Test
    void tokenSingleAndBatchQueuesDeliver() throws Exception {
        long firstId = nextCustomId();
        long secondId = nextCustomId();
        String token = login(firstId);
        Client first = connect(token);
        Client second = connect(login(secondId));

        // Each queue takes a JSON string shaped like the matching push entity.
        jmsTemplate.convertAndSend("PUSH_MESSAGE_TOKEN", "{\"token\":\"" + token + "\",\"data\":1}");
        assertEquals("1", first.next());
        jmsTemplate.convertAndSend("PUSH_MESSAGE_CUSTOM_SINGLE", "{\"customId\":" + secondId + ",\"data\":2}");
        assertEquals("2", second.next());
        // A batch push reaches both customers. Each client's queue keeps arrival order, so 3 is
        // read after the earlier message.
        jmsTemplate.convertAndSend("PUSH_MESSAGE_CUSTOM_BATCH", "{\"customIds\":[" + firstId + "," + secondId + "],\"data\":3}");
        assertEquals("3", first.next());
        assertEquals("3", second.next());
    }

    @Test
    void prefixQueueReachesEveryUserOfThePrefix() throws Exception {
        Client first = connect(login(nextCustomId()));
        Client second = connect(login(nextCustomId()));

        jmsTemplate.convertAndSend("PUSH_MESSAGE_PREFIX", "{\"prefix\":\"PREFIX_CUSTOM\",\"data\":4}");
        assertEquals("4", first.next());
        assertEquals("4", second.next());
    }
}
