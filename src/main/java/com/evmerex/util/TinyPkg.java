/*
 * Groups child libraries under one name: loading runs the load of each child not in skipSet, and
 * verification checks every child against a PList.
 */
package com.evmerex.util;

import com.evmerex.util.plist.PList;

public class TinyPkg extends TinyLibrary {

	protected TinyPkg(final String name, final Type type) {
		this(name, type, null);
	}
	
	protected TinyPkg(final String name, final Type type, final TinyCallback callback) {
		super(name, type, callback);
	}

	@Override
	public boolean load() {
		callback.loadStarted(name + "\n");
		for(TinyLibrary child: children) {
			if(skipSet.contains(child)) {
				continue;
			}
			if(!child.load()) {
				return false;
			}
		}
		this.callback.loadComplete();
		return true;
	}
	
	@Override
	protected boolean load(PartialZip zip) {
		return true; 
	}


	@Override
	protected boolean checkSha(PList version) {
		if(version == null || !version.contains(name)) {
			version = new PList(TinyLibrary.class.getResourceAsStream("/libraries.plist"));
		}
		boolean allPassed = true;
		for(TinyLibrary child: children) {
			// &= does not short-circuit, so every child is checked and passing ones reach skipSet
			// even after a failure.
			allPassed &= child.checkSha(version);
		}
		return allPassed;
	}
}
