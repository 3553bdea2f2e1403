/*
 * Watches USB attach, detach and permission broadcasts and forwards them to a Listener. Attach and
 * detach are reported only for devices that UsbScannerProfileMatcher accepts against the vendor
 * and product ids stored in shared preferences. Call register before expecting callbacks and
 * unregister when done. detectConnectedScanner finds a device that was already plugged in, which
 * no attach broadcast will report. A device found either way goes to requestPermission, and the
 * answer comes back through the same receiver as onUsbPermissionResult.
 */
package com.dorlatra.shell.biometric.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

class UsbScannerManager(
  private val context: Context,
  private val listener: Listener
) {
  interface Listener {
    fun onScannerConnected(device: UsbDevice)
    fun onScannerDisconnected(device: UsbDevice)
    fun onUsbPermissionResult(device: UsbDevice, granted: Boolean)
  }

  private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
  /**
   * Built on first requestPermission. Because the request code (0) and the action are fixed, every
   * request reuses one PendingIntent, and the device comes back in the result extras.
   */
  private val permissionIntent: PendingIntent by lazy {
    // Mutable so the system can attach the device and grant result extras.
    val flags = PendingIntent.FLAG_MUTABLE
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(ACTION_USB_PERMISSION),
      flags
    )
  }

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
      when (intent?.action) {
        UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
          val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
          // Each event re-reads the configured ids, so a preference change applies to the next
          // attach without registering again.
          if (isSupportedScanner(device)) {
            listener.onScannerConnected(device)
          }
        }
        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
          val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
          if (isSupportedScanner(device)) {
            listener.onScannerDisconnected(device)
          }
        }
        // Permission results are passed on for any device, without the scanner check. A missing
        // device extra drops the broadcast, and a missing grant flag counts as denied.
        ACTION_USB_PERMISSION -> {
          val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
          val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          listener.onUsbPermissionResult(device, granted)
        }
      }
    }
  }

  fun register() {
    val filter = IntentFilter().apply {
      addAction(ACTION_USB_PERMISSION)
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    // From API 33 a runtime receiver must declare whether other apps may send to it; this one is
    // not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(receiver, filter)
    }
  }

  fun unregister() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // calling unregister twice or before register does nothing.
    try {
      context.unregisterReceiver(receiver)
    } catch (_: IllegalArgumentException) {
    }
  }

  fun detectConnectedScanner(): UsbDevice? {
    // Returns the first supported device in the manager's map, or null when nothing matches or
    // nothing is attached. With several matches, the map's order decides which one is returned.
    return usbManager.deviceList.values.firstOrNull { device ->
      isSupportedScanner(device)
    }
  }

  fun requestPermission(device: UsbDevice) {
    usbManager.requestPermission(device, permissionIntent)
  }

  fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

  private fun isSupportedScanner(device: UsbDevice): Boolean {
    // Missing preferences fall back to the defaults below, which equal the slk20r profile's ids.
    val configuredVendorId = prefs.getInt(PREF_USB_VENDOR_ID, DEFAULT_USB_VENDOR_ID)
    val configuredProductId = prefs.getInt(PREF_USB_PRODUCT_ID, DEFAULT_USB_PRODUCT_ID)
    return UsbScannerProfileMatcher.matches(
      deviceVendorId = device.vendorId,
      deviceProductId = device.productId,
      deviceName = device.productName,
      configuredVendorId = configuredVendorId,
      configuredProductId = configuredProductId
    )
  }

  companion object {
    private const val ACTION_USB_PERMISSION = "com.dorlatra.shell.USB_PERMISSION"
    private const val PREFS_NAME = "schoolapp_shell"
    private const val PREF_USB_VENDOR_ID = "bio_usb_vendor_id"
    private const val PREF_USB_PRODUCT_ID = "bio_usb_product_id"
    private const val DEFAULT_USB_VENDOR_ID = 0x1B55
    private const val DEFAULT_USB_PRODUCT_ID = 0x0120
  }
}
