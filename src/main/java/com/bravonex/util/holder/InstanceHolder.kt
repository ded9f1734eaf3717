/*
 * Empty class whose only member is an empty companion object.
 */
package com.bravonex.util.holder

class InstanceHolder {
    companion object
}
