/*
 * Creates random ids as a 32-character hex UUID with the hyphens removed.
 */
package com.crm.rely.backend.util;

import java.util.UUID;

public class UUIDUtil {

    /**
     * 产生新的随机id
     * @return
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
