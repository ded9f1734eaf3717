package com.bravonex.app.filter;

/**
 * Callback for the save button in FilterSaveFragment.
 */
public interface OnSaveClickListener {

	/**
	 * Receives the fragment entry type, boxed as an Integer.
	 */
	void onSave(Object object);

}
