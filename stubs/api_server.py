#!/usr/bin/env python3
"""Stand-in for the app's API server (the real one is not part of this project).

Serves what data/api/AuthService calls, with the JSON shapes of data/model, computed from the data
file (users, vocabulary sets and their words; default api_data.json beside this file) and the
request:
  POST login {email, password}          POST login-google {googleId, email, username, photo}
  POST refresh-token (Authorization: Bearer <refresh token>)
  GET me    GET vocabularies?page=&limit=    GET vocabulary/<id>
Requests name their user with "Authorization: Bearer <access token>" or "x-google-id". An access
token older than --token-ttl seconds gets 200 with {"success": false, "message": "Token Expired"}.

  python3 stubs/api_server.py [--port 8765] [--data FILE] [--token-ttl SECONDS]
"""
import argparse, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Api:
    def __init__(self, data, token_ttl):
        self.users = data["users"]
        self.sets = data["vocabularySets"]
        self.token_ttl = token_ttl
        self.access = {}   # token -> (user id, issued at)
        self.refresh = {}  # token -> user id
        self.lock = threading.Lock()

    @staticmethod
    def public(user):
        return {k: user.get(k) for k in ("_id", "username", "email", "photo", "isPremium")}

    def issue(self, user):
        token, refresh = secrets.token_hex(16), secrets.token_hex(16)
        self.access[token] = (user["_id"], time.time())
        self.refresh[refresh] = user["_id"]
        return {"success": True, "token": token, "refreshToken": refresh, "user": self.public(user)}

    def user(self, value, key="_id"):
        return next((u for u in self.users if u.get(key) == value), None)

    @staticmethod
    def bearer(headers):
        auth = headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def authenticate(self, headers):
        """Returns (user, None) or (None, (status, body))."""
        google_id = headers.get("x-google-id")
        if google_id:
            user = self.user(google_id, "googleId")
            return (user, None) if user else (None, (401, {"success": False, "message": "Unknown Google account"}))
        entry = self.access.get(self.bearer(headers))
        if entry is None:
            return None, (401, {"success": False, "message": "Unauthorized"})
        if time.time() - entry[1] > self.token_ttl:
            return None, (200, {"success": False, "message": "Token Expired"})
        return self.user(entry[0]), None

    def handle(self, method, path, query, headers, body):
        with self.lock:
            if method == "POST" and path == "/login":
                email, password = body.get("email"), body.get("password")
                if not email or not password:
                    return 400, {"success": False, "message": "Email and password are required"}
                user = next((u for u in self.users if u.get("email") == email and u.get("password") == password), None)
                if user is None:
                    return 401, {"success": False, "message": "Email hoặc mật khẩu không đúng"}
                return 200, self.issue(user)
            if method == "POST" and path == "/login-google":
                google_id = body.get("googleId")
                if not google_id:
                    return 400, {"success": False, "message": "googleId is required"}
                user = self.user(google_id, "googleId")
                if user is None:
                    user = {"_id": "google-" + google_id, "googleId": google_id, "username": body.get("username") or body.get("email"),
                            "email": body.get("email"), "photo": {"url": body.get("photo")}, "isPremium": False}
                    self.users.append(user)
                return 200, {"success": True, "user": self.public(user)}
            if method == "POST" and path == "/refresh-token":
                user_id = self.refresh.pop(self.bearer(headers), None)
                if user_id is None:
                    return 401, {"success": False, "message": "Invalid refresh token"}
                return 200, self.issue(self.user(user_id))
            user, refusal = self.authenticate(headers)
            if refusal:
                return refusal
            if method == "GET" and path == "/me":
                return 200, {"success": True, "user": self.public(user)}
            visible = [s for s in self.sets if s.get("isPublic") or s.get("userId") == user["_id"]]
            if method == "GET" and path == "/vocabularies":
                page, limit = int(query.get("page", ["1"])[0]), int(query.get("limit", ["24"])[0])
                chosen = visible[(page - 1) * limit: page * limit]
                data = [{"_id": s["_id"], "title": s["title"], "isPublic": s.get("isPublic", False),
                         "isPremium": s.get("isPremium", False), "createdAt": s.get("createdAt"),
                         "userId": {k: (self.user(s["userId"]) or {}).get(k) for k in ("_id", "username", "photo")},
                         "vocabularies": len(s["words"])} for s in chosen]
                return 200, {"success": True, "data": data, "totalCount": len(visible)}
            if method == "GET" and path.startswith("/vocabulary/"):
                found = next((s for s in visible if s["_id"] == path[len("/vocabulary/"):]), None)
                if found is None:
                    return 404, {"success": False, "data": None}
                return 200, {"success": True, "data": {"_id": found["_id"], "title": found["title"],
                                                       "vocabularies": found["words"], "isPremium": found.get("isPremium", False)}}
            return 404, {"success": False, "message": "Not found"}


def serve(api, port):
    class Handler(BaseHTTPRequestHandler):
        def respond(self, method):
            url = urlparse(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            status, answer = api.handle(method, url.path, parse_qs(url.query), self.headers, body)
            data = json.dumps(answer).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.respond("GET")

        def do_POST(self):
            self.respond("POST")

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"API stand-in on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the app's API server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json"))
    parser.add_argument("--token-ttl", type=float, default=3600, help="seconds an access token lives")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        serve(Api(json.load(f), args.token_ttl), args.port)
