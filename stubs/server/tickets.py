"""Stand-in for Apple's signing server (TSS): builds tickets from signing requests. Not the real thing.

The tickets are laid out as real ones are, but signed with a key of this stand-in (an HMAC), so no
device would accept them:
  IM4M (ApImg4Ticket, 64-bit devices), DER:
    SEQUENCE { IA5String "IM4M", INTEGER 0,
               SET { [PRIVATE MANB] SEQUENCE { IA5String "MANB", SET {
                   [PRIVATE MANP] SEQUENCE { "MANP", SET { [PRIVATE BNCH] SEQUENCE { "BNCH", OCTET STRING },
                                                           BORD, CEPO, CHIP, CPRO, CSEC, ECID, SDOM, ... } },
                   [PRIVATE krnl] SEQUENCE { "krnl", SET { [PRIVATE DGST] SEQUENCE { "DGST", OCTET STRING }, ... } },
                   ... one entry a component } } },
               OCTET STRING signature, SEQUENCE certificate chain }
  APTicket (older devices), DER:
    SEQUENCE { SEQUENCE { OID sha1WithRSAEncryption, NULL },
               SET { [1] ECID (8 bytes, little-endian), [2] CHIP, [3] BORD (4 bytes each),
                     [tag] component digest, ... },
               OCTET STRING signature, [1] certificate chain }
"""

import hashlib
import hmac
import os
import struct

from firmware import IMG3_COMPONENTS, IMG4_COMPONENTS

KEY = b"stand-in signing key, not Apple's"
SERVER_VERSION = "2.1.0"


def length(n):
    if n < 0x80:
        return bytes([n])
    raw = n.to_bytes((n.bit_length() + 7) // 8, "big")
    return bytes([0x80 | len(raw)]) + raw


def tlv(tag, content):
    return tag + length(len(content)) + content


def tag(cls, constructed, number):
    first = cls | (0x20 if constructed else 0)
    if number < 31:
        return bytes([first | number])
    groups = []
    while True:
        groups.insert(0, number & 0x7F)
        number >>= 7
        if not number:
            break
    return bytes([first | 0x1F]) + bytes([g | 0x80 for g in groups[:-1]] + [groups[-1]])


def integer(n):
    return tlv(b"\x02", n.to_bytes(n.bit_length() // 8 + 1, "big", signed=True))


def octets(b):
    return tlv(b"\x04", b)


def boolean(v):
    return tlv(b"\x01", b"\xff" if v else b"\x00")


def ia5(s):
    return tlv(b"\x16", s.encode("ascii"))


def sequence(*items):
    return tlv(b"\x30", b"".join(items))


def der_set(items):
    """DER orders a SET's members by their encodings."""
    return tlv(b"\x31", b"".join(sorted(items)))


def private(fourcc, value):
    """[PRIVATE fourcc] SEQUENCE { IA5String fourcc, value }, the IMG4 property form."""
    number = int.from_bytes(fourcc.encode("ascii"), "big")
    return tlv(tag(0xC0, True, number), sequence(ia5(fourcc), value))


def sign(data):
    return hmac.new(KEY, data, hashlib.sha384).digest()


def im4m(request, ecid, ident):
    nonce = request.get("ApNonce") or os.urandom(32)
    properties = [private("BNCH", octets(nonce)), private("BORD", integer(ident["board"])),
                  private("CEPO", integer(1)), private("CHIP", integer(ident["chip"])),
                  private("CPRO", boolean(True)), private("CSEC", boolean(True)),
                  private("ECID", integer(ecid)), private("SDOM", integer(int(request.get("ApSecurityDomain", 1)))),
                  private("snon", octets(os.urandom(20))), private("srvn", octets(os.urandom(20)))]
    entries = [private("MANP", der_set(properties))]
    for name, value in request.items():
        if isinstance(value, dict) and name in IMG4_COMPONENTS and "Digest" in value:
            entries.append(private(IMG4_COMPONENTS[name], der_set([
                private("DGST", octets(value["Digest"])), private("EKEY", boolean(True)),
                private("EPRO", boolean(True)), private("ESEC", boolean(True))])))
    body = der_set([private("MANB", der_set(entries))])
    return sequence(ia5("IM4M"), integer(0), body, octets(sign(body)), sequence())


def ap_ticket(request, ecid, ident):
    fields = [tlv(tag(0x80, False, 1), struct.pack("<Q", ecid)),
              tlv(tag(0x80, False, 2), struct.pack("<I", ident["chip"])),
              tlv(tag(0x80, False, 3), struct.pack("<I", ident["board"]))]
    for name, value in request.items():
        if isinstance(value, dict) and name in IMG3_COMPONENTS and "Digest" in value:
            fields.append(tlv(tag(0x80, False, IMG3_COMPONENTS[name]), value["Digest"]))
    manifest = der_set(fields)
    algorithm = sequence(tlv(b"\x06", bytes.fromhex("2a864886f70d010105")), b"\x05\x00")
    return sequence(algorithm, manifest, octets(sign(manifest)), tlv(b"\xa1", sequence()))


def blob(ecid, partial_digest):
    """An IMG3 signature blob: a 12-byte header, the ECID (little-endian) at offset 12, a MAC."""
    mac = hmac.new(KEY, struct.pack("<Q", ecid) + partial_digest, hashlib.sha1).digest()
    return struct.pack("<4sII", b"HSHS", 20 + len(mac), 8 + len(mac)) + struct.pack("<Q", ecid) + mac


def answer(request, firmwares):
    """(status, message, response dict or None) for a signing request (a dict read from its plist)."""
    refused = (94, "This device isn't eligible for the requested build.", None)
    try:
        ecid = int(request["ApECID"])
        chip, board = int(request["ApChipID"]), int(request["ApBoardID"])
    except (KeyError, TypeError, ValueError):
        return refused
    components = {n: v["Digest"] for n, v in request.items() if isinstance(v, dict) and "Digest" in v}
    ident = firmwares.find_identity(chip, board, components)
    if ident is None or not ident["signed"]:
        return refused
    response = {"@ServerVersion": SERVER_VERSION}
    if request.get("@ApImg4Ticket"):
        response["ApImg4Ticket"] = im4m(request, ecid, ident)
    elif request.get("@APTicket"):
        response["APTicket"] = ap_ticket(request, ecid, ident)
        for name, value in request.items():
            if isinstance(value, dict) and "PartialDigest" in value:
                response[name] = {"Blob": blob(ecid, value["PartialDigest"]), "PartialDigest": value["PartialDigest"]}
    else:
        return refused
    return 0, "SUCCESS", response
