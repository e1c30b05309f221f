/*
 * Carries a payload to push to every connection opened with one login token. The token must
 * contain non-whitespace text, so a token that is a single space is rejected on validation.
 */
package com.crm.rely.backend.core.entity.websocket;

import javax.validation.constraints.NotBlank;

/**
 * 按token推送的消息
 **/
public class WebsocketPushMessageEntity {

    @NotBlank
    private String token;

    private Object data;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
