#!/usr/bin/env python3
"""A stand-in for a Shoutcast (v1) server, for trying the radio app on this machine.

It is no Shoutcast server: it streams a placeholder WAV (silence.wav, looped at its own pace) to
each listener of its stream paths, answers /7.html with the classic status line computed from its
own state, and serves the files of its files/ folder for download. It listens on 127.0.0.1 only.

    python3 stubs/shoutcast/server.py [--port 8000] [--max-listeners 32] [--bitrate 64]
                                      [--title "Placeholder - Silence"]
"""

import argparse
import os
import struct
import sys
import threading
import time
import wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STREAM_PATHS = ("/radio1", "/radio2")
# Seconds of audio sent per write while streaming.
CHUNK_SECONDS = 0.25


def load_stream(path):
    """The placeholder's WAV header (with a length that never ends) and its audio frames."""
    with wave.open(path, "rb") as w:
        channels, width, rate = w.getnchannels(), w.getsampwidth(), w.getframerate()
        frames = w.readframes(w.getnframes())
    byte_rate = rate * channels * width
    header = (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE"
              + b"fmt " + struct.pack("<IHHIIHH", 16, 1, channels, rate, byte_rate,
                                      channels * width, width * 8)
              + b"data" + struct.pack("<I", 0xFFFFFFFF - 36))
    return header, frames, byte_rate


class Station:
    """What 7.html reports: open listener connections, the peak and unique counts seen."""

    def __init__(self, max_listeners, bitrate, title):
        self.lock = threading.Lock()
        self.listeners = 0
        self.peak = 0
        self.addresses = set()
        self.max_listeners = max_listeners
        self.bitrate = bitrate
        self.title = title

    def join(self, address):
        """Counts a new listener; False when the server is full."""
        with self.lock:
            if self.listeners >= self.max_listeners:
                return False
            self.listeners += 1
            self.peak = max(self.peak, self.listeners)
            self.addresses.add(address)
            return True

    def leave(self):
        with self.lock:
            self.listeners -= 1

    def status_line(self):
        """CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"""
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.listeners, self.peak, self.max_listeners,
                                            len(self.addresses), self.bitrate, self.title)


class Handler(SimpleHTTPRequestHandler):
    extensions_map = {".wav": "audio/wav", "": "application/octet-stream"}

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, "files"), **kwargs)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.send_status()
        elif path in STREAM_PATHS:
            self.send_stream()
        else:
            super().do_GET()

    def send_status(self):
        body = ("<html><body>%s</body></html>" % self.server.station.status_line()).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_stream(self):
        station = self.server.station
        if not station.join(self.client_address[0]):
            self.send_error(503, "Server full")
            return
        try:
            header, frames, byte_rate = self.server.stream
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-br", str(station.bitrate))
            self.end_headers()
            self.wfile.write(header)
            chunk = max(1, int(byte_rate * CHUNK_SECONDS))
            position = 0
            started = time.monotonic()
            sent = 0
            while True:
                part = frames[position:position + chunk]
                position = (position + len(part)) % len(frames)
                self.wfile.write(part)
                sent += len(part)
                # Keep to the audio's own pace, one chunk ahead.
                delay = started + (sent - chunk) / byte_rate - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave()


def main(argv):
    parser = argparse.ArgumentParser(description="Stand-in for a Shoutcast server (localhost only).")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--bitrate", type=int, default=64, help="kbps reported by 7.html")
    parser.add_argument("--title", default="Placeholder - Silence", help="song title of 7.html")
    args = parser.parse_args(argv)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max_listeners, args.bitrate, args.title)
    server.stream = load_stream(os.path.join(HERE, "silence.wav"))
    print("Shoutcast stand-in on http://localhost:%d (streams %s, /7.html)"
          % (server.server_address[1], ", ".join(STREAM_PATHS)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main(sys.argv[1:])
