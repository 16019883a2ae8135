package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utilities {
    private Utilities() {}

    // Builds a config from its parts; the config text must parse as a JSON object. Nothing passes
    // or reads the last list.
    public static V2rayConfig parseV2rayJsonFile(String remark, String config, ArrayList<String> blockedApplications, ArrayList<String> unused) throws JSONException {
        new JSONObject(config);
        V2rayConfig result = new V2rayConfig();
        result.REMARK = remark;
        result.V2RAY_FULL_JSON_CONFIG = config;
        result.BLOCKED_APPS = blockedApplications;
        return result;
    }
}
