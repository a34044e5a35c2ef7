/*
 * Feeds Glazed Lists text filtering with each device's product type and canonical name, so a
 * filter matching either string keeps the device.
 */
package com.evmerex.tu.ui;

import ca.odell.glazedlists.TextFilterator;

import com.evmerex.tu.service.Device;

import java.util.List;

public class DeviceFiltrator implements TextFilterator<Device> {

	@Override
	public void getFilterStrings(final List<String> list, final Device baseObject) {
		list.add(baseObject.getProductType());
		list.add(baseObject.getCanonicalName());
	}

}
