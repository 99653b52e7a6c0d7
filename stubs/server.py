"""A stand-in for the site's JSON API, for testing the app.

Replies come from data.json and in-memory state. Its PayPal part is a billing stand-in: no
money moves, and only the test-only /test/approve?id=ORDER marks an order paid (/test/state
dumps the state). Endpoints match by path ending, so any base path works.

Run: python3 stubs/server.py [--port N] [--data PATH] [--no-mobile-api]
  --port N         port on 127.0.0.1; 0 (default) picks a free one; prints "PORT <n>"
  --data PATH      data file (default: data.json beside this script)
  --no-mobile-api  /api/mobile.php answers 404 "File not found."
"""
import argparse, calendar, collections, datetime, io, itertools, json, math, os, secrets, struct
import threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROUTES = {  # path ending -> api_ function ("_": add the action)
    "/api/mobile.php": "mobile_", "/api/me.php": "me", "/api/songs.php": "songs_",
    "/api/playlists.php": "playlists_", "/api/favorites.php": "favorites_", "/login.php": "login",
    "/stream.php": "stream", "/cover.php": "cover", "/test/approve": "approve", "/test/state": "state"}
USERS, SONGS, PLANS = {}, {}, {}  # from the data file
SESSIONS, TOKENS = {}, {}  # SID cookie -> {"csrf", "uid"}; mobile token -> user id
PLAYS, STREAMS, LIKES = [], [], collections.defaultdict(set)  # song id -> set of who()
PLAYLISTS, ORDERS = {}, {}  # user id -> [playlist]; order id -> order
NEXT_ID, LOCK, NO_MOBILE = itertools.count(1), threading.Lock(), False

class Fail(Exception):
    """Error reply: Fail(http_code, message)."""

class Handler(BaseHTTPRequestHandler):
    """Reads q (query), b (body), sid (cookie), then calls api_<name>(h)."""

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.url = url = urlsplit(self.path)
        self.q = first(parse_qs(url.query))
        try:  # a JSON or a form body
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
            self.b = json.loads(raw) if raw.strip()[:1] == "{" else first(parse_qs(raw))
        except ValueError:
            self.b = {}
        cookies = dict(c.strip().partition("=")[::2] for c in self.headers.get("Cookie", "").split(";"))
        self.sid, self.cookie = cookies.get("SID"), None
        name = next((n for end, n in ROUTES.items() if url.path.endswith(end)), "")
        if name == "mobile_" and NO_MOBILE:  # like a site without the phone API
            return self.send(404, b"File not found.", "text/plain")
        if name.endswith("_"):
            name += str(self.q.get("action"))
        code, fn = 200, globals().get("api_" + name)
        try:
            with LOCK:
                if not fn:
                    raise Fail(404, "Unknown endpoint.")
                out = fn(self)
        except Fail as e:
            code, out = e.args[0], {"ok": False, "error": e.args[1]}
        except Exception as e:
            code, out = 500, {"ok": False, "error": repr(e)}
        if isinstance(out, dict):
            out = json.dumps(out).encode(), "application/json"
        self.send(code, *out)

    do_POST = do_GET

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if self.cookie:
            self.send_header("Set-Cookie", self.cookie)
        self.end_headers()
        try:
            self.wfile.write(body)
        except ConnectionError:  # the player may close a stream early
            pass

def first(qs):
    return {k: v[0] for k, v in qs.items()}

def param(h, k):
    """A query parameter, else a body field."""
    return h.q[k] if k in h.q else h.b.get(k)

def num(v):
    return int(v) if str(v).isdigit() else None

def user(h, need=False):
    """The signed-in user: by Bearer token, token param or session cookie."""
    auth = h.headers.get("Authorization", "")
    tok = auth[7:].strip() if auth.startswith("Bearer ") else param(h, "token")
    uid = TOKENS.get(tok) if isinstance(tok, str) else None
    u = USERS.get(uid or SESSIONS.get(h.sid, {}).get("uid"))
    if need and not u:
        raise Fail(401, "Sign in first.")
    return u

def who(h):
    """Owner of plays and likes: "user:EMAIL", else "guest:KEY" (the app's key may be blank)."""
    u = user(h)
    return "user:" + u["email"] if u else "guest:%s" % (h.headers.get("X-Guest-Key") or param(h, "guest_key") or "")

def song(h, k="id"):
    s = SONGS.get(num(param(h, k)))
    if not s:
        raise Fail(404, "Unknown song.")
    return s

