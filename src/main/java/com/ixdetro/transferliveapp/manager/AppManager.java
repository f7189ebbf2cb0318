/*
 * Looks up the NotificationConfig kept per package name in a static map; the lookup returns null
 * for a package with no entry.
 */
package com.ixdetro.transferliveapp.manager;

import com.ixdetro.transferliveapp.model.NotificationConfig;

import java.util.HashMap;
import java.util.Map;

public class AppManager {

    // 下载时登记的通知配置, 按包名
    private static final Map<String, NotificationConfig> sNotifyConfigs = new HashMap<String, NotificationConfig>();

    public static NotificationConfig getNotifyConfig(String packageName) {
        return sNotifyConfigs.get(packageName);
    }
}
