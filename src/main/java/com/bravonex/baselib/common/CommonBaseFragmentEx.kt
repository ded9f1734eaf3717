/*
 * Extends CommonBaseFragment with two ways to remove the fragment, through its activity's fragment
 * manager or its parent's, and clears the cache map after each onDestroyView.
 */
package com.bravonex.baselib.common

open class CommonBaseFragmentEx : CommonBaseFragment() {

    private var cache: HashMap<Any, Any>? = null

    fun removeFromActivity() {
        if (!isFragmentGone()) {
            activity?.supportFragmentManager?.let { it to this }?.run {
                first.beginTransaction().remove(second).commitAllowingStateLoss()
            }
        }
    }

    fun removeFromParent() {
        if (!isFragmentGone()) {
            parentFragment?.childFragmentManager?.let { it to this }?.run {
                // Unlike removeFromActivity, this uses plain commit, which throws
                // IllegalStateException if state is already saved.
                first.beginTransaction().remove(second).commit()
            }
        }
    }

    open fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
