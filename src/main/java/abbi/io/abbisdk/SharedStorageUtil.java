/*
 * Finds the content provider URI used for storage shared between apps. Installed packages are
 * scanned, and when none qualifies the SDK's own provider is enabled and its URI used.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.WMContentProvider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.List;

public class SharedStorageUtil {

	/**
	 * Returns null when no activity is current or any step throws.
	 */
	public static Uri getSharedStorageUri() {
		Uri contentUri = null;
		try {
			Context context = InspectorManager.getInstance().getCurrentActivity();
			if(context != null) {
				PackageManager pm = context.getPackageManager();
				// Scans every installed package for a provider whose authority ends with the SDK's
				// provider suffix, so an app that shares the SDK's storage is found first. Only apps
				// signed with this app's certificate count.
				List<PackageInfo> results = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
				for(PackageInfo packageInfo : results) {
					if(packageInfo.providers != null && pm.checkSignatures(context.getPackageName(), packageInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
						for (ProviderInfo prov : packageInfo.providers) {
							if(prov != null) {
								if(prov.authority != null) {
									if(prov.authority.endsWith(WMContentProvider.AUTHORITY_SUFFIX)) {
										contentUri = WMContentProvider.createContentUri(prov.authority);
										break;
									}
								}
							}
						}
					}
					// Stops scanning packages at the first matching provider, so only the first
					// qualifying package is used.
					if (contentUri != null) {
						break;
					}
				}
				// Fallback: switches on this app's own WMContentProvider component without killing
				// the app and returns its fixed content URI.
				if(contentUri == null) {
					pm.setComponentEnabledSetting(new ComponentName(context, WMContentProvider.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					contentUri = WMContentProvider.CONTENT_URI;
				}
			}
		} catch (Exception ex) {
			SdkLog.error("failed to get Active Shared Storage Content Uri " +  ex.getMessage());
		}
		return contentUri;
	}

	/**
	 * Reports false while the SDK configuration is not yet loaded.
	 */
	public static boolean isSharedStorageEnabled() {
		FeatureFlags flags = InspectorManager.getInstance().getSdkConfigOrNull();
		if( flags != null ) {
			return flags.isSharedStorageEnabled();
		}
		return false;
	}
}
