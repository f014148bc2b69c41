// Stand-in for the security SDK's GlobalConfig: the switches are read from global_switches.properties on the class path.
package com.alipay.alipaysecuritysdk.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class GlobalConfig {
    private static final Properties SWITCHES = new Properties();

    static {
        try (InputStream in = GlobalConfig.class.getResourceAsStream("/global_switches.properties")) {
            SWITCHES.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The switch's value, or null when the settings file has none. */
    public static String getGlobalSwitch(String key) {
        return SWITCHES.getProperty(key);
    }
}
