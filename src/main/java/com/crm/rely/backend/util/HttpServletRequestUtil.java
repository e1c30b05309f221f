package com.crm.rely.backend.util;

import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.RedisService;

public class HttpServletRequestUtil {

    /**
     * 获取token对应的登录信息
     * @param clazz
     * @param token
     * @param redisService
     * @param nullable true: 未登录时返回null，false: 未登录时抛出异常
     * @return
     * @throws ServiceException
     */
    public static <T> T getLoginInfo(Class<T> clazz, String token, RedisService redisService, boolean nullable) throws ServiceException {
        T loginInfo = redisService.getEntity(token, clazz);
        if (loginInfo == null && !nullable) {
            throw new ServiceException("not logged in");
        }
        return loginInfo;
    }
}
