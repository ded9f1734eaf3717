/*
 * Reads the install referrer once and remembers it in AppPrefs. When no referrer is stored, it
 * connects to the Install Referrer service. When the response is OK, it stores the raw referrer,
 * logs the details and extracts the utm_source value. That value is reported through InfocReporter
 * only when the installer package is com.android.vending. The connection is ended after every
 * setup response, and exceptions go to CrashReporter.
 */
package com.bravonex.app.usage;

import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.bravonex.app.infoc.InfocReporter;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.prefs.AppPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerReader {

	public static void readInstallReferrer() {
		String clientInstallReferrer = AppPrefs.getInstance().getInstallReferrerClientReferrer();
		// A non-empty stored referrer skips the whole lookup. If the service returned an empty
		// referrer, the stored value is empty too, so the next call queries again.
		if (TextUtils.isEmpty(clientInstallReferrer)) {
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(TheApplication.getAppContext()).build();
			try {
				referrerClient.startConnection(new InstallReferrerStateListener() {

					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						// Only OK is handled. Any other code goes straight to endConnection.
						switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							try {
								final ReferrerDetails response = referrerClient.getInstallReferrer();
								// Received an install referrer from Google Play.
								String referrer = response.getInstallReferrer();
								long clickTime = response.getReferrerClickTimestampSeconds();
								long installTime = response.getInstallBeginTimestampSeconds();
								String installerPackageName = TheApplication.getAppContext().getPackageManager()
										.getInstallerPackageName(TheApplication.getAppContext().getPackageName());
								// The referrer is saved before decoding, so the stored value keeps
								// its URL-encoded form.
								AppPrefs.getInstance().setInstallReferrerClientReferrer(referrer);

								String message = "[PG] install referrer : " + referrer + " , click : " + clickTime + " , begin : " + installTime
										+ " , installer : " + installerPackageName;
								System.out.println(message);

								try {
									referrer = URLDecoder.decode(referrer, "UTF-8");
									if (!TextUtils.isEmpty(referrer)) {
										// For example, "utm_source%3Dabc%26utm_medium%3Dx" decodes
										// to "utm_source=abc&utm_medium=x". Splitting on
										// utm_source= gives "abc&utm_medium=x", and splitting that
										// on & gives "abc".
										String[] refer = referrer.split("utm_source=");
										if (refer.length > 1) {
											String[] valueParams = refer[1].split("&");
											if (valueParams.length > 0) {
												String value = valueParams[0];
												if (!TextUtils.isEmpty(value) && "com.android.vending".equals(installerPackageName)) {
													InfocReporter.getInstance().report(value);
												}
											}
										}
									}
								} catch (UnsupportedEncodingException e) {
									CrashReporter.reportException(e);
								}
							} catch (RemoteException e) {
								CrashReporter.reportException(e);
							} catch (IllegalStateException e) {
								CrashReporter.reportException(e);
							} catch (Exception e) {
								CrashReporter.reportException(e);
							}
							break;
						}
						// This runs whatever the response code was, and also after a failed read,
						// because those exceptions are caught inside the case.
						try {
							referrerClient.endConnection();
						} catch (Exception e) {
							CrashReporter.reportException(e);
						}
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {
						// Connection to install referrer service was lost.
					}
				});

			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		}
	}
}
