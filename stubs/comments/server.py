#!/usr/bin/env python3
"""Stand-in for the comment service that the app's CommentoWebClient talks to (app/commento).

Keeps the comments posted to it in memory and answers the client's requests from them:
tokens, sign-in callbacks (a plain stand-in: the Google access token or Huawei id token names the
account), the commenter's name, root lists with paging, sub-trees, context, posting, deleting,
blocking and unblocking commenters. Comments by a commenter that the asker blocked are left out
of the asker's lists.

    python3 stubs/comments/server.py [--port 8711]

The app reads the address from the string setting comments_api_url (values/settings_radar.xml).
"""
import argparse
import datetime
import html
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
tokens = {}        # commenter token -> commenter hex, or None before sign-in
accounts = {}      # sign-in account -> commenter hex
commenters = {}    # commenter hex -> {"commenterHex", "name", "isModerator", "blocked": set}
comments = []      # dicts in posting order


def public(commenter):
    return {k: commenter[k] for k in ("commenterHex", "name", "isModerator")}


def asker(body):
    hex_ = tokens.get(body.get("commenterToken"))
    return commenters.get(hex_) if hex_ else None


def visible(comment, path, who):
    if comment["deleted"] or comment["path"] != path:
        return False
    return who is None or comment["commenterHex"] not in who["blocked"]


def descendants(roots, pool):
    """The given comments in their order, then all their visible replies, parents before replies."""
    result, wanted = list(roots), {c["commentHex"] for c in roots}
    for c in pool:  # posting order puts a parent before its replies
        if c["parentHex"] in wanted:
            wanted.add(c["commentHex"])
            result.append(c)
    return result


def list_answer(items, who, count):
    out = [{k: c[k] for k in ("commentHex", "commenterHex", "markdown", "html", "parentHex", "score",
                               "creationDate")} for c in items]
    users = {c["commenterHex"]: public(commenters[c["commenterHex"]]) for c in items}
    return {"success": True, "comments": out, "commenters": users, "count": count,
            "isModerator": bool(who and who["isModerator"])}


def sign_in(query, account_key):
    token = query.get("commenterToken", [""])[0]
    account = query.get(account_key, [""])[0]
    if token not in tokens or not account:
        return 400, {"success": False, "message": "unknown token"}
    hex_ = accounts.get(account)
    if hex_ is None:
        hex_ = secrets.token_hex(16)
        accounts[account] = hex_
        commenters[hex_] = {"commenterHex": hex_, "name": account, "isModerator": False, "blocked": set()}
    tokens[token] = hex_
    return 200, {"success": True}


def handle_get(route, query):
    if route == "commenter/token/new":
        token = secrets.token_hex(32)
        tokens[token] = None
        return 200, {"success": True, "commenterToken": token}
    if route == "oauth/app/callback":
        return sign_in(query, "googleAccessToken")
    if route == "oauth/app/huawei_callback":
        return sign_in(query, "idToken")
    return 404, {"success": False, "message": "no such call"}


def handle_post(route, body):
    who = asker(body)
    if route == "commenter/self":
        return (200, {"success": True, "commenter": public(who)}) if who else \
            (200, {"success": False, "message": "not signed in"})
    if route == "commenter/update-name":
        if not who or not body.get("name"):
            return 200, {"success": False, "message": "not signed in"}
        who["name"] = body["name"]
        return 200, {"success": True}
    if route in ("commenter/block", "commenter/unblock"):
        target = body.get("commenterHex")
        if not who or target not in commenters or target == who["commenterHex"]:
            return 200, {"success": False, "message": "cannot block"}
        (who["blocked"].add if route == "commenter/block" else who["blocked"].discard)(target)
        return 200, {"success": True}
    if route == "commenter/blockedCommenters":
        if not who:
            return 200, {"success": False, "message": "not signed in"}
        return 200, {"success": True, "commenters": [public(commenters[h]) for h in sorted(who["blocked"])]}
    if route == "comment/new":
        parent = body.get("parentHex", "root")
        if not who:
            return 200, {"success": False, "message": "not signed in"}
        if parent != "root" and not any(c["commentHex"] == parent and not c["deleted"] for c in comments):
            return 200, {"success": False, "message": "no such parent"}
        text = body.get("markdown", "")
        now = datetime.datetime.now(datetime.timezone.utc)
        comment = {"commentHex": secrets.token_hex(16), "commenterHex": who["commenterHex"],
                   "path": body.get("path", ""), "markdown": text, "html": "<p>" + html.escape(text) + "</p>",
                   "parentHex": parent, "score": 0, "deleted": False,
                   "creationDate": now.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (now.microsecond // 1000)}
        comments.append(comment)
        return 200, {"success": True, "commentHex": comment["commentHex"], "html": comment["html"]}
    if route == "comment/delete":
        comment = next((c for c in comments if c["commentHex"] == body.get("commentHex") and not c["deleted"]), None)
        if comment is None or not who or not (who["isModerator"] or who["commenterHex"] == comment["commenterHex"]):
            return 200, {"success": False, "message": "cannot delete"}
        for c in descendants([comment], comments):
            c["deleted"] = True
        return 200, {"success": True}
    if route == "comment/context":
        comment = next((c for c in comments if c["commentHex"] == body.get("commentHex")), None)
        if comment is None:
            return 200, {"success": False, "message": "no such comment"}
        return 200, {"success": True, "parentHex": comment["parentHex"]}
    if route == "comment/rootlist":
        path = body.get("path", "")
        pool = [c for c in comments if visible(c, path, who)]
        roots = [c for c in pool if c["parentHex"] == "root"]
        sort = body.get("sort", "newest")
        if sort == "top":
            roots.sort(key=lambda c: -c["score"])
        elif sort != "oldest":
            roots.reverse()
        page, size = int(body.get("page", 1)), int(body.get("pageSize", 0))
        if page < 1 or size < 0:
            return 400, {"success": False, "message": "bad page"}
        chosen = roots[(page - 1) * size:page * size] if size else roots
        return 200, list_answer(descendants(chosen, pool), who, len(roots))
    if route == "comment/subtreelist":
        path = body.get("path", "")
        pool = [c for c in comments if visible(c, path, who)]
        parent = [c for c in pool if c["commentHex"] == body.get("parentHex")]
        return 200, list_answer(descendants(parent, pool), who, len([c for c in pool if c["parentHex"] == "root"]))
    return 404, {"success": False, "message": "no such call"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, data):
        raw = json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def route(self):
        url = urlparse(self.path)
        return url.path.split("/api/", 1)[-1].strip("/"), parse_qs(url.query)

    def do_GET(self):
        route, query = self.route()
        with lock:
            self.answer(*handle_get(route, query))

    def do_POST(self):
        route, _ = self.route()
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"success": False, "message": "bad json"})
        with lock:
            self.answer(*handle_post(route, body))

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8711)
    port = parser.parse_args().port
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
