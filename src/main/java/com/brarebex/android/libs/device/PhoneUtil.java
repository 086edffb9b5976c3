package com.brarebex.android.libs.device;

import android.content.Context;

import com.brarebex.android.libs.db.SharePrefHelper;

import java.util.TimeZone;
import java.util.UUID;

public class PhoneUtil {

	private static final String DEVICE_PREF = "device.pref";
	private static final String DEVICE_UUID = "device_uuid";

	/**
	 * Height of the system status bar in pixels, 0 when the system names none.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * One UUID per device: made on the first call and kept in the preferences after that.
	 */
	public static synchronized String getDeviceUUId(Context context) {
		SharePrefHelper pref = SharePrefHelper.getInstance(context, DEVICE_PREF);
		String uuid = pref.getPref(DEVICE_UUID, "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			pref.setPref(DEVICE_UUID, uuid);
		}
		return uuid;
	}

	/**
	 * Id of the device's time zone, such as "Asia/Shanghai".
	 */
	public static String getCurrTimeZone() {
		return TimeZone.getDefault().getID();
	}
}
