"""Stand-in for the program's library download server: the libraries part.

A stand-in, not the real thing: it serves, for Linux, the native libraries the program loads
through JNA (libimobiledevice and libplist), packed into a zip from the copies this system holds
(Debian: apt-get install libimobiledevice6 libplist3), and the libraries list that names them.

build(base_url) returns {url path: bytes} for the server to serve:
  /libraries.plist   the libraries list (XML plist)
  /libs/linux.zip    libimobiledevice.so and libplist.so (the names JNA looks for)

Layout of the libraries list (read by com.evmerex.util.TinyLibrary; the bundled
src/main/resources/libraries.plist has the same layout). Every node of the tree is a top-level
key, so the list is also the table of SHAs the program checks its cached files against:
  Packages        array of package names (the root package)
  <package name>  dict: Type  (a com.evmerex.util.Type name: the platform of its libraries)
                        Libraries  array of library dicts:
                          Name      the library's name (its SHA is the top-level key of that name)
                          URL       where to download it, or the zip holding it (not in children)
                          File      the entry in the zip at URL; "a::b" is entry b of the zip a
                          Cache     the installed file's name (optional: last part of File or URL)
                          Children  library dicts of other entries of the same zip (optional)
  <library name>  string: SHA-1 (hex) of the library's file

Run as a script it prints the list for a base URL (used to write the bundled copy):
  python3 stubs/server/libraries.py http://127.0.0.1:8095 > src/main/resources/libraries.plist
"""

import glob
import hashlib
import os
import struct
import subprocess
import sys

from firmware import xml, zip_of

LIST_PATH = "/libraries.plist"
ZIP_PATH = "/libs/linux.zip"

# (name in the list, file name JNA wants, the system's file name without its version number)
LIBRARIES = [
    ("libimobiledevice", "libimobiledevice.so", "libimobiledevice-1.0.so."),
    ("libplist", "libplist.so", "libplist-2.0.so."),
]


def find_system_library(prefix):
    """The path of the system's copy of a shared library, found by ldconfig or in the lib folders."""
    try:
        out = subprocess.run(["ldconfig", "-p"], capture_output=True, text=True, check=False).stdout
    except OSError:
        out = ""
    for line in out.splitlines():
        soname = line.strip().split(" ", 1)[0]
        if soname.startswith(prefix) and "=>" in line:
            return os.path.realpath(line.split("=>", 1)[1].strip())
    for folder in ("/usr/lib/*-linux-gnu", "/lib/*-linux-gnu", "/usr/lib", "/usr/lib64"):
        found = sorted(glob.glob(os.path.join(folder, prefix + "*")))
        if found:
            return os.path.realpath(found[0])
    raise FileNotFoundError(prefix + "* not found: install libimobiledevice6 and libplist3")


def build(base_url):
    """The libraries list and the zip it names, as {url path: bytes}."""
    base_url = base_url.rstrip("/")
    files = {}
    shas = {}
    for name, jna_name, prefix in LIBRARIES:
        with open(find_system_library(prefix), "rb") as f:
            files[jna_name] = f.read()
        shas[name] = hashlib.sha1(files[jna_name]).hexdigest()

    (first_name, first_file, _), *rest = LIBRARIES
    package_name = "Linux" if struct.calcsize("P") == 8 else "Linux 32-bit"
    listing = {
        "Packages": [package_name],
        package_name: {
            "Type": "NATIVELIN64" if struct.calcsize("P") == 8 else "NATIVELIN",
            "Libraries": [{
                "Name": first_name,
                "URL": base_url + ZIP_PATH,
                "File": first_file,
                "Children": [{"Name": name, "File": jna_name} for name, jna_name, _ in rest],
            }],
        },
    }
    listing.update(shas)
    return {
        LIST_PATH: xml(listing),
        ZIP_PATH: zip_of(files),
    }


if __name__ == "__main__":
    sys.stdout.buffer.write(build(sys.argv[1] if len(sys.argv) > 1 else "http://127.0.0.1:8095")[LIST_PATH])
