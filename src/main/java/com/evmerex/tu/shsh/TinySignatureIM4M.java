/*
 * Reads the ApImg4Ticket entry as DER and, when it is a sequence starting with the IA5 string
 * IM4M, walks its manifest to fill the fields the base class uses. The first manifest entry
 * carries properties: each key and decoded value goes into internalData, and ECID, CHIP and BORD
 * keys set ecid, chipId and boardId. Each later entry contributes one component digest, encoded in
 * the same '/'-to-'.' Base64 form as the base class, to both digests and internalData.
 */
package com.evmerex.tu.shsh;

import com.evmerex.util.Base64;
import com.evmerex.util.plist.PList;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class TinySignatureIM4M extends TinySignature {

    protected TinySignatureIM4M(PList shsh) {
        super(shsh);
    }

    @Override
    protected void buildDigests() {
        // Called from the base constructor. Any other ticket shape leaves digests empty and the
        // ids at -1.
        if (isImg4()) {
            ASN1Object obj = parseObject(hash.get(AP_IMG4_TICKET).get());
            if (obj instanceof ASN1Sequence) {
                ASN1Sequence sequence = (ASN1Sequence) obj;
                ASN1Object first = (ASN1Object) sequence.getObjectAt(0);//is the im4m tag
                if (first instanceof DERIA5String) {
                    DERIA5String im4m = (DERIA5String) first;
                    if (im4m.getString().equals(IM4M_TAG)) {
                        initApIm4(sequence);
                    }
                }
            }
        }
    }

    /**
     * Expects the manifest at raw[2], as a set whose first element wraps a sequence whose element
     * 1 is the entry set. A cast failing anywhere is caught below, keeping whatever was filled
     * before it.
     */
    private void initApIm4(ASN1Sequence raw) {
        try {
            //the third object should contain the ap manifest
            ASN1Set manifestSet = (ASN1Set) raw.getObjectAt(2);
            DERApplicationSpecific manifestApp = (DERApplicationSpecific) manifestSet.getObjectAt(0);
            ASN1Sequence manifestBody = (ASN1Sequence) manifestApp.getObject();

            //contains IM4P metadata
            ASN1Set entries = ((ASN1Set) manifestBody.getObjectAt(1));
            for (int i = 0; i < entries.size(); i++) {
                DERApplicationSpecific entry = (DERApplicationSpecific) entries.getObjectAt(i);
                ASN1Sequence entrySeq = (ASN1Sequence) entry.getObject();
                //returns METAdata Keys and values
                String ikey = ((DERIA5String) entrySeq.getObjectAt(0)).getString();
                ASN1Set manifest = ((ASN1Set) entrySeq.getObjectAt(1));
                // Only the first entry is read as the property list; every later index is treated
                // as a component.
                if (i == 0) {
                    //build the metadata map for ap4m
                    Enumeration e = manifest.getObjects();
                    while (e.hasMoreElements()) {
                        DERApplicationSpecific app = (DERApplicationSpecific) e.nextElement();
                        ASN1Sequence seq = (ASN1Sequence) app.getObject();
                        String key = ((DERIA5String) seq.getObjectAt(0)).getString();
                        Object value = seq.getObjectAt(1);
                        // Octet strings become lowercase hex, integers become long and booleans
                        // become Boolean. Other types stay ASN.1 objects.
                        if (value instanceof DEROctetString) {
                            value = new String(Hex.encode(((DEROctetString) value).getOctets()));
                        } else if (value instanceof ASN1Integer) {
                            value = ((ASN1Integer) value).getValue().longValue();
                        } else if (value instanceof ASN1Boolean) {
                            value = ((ASN1Boolean) value).isTrue();
                        }
                        if (key.equalsIgnoreCase("ecid")) {
                            // An ECID value that is not an integer throws ClassCastException here,
                            // which ends the whole walk.
                            ecid = (long) value;
                        } else if (key.equalsIgnoreCase("chip")) {
                            chipId = ((Long) value).intValue();
                        } else if (key.equalsIgnoreCase("bord")) {
                            boardId = ((Long) value).intValue();
                        }
                        // Keys are upper-cased, so "ecid" is stored as "ECID".
                        internalData.put(key.toUpperCase(), value);
                    }
                } else {
                    //the first object in the set contains the component digest
                    DERApplicationSpecific manifestItem = (DERApplicationSpecific) manifest.getObjectAt(0);
                    ASN1Sequence manifestSeq = (ASN1Sequence) manifestItem.getObject();
                    String mkey = ((DERIA5String) manifestSeq.getObjectAt(0)).getString();
                    String mvalue = new String(Hex.encode(((DEROctetString) manifestSeq.getObjectAt(1)).getOctets()));
                    // Converts the hex back to bytes before Base64, giving the same result as
                    // encodeKeySafe on the raw octets.
                    mvalue = Base64.encodeBytes(Hex.decode(mvalue)).replace('/', '.');
                    digests.add(mvalue);
                    // For example, an item key "dgst" under component "rdsk" is stored as
                    // "DGST-RDSK", the key isOTA reads.
                    internalData.put(mkey.toUpperCase() + "-" + ikey.toUpperCase(), mvalue);
                }
            }
        } catch (Exception e) {
            // Printed and swallowed, so a partly parsed manifest keeps the digests and ids
            // gathered so far.
            e.printStackTrace();
        }
    }
}
