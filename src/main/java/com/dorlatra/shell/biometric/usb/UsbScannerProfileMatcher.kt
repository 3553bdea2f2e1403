/*
 * Decides whether a USB device is accepted as a scanner, using the configured ids, two built-in
 * profiles and the product name.
 */
package com.dorlatra.shell.biometric.usb

object UsbScannerProfileMatcher {
  data class HardwareProfile(
    val code: String,
    val label: String,
    val vendorId: Int,
    val productId: Int
  )

  val slk20r = HardwareProfile(
    code = "slk20r",
    label = "SLK20R",
    vendorId = 0x1B55,
    productId = 0x0120
  )

  val zk9500 = HardwareProfile(
    code = "zk9500",
    label = "ZK9500",
    vendorId = 0x1B55,
    productId = 0x0124
  )

  fun matches(
    deviceVendorId: Int,
    deviceProductId: Int,
    deviceName: String?,
    configuredVendorId: Int,
    configuredProductId: Int
  ): Boolean {
    val exactConfiguredHardware = deviceVendorId == configuredVendorId &&
      deviceProductId == configuredProductId
    val allowedVendorIds = setOf(configuredVendorId, slk20r.vendorId, zk9500.vendorId)
    val vendorFamilyMatch = allowedVendorIds.contains(deviceVendorId)
    val nameFamilyMatch = deviceName?.contains("ZK", ignoreCase = true) == true

    /**
     * Passing any one test is enough. Vendor 0x1B55 with product 0x9999 passes on
     * vendorFamilyMatch alone, and a device named "zk reader" passes on its name whatever its ids.
     * A null name never matches by name.
     */
    return exactConfiguredHardware || vendorFamilyMatch || nameFamilyMatch
  }
}
