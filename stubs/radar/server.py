#!/usr/bin/env python3
"""Stand-in for the radar tile service that ForecaRetrofitWebClient talks to (app/weather/foreca).

    POST /authorize/token?user=U&password=P      -> {"access_token", "expires_in", "token_type"}
    GET  /api/v1/capabilities                     -> the layers and their times (Bearer token)
    GET  /api/v1/image/tile/{z}/{x}/{y}/{time}/{id} -> a 256x256 PNG (Bearer token)

Tiles are computed from what is asked: each pixel's latitude and longitude (web Mercator tile
z/x/y) and the time give a moving precipitation field, drawn in rain colours over transparency;
the layer id shifts the field. Times run every 15 minutes, from 3 hours back to 24 hours ahead.

    python3 stubs/radar/server.py [--port 8712]

The app takes the address from the remote setting foreca_radar_base_url.
"""
import argparse
import datetime
import json
import math
import secrets
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LAYERS = [(0, "nws-radar"), (2, "na-radar"), (3, "eu-radar"), (4, "au-radar"), (5, "jp-radar"),
          (6, "precip-forecast"), (7, "precip-forecast-15min")]
STEP = datetime.timedelta(minutes=15)
TIME_FORMAT = "%Y-%m-%dT%H:%M:%S"
# light rain to heavy rain
PALETTE = [(120, 220, 120), (40, 170, 60), (240, 220, 40), (240, 140, 30), (220, 40, 40), (200, 40, 200)]
tokens = set()


def now_step():
    now = datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None, second=0, microsecond=0)
    return now - datetime.timedelta(minutes=now.minute % 15)


def capabilities():
    current = now_step()
    times = [current + STEP * i for i in range(-12, 97)]
    available = [t.strftime(TIME_FORMAT) for t in times]
    return {"images": [{"id": layer_id, "name": name, "format": "png", "extent": {"minZoom": 2, "maxZoom": 8},
                        "times": {"available": available, "current": 12}} for layer_id, name in LAYERS]}


def parse_time(text):
    text = text.rstrip("Z")
    for pattern in (TIME_FORMAT, "%Y-%m-%dT%H:%M", "%Y-%m-%dT%H:%M:%S.%f"):
        try:
            return datetime.datetime.strptime(text, pattern)
        except ValueError:
            pass
    return None


def intensity(lat, lon, hours, layer_id):
    phase = layer_id * 0.7
    value = (math.sin(lat * 0.35 + hours * 0.8 + phase) * math.cos(lon * 0.3 - hours * 0.5)
             + 0.45 * math.sin((lat + lon) * 0.9 + hours * 1.3 + phase))
    return value - 0.35


def png(width, height, rows):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"".join(b"\x00" + row for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def tile(z, x, y, when, layer_id, size=256, block=4):
    n = 2 ** z
    hours = when.replace(tzinfo=datetime.timezone.utc).timestamp() / 3600.0
    rows = []
    for by in range(0, size, block):
        lat = math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * (y + (by + block / 2) / size) / n))))
        row = bytearray()
        for bx in range(0, size, block):
            lon = (x + (bx + block / 2) / size) / n * 360.0 - 180.0
            v = intensity(lat, lon, hours, layer_id)
            if v <= 0:
                row += b"\x00\x00\x00\x00" * block
            else:
                r, g, b = PALETTE[min(int(v * 6), len(PALETTE) - 1)]
                row += bytes((r, g, b, 170)) * block
        rows.extend([bytes(row)] * block)
    return png(size, size, rows)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json"):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def authorized(self):
        header = self.headers.get("Authorization", "")
        return header.startswith("Bearer ") and header[7:] in tokens

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path.rstrip("/").endswith("authorize/token") and query.get("user") and query.get("password"):
            token = secrets.token_hex(24)
            tokens.add(token)
            return self.answer(200, {"access_token": token, "expires_in": 3600, "token_type": "bearer"})
        self.answer(401, {"error": "unauthorized"})

    def do_GET(self):
        parts = urlparse(self.path).path.strip("/").split("/")
        if not self.authorized():
            return self.answer(401, {"error": "unauthorized"})
        if parts[-2:] == ["v1", "capabilities"]:
            return self.answer(200, capabilities())
        if len(parts) >= 8 and parts[-8:-5] == ["v1", "image", "tile"]:
            z, x, y, when, layer_id = parts[-5:]
            moment = parse_time(when)
            if moment is None:
                return self.answer(400, b"Invalid date format: " + when.encode(), "text/plain")
            try:
                z, x, y, layer_id = int(z), int(x), int(y), int(layer_id)
            except ValueError:
                return self.answer(400, b"Invalid tile", "text/plain")
            if not 0 <= z <= 20 or not (0 <= x < 2 ** z and 0 <= y < 2 ** z):
                return self.answer(400, b"Invalid tile", "text/plain")
            return self.answer(200, tile(z, x, y, moment, layer_id), "image/png")
        self.answer(404, {"error": "not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8712)
    ThreadingHTTPServer(("localhost", parser.parse_args().port), Handler).serve_forever()
