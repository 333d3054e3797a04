package com.pelderix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * A number of static helper device utilities.
 * 
 */
public class DeviceUtils {
	/**
	 * Available mobile applications markets.
	 */
	public enum Market {
		AMAZON,
		GOOGLE,
		SAMSUNG
	}

	/**
	 * Checks for internet connection.
	 * 
	 * @param context
	 *            Context
	 * @return {@code true} if have internet connection (3G or WiFi), {@code false} otherwise
	 */
	public static boolean isInternetAvailable(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, so it is checked
		// before isConnected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA phones.
	 * 
	 * @param context
	 *            Context
	 * @return Device ID
	 */
	public static String getDeviceId(final Context context) {
		// Fallback order is the telephony device ID, then the "android_id" system property, then
		// Settings.Secure.ANDROID_ID, then the fixed "android_emulator". The result is never null.
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (deviceId == null) {
			deviceId = System.getProperty("android_id");
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (deviceId == null) {
					deviceId = "android_emulator";
				}
			}
		}
		return deviceId;
	}

	/**
	 * Checks whether it has the ability to perform user phone call.
	 * 
	 * @param context
	 *            Context
	 * @return {@code true} if device is able to call them, {@code false} otherwise
	 */
	public static boolean isCanCall(final Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no phone radio. Any other type counts as able to
		// call.
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Determines whether the device is a tablet or mobile. This method does not indicate if a device is large or small,
	 * just if it is a tablet or not.
	 * 
	 * @param context
	 *            Context
	 * @return {@code true} if device is tablet, {@code false} otherwise
	 */
	public static boolean isTablet(final Context context) {
		// The size bits of screenLayout must be LARGE or more, so both LARGE and XLARGE layouts
		// pass. A large layout below medium density (160 dpi) is still reported as not a tablet.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			return metrics.densityDpi >= DisplayMetrics.DENSITY_DEFAULT;
		}
		return false;
	}

	/**
	 * Opens this application's link in the application market.
	 * 
	 * @param context
	 *            Context
	 * @param market
	 *            Application Market
	 * @return {@code true} if succeeded, {@code false} otherwise
	 */
	public static boolean openAppLink(final Activity context, final Market market) {
		return openAppLink(context, market, context.getPackageName());
	}

	/**
	 * Opens the application link in the application market.
	 * 
	 * @param context
	 *            Context
	 * @param market
	 *            Application Market
	 * @param appPackage
	 *            Application package name
	 * @return {@code true} if succeeded, {@code false} otherwise
	 */
	public static boolean openAppLink(final Activity context, final Market market, final String appPackage) {
		String appsMarketActivity;
		String appsMarketUrl;

		// A null market throws NullPointerException at this switch. The default branch only fires
		// for enum constants added without a case here.
		switch (market) {
		case GOOGLE:
			appsMarketActivity = "market://details?id=" + appPackage;
			appsMarketUrl = "http://play.google.com/store/apps/details?id=" + appPackage;
			break;
		case AMAZON:
			appsMarketActivity = "amzn://apps/android?p=" + appPackage;
			appsMarketUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + appPackage;
			break;
		case SAMSUNG:
			appsMarketActivity = "samsungapps://ProductDetail/" + appPackage;
			appsMarketUrl = "http://www.samsungapps.com/appquery/appDetail.as?appId=" + appPackage;
			break;
		default:
			throw new IllegalArgumentException("Unsupported apps market: " + market);
		}

		// The market app scheme is tried first. The web page is the fallback when no activity
		// handles the scheme and startActivity throws. The result is false only when both launches
		// throw.
		boolean showDialog = true;
		try { // try open the market
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appsMarketActivity)));
			showDialog = false;
		} catch (Exception e) {
		}

		if (showDialog) {
			try { // try open the market link pages
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appsMarketUrl)));
				showDialog = false;
			} catch (Exception e) {
			}
		}

		return !showDialog;
	}
}
