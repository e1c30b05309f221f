package com.crm.news.service;

import com.crm.news.websocket.UserWebSocket;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.entity.custom.info.InfoEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UserWebSocketService {

    /**
     * 将websocket加入map
     * @param token
     * @param userWebSocket
     * @throws ServiceException
     * @throws IOException
     */
    void push(String token, UserWebSocket userWebSocket) throws ServiceException, IOException;

    /**
     * 将websocket加入map
     * @param userInfoEntity
     * @param token
     * @param userWebSocket
     */
    void push(InfoEntity userInfoEntity, String token, UserWebSocket userWebSocket);

    /**
     * 获取websocket
     * @param token
     * @return
     */
    List<UserWebSocket> get(String token);

    /**
     * 获取websocket
     * @param userInfoEntity
     * @return
     */
    List<UserWebSocket> get(InfoEntity userInfoEntity);

    /**
     * 将websocket移除map
     * @param token
     * @param userWebSocket
     */
    void remove(String token, UserWebSocket userWebSocket);

    /**
     * 将websocket移除map
     * @param userInfoEntity
     * @param token
     * @param userWebSocket
     */
    void remove(InfoEntity userInfoEntity, String token, UserWebSocket userWebSocket);

    /**
     * 给用户所有session发数据
     * @param userInfoEntity
     * @param message
     */
    void sendMessage(InfoEntity userInfoEntity, String message) throws IOException;

    /**
     * 给前缀所有session发数据
     * @param prefix
     * @param data
     * @throws IOException
     */
    void sendMessage(PrefixEnum prefix, Object data) throws IOException;

    /**
     * 给前缀所有session发数据
     * @param prefix
     * @param message
     * @throws IOException
     */
    void sendMessage(PrefixEnum prefix, String message) throws IOException;

    /**
     * 给固定token发数据
     * @param token
     * @param message
     */
    boolean sendMessage(String token, String message) throws IOException;

    /**
     * 给用户某个session发数据
     * @param request
     * @param data
     * @throws IOException
     */
    void sendMessage(HttpServletRequest request, Object data) throws IOException;

    /**
     * 给用户某个session发数据
     * @param request
     * @param message
     * @throws IOException
     */
    void sendMessage(HttpServletRequest request, String message) throws IOException;

    /**
     * 给用户所有session发数据
     * @param userInfoEntity
     * @param data
     */
    void sendMessage(InfoEntity userInfoEntity, Object data) throws IOException;

    /**
     * 给固定token发数据
     * @param token
     * @param data
     */
    void sendMessage(String token, Object data) throws IOException;

    /**
     * 关闭某个用户所有websocket
     * @param userInfoEntity
     */
    void onClose(InfoEntity userInfoEntity) throws IOException;

    /**
     * 关闭某个用户所有websocket
     * @param token
     */
    void onClose(String token) throws IOException;

    /**
     * 关闭某个用户的某个websocket
     * @param token
     * @param userWebSocket
     */
    void onClose(String token, UserWebSocket userWebSocket) throws IOException, ServiceException;
}
