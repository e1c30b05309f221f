/*
 * Holds the integer code and message that an endpoint returns.
 */
package com.crm.rely.backend.core.dto.base;

/**
 * 接口返回结果
 **/
public class BaseResultDto {

    private Integer code;

    private String message;

    /**
     * Builds the standard success result, with code 200 and message "success". Each call returns a
     * new instance, so a caller can change it without affecting other callers.
     */
    public static BaseResultDto success() {
        BaseResultDto baseResultDto = new BaseResultDto();
        baseResultDto.setCode(200);
        baseResultDto.setMessage("success");
        return baseResultDto;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
