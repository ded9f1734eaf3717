/*
 * Forwards every cloud-config lookup and app-info query to one replaceable CloudConfigProvider, so
 * callers can use this object before or after a real provider is installed. Each override calls
 * the stored delegate when one is set. With none set, the numeric and boolean getters return fixed
 * fallbacks, the string getters return null and the other calls do nothing.
 */
package com.bravonex.baselib.cloudconfig

object CloudConfigDelegate : CloudConfigProvider {
    /** The object itself, as Java callers name it. */
    @JvmField val instance: CloudConfigDelegate = this

    /**
     * Null until setDelegate is called; passing null later puts every method back on its fallback.
     */
    private var delegate: CloudConfigProvider? = null

    fun setDelegate(provider: CloudConfigProvider?) {
        delegate = provider
    }

    fun reset() {

    }

    fun handleEvent(type: Int) {

    }

    override fun getCloudConfigIntegerValue(type: Int?, group: String?, key: String?, defaultValue: Int): Int {
        // Without a delegate this returns -1, the long getter 0, the boolean getter false and the
        // string getters null; defaultValue only reaches the delegate.
        return delegate?.getCloudConfigIntegerValue(type, group, key, defaultValue)?: -1
    }

    override fun getCloudConfigLongValue(type: Int?, group: String?, key: String?, defaultValue: Long): Long {
        return delegate?.getCloudConfigLongValue(type, group, key, defaultValue)?: 0
    }

    override fun getCloudConfigStringValue(type: Int?, group: String?, key: String?, defaultValue: String?): String? {
        return delegate?.getCloudConfigStringValue(type, group, key, defaultValue)
    }

    override fun getCloudConfigBooleanValue(type: Int?, group: String?, key: String?, defaultValue: Boolean): Boolean {
        return delegate?.getCloudConfigBooleanValue(type, group, key, defaultValue)?: false
    }

    override fun getRequestCountry(forceUpdate: Boolean, defaultValue: String?): String? {
        return delegate?.getRequestCountry(forceUpdate, defaultValue)
    }

    override fun jobSchedulerPoster() {
        delegate?.jobSchedulerPoster()
    }

    override fun reportPGMainData() {
        delegate?.reportPGMainData()
    }

    override fun getApplicationInitFlow(): String? {
        return delegate?.getApplicationInitFlow()
    }

    override fun getProcessName(): String? {
        return delegate?.getProcessName()
    }

    override fun getGPChannel(): String? {
        return delegate?.getGPChannel()
    }
}
