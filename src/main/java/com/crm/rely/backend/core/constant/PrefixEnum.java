/*
 * Lists user types, where each constant's code is the prefix placed before an id to form a Redis
 * key.
 */
package com.crm.rely.backend.core.constant;

/**
 * 用户类型，code为Redis key前缀
 **/
public enum PrefixEnum {

    PREFIX_CUSTOM("CUSTOM:");

    private final String code;

    PrefixEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
