"""Stand-in data of Apple's web services, derived from firmwares.json. Not Apple's data.

From the devices and builds of firmwares.json it derives, with made-up but consistent digests:
build manifests (one Erase and one Update identity each), the firmware zips holding them, the OTA
catalog and its zips (AssetData/boot/BuildManifest.plist, whose ramdisk differs from the
firmware's), the device cache and names, the software-version data, the signed-firmware list of
each model and the digest lookup (digest -> firmware) built from the firmware manifests only.
"""

import base64
import hashlib
import io
import json
import os
import plistlib
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))

# Components of a build identity. IMG4 ones are named in a ticket by four letters, IMG3 ones by tag.
IMG4_COMPONENTS = {"LLB": "illb", "iBSS": "ibss", "iBEC": "ibec", "iBoot": "ibot", "DeviceTree": "dtre",
                   "KernelCache": "krnl", "RestoreKernelCache": "rkrn", "RestoreDeviceTree": "rdtr",
                   "RestoreRamDisk": "rdsk", "SEP": "sepi", "RestoreSEP": "rsep", "AppleLogo": "logo"}
IMG3_COMPONENTS = {"LLB": 0xE4, "iBSS": 0xE5, "iBEC": 0xE6, "iBoot": 0x07, "AppleLogo": 0x08,
                   "DeviceTree": 0x09, "KernelCache": 0x0A, "RecoveryMode": 0x10, "RestoreRamDisk": 0x1A}
BEHAVIORS = ("Erase", "Update")


def digest(img4, *parts):
    seed = "|".join(parts).encode()
    return (hashlib.sha384 if img4 else hashlib.sha1)(seed).digest()


def lookup_key(value):
    """The form TinySignature looks digests up by: Base64 with '/' turned to '.'."""
    return base64.b64encode(value).decode().replace("/", ".")


def identity(product, device, build, behavior, ramdisk):
    """One build identity; ramdisk names the ramdisk variant (erase, update or an OTA's)."""
    img4 = device["img4"]
    manifest = {}
    for name in (IMG4_COMPONENTS if img4 else IMG3_COMPONENTS):
        variant = ramdisk if name == "RestoreRamDisk" else "all"
        entry = {"Digest": digest(img4, product, build, name, variant), "Trusted": True,
                 "Info": {"Path": "Firmware/all_flash/%s.%s" % (name, "im4p" if img4 else "img3")}}
        if not img4:
            entry["PartialDigest"] = digest(False, "partial", product, build, name, variant) + b"\0" * 8
        manifest[name] = entry
    return {"ApBoardID": device["boardId"], "ApChipID": device["chipId"],
            "ApSecurityDomain": device["securityDomain"],
            "UniqueBuildID": digest(False, product, build, ramdisk),
            "Info": {"BuildNumber": build, "DeviceClass": device["deviceClass"], "RestoreBehavior": behavior,
                     "Variant": "Customer %s Install" % behavior},
            "Manifest": manifest}


def build_manifest(product, device, build, version, identities):
    return {"BuildIdentities": identities, "ManifestVersion": 0, "ProductBuildVersion": build,
            "ProductVersion": version, "SupportedProductTypes": [product]}


