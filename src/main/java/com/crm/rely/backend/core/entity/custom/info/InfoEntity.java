/*
 * Holds a logged-in user's id and user type. The tests store it in Redis as JSON such as
 * {"id":5,"prefix":"PREFIX_CUSTOM"}, and RedisService reads that JSON back into this class.
 */
package com.crm.rely.backend.core.entity.custom.info;

import com.crm.rely.backend.core.constant.PrefixEnum;

/**
 * 登录用户信息
 **/
public class InfoEntity {

    private Long id;

    private PrefixEnum prefix;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PrefixEnum getPrefix() {
        return prefix;
    }

    public void setPrefix(PrefixEnum prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return "InfoEntity{id=" + id + ", prefix=" + prefix + "}";
    }
}
