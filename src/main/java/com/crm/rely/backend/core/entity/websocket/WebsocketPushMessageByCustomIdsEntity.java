/*
 * Carries one payload to push to the connections of several customers, given as a list of customer
 * ids. The list has no validation constraint.
 */
package com.crm.rely.backend.core.entity.websocket;

import java.util.List;

/**
 * 按多个客户id推送的消息
 **/
public class WebsocketPushMessageByCustomIdsEntity {

    private List<Long> customIds;

    private Object data;

    public List<Long> getCustomIds() {
        return customIds;
    }

    public void setCustomIds(List<Long> customIds) {
        this.customIds = customIds;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