def zip_of(files):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as zf:
        for name, data in files.items():
            zf.writestr(zipfile.ZipInfo(name, date_time=(2018, 12, 5, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
    return buffer.getvalue()


def xml(value):
    return plistlib.dumps(value, fmt=plistlib.FMT_XML, sort_keys=False)


class Firmwares:
    """Everything derived from the source: files to serve, and the identities the signer knows."""

    def __init__(self, base_url, source=os.path.join(HERE, "firmwares.json")):
        with open(source) as f:
            data = json.load(f)
        base = base_url.rstrip("/")
        self.devices = data["devices"]
        self.files = {}
        # (product, build, version, behavior, signed, components {name: digest}) the signer matches
        self.identities = []
        lookup, catalog, versions, cache, names, majors, dfu = {}, [], {}, {}, {}, {}, {}
        signed_lists = {}
        for product, device in self.devices.items():
            model = device["deviceClass"]
            names[product] = device["name"]
            if device["cached"]:
                cache[product] = {"boardId": device["boardId"], "chipId": device["chipId"],
                                  "deviceClass": model, "canonicalName": device["name"]}
            dfu[str(int(device["chipId"], 16) * 256 + int(device["boardId"], 16))] = product
            signed = signed_lists.setdefault(model, {}).setdefault(product, {"firmwares": []})
            restores = {}
            for fw in device["builds"]:
                build, version = fw["build"], fw["version"]
                ids = [identity(product, device, build, b, b.lower()) for b in BEHAVIORS]
                manifest = xml(build_manifest(product, device, build, version, ids))
                self.files["/manifest/%s/%s.plist" % (model, build)] = manifest
                ipsw = "/ipsw/%s_%s_%s_Restore.ipsw" % (product, version, build)
                self.files[ipsw] = zip_of({"BuildManifest.plist": manifest,
                                           "Restore.plist": xml({"ProductBuildVersion": build,
                                                                 "ProductVersion": version,
                                                                 "SupportedProductTypes": [product]})})
                restores[build] = {"BuildVersion": build, "ProductVersion": version, "FirmwareURL": base + ipsw,
                                   "FirmwareSHA1": hashlib.sha1(self.files[ipsw]).hexdigest()}
                for ident in ids:
                    behavior = ident["Info"]["RestoreBehavior"]
                    self.add_identity(product, build, version, behavior, fw["signed"], ident)
                    entry = {"ProductType": product, "BuildVersion": build, "ProductVersion": version,
                             "RestoreBehavior": behavior}
                    for component in ident["Manifest"].values():
                        lookup.setdefault(lookup_key(component["Digest"]), {})[
                            "%s_%s_%s" % (product, build, behavior)] = entry
                if fw["signed"]:
                    signed["firmwares"].append({"build": build, "version": version, "signed": True,
                                                "identities": [{"RestoreBehavior": b} for b in BEHAVIORS]})
            current = device["builds"][-1]["build"]
            versions[product] = dict({"Unknown": {"Universal": {"Restore": restores[current]}}},
                                     **{b: {"Restore": r} for b, r in restores.items()})
            majors[product] = {v["version"].split(".")[0]: v["version"] for v in device["builds"]}
            for ota in device["ota"]:
                build, version = ota["build"], ota["version"]
                prerequisite = ota.get("prerequisite")
                signed_build = any(fw["build"] == build and fw["signed"] for fw in device["builds"])
                ident = identity(product, device, build, "Update", "ota-" + (prerequisite or "Any"))
                name = hashlib.sha1(("%s|%s|%s" % (product, build, prerequisite)).encode()).hexdigest() + ".zip"
                self.files["/ota/assets/" + name] = zip_of({
                    "AssetData/boot/BuildManifest.plist": xml(build_manifest(product, device, build, version, [ident])),
                    "AssetData/boot/Info.plist": xml({"Build": build})})
                self.add_identity(product, build, version, "OTA", signed_build, ident)
                asset = {"Build": build, "OSVersion": version, "SupportedDevices": [product],
                         "SupportedDeviceModels": [model.upper()], "_CompressionAlgorithm": "zip",
                         "_DownloadSize": len(self.files["/ota/assets/" + name]),
                         "__BaseURL": base + "/ota/assets/", "__RelativePath": name}
                if prerequisite:
                    asset["PrerequisiteBuild"] = prerequisite
                if ota.get("releaseType"):
                    asset["ReleaseType"] = ota["releaseType"]
                catalog.append(asset)
        self.files["/devices.plist"] = xml(cache)
        self.files["/deviceNames.plist"] = xml(names)
        self.files["/lookup.plist"] = xml(lookup)
        self.files["/ota/catalog.xml"] = xml({"AssetType": "com.apple.MobileAsset.SoftwareUpdate", "Assets": catalog})
        self.files["/version.xml"] = xml({
            "MobileDeviceMajorVersionsByProductType": majors,
            "MobileDeviceProductTypes": {"DFU": dfu, "Recovery": dict(dfu)},
            "MobileDeviceSoftwareVersionsByVersion": {"9": {"MobileDeviceSoftwareVersions": versions}},
            "iTunesMacVersion": data["iTunesMacVersion"], "iTunesWindowsVersion": data["iTunesWindowsVersion"]})
        for model, lists in signed_lists.items():
            self.files["/signed/%s.plist" % model] = xml(lists)

    def add_identity(self, product, build, version, behavior, signed, ident):
        components = {n: c["Digest"] for n, c in ident["Manifest"].items()}
        self.identities.append({"product": product, "build": build, "version": version, "behavior": behavior,
                                "signed": signed, "chip": int(ident["ApChipID"], 16),
                                "board": int(ident["ApBoardID"], 16), "components": components})

    def find_identity(self, chip, board, components):
        """The identity whose chip, board and component digests are those of a signing request."""
        for ident in self.identities:
            if ident["chip"] == chip and ident["board"] == board and ident["components"] == components:
                return ident
        return None

    def device(self, product):
        return self.devices[product]
