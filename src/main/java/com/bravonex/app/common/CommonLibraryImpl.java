/*
 * Provides cloud config values and app details to library code, and is installed as the delegate
 * in CollageApplication.initLibraries. Each typed getter goes to ConfigReader: it uses the
 * versioned overload when a version id is given and the unversioned one when it is null. The other
 * methods pass on to country, channel, data collection and init-flow helpers, and several are
 * empty or return fixed values.
 */
package com.bravonex.app.common;

import android.text.TextUtils;

import com.bravonex.app.MainDataCollector;
import com.bravonex.app.config.ConfigReader;
import com.bravonex.app.infoc.InfocManager;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.cloudconfig.CloudConfigProvider;

public class CommonLibraryImpl implements CloudConfigProvider {

    @Override
    public int getCloudConfigIntegerValue(Integer cloudVersionId, String section, String key, int defaultValue) {
        // Null selects the overload without a version; any id, 0 included, goes to the versioned
        // overload.
        if (null == cloudVersionId) {
            return ConfigReader.getInt(section, key, defaultValue);
        } else {
            return ConfigReader.getInt(cloudVersionId, section, key, defaultValue);
        }
    }

    @Override
    public long getCloudConfigLongValue(Integer cloudVersionId, String section, String key, long defaultValue) {
        if (null == cloudVersionId) {
            return ConfigReader.getLong(section, key, defaultValue);
        } else {
            return ConfigReader.getLong(cloudVersionId, section, key, defaultValue);
        }
    }

    @Override
    public String getCloudConfigStringValue(Integer cloudVersionId, String section, String key, String defaultValue) {
        if (null == cloudVersionId) {
            return ConfigReader.getString(section, key, defaultValue);
        } else {
            return ConfigReader.getString(cloudVersionId, section, key, defaultValue);
        }
    }

    @Override
    public boolean getCloudConfigBooleanValue(Integer cloudVersionId, String section, String key, boolean defaultValue) {
        if (null == cloudVersionId) {
            return ConfigReader.getBoolean(section, key, defaultValue);
        } else {
            return ConfigReader.getBoolean(cloudVersionId, section, key, defaultValue);
        }
    }

    @Override
    public String getRequestCountry(boolean cacheOnly, String needServerInfo) {
        // Both arguments are passed through unchanged.
        return com.bravonex.cloudlib.sns.api.country.CountryApi.getRequestCountry(cacheOnly, needServerInfo);
    }

    public synchronized void reportInfoCmcAvoid() {
    }

    public void reportDebugCmc(int debugCode) {

    }

    @Override
    public String getProcessName() {
        String processName = ProcessCheck.getProcessName();
        // A null or empty process name is reported as "ui".
        if (TextUtils.isEmpty(processName)) {
            processName = "ui";
        }
        return processName;
    }

    @Override
    public String getApplicationInitFlow() {
        // The step codes appended during startup, such as "a1a2c1c2" followed by later codes.
        return CollageApplication.getInitFlow();
    }

    @Override
    public String getGPChannel() {
        return InfocManager.getInstance().getGPChannel();
    }

    @Override
    public void jobSchedulerPoster() {
    }

    @Override
    public void reportPGMainData() {
        MainDataCollector.getInstance().reportMainData(true);
    }

    public String getSelfSocialUserId(){
        // Always returns an empty string.
        return "";
    }

    public long getMaxRecordDuration(){
        // Passes the value straight through from VideoGridUtils.
        return VideoGridUtils.getMaxRecordDuration();
    }
}
