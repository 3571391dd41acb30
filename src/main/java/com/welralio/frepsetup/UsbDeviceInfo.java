/*
 * Text about a USB device for the log, the device buttons and the device pane.
 */
package com.welralio.frepsetup;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbDeviceInfo {

	// Manufacturer and product name, or the vendor and product ids in hex when both are missing.
	public static String getLabel(UsbDevice device) {
		String maker = device.getManufacturerName();
		String product = device.getProductName();
		// With maker M and product P the label is "M P"; with only one of them it is that name
		// alone, with no space.
		String label = (maker == null ? "" : maker) + (maker != null && product != null ? " " : "")
				+ (product == null ? "" : product);
		// Only when both names are missing: vendor 0x1234 and product 0x5 give "1234:0005".
		return label.length() > 0 ? label
				: String.format("%04x:%04x", device.getVendorId(), device.getProductId());
	}

	public static String getDescription(UsbDevice device, UsbDeviceConnection connection) {
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(device.getDeviceName()).append('\n');
		sb.append(String.format("Vendor/Product: %04x:%04x\n", device.getVendorId(), device.getProductId()));
		// A missing name is appended as the text null here, unlike in getLabel.
		sb.append("Manufacturer: ").append(device.getManufacturerName()).append('\n');
		sb.append("Product: ").append(device.getProductName()).append('\n');
		// With no connection, "-" stands where the serial goes.
		sb.append("Serial: ").append(connection == null ? "-" : connection.getSerial()).append('\n');
		UsbInterface iface = UsbSetupActivity.findAdbInterface(device);
		// Without an ADB interface the text ends after the serial line.
		if (iface != null) {
			sb.append(String.format("ADB interface %d: class %02x/%02x/%02x\n", iface.getId(),
					iface.getInterfaceClass(), iface.getInterfaceSubclass(), iface.getInterfaceProtocol()));
			for (int i = 0; i < iface.getEndpointCount(); i++) {
				UsbEndpoint ep = iface.getEndpoint(i);
				// One line for each endpoint of that interface, bulk or not; the address is
				// printed as its raw byte in hex.
				sb.append(String.format("  Endpoint %02x %s, max packet %d\n", ep.getAddress(),
						ep.getDirection() == UsbConstants.USB_DIR_IN ? "IN" : "OUT", ep.getMaxPacketSize()));
			}
		}
		return sb.toString();
	}
}
