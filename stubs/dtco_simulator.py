#!/usr/bin/env python3
"""Stand-in for DTCO devices on update cables: not a device rebuilt for real, it only plays
the device side of the update protocol so that the program's protocol code runs.

Each --device gets a pty, set raw and linked as COM<n> in --dir (the program opens "COM" + n
relative to its working directory). The slave end stays open here too, so the program can close
and reopen the port. Each device runs in its own thread and, as the program's protocol code
expects, sends the requests itself; the program answers them. After an update, or a failed run,
the device announces itself again, so it can be updated again.

Frames, device -> program: cmd, 0x01, action, payload length, payload, checksum.
Program -> device: code, 0x00, length high, length low, payload, checksum.
The checksum is the byte sum of the frame mod 256. A pty ignores baud rates.

Usage: dtco_simulator.py --dir WORKDIR --device COM7:r2:serial=12345678:version=0x0412
       [--device COM8:r3:serial=23456789:version=0x1020:swum=0x0501:files=2,0:maxlen=N]
Kinds: r2 (default SWUM 0x0201; 1-part transport key), r3 (R3/R4, default SWUM 0x0501;
2-part transport key). SWUM major >= 5: 16-bit data frames and file type in the download start.
files: UPF types asked for when SWUM major >= 5 (2 = SWUM, 0 or 3 = BASE); before that, BASE.
"""
import argparse, fcntl, hashlib, os, select, signal, struct, sys, termios, threading, time, tty

ERRORS = {0xE0: 'UPF file access failed', 0xE1: 'command not supported', 0xE2: 'bad length',
          0xE3: 'bad header byte 2', 0xE4: 'bad header byte 1', 0xE5: 'data request refused',
          0xE7: 'file too large', 0xEA: 'no last message', 0xF0: 'no transport key',
          0xF2: 'password tries used up', 0xFF: 'authentication refused'}
ANSWER_TIMEOUT = 30.0
PRINT_LOCK = threading.Lock()


def r2_signature_ok(cert, signed, z):
    """R2 certificate data: number, MD modulus, MD exponent (each after a 2-byte LE length), ...
    The signed z is the raw RSA private operation on z, little-endian."""
    fields, pos = [], 0
    for _ in range(3):
        n = struct.unpack_from('<H', cert, pos)[0]
        fields.append(int.from_bytes(cert[pos + 2:pos + 2 + n], 'big'))
        pos += 2 + n
    return pow(int.from_bytes(signed, 'little'), fields[2], fields[1]) == int.from_bytes(z, 'little')


class SessionEnd(Exception):
    pass


