/*
 * Matches signatures whose ECID equals the chosen one; -1, the initial value and the one set by
 * clear, lets every signature through.
 */
package com.evmerex.tu.ui.model;

import ca.odell.glazedlists.matchers.Matcher;

public class TinyEcidMatcher implements Matcher<TinySignatureModel> {
    // -1 matches every signature
    private long ecid = -1;

    public void setEcid(long ecid) {
        this.ecid = ecid;
    }

    public void clear() {
        this.ecid = -1;
    }


    @Override
    public boolean matches(TinySignatureModel item) {
        return this.ecid == -1 || item.getSignature().getEcid() == this.ecid;
    }
}
