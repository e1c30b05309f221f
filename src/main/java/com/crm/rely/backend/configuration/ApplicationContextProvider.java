/*
 * Keeps the Spring application context in a static field when Spring creates this component, so
 * that objects built outside Spring can still look up beans by type.
 */
package com.crm.rely.backend.configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存ApplicationContext，供非Spring创建的对象获取bean
 **/
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        ApplicationContextProvider.applicationContext = applicationContext;
    }

    /**
     * This works only after Spring has called setApplicationContext, because until then the field
     * is null and the lookup throws a NullPointerException.
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
