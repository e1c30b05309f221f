/*
 * Checked exception for business errors, which can wrap the lower-level cause, such as a Redis
 * failure.
 */
package com.crm.rely.backend.exception;

/**
 * 业务异常
 **/
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