def songs(h, ids):
    return [dict(SONGS[i], audio_url="stream.php?id=%d" % i, cover_url="cover.php?id=%d" % i,
                 kind="song", liked=who(h) in LIKES[i], like_count=len(LIKES[i]))
            for i in ids if i in SONGS]

def active_until(u):
    """The expiry date of a running plan, else None."""
    end = u and u.get("plan") and u.get("expires") and datetime.date.fromisoformat(u["expires"])
    return end if end and end >= datetime.date.today() else None

def me_json(u):
    plan = PLANS.get(u["plan"]) if active_until(u) else None
    limit = plan["daily_download_limit"] if plan else 0
    me = {"guest": u is None, "premium": plan is not None, "plan": plan and plan["key"],
          "subscription_expires_at": u and u.get("expires") or "", "downloads_left": limit,
          "daily_download_limit": limit, "plans": list(PLANS.values()),
          "donations_visible": True, "paypal_ready": True}
    if u:
        me["user"] = {"name": u["name"], "email": u["email"], "verified": bool(u.get("verified"))}
    return me

def token_for(u):
    tok = next((t for t, uid in TOKENS.items() if uid == u["id"]), None) or secrets.token_hex(20)
    TOKENS[tok] = u["id"]
    return tok

def check_login(body):
    email = str(body.get("email") or "").strip().lower()
    u = next((u for u in USERS.values() if u["email"].lower() == email), None)
    if u and u.get("google"):
        raise Fail(401, "This account uses Google sign-in.")
    if not u or not u.get("password") or u["password"] != body.get("password"):
        raise Fail(401, "Wrong email or password.")
    return u

def discover(h):
    ids, plays = sorted(SONGS), [p["song_id"] for p in PLAYS]
    hot = sorted(ids, key=lambda i: (-plays.count(i), -len(LIKES[i]), i))
    firsts = {SONGS[i]["artist"]: i for i in ids[::-1]}  # artist -> first song id
    return {"trending": songs(h, hot[:8]), "newest": songs(h, ids[::-1][:8]),
            "artists": [{"name": a, "cover_url": "cover.php?id=%d" % i, "song_id": i}
                        for a, i in reversed(firsts.items())]}

def recent_ids(h):
    by = who(h)
    return list(dict.fromkeys(p["song_id"] for p in reversed(PLAYS) if p["by"] == by))

def playlist(h):
    u, pid = user(h, True), num(param(h, "id"))
    p = next((p for p in PLAYLISTS.get(u["id"], []) if p["id"] == pid), None)
    if not p:
        raise Fail(404, "Playlist not found.")
    return p

def playlist_json(h, p):
    return {"id": p["id"], "name": p["name"], "songs": songs(h, p["song_ids"])}

def api_me(h):
    sess = SESSIONS.get(h.sid)
    if not sess:
        h.sid = secrets.token_hex(16)
        sess = SESSIONS[h.sid] = {"csrf": secrets.token_hex(16), "uid": None}
        h.cookie = "SID=%s; Path=/" % h.sid
    u = user(h)
    me = dict(me_json(u), csrf=sess["csrf"])
    if u and h.q.get("mobile_token") == "1":
        me["token"] = token_for(u)
    return me

def api_login(h):  # the website form: csrf, email, password
    sess = SESSIONS.get(h.sid)
    if not sess or (h.b.get("csrf") or h.headers.get("X-CSRF")) != sess["csrf"]:
        raise Fail(403, "Bad or missing csrf.")
    sess["uid"] = check_login(h.b)["id"]
    return {"ok": True}

def api_mobile_login(h):
    u = check_login(h.b)
    return {"ok": True, "token": token_for(u), "me": me_json(u)}

def api_mobile_home(h):
    return dict(discover(h), me=me_json(user(h)), recent=songs(h, recent_ids(h)[:12]))

# ---- billing stand-in ----

def api_mobile_donate_start(h):
    u, plan = user(h, True), PLANS.get(str(param(h, "plan")))
    if not plan:
        raise Fail(400, "Unknown plan.")
    oid = secrets.token_hex(8).upper()
    ORDERS[oid] = {"id": oid, "user": u["email"], "plan": plan["key"], "paid": False, "captured": False}
    base = "http://%s%s" % (h.headers.get("Host"), h.url.path.rsplit("/api/", 1)[0])
    return {"ok": True, "id": oid, "approve_url": base + "/checkout?token=" + oid}

