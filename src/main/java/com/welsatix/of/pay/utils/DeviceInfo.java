/*
 * Returns the device id that the system TelephonyManager reports, fetching it again on every call.
 */
package com.welsatix.of.pay.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	/**
	 * 设备号（需要READ_PHONE_STATE权限）。
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
