#!/usr/bin/env python3
"""A stand-in for usbmuxd and an iOS device's lockdownd, for trying the program without a device.
It is not the real thing: it plays the devices described by plist files of the values a device
reports, and answers libusbmuxd (which reads USBMUXD_SOCKET_ADDRESS=127.0.0.1:PORT) on loopback.

    python3 stubs/device/device.py --port 27015 stubs/device/iPhone10,6.plist
    USBMUXD_SOCKET_ADDRESS=127.0.0.1:27015 idevice_id -l

--port 0 picks a free port. The first line printed is "listening on 127.0.0.1:PORT".
Lines on standard input while it runs:
    attach FILE     plug in the device described by FILE
    detach UDID     take it out
    list            print the attached devices

usbmuxd: plist messages behind a 16-byte little-endian header (length, version 1, type 8, tag).
After a Connect answered with Result 0 the same socket carries the device's service; only
lockdownd (port 62078) is served: 4-byte big-endian length and an XML plist. Values of a domain
come from the top-level dictionary named after it (e.g. com.apple.disk_usage).
"""
import argparse
import plistlib
import socket
import socketserver
import struct
import sys
import threading
import uuid

LOCKDOWN_PORT = 62078
PLIST_MESSAGE = 8
# usbmuxd result numbers
RESULT_OK, RESULT_BADCOMMAND, RESULT_BADDEV, RESULT_CONNREFUSED = 0, 1, 2, 3

state_lock = threading.RLock()
devices = {}      # udid -> Device
listeners = []    # usbmuxd connections that sent Listen
next_id = [1]
buid = str(uuid.uuid4()).upper()


def log(*args):
    print(*args, flush=True)


class Device:
    def __init__(self, values):
        self.values = values
        self.udid = values['UniqueDeviceID']
        self.device_id = next_id[0]
        next_id[0] += 1
        self.connections = []   # lockdownd sockets, closed when the device goes away

    def attached_message(self):
        return {'MessageType': 'Attached', 'DeviceID': self.device_id,
                'Properties': {'ConnectionSpeed': 480000000, 'ConnectionType': 'USB',
                               'DeviceID': self.device_id, 'LocationID': 0,
                               'ProductID': 0x12a8, 'SerialNumber': self.udid,
                               'USBSerialNumber': self.udid}}

    def domain_values(self, domain):
        if domain is None:
            return {k: v for k, v in self.values.items() if not k.startswith('com.apple.')}
        return self.values.get(domain)


def load_device(path):
    with open(path, 'rb') as f:
        return Device(plistlib.load(f))


def send_mux(sock, message, tag):
    payload = plistlib.dumps(message, fmt=plistlib.FMT_XML)
    sock.sendall(struct.pack('<IIII', 16 + len(payload), 1, PLIST_MESSAGE, tag) + payload)


def broadcast(message):
    for conn in list(listeners):
        try:
            send_mux(conn, message, 0)
        except OSError:
            listeners.remove(conn)


def attach(device):
    with state_lock:
        if device.udid in devices:
            log('already attached', device.udid)
            return
        devices[device.udid] = device
        broadcast(device.attached_message())
    log('attached', device.udid, device.values.get('DeviceName'))


def detach(udid):
    with state_lock:
        device = devices.pop(udid, None)
        if device is None:
            log('not attached', udid)
            return
        # Unplugging ends the device's connections before usbmuxd reports it gone.
        for conn in device.connections:
            try:
                conn.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
        broadcast({'MessageType': 'Detached', 'DeviceID': device.device_id})
    log('detached', udid)


def recv_exact(sock, n):
    data = b''
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