def api_mobile_donate_capture(h):
    u, o = user(h, True), ORDERS.get(str(param(h, "order_id")))
    if not o or o["user"] != u["email"]:
        raise Fail(404, "Order not found.")
    if o["captured"]:
        raise Fail(409, "Order already captured.")
    if not o["paid"]:
        raise Fail(402, "Payment not approved yet.")
    plan, d = PLANS[o["plan"]], active_until(u) or datetime.date.today()
    y, m = divmod(d.year * 12 + d.month + plan["duration_months"] - 1, 12)  # d + months
    d = d.replace(year=y, month=m + 1, day=min(d.day, calendar.monthrange(y, m + 1)[1]))
    u["plan"], u["expires"], o["captured"] = plan["key"], d.isoformat(), True
    return {"ok": True, "me": me_json(u)}

api_songs_discover = discover

def api_songs_recent(h):
    return {"song_ids": recent_ids(h)}

def api_songs_batch(h):
    return {"songs": songs(h, [num(x) for x in str(h.q.get("ids")).split(",")])}

def api_songs_list(h):
    cat, artist, title = (h.q.get(k, "").strip().lower() for k in ("category", "artist", "title"))
    hits = [i for i, s in sorted(SONGS.items()) if artist in s["artist"].lower()
            and title in s["title"].lower() and cat in ("", s["category"].lower())]
    return {"songs": songs(h, hits[:num(h.q.get("per_page")) or 30]),
            "filters": {"categories": sorted({s["category"] for s in SONGS.values()})}}

def api_songs_play(h):
    PLAYS.append({"song_id": song(h)["id"], "by": who(h)})
    return {"ok": True}

def api_stream(h):  # 30 s of 8 kHz mono 16-bit tone, a semitone up per song id
    s = song(h)
    STREAMS.append({"song_id": s["id"], "token": h.q.get("token"), "cookie": h.headers.get("Cookie")})
    hz, buf = 220 * 2 ** (s["id"] % 24 / 12), io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setparams((1, 2, 8000, 0, "NONE", ""))
        w.writeframes(struct.pack("<240000h", *(int(8000 * math.sin(2 * math.pi * hz * t / 8000))
                                                for t in range(240000))))
    return buf.getvalue(), "audio/wav"

def api_cover(h):  # one square, its colour from the song id
    color = "#%06x" % (song(h)["id"] * 2654435761 % 0xFFFFFF)
    return ('<svg xmlns="http://www.w3.org/2000/svg" width="300" height="300">'
            '<rect width="300" height="300" fill="%s"/></svg>' % color).encode(), "image/svg+xml"

def api_playlists_list(h):
    u = user(h)
    return {"playlists": [playlist_json(h, p) for p in PLAYLISTS.get(u and u["id"], [])]}

def api_playlists_create(h):
    u, name = user(h, True), str(param(h, "name") or "").strip()
    p = {"id": next(NEXT_ID), "name": name or "Untitled", "song_ids": []}
    PLAYLISTS.setdefault(u["id"], []).append(p)
    return {"ok": True, "playlist": playlist_json(h, p)}

def api_playlists_add(h):
    p, s = playlist(h), song(h, "song_id")
    if s["id"] not in p["song_ids"]:
        p["song_ids"].append(s["id"])
    return {"ok": True}

def api_playlists_save(h):
    p, ids = playlist(h), param(h, "song_ids")
    if not isinstance(ids, list) or not all(type(i) is int and i in SONGS for i in ids):
        raise Fail(400, "Bad song_ids.")
    p["song_ids"] = list(dict.fromkeys(ids))
    return {"ok": True}

def api_favorites_toggle(h):
    by, fans = who(h), LIKES[song(h)["id"]]
    fans ^= {by}
    return {"ok": True, "liked": by in fans, "like_count": len(fans)}

# ---- test only ----

def api_approve(h):
    o = ORDERS.get(str(param(h, "id")))
    if not o:
        raise Fail(404, "Order not found.")
    o["paid"] = True
    return {"ok": True, "order": o}

def api_state(h):
    return {"plays": PLAYS, "streams": STREAMS, "orders": list(ORDERS.values()),
            "likes": {str(i): sorted(v) for i, v in LIKES.items() if v},
            "playlists": {USERS[uid]["email"]: v for uid, v in PLAYLISTS.items()}}

def main():
    global NO_MOBILE
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "data.json"))
    ap.add_argument("--no-mobile-api", action="store_true")
    args = ap.parse_args()
    NO_MOBILE = args.no_mobile_api
    data = json.load(open(args.data, encoding="utf-8"))
    USERS.update((u["id"], u) for u in data["users"])
    SONGS.update((s["id"], s) for s in data["songs"])
    PLANS.update((p["key"], p) for p in data["plans"])
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()

if __name__ == "__main__":
    main()
