#!/usr/bin/env python3
"""Stand-in for the web services and the signing server the program talks to. Not the real thing.

Serves, on 127.0.0.1 only, every URL of src/main/resources/config.properties (paths under
serverBase), answering GET, HEAD (Content-Length, Last-Modified) and Range requests (206):
  /libraries.plist, /libs/...           the libraries list and its files (libraries.py, if present)
  /devices.plist, /deviceNames.plist    the device cache and the device names
  /version.xml                          software-version data (MobileDeviceSoftwareVersionsByVersion...)
  /ota/catalog.xml, /ota/assets/*.zip   the OTA catalog and its zips
  /ipsw/*.ipsw                          firmware zips (BuildManifest.plist)
  /manifest/<model>/<build>.plist       build manifests
  /signed/<model>.plist                 the builds signed, per model
  /lookup.plist                         digest -> firmware, from the firmware manifests
All of it but the libraries is derived from firmwares.json (see firmware.py). POST
/TSS/controller is the signing server (see tickets.py): it answers
STATUS=0&MESSAGE=SUCCESS&REQUEST_STRING=<plist> with a ticket built from the request, or
STATUS=94&MESSAGE=... for a build it does not sign. Asked more than --tss-limit times within
--tss-window seconds, it stalls for --stall seconds (past the client's read timeout) without
answering, as the real server's temporary ban does.

  python3 stubs/server/server.py --port 8095 [--tss-limit N] [--tss-window S] [--stall S] [--verbose]
"""

import argparse
import collections
import email.utils
import os
import plistlib
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import firmware  # noqa: E402
import libraries  # noqa: E402
import tickets  # noqa: E402

TSS_PATH = "/TSS/controller"


def library_files(base_url):
    """The libraries part (libraries.py)."""
    try:
        return libraries.build(base_url)
    except Exception as e:  # a missing system library must not stop the rest of the server
        print("libraries not served: %s" % e, file=sys.stderr)
        return {}


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            super().log_message(fmt, *args)

    def send_file(self, head):
        path = self.path.split("?", 1)[0]
        data = self.server.files.get(path)
        if data is None:
            self.send_error(404)
            return
        start, end, status = 0, len(data) - 1, 200
        ranges = self.headers.get("Range")
        if ranges and ranges.startswith("bytes=") and data:
            first, _, last = ranges[6:].split(",")[0].strip().partition("-")
            if first:
                start, end = int(first), min(int(last), end) if last else end
            else:
                start = max(0, len(data) - int(last))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        body = data[start:end + 1]
        self.send_response(status)
        self.send_header("Content-Type", "application/zip" if path.endswith((".zip", ".ipsw")) else "text/xml")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Last-Modified", self.server.last_modified)
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def do_GET(self):
        self.send_file(False)

    def do_HEAD(self):
        self.send_file(True)

    def do_POST(self):
        if self.path.split("?", 1)[0] != TSS_PATH:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.server.banned():
            time.sleep(self.server.stall)
            self.close_connection = True
            return
        try:
            request = plistlib.loads(body)
        except Exception:
            request = {}
        status, message, response = tickets.answer(request, self.server.firmwares)
        text = "STATUS=%d&MESSAGE=%s" % (status, message)
        if response is not None:
            text += "&REQUEST_STRING=" + plistlib.dumps(response, sort_keys=False).decode()
        if self.server.verbose:
            print("TSS %s -> %d %s" % (request.get("ApECID"), status, message), file=sys.stderr)
        data = text.encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, args):
        super().__init__(("127.0.0.1", port), Handler)
        base_url = "http://127.0.0.1:%d" % self.server_address[1]
        self.verbose = args.verbose
        self.firmwares = firmware.Firmwares(base_url)
        self.files = dict(self.firmwares.files)
        self.files.update(library_files(base_url))
        here = os.path.dirname(os.path.abspath(__file__))
        newest = max(os.path.getmtime(os.path.join(here, n)) for n in os.listdir(here) if n.endswith((".py", ".json")))
        self.last_modified = email.utils.formatdate(newest, usegmt=True)
        self.limit, self.window, self.stall = args.tss_limit, args.tss_window, args.stall
        self.asked = collections.deque()
        self.lock = threading.Lock()

    def banned(self):
        """True when this request is one too many for the window; otherwise it is counted."""
        with self.lock:
            now = time.monotonic()
            while self.asked and self.asked[0] <= now - self.window:
                self.asked.popleft()
            if len(self.asked) >= self.limit:
                return True
            self.asked.append(now)
            return False


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8095)
    parser.add_argument("--tss-limit", type=int, default=60, help="signing requests allowed per window")
    parser.add_argument("--tss-window", type=float, default=60.0, help="seconds")
    parser.add_argument("--stall", type=float, default=15.0, help="seconds a banned request stalls")
    parser.add_argument("--verbose", action="store_true")
    args = parser.parse_args()
    server = Server(args.port, args)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