class Lockdown:
    """Answers lockdownd requests for one device on one connection."""

    def __init__(self, device, sock):
        self.device = device
        self.sock = sock

    def serve(self):
        while True:
            head = recv_exact(self.sock, 4)
            if head is None:
                return
            body = recv_exact(self.sock, struct.unpack('>I', head)[0])
            if body is None:
                return
            request = plistlib.loads(body)
            name = request.get('Request')
            reply = {'Request': name}
            after = None
            if name == 'QueryType':
                reply.update(Result='Success', Type='com.apple.mobile.lockdown')
            elif name == 'GetValue':
                self.get_value(request, reply)
            elif name == 'SetValue':
                self.set_value(request, reply)
            elif name == 'StartSession':
                reply.update(SessionID=str(uuid.uuid4()).upper(), EnableSessionSSL=False)
            elif name == 'StopSession':
                reply.update(Result='Success')
            elif name == 'EnterRecovery':
                # The device restarts into recovery mode: it leaves usbmuxd a moment after answering.
                after = lambda: threading.Timer(1.0, detach, (self.device.udid,)).start()
            elif name == 'Goodbye':
                reply.update(Result='Success')
                after = lambda: None
            else:
                reply.update(Error='InvalidRequest')
            self.send(reply)
            if after is not None:
                after()
                return

    def get_value(self, request, reply):
        domain, key = request.get('Domain'), request.get('Key')
        for name, value in (('Domain', domain), ('Key', key)):
            if value is not None:
                reply[name] = value
        with state_lock:
            values = self.device.domain_values(domain)
            if values is not None and key is None:
                reply['Value'] = values
            elif values is not None and key in values:
                reply['Value'] = values[key]
            else:
                reply['Error'] = 'MissingValue'

    def set_value(self, request, reply):
        domain, key = request.get('Domain'), request.get('Key')
        if key is None or 'Value' not in request:
            reply['Error'] = 'MissingValue'
            return
        with state_lock:
            values = self.device.values if domain is None else self.device.values.setdefault(domain, {})
            values[key] = request['Value']
        log('set', self.device.udid, domain or '', key, '=', request['Value'])

    def send(self, message):
        payload = plistlib.dumps(message, fmt=plistlib.FMT_XML)
        self.sock.sendall(struct.pack('>I', len(payload)) + payload)


class MuxHandler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        try:
            while True:
                head = recv_exact(sock, 16)
                if head is None:
                    return
                length, version, mtype, tag = struct.unpack('<IIII', head)
                body = recv_exact(sock, length - 16)
                if body is None:
                    return
                if mtype != PLIST_MESSAGE:
                    send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_BADCOMMAND}, tag)
                    continue
                message = plistlib.loads(body)
                kind = message.get('MessageType')
                if kind == 'Listen':
                    with state_lock:
                        send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_OK}, tag)
                        for device in devices.values():
                            send_mux(sock, device.attached_message(), 0)
                        listeners.append(sock)
                    # The connection now only carries events; wait for the client to hang up.
                    while sock.recv(1024):
                        pass
                    return
                elif kind == 'ListDevices':
                    with state_lock:
                        found = [d.attached_message() for d in devices.values()]
                    send_mux(sock, {'DeviceList': found}, tag)
                elif kind == 'Connect':
                    self.connect(sock, message, tag)
                    return
                elif kind == 'ReadBUID':
                    send_mux(sock, {'BUID': buid}, tag)
                elif kind == 'ReadPairRecord':
                    # No host has paired with the stand-in.
                    send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_BADDEV}, tag)
                else:
                    send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_BADCOMMAND}, tag)
        except (OSError, plistlib.InvalidFileException, ValueError):
            pass
        finally:
            with state_lock:
                if sock in listeners:
                    listeners.remove(sock)

    def connect(self, sock, message, tag):
        # libusbmuxd sends the port in network byte order.
        port = socket.ntohs(message.get('PortNumber', 0) & 0xFFFF)
        with state_lock:
            device = next((d for d in devices.values() if d.device_id == message.get('DeviceID')), None)
            if device is not None and port == LOCKDOWN_PORT:
                device.connections.append(sock)
        if device is None:
            send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_BADDEV}, tag)
            return
        if port != LOCKDOWN_PORT:
            send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_CONNREFUSED}, tag)
            return
        send_mux(sock, {'MessageType': 'Result', 'Number': RESULT_OK}, tag)
        try:
            Lockdown(device, sock).serve()
        finally:
            with state_lock:
                if sock in device.connections:
                    device.connections.remove(sock)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser(description='Stand-in usbmuxd and lockdownd (not a real device)')
    parser.add_argument('--port', type=int, default=27015)
    parser.add_argument('devices', nargs='*', help='plist files of the values a device reports')
    args = parser.parse_args()

    server = Server(('127.0.0.1', args.port), MuxHandler)
    for path in args.devices:
        attach(load_device(path))
    threading.Thread(target=server.serve_forever, daemon=True).start()
    log('listening on 127.0.0.1:%d' % server.server_address[1])

    for line in sys.stdin:
        words = line.split(None, 1)
        if not words:
            continue
        command, rest = words[0], (words[1].strip() if len(words) > 1 else '')
        try:
            if command == 'attach':
                attach(load_device(rest))
            elif command == 'detach':
                detach(rest)
            elif command == 'list':
                with state_lock:
                    for d in devices.values():
                        log(d.udid, d.values.get('DeviceName'))
            else:
                log('unknown command', command)
        except (OSError, KeyError, plistlib.InvalidFileException) as e:
            log('error', e)
    # Without standard input (say, started in the background) it serves until it is stopped.
    threading.Event().wait()


if __name__ == '__main__':
    main()
