#!/usr/bin/env python3
"""A stand-in for the Nyavu prediction service, which cannot be had here.

Not the real service: its own simple scoring, a logistic function of signs read from the address
itself, takes the place of the real model, and sign-in is not rebuilt. It serves only what the app
calls, on 127.0.0.1 alone:  python3 stubs/nyavu_service.py [port]   (port 8099 by default)
"""
import ipaddress
import json
import math
import secrets
import sys
import time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

WEIGHTS = {"no_https": 0.8, "cheap_ending": 1.6, "ip_host": 2.2, "at_sign": 1.8, "hyphen": 0.7,
           "digits": 0.9, "subdomains": 0.8, "bait_word": 1.4, "long": 0.7}
BIAS = -2.2
HIGH, LOW = 0.65, 0.35
REASONS = {
    "no_https": "The address does not use HTTPS.",
    "cheap_ending": "The ending is a cheap one that is often abused.",
    "ip_host": "The host is a bare IP address, not a name.",
    "at_sign": "An @ in the address can hide where it really goes.",
    "hyphen": "The name carries hyphens, as copies of real names often do.",
    "digits": "The name carries digits, as look-alike names often do.",
    "subdomains": "Many subdomains stand in front of the name.",
    "bait_word": "It uses words such as login, verify, secure, account or update.",
    "long": "The address is unusually long.",
}
CHEAP = {"tk", "top", "xyz", "buzz", "click", "link", "zip", "mov", "country", "gq", "ml", "cf"}
BAIT = ("login", "verify", "secure", "account", "update")
TWO_LABEL = {"co.ke", "or.ke", "go.ke", "ac.ke", "co.ug", "co.tz", "co.za", "com.au", "co.uk", "org.uk"}
ESTABLISHED = {"google.com", "wikipedia.org", "github.com", "safaricom.co.ke", "bbc.co.uk",
               "nation.africa", "kenya.go.ke", "microsoft.com", "apple.com", "amazon.com"}
SESSIONS = {}  # sid -> the checks scored in that session, oldest first


def score(url):
    parts = urlsplit(url if "://" in url else "http://" + url)
    host = (parts.hostname or "").lower()
    labels = [l for l in host.split(".") if l]
    size = 3 if len(labels) >= 3 and ".".join(labels[-2:]) in TWO_LABEL else 2
    registrable = ".".join(labels[-size:])
    name = labels[-size] if len(labels) >= size else host
    try:
        ip = bool(ipaddress.ip_address(host))
    except ValueError:
        ip = False
    signs = {
        "no_https": parts.scheme.lower() != "https",
        "cheap_ending": bool(labels) and labels[-1] in CHEAP,
        "ip_host": ip,
        "at_sign": "@" in url,
        "hyphen": not ip and "-" in name,
        "digits": not ip and any(c.isdigit() for c in name),
        "subdomains": not ip and len(labels) - size >= 2,
        "bait_word": any(w in url.lower() for w in BAIT),
        "long": len(url) > 75,
    }
    found = [s for s in WEIGHTS if signs[s]]
    p = 1 / (1 + math.exp(-(BIAS + sum(WEIGHTS[s] for s in found))))
    established = registrable in ESTABLISHED
    if established:
        p = min(p, 0.05)
    risk = "high" if p > HIGH else "low" if p < LOW else "medium"
    answer = {"url": url, "host": host, "probability": round(p, 4), "risk": risk,
              "verdict": {"high": "phishing", "medium": "suspicious", "low": "legitimate"}[risk],
              "reasons": [REASONS[s] for s in found]}
    if established:
        answer["reputation"] = "established"
    return answer


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, cookie=None):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", f"sid={cookie}; Path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(data)

    def live_sid(self):
        for piece in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = piece.strip().partition("=")
            if name == "sid" and value in SESSIONS:
                return value
        return None

    def session(self):
        """The live sid, or a new one that the answer must set."""
        sid = self.live_sid()
        if sid:
            return sid, None
        sid = secrets.token_hex(16)
        SESSIONS[sid] = []
        return sid, sid

    def record(self, sid, answer):
        SESSIONS[sid].append({k: answer[k] for k in ("url", "host", "probability", "risk")} | {"time": int(time.time())})

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        parts = urlsplit(self.path)
        if parts.path == "/api/history":
            sid, new = self.session()
            limit = int(parse_qs(parts.query).get("limit", ["25"])[0])
            return self.reply(200, SESSIONS[sid][::-1][:limit], new)
        if parts.path == "/api/model":
            sid, new = self.session()
            return self.reply(200, {"kind": "logistic function of address signs (stand-in)", "weights": WEIGHTS,
                                    "bias": BIAS, "thresholds": {"high": HIGH, "low": LOW}}, new)
        if parts.path == "/api/auth/me":
            sid = self.live_sid()
            if not sid:
                return self.reply(401, {"error": "no session"})
            return self.reply(200, {"session": sid, "checks": len(SESSIONS[sid])})
        self.reply(404, {"error": f"no such path: {parts.path}"})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/api/predict":
            try:
                url = (json.loads(self.body() or b"{}").get("url") or "").strip()
            except (ValueError, AttributeError):
                url = ""
            if not url:
                return self.reply(400, {"error": "a url is needed"})
            sid, new = self.session()
            answer = score(url)
            self.record(sid, answer)
            return self.reply(200, answer, new)
        if path == "/api/scan/bulk":
            head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
            message = BytesParser().parsebytes(head + self.body())
            files = [p for p in message.walk() if p.get_param("name", header="content-disposition") == "file"]
            if not files:
                return self.reply(400, {"error": "a file part named \"file\" is needed"})
            sid, new = self.session()
            lines = files[0].get_payload(decode=True).decode("utf-8", "replace").splitlines()
            results = [score(line.strip()) for line in lines if line.strip()]
            for answer in results:
                self.record(sid, answer)
            return self.reply(200, {"count": len(results), "results": results}, new)
        if path == "/api/auth/logout":
            sid = self.live_sid()
            if not sid:
                return self.reply(401, {"error": "no session"})
            del SESSIONS[sid]
            return self.reply(200, {"ok": True})
        self.reply(404, {"error": f"no such path: {path}"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print(f"Nyavu stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
