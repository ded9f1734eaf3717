/*
 * Bundles a cache key, decode options, optional processor and filter for one load; instances come
 * only from create, and the key matches requests in the cache and in pending tasks.
 */
package com.bravonex.imagelib.loader;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

public class LoadRequest {
	private LoadRequest() {}
	
	public String key;
	public DecodeOptions options;
	public ImageLoader.BitmapProcessor processor;
	public IFilterInfo filter;
		
	public static LoadRequest create(String key, ImageLoader.BitmapProcessor processor, IFilterInfo filter, DecodeOptions options) { 
		LoadRequest request = new LoadRequest();
		request.key = key;
		request.filter = filter;
		request.processor = processor;
		request.options = options;
		
		return request;
	}
}
