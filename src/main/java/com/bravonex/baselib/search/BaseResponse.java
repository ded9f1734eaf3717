/*
 * Empty common supertype for the search reply models.
 */
package com.bravonex.baselib.search;

public class BaseResponse {
}
