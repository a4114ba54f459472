/*
 * Holds one process-wide map of tracker settings under the string keys declared here. The map is
 * created eagerly and reached through getInstance. The int, long and double setters store their
 * values as decimal strings. The typed getters read them back through getString and parse them,
 * falling back to the default only when the key is absent. Values stored through set(key, Object)
 * are kept as given and are read with getObject.
 */
package com.galvano.tracker;

import java.util.HashMap;
import java.util.Map;

public class JoypleTrackerProperties {
    public static final String ACCESS_TYPE_ID = "access_type_id";
    public static final String AD_ID = "ad_id";
    public static final String AUTH_ACCOUNT_NAME = "auth_account_name";
    public static final String AUTH_METHOD_ID = "auth_method_id";
    public static final String CREATE_LOG_TIME = "client_log_time";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_MODEL = "device_model";
    public static final String GAME_ACCOUNT_NAME = "game_account_name";
    public static final String GAME_BUILD_VERSION = "game_build_version";
    public static final String GAME_ID = "game_id";
    public static final String GAME_SUB_USER_NAME = "game_sub_user_name";
    public static final String GAME_USER_LEVEL = "game_user_level";
    public static final String IP = "ip";
    public static final String JOYPLETRACKER_DEBUG_KEY_NAME = "PowerDebug";
    public static final String JOYPLE_GAME_CODE = "joyple_game_code";

    public static final String LOGS = "logs";
    public static final String LOG_ID = "logid";
    public static final String LOG_SDK_VERSION = "log_sdk_version";
    public static final String LOG_SUB_ID = "subid";

    public static final String MARKET_ID = "market_id";
    public static final String OS_ID = "os_id";
    public static final String OS_VERSION = "os_version";
    public static final String PLAY_SECONDS = "play_seconds";

    public static final String RESULT_CHECK_CODE = "check_code";

    public static final String RESULT_ERROR_CODE = "error_code";
    public static final String RESULT_KEY = "key";
    public static final String RESULT_LOGS = "logs";
    public static final String RESULT_RESULT = "result";
    public static final String RESULT_STATUS = "status";

    public static final String SERVER_NAME = "server_name";
    public static final String STEP_ID = "step_id";
    public static final String STEP_NAME = "step_name";
    public static final String TRACKER_ACCOUNT_ID = "tracker_account_id";
    public static final String WORLD_ID = "world_id";

    /**
     * Created when the class loads, and the private constructor leaves this as the only instance.
     */
    private static JoypleTrackerProperties instance = new JoypleTrackerProperties();
    private Map<String, Object> properties = new HashMap<String, Object>();

    private JoypleTrackerProperties() {

    }

    public static JoypleTrackerProperties getInstance() {
        return instance;
    }

    /**
     * Stores the object unconverted. A non-String value here makes getString and the typed getters
     * throw ClassCastException for that key, so read it with getObject.
     */
    public void set(String key, Object value) {
        properties.put(key, value);
    }

    public void set(String key, String value) {
        properties.put(key, value);
    }

    public void set(String key, int value) {
        // For example, set(GAME_ID, 42) stores "42", which getInt(GAME_ID, 0) parses back to 42.
        properties.put(key, Integer.toString(value));
    }

    public void set(String key, double value) {
        properties.put(key, Double.toString(value));
    }

    public void set(String key, long value) {
        properties.put(key, Long.toString(value));
    }

    public String getString(String key) {
        return (String) properties.get(key);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        // Only a missing key or null value gives the default. A stored string that is not a valid
        // int, such as "1.5", throws NumberFormatException.
        return value != null ? Integer.valueOf(value) : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        String value = getString(key);
        return value != null ? Double.valueOf(value) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        // A value stored through the double setter, such as "3.0", cannot be read here, because
        // Long.valueOf throws NumberFormatException for it.
        return value != null ? Long.valueOf(value) : defaultValue;
    }

    public Object getObject(String key) {
        return properties.get(key);
    }
}
