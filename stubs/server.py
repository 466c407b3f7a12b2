#!/usr/bin/env python3
"""Stand-in for the music server: serves the /api/v1 calls the app's ApiClient makes, computed from
state kept in memory and the tracks in catalogue.json. Python 3 standard library only.

  python3 stubs/server.py --port 8080 --user admin:secret [--user bob:pw] [--download-seconds 2]
"""
import argparse, io, json, math, os, random, re, secrets, signal, struct, sys, threading, time, wave, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from collections import defaultdict
from itertools import count
from types import SimpleNamespace
from urllib.parse import parse_qs, unquote, urlsplit

INFO = {'defaultSource': 'deezer', 'deezerQuality': 1, 'loudnessEnabled': True,
        'loudnessTargetLufs': -14.0, 'clientLogRetentionDays': 14}
RATE = 8000
LOCK = threading.RLock()
TL = threading.local()
IDS = defaultdict(lambda: count(1))
CAT = {}  # (source, externalId) -> catalogue track
S = dict(users={}, tokens={}, devices=[], songs={}, keys={}, dls={}, moods={}, sessions={}, logs=[], failed=set())
CFG = SimpleNamespace(dl=2.0)
MOOD = dict(name=None, description=None, query=None, genres=[], source=None, collectionPercent=50,
            recommendationCount=10, recommendationRotationPlays=3, refreshHours=24)


class Err(Exception):
    pass  # (status, code, message)


