package com.evmerex.tu.shsh;

/**
 * Placeholder for failed or unrecognised responses. Its status stays at -1 unless set explicitly.
 */
public class TinySignatureStub extends TinySignature {

    protected TinySignatureStub() {
        super();
    }

    /**
     * No digests means parseDeviceVersion leaves the firmware UNKNOWN.
     */
    @Override
    protected void buildDigests() {
        //this space intentionally left blank
    }

}
