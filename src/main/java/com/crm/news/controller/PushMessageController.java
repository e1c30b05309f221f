/*
 * Accepts push requests over HTTP and from JMS destinations and forwards their data to open
 * WebSocket sessions through UserWebSocketService. A token push goes straight to that token's
 * sessions, and a prefix push goes to every token indexed under the prefix. A custom-id push first
 * loads the user's InfoEntity from Redis and reaches all of that user's tokens. The message
 * listeners run on the taskExecutor pool, and recipients that cannot be found are skipped rather
 * than reported.
 */
package com.crm.news.controller;

import com.alibaba.fastjson.JSON;
import com.crm.news.service.UserWebSocketService;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.custom.info.InfoEntity;
import com.crm.rely.backend.core.entity.websocket.WebsocketPushMessageByCustomIdEntity;
import com.crm.rely.backend.core.entity.websocket.WebsocketPushMessageByCustomIdsEntity;
import com.crm.rely.backend.core.entity.websocket.WebsocketPushMessageByPrefixEntity;
import com.crm.rely.backend.core.entity.websocket.WebsocketPushMessageEntity;
import com.crm.rely.backend.service.RedisService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 推送消息
 **/
@RestController
@RequestMapping("/push/message")
public class PushMessageController {

    private static final Logger log = LoggerFactory.getLogger(PushMessageController.class);

    @Autowired
    private UserWebSocketService userWebSocketService;

    @Autowired
    private RedisService redisService;

    /**
     * Returns success whether or not any session received the data, because the send result is not
     * checked.
     */
    @PostMapping("/custom/token/notice")
    public BaseResultDto pushMessageToTokenNotice(@RequestBody @Validated WebsocketPushMessageEntity entity) throws Exception {
        userWebSocketService.sendMessage(entity.getToken(), entity.getData());

        return BaseResultDto.success();
    }

    /**
     * The manager, activity and ucard endpoints share one body and differ only in their paths.
     */
    @PostMapping("/manager/custom/id/notice")
    public BaseResultDto pushMessageManagerCustomIdNotice(@RequestBody @Validated WebsocketPushMessageByCustomIdEntity entity) throws Exception {

        return pushMessage(entity);
    }

    @PostMapping("/activity/custom/id/notice")
    public BaseResultDto pushMessageActivityCustomIdNotice(@RequestBody @Validated WebsocketPushMessageByCustomIdEntity entity) throws Exception {

        return pushMessage(entity);
    }

    @PostMapping("/ucard/custom/id/notice")
    public BaseResultDto pushMessageUcardCustomIdNotice(@RequestBody @Validated WebsocketPushMessageByCustomIdEntity entity) throws Exception {

        return pushMessage(entity);
    }

    /**
     * Does the same delivery as the HTTP token endpoint, after parsing the JSON text.
     */
    @Async("taskExecutor")
    @JmsListener(destination = "PUSH_MESSAGE_TOKEN")
    public void pushMessageToTokenNotice(String content) throws Exception {
        WebsocketPushMessageEntity entity = JSON.parseObject(content, WebsocketPushMessageEntity.class);
        userWebSocketService.sendMessage(entity.getToken(), entity.getData());
    }

    @Async("taskExecutor")
    @JmsListener(destination = "PUSH_MESSAGE_PREFIX")
    public void pushMessageToPrefixNotice(String content) throws Exception {
        WebsocketPushMessageByPrefixEntity entity = JSON.parseObject(content, WebsocketPushMessageByPrefixEntity.class);
        userWebSocketService.sendMessage(entity.getPrefix(), entity.getData());
    }

    @Async("taskExecutor")
    @JmsListener(destination = "PUSH_MESSAGE_CUSTOM_SINGLE")
    public void pushMessageCustomMqSingle(String content) throws Exception {
        WebsocketPushMessageByCustomIdEntity websocketPushMessageByCustomIdEntity = JSON.parseObject(content, WebsocketPushMessageByCustomIdEntity.class);

        // A null parse result ends the call quietly instead of failing inside pushMessage.
        if (websocketPushMessageByCustomIdEntity == null) {
            return;
        }

        pushMessage(websocketPushMessageByCustomIdEntity);
    }

    @Async("taskExecutor")
    @JmsListener(destination = "PUSH_MESSAGE_CUSTOM_BATCH")
    public void pushMessageCustomMqBatch(String content) throws Exception {
        WebsocketPushMessageByCustomIdsEntity websocketPushMessageByCustomIdsEntity = JSON.parseObject(content, WebsocketPushMessageByCustomIdsEntity.class);

        if (websocketPushMessageByCustomIdsEntity == null) {
            return;
        }

        // One entity is reused for every id, which works because pushMessage reads customId before
        // returning. For customIds [5, 9] the loop makes two Redis lookups, one per id, and each
        // sends the same data.
        WebsocketPushMessageByCustomIdEntity websocketPushMessageByCustomIdEntity = new WebsocketPushMessageByCustomIdEntity();
        websocketPushMessageByCustomIdEntity.setData(websocketPushMessageByCustomIdsEntity.getData());

        for (Long customId : websocketPushMessageByCustomIdsEntity.getCustomIds()) {
            websocketPushMessageByCustomIdEntity.setCustomId(customId);
            pushMessage(websocketPushMessageByCustomIdEntity);
        }
    }

    /**
     * Builds the Redis key by appending the custom id to the PREFIX_CUSTOM code, then loads the
     * cached InfoEntity. When nothing is cached, nothing is sent and success is still returned.
     */
    private BaseResultDto pushMessage(WebsocketPushMessageByCustomIdEntity entity) throws Exception {
        InfoEntity infoEntity = redisService.getEntity(PrefixEnum.PREFIX_CUSTOM.getCode() + entity.getCustomId(), InfoEntity.class);
        log.info("pushMessage infoEntity: {}", infoEntity);
        if (infoEntity != null) {
            userWebSocketService.sendMessage(infoEntity, entity.getData());
        }

        return BaseResultDto.success();
    }
}