def iso(t=None):
    return datetime.fromtimestamp(time.time() if t is None else t, timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')


def nid(prefix):
    return f'{prefix}{next(IDS[prefix])}'


def strip(o):
    if isinstance(o, dict):
        return {k: strip(v) for k, v in o.items() if v is not None and not k.startswith('_')}
    return [strip(v) for v in o] if isinstance(o, list) else o


def thumb(key):
    return f'http://{TL.host}/thumbs/{key[0]}/{key[1]}.png'


def track_out(key):
    t = CAT[key]
    return dict(source=key[0], externalId=key[1], title=t['title'], artist=t['artist'], album=t['album'],
                duration=t['duration'], thumbnail=thumb(key))


def song_out(sid):
    s = S['songs'][sid]
    return dict(s, thumbnail=thumb((s['source'], s['externalId'])))


def make_song(key):
    t, sid = CAT[key], nid('s')
    gain = round(INFO['loudnessTargetLufs'] - t['loudness'], 1) if INFO['loudnessEnabled'] else None
    S['songs'][sid] = dict(id=sid, source=key[0], externalId=key[1], title=t['title'], artist=t['artist'],
                           album=t['album'], duration=t['duration'], bitRate=RATE * 8 // 1000,
                           size=44 + RATE * t['duration'], suffix='wav', loudnessLufs=t['loudness'], gainDb=gain)
    S['keys'][key] = sid
    return sid


def start_dl(m, key):
    d = S['dls'].get(key)
    if not d or d['state'] == 'failed':
        S['dls'][key] = dict(source=key[0], externalId=key[1], state='queued', attempts=(d['attempts'] if d else 0) + 1,
                             error=None, songId=None, _t=time.time())
    if key not in m['_dl']:
        m['_dl'].append(key)


def tick():
    """Moves downloads on: queued for the first quarter of --download-seconds, then downloading, then done."""
    now = time.time()
    for key, d in S['dls'].items():
        if d['state'] not in ('queued', 'downloading'):
            continue
        if now - d['_t'] < CFG.dl:
            if now - d['_t'] >= CFG.dl / 4:
                d['state'] = 'downloading'
            continue
        if CAT[key].get('failFirstDownload') and key not in S['failed']:
            S['failed'].add(key)
            d.update(state='failed', error='Download failed: the source did not answer')
            for m in S['moods'].values():
                m['_want'].discard(key)
            continue
        sid = make_song(key)
        d.update(state='done', songId=sid)
        for m in S['moods'].values():
            r = m['_recs'].get(key)
            if key in m['_want'] or (r and r.get('add')):
                m['_want'].discard(key)
                put(m, sid)


def put(m, sid):
    """Puts a library song into the mood; a pick for the same track becomes its origin."""
    s = S['songs'][sid]
    r = m['_recs'].pop((s['source'], s['externalId']), None)
    if sid in m['_songs']:
        return False
    m['_songs'][sid] = ('recommendation' if r else 'manual', iso())
    return True


def rec_out(m, key):
    r, sid, d = m['_recs'][key], S['keys'].get(key), S['dls'].get(key)
    state = 'ready' if sid else 'failed' if d and d['state'] == 'failed' else 'downloading'
    return dict(track_out(key), state=state, song=song_out(sid) if sid else None, download=d,
                error=d['error'] if state == 'failed' else None, firstSeen=r['firstSeen'], lastSeen=r['lastSeen'],
                playCount=r['playCount'])


def mood_out(m):
    states = [rec_out(m, k)['state'] for k in m['_recs']]
    return dict(m, recommendationPercent=100 - m['collectionPercent'], songCount=len(m['_songs']),
                recommendationReady=states.count('ready'), recommendationDownloading=states.count('downloading'),
                recommendationFailed=states.count('failed'))


def detail(m):
    return dict(mood=mood_out(m), songs=[dict(song=song_out(sid), origin=o, addedAt=a) for sid, (o, a) in m['_songs'].items()],
                recommendations=[rec_out(m, k) for k in m['_recs']], downloads=[S['dls'][k] for k in m['_dl']])


def check(m):
    if not isinstance(m['name'], str) or not m['name'].strip():
        raise Err(400, 'invalid_name', 'The mood needs a name')
    if m['source'] not in ('deezer', 'youtube'):
        raise Err(400, 'invalid_source', 'source must be deezer or youtube')
    if not isinstance(m['genres'], list) or not all(isinstance(g, str) for g in m['genres']):
        raise Err(400, 'invalid_genres', 'genres must be a list of strings')
    for k in list(MOOD)[5:]:
        if not isinstance(m[k], int) or m[k] < 0 or (k == 'collectionPercent' and m[k] > 100):
            raise Err(400, 'invalid_' + k, f'{k} is out of range')
    m['name'] = m['name'].strip()


def matches(m, t):
    if t['source'] != m['source']:
        return False
    genres, words = {g.lower() for g in m['genres']}, (m['query'] or '').lower().split()
    text = ' '.join([t['title'], t['artist'], t['album']] + t['genres']).lower()
    return (not genres and not words) or bool(genres & {g.lower() for g in t['genres']}) or any(w in text for w in words)


def fill(m):
    """Adds fresh picks up to recommendationCount and starts their downloads; returns how many were added."""
    now, new = iso(), 0
    for key, t in CAT.items():
        if len(m['_recs']) >= m['recommendationCount']:
            break
        sid = S['keys'].get(key)
        if key in m['_recs'] or key in m['_excl'] or sid in m['_songs'] or not matches(m, t):
            continue
        m['_recs'][key] = dict(firstSeen=now, lastSeen=now, playCount=0)
        if not sid:
            start_dl(m, key)
        new += 1
    m['lastDiscoveryAt'] = now
    m['lastError'] = None if m['_recs'] or not m['recommendationCount'] else f"No {m['source']} tracks match this mood"
    return new


def mix(m, n, skip=()):
    """Up to n distinct songs of the mood and its ready picks, taking mood songs collectionPercent of the time."""
    a = [s for s in m['_songs'] if s not in skip]
    b = [S['keys'][k] for k in m['_recs'] if k in S['keys'] and S['keys'][k] not in skip]
    random.shuffle(a), random.shuffle(b)
    out = []
    while len(out) < n and (a or b):
        out.append((a if a and (not b or random.random() * 100 < m['collectionPercent']) else b).pop())
    return out


def by_url(url):
    u = urlsplit(url.strip())
    host = u.netloc.lower()
    src = 'youtube' if 'youtu' in host else 'deezer' if 'deezer' in host else None
    if not src:
        raise Err(400, 'unsupported_url', 'Only Deezer and YouTube links are supported')
    tokens = set(re.findall(r'[\w-]+', u.path + ' ' + u.query))
    key = next((k for k in CAT if k[0] == src and k[1] in tokens), None)
    if not key:
        raise Err(404, 'track_not_found', 'No track matches this link')
    return key


def png(key, n):
    v = zlib.crc32(key.encode())
    rgb = bytes([48 + v % 200, 48 + (v >> 8) % 200, 48 + (v >> 16) % 200])
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', n, n, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + rgb * n) * n)) + chunk(b'IEND', b''))


def wav(s):
    f = 220 + zlib.crc32(s['externalId'].encode()) % 440  # whole cycles per second, so seconds repeat seamlessly
    second = bytes(int(128 + 50 * math.sin(2 * math.pi * f * i / RATE)) for i in range(RATE))
    buf = io.BytesIO()
    with wave.open(buf, 'wb') as w:
        w.setnchannels(1), w.setsampwidth(1), w.setframerate(RATE)
        w.writeframes(second * s['duration'])
    return buf.getvalue()


ROUTES = []


def api(method, pattern, public=False, prefix='/api/v1/'):
    def reg(f):
        ROUTES.append((method, re.compile(prefix + pattern + '$'), f, public))
        return f
    return reg


def auth(c):
    h = c.h.get('Authorization', '')
    tok = h[7:].strip() if h.startswith('Bearer ') else c.q.get('token')
    t = S['tokens'].get(tok)
    if not t or t['exp'] < time.time() or t['user'] not in S['users']:
        raise Err(401, 'unauthorized', 'Sign in again: the token is missing, unknown or expired')
    t['device']['lastSeen'] = iso()
    c.user, c.token = t['user'], tok


def mood_of(c, mid):
    m = S['moods'].get(mid)
    if not m or m['_owner'] != c.user:
        raise Err(404, 'mood_not_found', f'No mood {mid}')
    return m


def session_of(c, sid, open_only=True):
    s = S['sessions'].get(sid)
    if not s or s['_owner'] != c.user:
        raise Err(404, 'session_not_found', f'No session {sid}')
    if open_only and s['closedAt']:
        raise Err(409, 'session_closed', 'The session is closed')
    return s


def num(v, name):
    try:
        return int(v)
    except (TypeError, ValueError):
        raise Err(400, 'invalid_' + name, f'{name} must be a number')


@api('POST', 'auth/login', public=True)
def login(c):
    name, pw = c.b.get('username'), c.b.get('password')
    if not isinstance(name, str) or not isinstance(pw, str):
        raise Err(400, 'bad_request', 'username and password are required')
    u = S['users'].get(name.strip())
    if not u or u['password'] != pw:
        raise Err(401, 'invalid_credentials', 'Wrong user name or password')
    dn, pf = str(c.b.get('deviceName') or 'Unknown device'), str(c.b.get('platform') or 'unknown')
    dev = next((d for d in S['devices'] if d['_user'] == u['name'] and d['name'] == dn and d['platform'] == pf), None)
    if not dev:
        dev = dict(id=nid('d'), name=dn, platform=pf, createdAt=iso(), _user=u['name'])
        S['devices'].append(dev)
    dev['lastSeen'] = iso()
    tok, exp = secrets.token_urlsafe(24), time.time() + 30 * 86400
    S['tokens'][tok] = dict(user=u['name'], device=dev, exp=exp)
    return {'token': tok, 'expiresAt': iso(exp), 'user': {'name': u['name'], 'admin': u['admin']}}


@api('POST', 'auth/logout')
def logout(c):
    S['tokens'].pop(c.token, None)


@api('GET', 'auth/devices')
def devices(c):
    return [d for d in S['devices'] if d['_user'] == c.user]


@api('GET', 'me')
def me(c):
    return {'name': c.user, 'admin': S['users'][c.user]['admin']}


@api('GET', 'info')
def info(c):
    return INFO


@api('GET', 'moods')
def moods(c):
    return {'moods': [mood_out(m) for m in S['moods'].values() if m['_owner'] == c.user]}


@api('POST', 'moods')
def create_mood(c):
    now = iso()
    m = dict(id=None, **{k: v if c.b.get(k) is None else c.b[k] for k, v in MOOD.items()}, lastDiscoveryAt=None,
             createdAt=now, changedAt=now, lastError=None, _owner=c.user, _songs={}, _recs={}, _want=set(), _dl=[], _excl=set())
    m['source'] = m['source'] or INFO['defaultSource']
    check(m)
    m['id'] = nid('m')
    S['moods'][m['id']] = m
    return 201, detail(m)


@api('GET', 'moods/([^/]+)')
def get_mood(c, mid):
    return detail(mood_of(c, mid))


@api('PATCH', 'moods/([^/]+)')
def update_mood(c, mid):
    m = mood_of(c, mid)
    n = dict(m)
    n.update({k: c.b[k] for k in MOOD if c.b.get(k) is not None})
    if c.b.get('clearDescription'):
        n['description'] = None
    if c.b.get('clearQuery'):
        n['query'] = None
    check(n)
    n['changedAt'] = iso()
    m.update(n)
    return detail(m)


@api('DELETE', 'moods/([^/]+)')
def delete_mood(c, mid):
    del S['moods'][mood_of(c, mid)['id']]


@api('POST', 'moods/([^/]+)/songs')
def add_song(c, mid):
    m, b = mood_of(c, mid), c.b
    if b.get('songId'):
        s = S['songs'].get(b['songId'])
        if not s:
            raise Err(404, 'song_not_found', f"No song {b['songId']}")
        key = (s['source'], s['externalId'])
    elif b.get('source') and b.get('externalId'):
        key = (b['source'], str(b['externalId']))
        if key not in CAT:
            raise Err(404, 'track_not_found', f'No {key[0]} track {key[1]}')
    elif b.get('url'):
        key = by_url(b['url'])
    else:
        raise Err(400, 'bad_request', 'Send songId, source and externalId, or url')
    sid = S['keys'].get(key)
    if sid:
        added = put(m, sid)
        return {'detail': detail(m), 'added': added, 'downloading': False}
    start_dl(m, key)
    m['_want'].add(key)
    return {'detail': detail(m), 'added': False, 'downloading': True}


@api('DELETE', 'moods/([^/]+)/songs/([^/]+)')
def remove_song(c, mid, sid):
    if mood_of(c, mid)['_songs'].pop(sid, None) is None:
        raise Err(404, 'song_not_in_mood', f'Song {sid} is not in this mood')


@api('GET', 'moods/([^/]+)/recommendations')
def recommendations(c, mid):
    return {'recommendations': detail(mood_of(c, mid))['recommendations']}


@api('POST', 'moods/([^/]+)/recommendations/refresh')
def refresh(c, mid):
    m, now = mood_of(c, mid), iso()
    for k in [k for k, r in m['_recs'].items() if not r.get('add') and not matches(m, CAT[k])]:
        del m['_recs'][k]
    for r in m['_recs'].values():
        r['lastSeen'] = now
    fill(m)
    return detail(m)


@api('POST', 'moods/([^/]+)/recommendations/rotate')
def rotate(c, mid):
    m = mood_of(c, mid)
    old = [k for k, r in m['_recs'].items() if r['playCount'] >= m['recommendationRotationPlays'] and not r.get('add')]
    for k in old:
        del m['_recs'][k]
        m['_excl'].add(k)
    active = fill(m)
    return {'detail': detail(m), 'rotated': len(old), 'active': active}


@api('POST', 'moods/([^/]+)/recommendations/([^/]+)/(add|reject|retry)')
def decide(c, mid, ext, action):
    m = mood_of(c, mid)
    key = next((k for k in m['_recs'] if k[1] == ext), None)
    if not key:
        raise Err(404, 'recommendation_not_found', f'No recommendation {ext} in this mood')
    rec = rec_out(m, key)
    if action == 'retry':
        if rec['state'] != 'failed':
            raise Err(409, 'not_failed', 'Only a failed download can be retried')
        start_dl(m, key)
        return detail(m)
    if action == 'reject':
        del m['_recs'][key]
        m['_excl'].add(key)
        rec['state'] = 'rejected'
    elif rec['state'] == 'failed':
        raise Err(409, 'download_failed', 'The download failed; retry it first')
    elif key in S['keys']:
        put(m, S['keys'][key])
        rec['state'] = 'added'
    else:
        m['_recs'][key]['add'] = True
    return {'detail': detail(m), 'recommendation': rec}


@api('POST', 'logs')
def logs(c):
    entries = c.b.get('entries')
    if not isinstance(entries, list):
        raise Err(400, 'bad_request', 'entries must be a list')
    S['logs'].append(dict(c.b, user=c.user, receivedAt=iso()))
    return {'accepted': len(entries)}


@api('GET', 'search')
def search(c):
    words, limit = c.q.get('q', '').lower().split(), num(c.q.get('limit', 10), 'limit')
    m = S['moods'].get(c.q.get('moodId', ''))
    src = c.q.get('source') or (m['source'] if m and m['_owner'] == c.user else INFO['defaultSource'])
    hits = [k for k, t in CAT.items() if k[0] == src and words
            and all(w in f"{t['title']} {t['artist']} {t['album']}".lower() for w in words)]
    return {'results': [dict(track_out(k), songId=S['keys'].get(k)) for k in hits[:max(limit, 0)]]}


@api('POST', 'moods/([^/]+)/sessions')
def start_session(c, mid):
    m = mood_of(c, mid)
    queue = mix(m, num(c.b.get('limit', 12), 'limit'))
    if not queue:
        raise Err(409, 'mood_empty', 'Add at least one song before playing this mood')
    s = dict(id=nid('x'), moodId=m['id'], moodName=m['name'], startedAt=iso(), closedAt=None,
             _owner=c.user, _served=list(queue), _unplayed=set(queue), _events=0)
    S['sessions'][s['id']] = s
    return 201, dict(s, queue=[song_out(i) for i in queue])


@api('POST', 'sessions/([^/]+)/next')
def next_tracks(c, sid):
    s = session_of(c, sid)
    m, n, skip = mood_of(c, s['moodId']), num(c.b.get('limit', 12), 'limit'), set(c.b.get('excludeSongIds') or [])
    songs = mix(m, n, skip | set(s['_served']))
    # everything served once: start over, only with songs not served since the last serving of a song reported 'started'
    songs += mix(m, n - len(songs), skip | set(songs) | s['_unplayed'])
    s['_served'] += songs
    s['_unplayed'] |= set(songs)
    return {'songs': [song_out(i) for i in songs]}


@api('POST', 'sessions/([^/]+)/events')
def events(c, sid):
    s, evs = session_of(c, sid), c.b.get('events')
    if not isinstance(evs, list):
        raise Err(400, 'bad_request', 'events must be a list')
    m = S['moods'].get(s['moodId'])
    for e in evs:
        song = S['songs'].get(e.get('songId'))
        if e.get('type') == 'started' and e.get('songId') in s['_served']:
            at = len(s['_served']) - s['_served'][::-1].index(e.get('songId'))
            s['_unplayed'] &= set(s['_served'][at:])
        r = m and song and e.get('type') == 'started' and m['_recs'].get((song['source'], song['externalId']))
        if r:
            r['playCount'] += 1
    s['_events'] += len(evs)
    return {'accepted': len(evs)}


@api('POST', 'sessions/([^/]+)/add-to-mood')
def add_to_mood(c, sid):
    s = session_of(c, sid)
    song = S['songs'].get(c.b.get('songId'))
    if not song:
        raise Err(404, 'song_not_found', f"No song {c.b.get('songId')}")
    m = mood_of(c, c.b.get('moodId') or s['moodId'])
    added = put(m, song['id'])
    return {'mood': mood_out(m), 'added': added}


@api('DELETE', 'sessions/([^/]+)')
def close_session(c, sid):
    s = session_of(c, sid, open_only=False)
    s['closedAt'] = s['closedAt'] or iso()


def song_of(sid):
    if sid not in S['songs']:
        raise Err(404, 'song_not_found', f'No song {sid}')
    return S['songs'][sid]


@api('GET', 'songs/([^/]+)/stream')
def stream(c, sid):
    s = song_of(sid)
    extra = {'Content-Disposition': f'attachment; filename="{sid}.wav"'} if c.q.get('download') == 'true' else {}
    return 200, wav(s), 'audio/wav', extra


@api('GET', 'songs/([^/]+)/cover')
def cover(c, sid):
    s = song_of(sid)
    return 200, png(s['source'] + s['externalId'], min(max(num(c.q.get('size', 320), 'size'), 1), 1024)), 'image/png', {}


@api('GET', r'thumbs/([^/]+)/([^/]+)\.png', public=True, prefix='/')
def thumbnail(c, source, ext):
    if (source, ext) not in CAT:
        raise Err(404, 'track_not_found', 'No such track')
    return 200, png(source + ext, 120), 'image/png', {}


def route(method, path, q, raw, headers):
    tick()
    known = False
    for mth, rx, f, public in ROUTES:
        mt = rx.match(path)
        if not mt:
            continue
        if mth != method:
            known = True
            continue
        c = SimpleNamespace(q=q, h=headers, user=None, token=None, b={})
        if not public:
            auth(c)
        if raw.strip():
            try:
                c.b = json.loads(raw)
            except ValueError:
                raise Err(400, 'bad_request', 'The body is not JSON')
            if not isinstance(c.b, dict):
                raise Err(400, 'bad_request', 'The body must be a JSON object')
        return f(c, *map(unquote, mt.groups()))
    raise Err(405, 'method_not_allowed', f'{method} is not allowed here') if known else Err(404, 'not_found', f'No route {path}')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def serve(self):
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ctype, extra, binary = 'application/json', {}, False
        try:
            with LOCK:
                TL.host = self.headers.get('Host') or '%s:%s' % self.server.server_address[:2]
                r = route(self.command, u.path, q, raw, self.headers)
                r = r if isinstance(r, tuple) else (200 if r is not None else 204, r)
                status, body = r[0], r[1]
                if len(r) > 2:
                    ctype, extra, binary = r[2], r[3], True
                elif body is not None:
                    body = json.dumps(strip(body)).encode()
        except Err as e:
            status, body = e.args[0], json.dumps({'error': {'code': e.args[1], 'message': e.args[2]}}).encode()
        except Exception as e:
            status, body = 500, json.dumps({'error': {'code': 'internal', 'message': repr(e)}}).encode()
        if binary and status == 200:
            extra['Accept-Ranges'] = 'bytes'
            rg = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range', ''))
            if rg and (rg[1] or rg[2]):
                size = len(body)
                a, b = (int(rg[1]), int(rg[2] or size - 1)) if rg[1] else (max(size - int(rg[2]), 0), size - 1)
                if a >= size:
                    status, body, extra['Content-Range'] = 416, b'', f'bytes */{size}'
                else:
                    b = min(b, size - 1)
                    status, body, extra['Content-Range'] = 206, body[a:b + 1], f'bytes {a}-{b}/{size}'
        self.send_response(status)
        self.send_header('X-Request-Id', secrets.token_hex(8))
        for k, v in extra.items():
            self.send_header(k, v)
        if body is not None:
            self.send_header('Content-Type', ctype if status < 400 else 'application/json')
        self.send_header('Content-Length', str(len(body or b'')))
        self.end_headers()
        if body:
            self.wfile.write(body)

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = serve


def main():
    p = argparse.ArgumentParser(description='Stand-in for the music server (/api/v1), state in memory.')
    p.add_argument('--port', type=int, default=8080, help='0 picks a free port')
    p.add_argument('--user', action='append', default=[], metavar='NAME:PASSWORD', help='repeatable; the first is admin')
    p.add_argument('--download-seconds', type=float, default=2.0, help='how long a download takes')
    p.add_argument('--catalogue', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json'))
    a = p.parse_args()
    for i, spec in enumerate(a.user or ['admin:admin']):
        name, sep, pw = spec.partition(':')
        if not sep or not name:
            p.error(f'--user wants NAME:PASSWORD, got {spec!r}')
        S['users'].setdefault(name, dict(name=name, password=pw, admin=i == 0))
    with open(a.catalogue, encoding='utf-8') as f:
        CAT.update(((t['source'], str(t['externalId'])), t) for t in json.load(f))
    CFG.dl = a.download_seconds
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.daemon_threads = True
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: sys.exit(0))
    print(f'music server stand-in listening on http://127.0.0.1:{srv.server_address[1]} (port {srv.server_address[1]})', flush=True)
    try:
        srv.serve_forever()
    except SystemExit:
        pass
    finally:
        srv.server_close()


if __name__ == '__main__':
    main()
