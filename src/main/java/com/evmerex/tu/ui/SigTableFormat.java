/*
 * Turns each TinySignatureModel into the four columns of the signatures table. The column count of
 * 4 must match the length of columnNames.
 */
package com.evmerex.tu.ui;

import ca.odell.glazedlists.gui.TableFormat;

import com.evmerex.tu.service.model.DeviceFirmware;
import com.evmerex.tu.ui.model.TinySignatureModel;

public class SigTableFormat implements TableFormat<TinySignatureModel> {
	
	private String[] columnNames = new String[] {"", "Device", "Version", "Type"};
	
	public int getColumnCount() {
		return 4;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getColumnValue(TinySignatureModel baseObject, int column) {
		DeviceFirmware deviceFirmware = baseObject.getSignature().getDeviceFirmware();
		switch (column) {
			case 0:
				return baseObject.getId();
			case 1:
				// Joins the product type and the ECID, e.g. a product type followed by "(" + ecid
				// + ")".
				return deviceFirmware.getDevice().getProductType() + "(" + baseObject.getSignature().getEcid() + ")";
			case 2:
				return deviceFirmware.getBuild() + "(" + deviceFirmware.getVersion() + ")";
			case 3:
				// An OTA firmware shows "OTA"; any other shows its behavior text.
				return deviceFirmware.isOTA() ? "OTA" : deviceFirmware.getBehavior();
			default:
				return "";
		}
	}
}
