/*
 * Shows a bundled terms page from the app assets in a WebView, or an error dialog if the layout
 * cannot be inflated.
 */
package com.bravonex.app.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.bravonex.app.R;
import com.bravonex.app.release.ParentActivity;

public class EulaActivity extends ParentActivity {
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.photo_alue);
		} catch (Exception e) {
			e.printStackTrace();
			// isLoaded also works as a stop flag: when it is set, here or by ParentActivity, the
			// WebView setup below is skipped.
			isLoaded = true;
			new ErrorDialog(this).show();
		}

		if(isLoaded)
			return;
		
		webView = findViewById(R.id.eula_text);
		webView.getSettings().setDisplayZoomControls(false);

		try {
			// Load failures are ignored, and the page then stays blank.
			webView.loadUrl("file:///android_asset/tos.html");
		} catch (Exception ex) {
			
		}
	}
}
