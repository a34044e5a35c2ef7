package com.evmerex.tu.ui;

import com.evmerex.tu.service.Device;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class DeviceFormat extends Format {

	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
		final Device device = (Device) obj;
		// A null device appends nothing.
		if (device == null) {
			return toAppendTo;
		}
		return toAppendTo.append(device.getProductType()).append(" (").append(device.getCanonicalName()).append(")");
	}

	@Override
	public Object parseObject(final String str, final ParsePosition pos) {
		// Reads the text before the first space as the product type, which matches format's
		// output, and counts the whole text as parsed. Input without a space parses to nothing.
		final int space = str.indexOf(' ');
		if (space < 0) {
			return null;
		}
		pos.setIndex(str.length());
		return Device.getDeviceByProductType(str.substring(0, space));
	}

}
