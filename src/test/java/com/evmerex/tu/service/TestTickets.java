package com.evmerex.tu.service;

import com.evmerex.util.ManifestUtil;
import com.evmerex.util.TinyHttp;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.SerializationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

/** Test fixture: tickets as the signing server (the stand-in started by StandInServer) answers them. */
public final class TestTickets {

    private TestTickets() {
    }

    public static PList manifest(String model, String build) throws Exception {
        return new PList(TinyHttp.getAndRead(System.getProperty("serverBase") + "/manifest/" + model + "/" + build + ".plist"));
    }

    /** The signing server's whole answer to the request of a build manifest. */
    public static ByteBuffer answer(PList buildManifest, ManifestUtil.Type type, long ecid) throws Exception {
        PList request = ManifestUtil.getInstance().convertToRequest(buildManifest, type);
        request.set("ApECID", Long.toString(ecid));
        return TinyHttp.getAndRead(PreferencesService.getInstance().getString("tssBase"), "POST",
                ByteBuffer.wrap(request.serialize(SerializationMode.XML)));
    }

    /** The ticket plist of an answer, as a single-ticket SHSH file holds it. */
    public static byte[] ticketFile(String model, String build, ManifestUtil.Type type, long ecid) throws Exception {
        String answer = new String(answer(manifest(model, build), type, ecid).array());
        return answer.substring(answer.indexOf("REQUEST_STRING=") + "REQUEST_STRING=".length()).getBytes();
    }

    /** An APTicket of an iPhone5,2 (chip 0x8950, board 0x02) whose one digest no firmware has. */
    public static PList unknownApTicket(long ecid) throws Exception {
        ASN1EncodableVector fields = new ASN1EncodableVector();
        fields.add(new DERTaggedObject(false, 1, new DEROctetString(littleEndian(ecid, 8))));
        fields.add(new DERTaggedObject(false, 2, new DEROctetString(littleEndian(0x8950, 4))));
        fields.add(new DERTaggedObject(false, 3, new DEROctetString(littleEndian(0x02, 4))));
        fields.add(new DERTaggedObject(false, 0x0A, new DEROctetString(new byte[20])));
        PList shsh = new PList();
        shsh.set("@ServerVersion", "2.1.0");
        shsh.set("APTicket", new DERSequence(new ASN1Encodable[] {new DERSequence(), new DERSet(fields)}).getEncoded());
        return shsh;
    }

    private static byte[] littleEndian(long value, int length) {
        return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), length);
    }
}
