/*
 * Carries a payload to push to all connected users of one user type. In JSON the type is given by
 * the enum constant's name, such as PREFIX_CUSTOM.
 */
package com.crm.rely.backend.core.entity.websocket;

import com.crm.rely.backend.core.constant.PrefixEnum;

/**
 * 按用户类型推送的消息
 **/
public class WebsocketPushMessageByPrefixEntity {

    private PrefixEnum prefix;

    private Object data;

    public PrefixEnum getPrefix() {
        return prefix;
    }

    public void setPrefix(PrefixEnum prefix) {
        this.prefix = prefix;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
