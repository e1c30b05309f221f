/*
 * Stores objects in Redis as JSON strings through StringRedisTemplate and reads them back into a
 * given class. Any runtime failure from Redis or the fastjson parser is rethrown as a
 * ServiceException that names the key, so callers deal with a single checked type.
 */
package com.crm.rely.backend.service;

import com.alibaba.fastjson.JSON;
import com.crm.rely.backend.exception.ServiceException;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis存取，值以JSON保存
 **/
@Service
public class RedisService {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 保存对象
     * @param key
     * @param value
     * @param expire 过期时间(毫秒)
     * @throws ServiceException
     */
    public void saveObject(String key, Object value, Long expire) throws ServiceException {
        try {
            // Serialising with fastjson first lets any value be stored as a plain string. The key
            // expires after expire milliseconds, so 300000 means five minutes.
            stringRedisTemplate.opsForValue().set(key, JSON.toJSONString(value), expire, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            throw new ServiceException("redis save error: " + key, e);
        }
    }

    /**
     * 获取对象，不存在时返回null
     * @param key
     * @param clazz
     * @return
     * @throws ServiceException
     */
    public <T> T getEntity(String key, Class<T> clazz) throws ServiceException {
        try {
            String json = stringRedisTemplate.opsForValue().get(key);
            // A missing key yields null rather than an exception.
            // HttpServletRequestUtil.getLoginInfo relies on this to treat a token with no stored
            // login as not logged in.
            return json == null ? null : JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new ServiceException("redis get error: " + key, e);
        }
    }
}
