#!/usr/bin/env python3
"""Stand-in for the servers the app talks to (availability, playlist, middleware, EPG, icons,
update), none of which can be had here. Python 3 standard library only.

A run points the JVM's http.proxyHost/http.proxyPort here, so the app's own addresses stay as they
are: requests come proxied (absolute URL in the request line) or direct, and are answered by path.

    python3 stubs/server.py [port] [--unavailable] [--epg-ttl SECONDS]
                            [--update-version CODE --update-apk FILE]

Port 0 takes a free port; the port in use is printed on the first line.
"""
import argparse
import hashlib
import json
import os
import sqlite3
import struct
import tempfile
import time
import zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def solid_png(rgb, size=48):
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    header = struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def epg_database(titles, ttl_seconds):
    """An SQLite file with settings(n, v) and epg(c, t, s, e), from today's local midnight over two days."""
    with open(os.path.join(HERE, 'schedule.json'), encoding='utf-8') as f:
        schedule = json.load(f)
    midnight = datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)
    start, end = int(midnight.timestamp()), int((midnight + timedelta(days=2)).timestamp())
    fd, path = tempfile.mkstemp(suffix='.db')
    os.close(fd)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE settings (n TEXT, v INTEGER)')
    db.execute('CREATE TABLE epg (c TEXT, t TEXT, s INTEGER, e INTEGER)')
    db.execute('INSERT INTO settings VALUES (?, ?)', ('epg_ttl', int(time.time()) + ttl_seconds))
    for title in titles:
        programmes = schedule.get(title)
        s = start
        while programmes and s < end:
            for name, minutes in programmes:
                db.execute('INSERT INTO epg VALUES (?, ?, ?, ?)', (title, name, s, s + minutes * 60))
                s += minutes * 60
    db.commit()
    db.close()
    with open(path, 'rb') as f:
        data = f.read()
    os.remove(path)
    return data


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, kind='text/plain', status=200):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        path, own = url.path, 'http://127.0.0.1:%d' % self.server.server_port
        options = self.server.options
        if path == '/freetv/available/':
            self.reply('unavailable' if options.unavailable else own + '/playlist.m3u')
        elif path == '/playlist.m3u':
            with open(os.path.join(HERE, 'playlist.m3u'), 'rb') as f:
                self.reply(f.read(), 'audio/x-mpegurl')
        elif path == '/stalker_portal/server/load.php':
            cmd = parse_qs(url.query).get('cmd', [''])[0]
            self.reply(json.dumps({'js': {'cmd': 'ffrt %s/live/%s.ts' % (own, cmd)}}), 'application/json')
        elif path.startswith('/stb/1/iptv/img/'):
            title = unquote(path[len('/stb/1/iptv/img/'):].split('/')[0])
            self.reply(solid_png(hashlib.md5(title.encode('utf-8')).digest()[:3]), 'image/png')
        elif path == '/web/1/update/version.txt':
            if options.update_apk:
                self.reply('%d\n%s/web/1/update/update.apk\n' % (options.update_version, own))
            else:
                self.reply('0\n')
        elif path == '/web/1/update/update.apk' and options.update_apk:
            with open(options.update_apk, 'rb') as f:
                self.reply(f.read(), 'application/vnd.android.package-archive')
        else:
            self.reply('not found', status=404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if urlsplit(self.path).path == '/web/1/epg/getEPG2.php':
            titles = json.loads(body.decode('utf-8'))
            self.reply(epg_database(titles, self.server.options.epg_ttl), 'application/octet-stream')
        else:
            self.reply('not found', status=404)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the servers the app talks to.')
    parser.add_argument('port', nargs='?', type=int, default=8080)
    parser.add_argument('--unavailable', action='store_true',
                        help='answer the availability check with no playlist address')
    parser.add_argument('--epg-ttl', type=int, default=3600, help='EPG lifetime in seconds')
    parser.add_argument('--update-version', type=int, default=2, help='the newest versionCode offered')
    parser.add_argument('--update-apk', help='the APK file offered as the update')
    options = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    server.options = options
    print(server.server_port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
