/*
 * Holds one config's remark, full JSON text and blocked app list.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.util.ArrayList;

public class V2rayConfig {
    public String REMARK;
    public String V2RAY_FULL_JSON_CONFIG;
    public ArrayList<String> BLOCKED_APPS;
}
