/*
 * Keeps an in-memory registry of open UserWebSocket sessions and delivers messages to them.
 * Sessions are stored per access token, and two indexes point at those tokens: one keyed by the
 * user's prefix code plus id, the other by NEWS_PREFIX plus a prefix code. A send walks from index
 * to tokens to sessions and writes back only the tokens and sessions that accepted the message, so
 * failed ones drop out as a side effect. A scheduled task also prunes closed sessions. The maps
 * are static, while the synchronized methods lock on the service instance.
 */
package com.crm.news.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.news.service.UserWebSocketService;
import com.crm.news.websocket.UserWebSocket;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.entity.custom.info.InfoEntity;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.HttpServletRequestUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UserWebSocketServiceImpl implements UserWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(UserWebSocketServiceImpl.class);
    /**
     * Prepended to a prefix code to form the keys of the prefix-to-token map.
     */
    private static final String NEWS_PREFIX = "NEWS_PREFIX";

    // 以下列表由连接、推送、关闭和定时检测的多个线程共用，只在本类的synchronized方法中修改和遍历
    // key: PrefixEnum + id，value: token
    private static Map<String, List<String>> userWebSocketIdTokenMap = Maps.newConcurrentMap();

    // key: token，value: UserWebSocket
    private static Map<String, List<UserWebSocket>> userWebSocketMap = Maps.newConcurrentMap();

    // key: NEWS_PREFIX + PrefixEnum，value: token
    private static Map<String, List<String>> userWebSocketPrefixToTokenMap = Maps.newConcurrentMap();

    @Autowired
    private RedisService redisService;

    @Override
    public void push(String token, UserWebSocket userWebSocket) throws ServiceException, IOException {
        // A token that resolves to no login info gets its socket closed instead of registered.
        InfoEntity userInfoEntity = HttpServletRequestUtil.getLoginInfo(InfoEntity.class, token, redisService, true);
        if (userInfoEntity != null) {
            push(userInfoEntity, token, userWebSocket);
        } else {
            userWebSocket.onClose();
        }
    }

    @Override
    public synchronized void push(InfoEntity userInfoEntity, String token, UserWebSocket userWebSocket) {
        if (userWebSocket == null) {
            return;
        }

        List<UserWebSocket> userWebSockets = userWebSocketMap.getOrDefault(token, null);
        if (userWebSockets == null) {
            userWebSockets = new ArrayList<>();
        }
        userWebSockets.add(userWebSocket);

        String key = getKey(userInfoEntity);
        List<String> tokens = userWebSocketIdTokenMap.getOrDefault(key, null);
        if (tokens == null) {
            tokens = new ArrayList<>();
        }
        if (!tokens.contains(token)) {
            tokens.add(token);
        }

        // computeIfAbsent stores a new list at once, whereas the other two new lists reach their
        // maps only through the puts at the end.
        List<String> prefixTokens = userWebSocketPrefixToTokenMap.computeIfAbsent(NEWS_PREFIX + userInfoEntity.getPrefix().getCode(), k -> new ArrayList<>());
        if (!prefixTokens.contains(token)) {
            prefixTokens.add(token);
        }

        userWebSocketMap.put(token, userWebSockets);
        userWebSocketIdTokenMap.put(key, tokens);
    }

    @Override
    public List<UserWebSocket> get(String token) {
        // Not synchronized, and it returns the stored list itself or null for an unknown token, so
        // any change a caller makes lands in the registry.
        return userWebSocketMap.getOrDefault(token, null);
    }

    @Override
    public synchronized List<UserWebSocket> get(InfoEntity userInfoEntity) {
        String key = getKey(userInfoEntity);
        List<String> tokens = userWebSocketIdTokenMap.getOrDefault(key, null);

        List<UserWebSocket> userWebSockets = new ArrayList<>();
        if (tokens == null) {
            return userWebSockets;
        }
        for (String token : tokens) {
            List<UserWebSocket> tokenWebSockets = get(token);
            if (tokenWebSockets != null) {
                userWebSockets.addAll(tokenWebSockets);
            }
        }

        return userWebSockets;
    }

    @Override
    public synchronized void remove(String token, UserWebSocket userWebSocket) {
        List<UserWebSocket> userWebSockets = userWebSocketMap.get(token);

        if (userWebSockets != null) {
            userWebSockets.remove(userWebSocket);

            if (userWebSockets.size() > 0) {
                userWebSocketMap.put(token, userWebSockets);
            } else {
                userWebSocketMap.remove(token);
            }
        }
    }

    @Override
    public void remove(InfoEntity userInfoEntity, String token, UserWebSocket userWebSocket) {
        remove(token, userWebSocket);
    }

    @Override
    public synchronized void sendMessage(InfoEntity userInfoEntity, String message) throws IOException {
        String key = getKey(userInfoEntity);
        List<String> tokens = userWebSocketIdTokenMap.getOrDefault(key, null);

        log.info("sendMessage tokens: {}", tokens);

        if (tokens == null || tokens.size() <= 0) {
            return;
        }

        tokens = tokens.stream().distinct().collect(Collectors.toList());

        List<String> successTokenList = new ArrayList<>(tokens.size());
        for (String token : tokens) {
            log.info("sendMessage token: {}", token);
            // Calls the synchronized token overload, which does not block because Java monitors
            // are reentrant.
            boolean isSendSuccess = sendMessage(token, message);
            if (isSendSuccess) {
                successTokenList.add(token);
            }
        }

        if (successTokenList.size() > 0) {
            userWebSocketIdTokenMap.put(key, successTokenList);
        } else {
            userWebSocketIdTokenMap.remove(key);
        }
    }

    /**
     * 给前缀所有session发数据
     *
     * @param prefix
     * @param data
     * @throws IOException
     */
    @Override
    public void sendMessage(PrefixEnum prefix, Object data) throws IOException {
        sendMessage(prefix, JSON.toJSONString(data));
    }

    @Override
    public synchronized void sendMessage(PrefixEnum prefix, String message) throws IOException {
        List<String> tokens = userWebSocketPrefixToTokenMap.getOrDefault(NEWS_PREFIX + prefix.getCode(), null);

        if (tokens == null || tokens.size() <= 0) {
            return;
        }

        List<String> successTokenList = new ArrayList<>(tokens.size());
        for (String token : tokens) {
            boolean isSendSuccess = sendMessage(token, message);
            if (isSendSuccess) {
                successTokenList.add(token);
            }
        }

        userWebSocketPrefixToTokenMap.put(NEWS_PREFIX + prefix.getCode(), successTokenList);
    }

    @Override
    public synchronized boolean sendMessage(String token, String message) throws IOException {
        List<UserWebSocket> userWebSockets = userWebSocketMap.get(token);

        log.info("sendMessage userWebSockets: {}", userWebSockets);

        if (userWebSockets == null) {
            return false;
        }

        List<UserWebSocket> userWebSocketsSuccess = new ArrayList<>(userWebSockets.size());
        for (UserWebSocket userWebSocket : new ArrayList<>(userWebSockets)) {
            log.info("sendMessage userWebSocket: {}", userWebSocket);

            boolean isSendSuccess = userWebSocket.sendMessage(message);
            if (isSendSuccess) {
                userWebSocketsSuccess.add(userWebSocket);
            }
        }

        if (userWebSocketsSuccess.size() > 0) {
            userWebSocketMap.put(token, userWebSocketsSuccess);
            return true;
        } else {
            userWebSocketMap.remove(token);
            return false;
        }
    }

    @Override
    public void sendMessage(HttpServletRequest request, Object data) throws IOException {
        // Resolves to the token overload taking Object, so data is serialized to JSON.
        String accessToken = request.getHeader("Access-Token");
        sendMessage(accessToken, data);
    }

    @Override
    public void sendMessage(HttpServletRequest request, String message) throws IOException {
        String accessToken = request.getHeader("Access-Token");
        // The boolean result of the token send is discarded.
        sendMessage(accessToken, message);
    }

    @Override
    public void sendMessage(InfoEntity userInfoEntity, Object data) throws IOException {
        String message = JSON.toJSONString(data);
        sendMessage(userInfoEntity, message);
    }

    @Override
    public void sendMessage(String token, Object data) throws IOException {
        String message = JSON.toJSONString(data);
        sendMessage(token, message);
    }

    @Override
    public synchronized void onClose(InfoEntity userInfoEntity) throws IOException {
        String key = getKey(userInfoEntity);
        if (Strings.isNullOrEmpty(key)) {
            return;
        }

        List<String> tokens = userWebSocketIdTokenMap.getOrDefault(key, null);

        if (tokens == null || tokens.size() <= 0) {
            userWebSocketIdTokenMap.remove(key);
            return;
        }

        for (String token : tokens) {
            onClose(token);
        }

        userWebSocketIdTokenMap.remove(key);
    }

    @Override
    public synchronized void onClose(String token) throws IOException {
        List<UserWebSocket> userWebSockets = userWebSocketMap.getOrDefault(token, null);

        if (userWebSockets == null || userWebSockets.size() <= 0) {
            userWebSocketMap.remove(token);
            return;
        }

        for (UserWebSocket webSocket : new ArrayList<>(userWebSockets)) {
            webSocket.onClose();
        }

        userWebSocketMap.remove(token);
    }

    @Override
    public synchronized void onClose(String token, UserWebSocket userWebSocket) throws IOException, ServiceException {
        if (userWebSocket == null) {
            return;
        }

        List<UserWebSocket> userWebSockets = userWebSocketMap.getOrDefault(token, null);

        if (userWebSockets == null || userWebSockets.size() <= 0) {
            userWebSocketMap.remove(token);
            return;
        }

        if (userWebSockets.remove(userWebSocket)) {
            userWebSocket.onClose();
        }

        if (userWebSockets.size() > 0) {
            userWebSocketMap.put(token, userWebSockets);
        } else {
            userWebSocketMap.remove(token);
        }
    }

    /**
     * Keeps only the sessions reporting isOpen, rewrites or removes the token entry, and reports
     * whether any remain.
     */
    public synchronized boolean isOpen(String token) {
        List<UserWebSocket> userWebSockets = userWebSocketMap.getOrDefault(token, null);

        if (userWebSockets == null || userWebSockets.size() <= 0) {
            return false;
        }

        List<UserWebSocket> userWebSocketsSuccess = new ArrayList<>(userWebSockets.size());
        userWebSockets.forEach(item -> {
            if (item.isOpen()) {
                userWebSocketsSuccess.add(item);
            }
        });

        if (userWebSocketsSuccess.size() <= 0) {
            userWebSocketMap.remove(token);
            return false;
        }

        userWebSocketMap.put(token, userWebSocketsSuccess);
        return true;
    }

    @Scheduled(fixedDelay = 60000)
    public synchronized void scheduleIsOpen() throws ServiceException {
        userWebSocketIdTokenMap.forEach((key, value) -> {
            if (value == null || value.size() <= 0) {
                return;
            }

            int size = value.size();
            // i advances only when a token is kept, because a removal shifts the next token into
            // slot i. For example, with [a, b, c] where b is closed: a is kept (i=1), b is removed
            // (size 2, list [a, c]), c is kept (i=2), and the loop ends.
            for (int i = 0; i < size; ) {
                String token = value.get(i);
                boolean isOpen = isOpen(token);
                if (!isOpen) {
                    value.remove(token);
                    size--;
                } else {
                    i++;
                }
            }
        });
    }

    /**
     * Joins the prefix code and id into the key of the id index, and returns null for a null
     * entity.
     */
    private String getKey(InfoEntity userInfoEntity) {
        if (userInfoEntity == null) {
            return null;
        }
        return userInfoEntity.getPrefix().getCode() + userInfoEntity.getId();
    }
}
