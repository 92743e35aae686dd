#!/usr/bin/env python3
"""Stand-in for the servers that the velverel library (src/main/java/velverel) talks to.

A small replacement written from the client code, listening on this machine only:
    python3 stubs/netserver/server.py PORT DATA_DIR PROMOTIONS_JSON
statistics.php  issues uids, appends each posted log to DATA_DIR/stat<uid>.log and
                answers the seconds until the next submission is due;
downloadex.php  serves the files of DATA_DIR, raw (sz=0) or as an MGL0 package (sz=1)
                of the named file or of the files of the named folder, with the trailer;
promoteex.php   a plain stand-in for the promotion (ad) service: lists the entries of
                PROMOTIONS_JSON, read at each request.
A uid other than 0 that this server did not issue gets the invalidentry reply.
"""
import json, os, re, struct, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

INTERVAL = 86400  # seconds until the next statistics submission is due
port, data, promotions = int(sys.argv[1]), os.path.realpath(sys.argv[2]), sys.argv[3]
lock = threading.Lock()


def record(uid):
    return os.path.join(data, 'stat%d.log' % uid)


def known(q):
    # the uid sent if it is 0 (none yet) or one this server issued, else None
    try:
        uid = int(q['uid'][0])
    except (KeyError, ValueError):
        return None
    return uid if uid == 0 or os.path.exists(record(uid)) else None


def statistics(q):
    uid = known(q)
    if uid is None or 'dat' not in q:
        return b'*stat|invalidentry'
    with lock:
        if uid == 0:
            issued = [int(m.group(1)) for m in (re.match(r'stat(\d+)\.log$', n) for n in os.listdir(data)) if m]
            uid = max(issued + [0]) + 1
        with open(record(uid), 'a') as f:
            f.write(q['dat'][0] + '\n')
    return b'*stat|%d~%d' % (uid, INTERVAL)


def read(path):
    with open(path, 'rb') as f:
        return f.read()


def entry(path):
    name, body = os.path.basename(path).encode(), read(path)
    return struct.pack('<i', len(name)) + name + b'\0' + struct.pack('<i', len(body)) + body


def download(q):
    uid = known(q)
    path = os.path.realpath(os.path.join(data, q.get('f', [''])[0]))
    if uid is None or not path.startswith(data + os.sep) or not os.path.exists(path):
        return b'*d|invalidentry'
    if q.get('sz') == ['1']:
        files = [os.path.join(path, n) for n in sorted(os.listdir(path))] if os.path.isdir(path) else [path]
        files = [p for p in files if os.path.isfile(p)]
        if not files:
            return b'*d|invalidentry'
        body = b'MGL0' + struct.pack('<i', len(files)) + b''.join(entry(p) for p in files)
    elif os.path.isfile(path):
        body = read(path)
    else:
        return b'*d|invalidentry'
    return body + b'*d|%d|' % uid


def promote(q):
    uid = known(q)
    if uid is None:
        return b'*p|invalidentry'
    with open(promotions) as f:
        entries = json.load(f)
    reply = '*p|%d~%d~' % (uid, len(entries))
    for e in entries:
        reply += '*t^*txt^%s~%s~%s^*tmb^%s~%s^*avd^%s~%d~%d~%s^*shp^%s~%d~%d^^' % (
            e['title'], e['description'], e['link'], e['thumbnail'], '~'.join(e['images']),
            e['adText'], e['adId'], len(e['links']), '~'.join('%s~%d~%d' % tuple(l) for l in e['links']),
            e['shape'], e['shapeType'], e['shapeId'])
    return reply.encode('utf-8')


class Handler(BaseHTTPRequestHandler):
    def answer(self, q):
        job = {'/statistics.php': statistics, '/downloadex.php': download,
               '/promoteex.php': promote}.get(urlsplit(self.path).path)
        if job is None:
            return self.send_error(404)
        body = job(q)
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(parse_qs(urlsplit(self.path).query))

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.answer(parse_qs(self.rfile.read(length).decode('latin-1')))


print('velverel stand-in: http://127.0.0.1:%d/ data %s' % (port, data), flush=True)
ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
