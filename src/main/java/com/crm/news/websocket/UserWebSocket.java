/*
 * Serves one client WebSocket connection per instance at /webSocket. On open it reads the
 * Access-Token request parameter, registers itself with UserWebSocketService under that token, and
 * starts a periodic check that the session is still open. Callers push text through sendMessage,
 * which returns false and tears the connection down when the session is closed or the send fails.
 * onClose, onError, the check and failed sends all lead into safeClose, which closes the session,
 * unregisters by the stored token and stops the check thread. Incoming client messages are only
 * logged.
 */
package com.crm.news.websocket;

import com.crm.news.service.UserWebSocketService;
import com.crm.rely.backend.configuration.ApplicationContextProvider;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//表示当前类是一个 websocket 服务类
@ServerEndpoint("/webSocket")//只要有客户端连接此服务，就会导致此类创建一个对象(一次会话中只创建一次，然后一直使用)
@Component
public class UserWebSocket {
    private static final Logger log = Logger.getLogger(UserWebSocket.class);

    @Autowired
    private UserWebSocketService userWebSocketService;

    // 与某个客户端的连接对话，需要通过它来给客户端发来消息
    private Session session;

    // 连接时的Access-Token，会话关闭后读不到请求参数，注销时用它
    private String token;

    // 定时检测连接任务
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * 初始化ws连接
     * @param session
     */
    @OnOpen
    public void onOpen(Session session) throws ServiceException {
        // If the field was not injected, the bean is looked up from the application context;
        // safeClose repeats this lookup for the same reason.
        if (userWebSocketService == null) {
            userWebSocketService = ApplicationContextProvider.getBean(UserWebSocketService.class);
        }
        this.session = session;
        try {
            Map<String, List<String>> map = session.getRequestParameterMap();
            // Only the first Access-Token value is used; without one, the connection is neither
            // registered nor checked, and it stays open.
            if (map.get("Access-Token") != null) {
                token = map.get("Access-Token").get(0);
                if (token != null) {
                    // Registration happens before the check starts, so a close found by the check
                    // can already unregister this instance.
                    userWebSocketService.push(token, this);
                    // 启动定时检测
                    startHeartbeatCheck(session);
                }
            }
        } catch (Exception e) {
            log.error("onOpen error:", e);
            // The token may already be set here, so safeClose also unregisters a connection whose
            // registration or check setup failed.
            safeClose();
        }
    }

    /**
     * 启动定时检测session是否存活，排查客户端异常断开
     * @param session
     */
    private void startHeartbeatCheck(Session session) {
        // Each connection owns a single-thread scheduler; the first check runs 10 seconds after
        // open and then every 10 seconds, so a client that drops at 12 s is noticed at the 20 s
        // check.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                if (session == null || !session.isOpen()) {
                    safeClose();
                }
            } catch (Exception e) {
                log.warn("Heartbeat check error:", e);
                safeClose();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * 关闭ws连接
     */
    @OnClose
    public void onClose() {
        // 安全关闭session
        safeClose();
    }

    /**
     * 安全关闭会话，避免log报异常未处理
     */
    private void safeClose() {
        // This can run several times for one connection, from onError, onClose, the heartbeat and
        // sendMessage. The service's onClose calls back here only while it still holds this
        // instance, so repeated calls end there.
        try {
            // Without a session there is nothing to unregister, but the scheduler is still stopped
            // below.
            if (session != null) {
                // 先检查session是否开启，防止连接断开时，再发送close导致报未捕获异常
                if (session.isOpen()) {
                    session.close();
                }
                if (token != null) {
                    if (userWebSocketService == null) {
                        userWebSocketService = ApplicationContextProvider.getBean(UserWebSocketService.class);
                    }
                    userWebSocketService.onClose(token, this);
                }
            }
            // The isShutdown test keeps later calls for the same connection from shutting the
            // scheduler down again.
            if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                // 关闭定时检测
                scheduledExecutorService.shutdownNow();
            }
        } catch (Exception e) {
            log.warn("safeClose error:", e);
        }
    }

    /**
     * 异常情况时，关闭ws连接
     * @param session
     * @param throwable
     */
    @OnError
    public void onError(Session session, Throwable throwable) {
        log.error("WebSocket error: {}", throwable);
        // 安全关闭session
        safeClose();
    }

    /**
     * 收到客户端消息后调用的方法
     * @param msg 消息内容
     */
    @OnMessage
    public void onMessage(String msg){
        log.info(String.format("onMessage: %s",msg));
    }

    /**
     * 实现服务器主动推送消息的业务
     */
    public boolean sendMessage(String message){
        // A closed session returns false at once and also triggers cleanup, so the caller sees the
        // failure and the registration is dropped.
        if (session == null || !session.isOpen()) {
            safeClose();
            return false;
        }
        try {
            // sendText on the basic remote blocks until the text is sent, so true means the
            // message was handed to the connection without error.
            session.getBasicRemote().sendText(message);
            return true;
        } catch (Exception e) {
            log.warn("sendMessage error:", e);
            safeClose();
            return false;
        }
    }

    /**
     * 检查session是否处于活跃状态
     * @return true(在线)
     */
    public boolean isOpen() {
        // Unlike sendMessage, this check has no side effects and does not clean up a closed
        // connection.
        return session != null && session.isOpen();
    }
}
