/*
 * Open base class with no members; TextStoreItem in this package extends it.
 */
package com.bravonex.app.release.model3

open class BaseTextItem
