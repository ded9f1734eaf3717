package com.bravonex.app.resources;

/**
 * Joins the download operations and display metadata of a material into one type.
 */
public interface CompositeResource extends DownloadableResource, MaterialInfo {

}
