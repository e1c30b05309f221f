/*
 * Carries a payload to push to every connection of one customer. customId must be non-null when
 * the object is validated, and the tests expect a 400 response when it is missing.
 */
package com.crm.rely.backend.core.entity.websocket;

import javax.validation.constraints.NotNull;

/**
 * 按客户id推送的消息
 **/
public class WebsocketPushMessageByCustomIdEntity {

    @NotNull
    private Long customId;

    private Object data;

    public Long getCustomId() {
        return customId;
    }

    public void setCustomId(Long customId) {
        this.customId = customId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
