/*
 * Parses signatures in one of two forms. With an APTicket entry, the ticket's DER sequence holds
 * at index 1 a set of tagged octet strings. Tags 1 to 3 set ecid, chipId and boardId from
 * little-endian bytes, and other tags listed in tagNames become digests. Without an APTicket but
 * with Blob and PartialDigest entries, every PartialDigest becomes a digest, and ecid is the value
 * most often found at byte offset 12 of the Blob entries.
 */
package com.evmerex.tu.shsh;

import com.evmerex.util.Base64;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class TinySignatureIMG3 extends TinySignature {

    /**
     * Only tags listed here are kept; any other tag in the ticket is skipped. The DGST-prefixed
     * names are the keys isOTA and internalData lookups rely on.
     */
    private static Map<Integer, String> tagNames = new TreeMap<>();

    static {
        String prefix = "DGST-";
        tagNames.put(0x01, "ECID");
        tagNames.put(0x02, "CHIP");
        tagNames.put(0x03, "BORD");
        tagNames.put(0x07, prefix + "IBOT");
        tagNames.put(0x08, prefix + "LOGO");
        tagNames.put(0x09, prefix + "DTRE");
        tagNames.put(0x0A, prefix + "KRNL");
        tagNames.put(0x0D, prefix + "GLYP");
        tagNames.put(0x0E, prefix + "BAT0");
        tagNames.put(0x0F, prefix + "BAT1");
        tagNames.put(0x10, prefix + "RECM");
        tagNames.put(0x1A, prefix + "RDSK");
        tagNames.put(0x4E, prefix + "CHG0");
        tagNames.put(0x4F, prefix + "CHG1");
        tagNames.put(0x50, prefix + "BATF");
        tagNames.put(0xE4, prefix + "ILLB");
        tagNames.put(0xE5, prefix + "IBSS");
        tagNames.put(0xE6, prefix + "IBEC");
    }

    protected TinySignatureIMG3(PList shsh) {
        super(shsh);
    }

    @Override
    protected void buildDigests() {
        // An APTicket takes precedence over a Blob with PartialDigest entries.
        if (hasApTicket()) {
            handleAPTicket();
        } else if (isBlob() && hasPartialDigests()) {
            handlePartialDigests();
        }
    }

    private void handlePartialDigests() {
        // Replaces the digest list rather than appending to it.
        digests = hash.findRegex(PARTIAL_DIGEST_REGEX).stream()
                .map(PElement::asData)
                .map(this::encodeKeySafe)
                .collect(Collectors.toList());
        // Little-endian order makes getLong(12) read bytes 12 to 19 low byte first. A blob shorter
        // than 20 bytes makes getLong throw IndexOutOfBoundsException.
        List<ByteBuffer> blobs = hash.find(BLOB).stream()
                .map(blob -> blob == null ? null : blob.asData())
                .map(ByteBuffer::wrap)
                .map(buffer -> buffer.order(ByteOrder.LITTLE_ENDIAN))
                .collect(Collectors.toList());
        // the ECID found in most blobs wins
        blobs.stream()
                .map(blob -> blob.getLong(12))
                .collect(HashMap<Long, Integer>::new, this::collectMap, HashMap::putAll).entrySet().stream()
                .max((first, second) -> first.getValue() > second.getValue() ? 1 : -1)
                .filter(entry -> entry != null)
                .ifPresent(entry -> ecid = entry.getKey());
    }

    /**
     * Counts how many blobs carry each ecid, starting at 1 for the first occurrence.
     */
    private void collectMap(Map<Long, Integer> map, long ecid) {
        if (!map.containsKey(ecid)) {
            map.put(ecid, 1);
        } else {
            map.put(ecid, map.get(ecid) + 1);
        }
    }

    /**
     * Returns without changes when the ticket is not a sequence or its first element is not a
     * sequence.
     */
    private void handleAPTicket() {
        ASN1Object obj = parseObject(hash.get(AP_TICKET).get());
        if (!(obj instanceof ASN1Sequence)) {
            return;
        }
        ASN1Sequence sequence = (ASN1Sequence) obj;
        ASN1Object first = (ASN1Object) sequence.getObjectAt(0);
        if (!(first instanceof ASN1Sequence)) {
            return;
        }
        parseAPTicket(sequence);
    }

    private void parseAPTicket(ASN1Sequence raw) {
        // The tagged manifest set is expected at index 1; any other type makes the cast throw.
        ASN1Set manifestSet = (ASN1Set) raw.getObjectAt(1);
        initAPTicket(manifestSet);
    }

    private void initAPTicket(ASN1Set manifestSet) {
        Enumeration e = manifestSet.getObjects();
        while (e.hasMoreElements()) {
            ASN1TaggedObject taggedObject = (ASN1TaggedObject) e.nextElement();
            int tag = taggedObject.getTagNo();
            ASN1OctetString octetString = (ASN1OctetString) taggedObject.getObject();
            // Computed for every tag, but stored only for digest tags.
            String encoded = Base64.encodeBytes(octetString.getOctets());
            encoded = encoded.replace('/', '.');
            if (tagNames.containsKey(tag)) {
                String tagName = tagNames.get(tag);
                if (tag == 1) {
                    // For example, the octets 01 00 00 00 read as int 1. getLong needs at least 8
                    // bytes and getInt at least 4, and any further bytes are ignored.
                    this.ecid = ByteBuffer.wrap(octetString.getOctets()).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    internalData.put(tagName, this.ecid);
                } else if (tag == 2) {
                    this.chipId = ByteBuffer.wrap(octetString.getOctets()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    internalData.put(tagName, this.chipId);
                } else if (tag == 3) {
                    this.boardId = ByteBuffer.wrap(octetString.getOctets()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    internalData.put(tagName, this.boardId);
                } else {
                    internalData.put(tagName, encoded);
                    // Appends to the existing list, so digests accumulate across calls.
                    this.digests.add(encoded);
                }
            }
        }
    }
}
