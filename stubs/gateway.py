#!/usr/bin/env python3
"""Stand-in for the browser vendor's gateway, which can't be had.

A small HTTP server on loopback that answers the browser's gateway requests from the request
itself: GET or POST /gateway?url=URL, where URL is a "t:"/"u:"/"http://command/" address, the start
site "start.example", or empty for a command whose fields (command=...) come urlencoded in the body
or the query; GET /search?q=WORDS is the browser's default search.
Pages are plain HTML of the subset the browser reads. State lives in memory while it runs.

Start: python3 stubs/gateway.py [port]   (default 8089; the browser's setting Config.serverHosts,
or the JAD property "gateway", names host:port).
"""
import http.server
import struct
import sys
import urllib.parse
import urllib.request
from html import escape

VERSION = "9.1.0.300"          # the version the update check reports
favourites = {}                # session id -> [(title, url)]
disk = []                      # what saveto / uclx / download handed over: (command, fields)
feedback = []                  # feedback texts
statistics = []                # usage reports: fields of each
last_session = [0]


def page(title, body):
    return ("<html><head><title>%s</title></head><body>%s</body></html>" % (escape(title), body)).encode("utf-8")


def link(href, text):
    return '<a href="%s">%s</a>' % (escape(href), escape(text))


def image_size(data):
    """Width and height from a PNG, GIF or JPEG header, else None."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack(">II", data[16:24])
    if data[:3] == b"GIF":
        return struct.unpack("<HH", data[6:10])
    i = 2
    while data[:2] == b"\xff\xd8" and i + 9 < len(data):
        marker, size = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xc0 <= marker <= 0xcf and marker not in (0xc4, 0xc8, 0xcc):
            h, w = struct.unpack(">HH", data[i + 5:i + 9])
            return w, h
        i += 2 + size
    return None


def read_utf_pairs(raw):
    """The label/link pairs of client_data: DataOutputStream.writeUTF strings, one byte a char."""
    b = bytes(ord(c) & 0xff for c in raw)
    out, i = [], 0
    while i + 2 <= len(b):
        n = struct.unpack(">H", b[i:i + 2])[0]
        out.append(b[i + 2:i + 2 + n].decode("utf-8", "replace"))
        i += 2 + n
    return list(zip(out[0::2], out[1::2]))


class Gateway(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(b"")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def answer(self, body):
        query = urllib.parse.urlsplit(self.path).query
        pairs = urllib.parse.parse_qsl(query, keep_blank_values=True)
        pairs += urllib.parse.parse_qsl(body.decode("latin-1"), keep_blank_values=True, encoding="utf-8")
        f = {}
        for k, v in pairs:
            if v or k not in f:
                f[k] = v
        cookies = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
        self.sid = cookies.get("uid")
        self.set_cookies = []
        if not self.sid and f.get("command") != "delck":
            last_session[0] += 1
            self.sid = str(last_session[0])
            self.set_cookies.append("uid=%s; Path=/" % self.sid)
        self.base = "http://%s/gateway" % self.headers.get("Host")
        command = f.get("command", "")
        url = f.get("url", "") if not command else ""
        try:
            if urllib.parse.urlsplit(self.path).path == "/search":     # the default search template
                title, html = self.search(f.get("q", ""))
            elif command:
                title, html = getattr(self, "cmd_" + command, self.unknown)(f, cookies)
            else:
                title, html = self.address(url, f)
            data, status = page(title, html), 200
        except Exception as e:
            data, status = page("Gateway error", escape(repr(e))), 500
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        for c in self.set_cookies:
            self.send_header("Set-Cookie", c)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def unknown(self, f, cookies):
        return "Unknown command", "<p>Unknown command %s</p>" % escape(f.get("command"))

    # ---- "t:" / "u:" addresses ----

    def address(self, url, f):
        name = url.partition("|")[0]
        if name in ("t:cp:", "t:acp:"):
            agent = self.headers.get("User-Agent") or ""
            mine = agent.split(" ")[0].rpartition("/")[2]
            newer = [int(x) for x in VERSION.split(".")] > [int(x) for x in mine.split(".") if x.isdigit()]
            return "Update check", "<p>Latest version: %s</p><p>Your version: %s</p><p>%s</p>" % (
                VERSION, escape(mine), "A new version is available." if newer else "You have the latest version.")
        if name == "t:nt":         # the network test: any answer will do
            return "Network", "<p>The network works.</p>"
        if name == "t:wsr":
            choices = read_utf_pairs(urllib.parse.unquote_plus(f.get("client_data", ""), "latin-1"))
            html = "<p>%s (%s)</p>" % (escape(f.get("resource_name", "")), escape(f.get("extra_info", "")))
            return "Download", html + "".join("<p>%s</p>" % link(u, t) for t, u in choices)
        if name.startswith("start.example"):     # the start site, the vendor's own site
            return "Start site", "".join("<p>%s</p>" % link(self.base + "?command=" + c, t) for c, t in (
                ("favo", "Stored favourites"), ("disk", "Network disk"), ("feedback", "Feedback")))
        if name.startswith("t:asb:"):
            target = name[len("t:asb:"):]
            return "Open", "<p>%s</p>" % link(target, target)
        return "Unknown address", "<p>%s</p>" % escape(url)

    def search(self, words):
        """Searches what the gateway holds: the favourites stored for this session."""
        hits = [(t, u) for t, u in favourites.get(self.sid, []) if words.lower() in (t + " " + u).lower()]
        return "Search: " + words, "<p>%d results for %s</p>%s" % (
            len(hits), escape(words), "".join("<p>%s</p>" % link(u, t) for t, u in hits))

    # ---- commands ----

    def favourite_page(self, title):
        items = favourites.get(self.sid, [])
        html = "".join("<p>%s</p>" % link(u, t) for t, u in items) or "<p>No favourites stored.</p>"
        return title, "<p>%d favourites</p>%s" % (len(items), html)

    def cmd_favo(self, f, cookies):
        return self.favourite_page("Stored favourites")

    def cmd_downloadfavo(self, f, cookies):
        return self.favourite_page("Download favourites")

    def cmd_uploadFavo(self, f, cookies):
        parts = [f.get("favoData", "")] + [f["favoData%d" % i] for i in range(2, len(f) + 2) if "favoData%d" % i in f]
        items = []
        for line in "".join(parts).split("\n"):
            if "\t" in line:
                items.append(tuple(line.split("\t", 1)))
        favourites[self.sid] = items
        return "Favourites uploaded", "<p>%d favourites uploaded.</p>%s" % (
            len(items), link(self.base + "?command=favo", "Stored favourites"))

    def cmd_delck(self, f, cookies):
        for name in cookies:
            self.set_cookies.append("%s=; Max-Age=0; Path=/" % name)
        return "Cookies deleted", "<p>%d cookies deleted.</p>" % len(cookies)

    def cmd_fullimg(self, f, cookies):
        src, zoom = f.get("url", ""), int(f.get("zoom") or "1")
        size = image_size(urllib.request.urlopen(src, timeout=10).read())
        if size is None:
            return "Image", "<p>Not an image</p>"
        w, h = size
        if zoom == 999:         # fit to screen
            w, h = 170, h * 170 // max(w, 1)
        elif zoom != 99:        # 99 original size, else zoom times
            w, h = w * zoom, h * zoom
        return "Image", '<img src="%s" width="%d" height="%d" alt="image"/>' % (escape(src), w, h)

    def keep(self, f):
        disk.append((f.get("command"), dict(f)))
        name = f.get("img_url") or f.get("link_url") or f.get("url") or ""
        return "Network disk", "<p>Saved: %s</p><p>%d files on the disk.</p>%s" % (
            escape(name), len(disk), link(self.base + "?command=disk", "Network disk"))

    def cmd_saveto(self, f, cookies):
        return self.keep(f)

    def cmd_uclx(self, f, cookies):
        return self.keep(f)

    def cmd_download(self, f, cookies):
        return self.keep(f)

    def cmd_disk(self, f, cookies):
        if f.get("del", "").isdigit() and int(f["del"]) < len(disk):
            del disk[int(f["del"])]
        rows = "".join('<p>%s %s</p>' % (escape(c + ": " + (x.get("img_url") or x.get("link_url") or x.get("url", ""))),
                        link("ext:cf:Delete this file?`Delete:%s?command=disk&del=%d`Cancel:" % (self.base, i), "[x]"))
                       for i, (c, x) in enumerate(disk))
        return "Network disk", "<p>%d files</p>%s" % (len(disk), rows)

    def cmd_feedback(self, f, cookies):
        text = f.get("text", "")
        if text:
            feedback.append(text)
            return "Feedback", "<p>Thank you. Feedback %d received.</p>" % len(feedback)
        return "Feedback", ('<form action="%s" method="post"><input type="hidden" name="command" value="feedback"/>'
                            '<textarea name="text"></textarea><input type="submit" value="Send"/></form>' % self.base)

    def cmd_statistics(self, f, cookies):
        statistics.append(f)
        return "Statistics", "<p>%d values received.</p>" % (len(f) - 1)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Gateway)
    print("gateway on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
