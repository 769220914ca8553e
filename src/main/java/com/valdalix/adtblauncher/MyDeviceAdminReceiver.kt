/*
 * Empty device admin receiver that relies entirely on DeviceAdminReceiver defaults.
 */
package com.valdalix.adtblauncher

import android.app.admin.DeviceAdminReceiver

class MyDeviceAdminReceiver : DeviceAdminReceiver()
