/*
 * Gives the text filter four strings for each signature: the ECID in decimal, the build, the
 * version and the behavior. Typed filter text can match any one of them.
 */
package com.evmerex.tu.ui;

import ca.odell.glazedlists.TextFilterator;

import com.evmerex.tu.ui.model.TinySignatureModel;

import java.util.List;

public class TinySignatureTableFilterator implements TextFilterator<TinySignatureModel> {
	
	@Override
	public void getFilterStrings(List<String> baseList, TinySignatureModel element) {
		baseList.add(element.getSignature().getEcid() + "");
		baseList.add(element.getSignature().getDeviceFirmware().getBuild());
		baseList.add(element.getSignature().getDeviceFirmware().getVersion());
		baseList.add(element.getSignature().getDeviceFirmware().getBehavior());
	}
	
}
