/*
 * Anything that can report a number of items through count().
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

public interface Countable {

    int count();
}