class Device(threading.Thread):
    def __init__(self, spec, workdir):
        super().__init__(daemon=True)
        parts = spec.split(':')
        self.name = parts[0] if parts[0].upper().startswith('COM') else 'COM' + parts[0]
        self.kind = parts[1].lower() if len(parts) > 1 else 'r2'
        if self.kind not in ('r2', 'r3'):
            sys.exit('unknown device kind: ' + self.kind)
        opts = dict(p.split('=', 1) for p in parts[2:])
        r2 = self.kind == 'r2'
        self.serial = int(opts.get('serial', '10000001' if r2 else '20000001'), 0)
        self.version = int(opts.get('version', '0x0412' if r2 else '0x1020'), 0)
        self.swum = int(opts.get('swum', '0x0201' if r2 else '0x0501'), 0)
        self.r41 = (self.swum >> 8) >= 5
        self.files = [int(t) for t in opts.get('files', '2,0').split(',')] if self.r41 else [0]
        self.maxlen = int(opts.get('maxlen', str(64 << 20)), 0)
        self.chunk = 4096 if self.r41 else 200
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        self.link = os.path.join(workdir, self.name)
        if os.path.islink(self.link):
            os.remove(self.link)
        os.symlink(os.ttyname(self.slave), self.link)
        self.log('%s -> %s, %s serial %d, version %04X, SWUM %04X' % (
            self.link, os.ttyname(self.slave), self.kind.upper(), self.serial, self.version, self.swum))

    def log(self, text):
        with PRINT_LOCK:
            print('%s [%s] %s' % (time.strftime('%H:%M:%S'), self.name, text), flush=True)

    def unread(self):
        """Bytes written to the program that it has not read yet (port closed or busy)."""
        buf = fcntl.ioctl(self.slave, termios.FIONREAD, b'\0\0\0\0')
        return struct.unpack('i', buf)[0]

    def read(self, n, wait_for_open):
        data, deadline = b'', time.monotonic() + ANSWER_TIMEOUT
        while len(data) < n:
            if wait_for_open and self.unread():
                deadline = time.monotonic() + ANSWER_TIMEOUT
            left = deadline - time.monotonic()
            if left <= 0:
                raise SessionEnd('no answer from the program')
            if select.select([self.master], [], [], min(left, 0.5))[0]:
                data += os.read(self.master, n - len(data))
        return data

    def request(self, cmd, payload=b'', expect=None, action=0, wait_for_open=False):
        frame = bytes([cmd, 1, action, len(payload)]) + payload
        os.write(self.master, frame + bytes([sum(frame) & 0xFF]))
        head = self.read(4, wait_for_open)
        rest = self.read(((head[2] << 8) | head[3]) + 1, False)
        if (sum(head) + sum(rest[:-1])) & 0xFF != rest[-1]:
            raise SessionEnd('bad checksum in answer %s' % head.hex())
        if head[0] != expect:
            reason = ERRORS.get(head[0], 'unexpected answer')
            raise SessionEnd('answer %02X (%s) to command %02X' % (head[0], reason, cmd))
        return rest[:-1]

    def session(self):
        self.log('start communication: serial %d, version %04X, SWUM %04X (waiting for the program)'
                 % (self.serial, self.version, self.swum))
        self.request(0x01, struct.pack('<IHH', self.serial, self.version, self.swum), 0x02,
                     wait_for_open=True)
        self.log('communication started')
        marker = self.request(0x30, b'', 0x31)
        self.log('baud rate request: program switches to rate marker %d (a pty ignores it)' % marker[0])
        time.sleep(1)  # lets the program load its update files after it learned serial and version
        z = os.urandom(16)
        signed = self.request(0x05, z, 0x06)
        self.log('ACR1a: sent random z %s, got signed z part 1 (%d bytes)' % (z.hex(), len(signed)))
        if self.kind == 'r2':
            signed += self.request(0x07, b'', 0x08)
            self.log('ACR1b: got signed z part 2, %d bytes in all' % len(signed))
        size = struct.unpack('<H', self.request(0x09, b'', 0x0A))[0]
        self.log('ACR2a: certificate data is %d bytes' % size)
        cert, sub = b'', 1
        while len(cert) < size:
            part = self.request(0x0B, bytes([200]), 0x0C, action=1)
            if part[0] != sub & 0xFF:
                raise SessionEnd('certificate chunk %d came as %d' % (sub, part[0]))
            cert, sub = cert + part[1:], sub + 1
        self.log('ACR2b: got certificate data, %d bytes in %d chunks, SHA-256 %s'
                 % (len(cert), sub - 1, hashlib.sha256(cert).hexdigest()))
        if self.kind == 'r2':
            self.log('ACR: signed z checks with the certificate\'s public key: %s'
                     % ('ok' if r2_signature_ok(cert, signed, z) else 'FAILED'))
            key = self.request(0x17, struct.pack('<IB', self.serial, 0), 0x18)
        else:
            key = self.request(0x32, struct.pack('<I', self.serial), 0x33)
            key += self.request(0x34, b'', 0x35)
        self.log('transport key: %d bytes, SHA-256 %s' % (len(key), hashlib.sha256(key).hexdigest()))
        for ftype in self.files:
            self.download(ftype)
        self.request(0x25, b'', 0x26)
        self.log('end of update acknowledged')
        self.request(0x03, b'', 0x04)
        self.log('communication stopped: update complete')

    def download(self, ftype):
        payload = struct.pack('<I', self.maxlen) + (bytes([ftype]) if self.r41 else b'')
        size = struct.unpack('<I', self.request(0x1B, payload, 0x1C))[0]
        self.log('UPF download start (file type %d): program announces %d bytes' % (ftype, size))
        data, sub = bytearray(), 1
        while len(data) < size:
            n = min(self.chunk, size - len(data))
            if self.r41:
                part = self.request(0x1F, struct.pack('<H', n), 0x20)
            else:
                part = self.request(0x1F, bytes([n]), 0x20, action=1)
            if part[0] != sub & 0xFF or len(part) != n + 1:
                raise SessionEnd('UPF frame %d came as %d with %d bytes' % (sub, part[0], len(part) - 1))
            data += part[1:]
            sub += 1
        self.request(0x23, b'', 0x24)
        self.log('UPF download stopped (file type %d): received %d bytes in %d frames, SHA-256 %s'
                 % (ftype, len(data), sub - 1, hashlib.sha256(data).hexdigest()))

    def run(self):
        while True:
            try:
                self.session()
            except Exception as e:  # SessionEnd, or a port or data fault: start over
                self.log('session ended: %s' % e)
            time.sleep(2)
            # Drop what is left from the last session, and release a lock left by a program
            # that did not close the port, before announcing again.
            termios.tcflush(self.slave, termios.TCIFLUSH)
            while select.select([self.master], [], [], 0)[0]:
                os.read(self.master, 4096)
            fcntl.ioctl(self.slave, termios.TIOCNXCL)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    parser.add_argument('--dir', default='.', help="the program's working directory")
    parser.add_argument('--device', action='append', required=True,
                        help='COM<n>:r2|r3[:serial=N][:version=0xVVVV][:swum=0xMMmm][:files=2,0][:maxlen=N]')
    args = parser.parse_args()
    devices = [Device(spec, args.dir) for spec in args.device]

    def stop(*_):
        for d in devices:
            if os.path.islink(d.link):
                os.remove(d.link)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    for d in devices:
        d.start()
    while True:
        signal.pause()


if __name__ == '__main__':
    main()
