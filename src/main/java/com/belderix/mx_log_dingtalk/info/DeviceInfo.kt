/*
 * Builds key=value lines describing the app version and the device, for the crash report text.
 */
package com.belderix.mx_log_dingtalk.info

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun collectDeviceInfo(context: Context): StringBuffer {
    val mDeviceInfos = mutableMapOf<String, String>()
    // If the package can't be found, the version keys are simply left out.
    try {
        val pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        if (pi != null) {
            val versionName = pi.versionName ?: "null"
            val versionCode = pi.versionCode.toString()
            mDeviceInfos["versionName"] = versionName
            mDeviceInfos["versionCode"] = versionCode
        }
    } catch (e: PackageManager.NameNotFoundException) {
    }

    // Reads Build's fields by reflection; field[null] works only for static fields, so any field
    // that throws is skipped.
    val fields = Build::class.java.declaredFields
    for (field in fields) {
        try {
            field.isAccessible = true
            mDeviceInfos[field.name] = field[null].toString()
        } catch (e: Exception) {
        }
    }

    // Build.VERSION is a nested class whose fields are not among Build's declared fields, so these
    // two are added by hand.
    mDeviceInfos["ANDROID_SDK_INT"] = Build.VERSION.SDK_INT.toString()
    mDeviceInfos["ANDROID_RELEASE"] = Build.VERSION.RELEASE

    val sb = StringBuffer()
    for ((key, value) in mDeviceInfos) {
        sb.append("$key=$value\n")
    }
    return sb
}
