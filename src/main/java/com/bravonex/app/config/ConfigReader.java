/*
 * Reads typed configuration values from JSON stored in cubes that CubeManager returns for a config
 * name. Every getter asks findConfig for one cube, parses that cube's data as a JSON object and
 * reads the key. If the lookup fails, the parse fails or the key is absent, the getter returns the
 * caller's default instead of throwing. Overloads without a cubeType query cube type 3, and the
 * others query the type they are given.
 */
package com.bravonex.app.config;

import com.bravonex.app.cube.CubeInfo;
import com.bravonex.app.cube.CubeManager;

import java.util.List;

import org.json.JSONObject;

public class ConfigReader {
    /**
     * optString with a null fallback lets an absent key be told apart from a present value. An
     * absent key, or any exception from the lookup or parse, yields defaultValue.
     */
    public static String getString(String configName, String key, String defaultValue) {
        String configStr;
        try {
            CubeInfo configCube = findConfig(configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            configStr = configJson.optString(key, null);
        } catch (Exception ex) {
            return defaultValue;
        }

        if(null == configStr) {
            return defaultValue;
        } else {
            return configStr;
        }
    }

    /**
     * Same result rules as the three-argument getString, but findConfig searches cubes of the
     * given cubeType instead of type 3.
     */
    public static String getString(Integer cubeType, String configName, String key, String defaultValue) {
        String configStr;
        try {
            CubeInfo configCube = findConfig(cubeType, configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            configStr = configJson.optString(key, null);
        } catch (Exception ex) {
            return defaultValue;
        }

        if(null == configStr) {
            return defaultValue;
        } else {
            return configStr;
        }
    }

    /**
     * Only a value equal to "0", ignoring case, reads as false, and any other present value reads
     * as true. For example, a stored number 0 becomes "0" through optString and returns false,
     * while "1" or "yes" returns true.
     */
    public static boolean getBoolean(String configName, String key, boolean defaultValue) {
        String configStr;
        try {
            CubeInfo configCube = findConfig(configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            configStr = configJson.optString(key, null);
        } catch (Exception ex) {
            return defaultValue;
        }

        if(null == configStr) {
            return defaultValue;
        } else {
            return !configStr.equalsIgnoreCase("0");
        }
    }

    /**
     * This overload parses differently from the untyped one: only "true", ignoring case, gives
     * true. For example, "1" returns false here but true from the two-argument getBoolean.
     */
    public static boolean getBoolean(Integer cubeType, String configName, String key, boolean defaultValue) {
        String configStr;
        try {
            CubeInfo configCube = findConfig(cubeType, configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            configStr = configJson.optString(key, null);
        } catch (Exception ex) {
            return defaultValue;
        }

        if(null == configStr) {
            return defaultValue;
        } else {
            return configStr.equalsIgnoreCase("true");
        }
    }

    /**
     * optInt returns defaultValue when the key is absent or its value cannot be converted to an
     * int. Lookup and parse exceptions also fall back to defaultValue.
     */
    public static int getInt(String configName, String key, int defaultValue) {
        try {
            CubeInfo configCube = findConfig(configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            return configJson.optInt(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static int getInt(Integer cubeType, String configName, String key, int defaultValue) {
        try {
            CubeInfo configCube = findConfig(cubeType, configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            return configJson.optInt(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Throws when CubeManager returns null or an empty list. With several cubes, it returns the
     * first one whose JSON contains key. For example, for cubes {"a":1} and {"b":2}, key "b"
     * selects the second cube, while key "c" falls through to the first.
     */
    private static CubeInfo findConfig(String configName, String key) throws Exception {
        List<CubeInfo> configList = CubeManager.getInstance().getCubeInfos(Integer.valueOf(3), configName);
        if(null == configList) {
            throw new Exception("No config");
        }
        if(configList.size() > 0) {
            if(configList.size() > 1) {
                for(CubeInfo config:configList) {
                    // Each candidate is parsed in list order, so one cube with non-JSON data
                    // throws here. The getter then returns its default, even if a later cube holds
                    // the key.
                    JSONObject json = new JSONObject(config.getData());
                    if(json.has(key)) {
                        return config;
                    }
                }
            }
        } else {
            throw new Exception("No config");
        }
        // Reached when there is one cube, which is returned without checking for the key, or when
        // none of several cubes contains the key.
        return configList.get(0);
    }

    /**
     * Uses the same selection and failure rules as the two-argument findConfig, over cubes of the
     * caller's cubeType.
     */
    private static CubeInfo findConfig(Integer cubeType, String configName, String key) throws Exception {
        List<CubeInfo> configList = CubeManager.getInstance().getCubeInfos(cubeType, configName);
        if(null == configList) {
            throw new Exception("No config");
        }
        if(configList.size() > 0) {
            if(configList.size() > 1) {
                for(CubeInfo config:configList) {
                    JSONObject json = new JSONObject(config.getData());
                    if(json.has(key)) {
                        return config;
                    }
                }
            }
        } else {
            throw new Exception("No config");
        }
        return configList.get(0);
    }

    /**
     * Like getInt: optLong falls back to defaultValue for an absent or unconvertible value, and so
     * does any lookup or parse exception.
     */
    public static long getLong(String configName, String key, long defaultValue) {
        try {
            CubeInfo configCube = findConfig(configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            return configJson.optLong(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static long getLong(Integer cubeType, String configName, String key, long defaultValue) {
        try {
            CubeInfo configCube = findConfig(cubeType, configName, key);
            JSONObject configJson = new JSONObject(configCube.getData());
            return configJson.optLong(key, defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
