#!/usr/bin/env python3
"""STAND-IN for the Medical Benefits portal server, which can't be had here.

A small working replacement of the portal API that the app's NativeApi calls (see the portal contract):
sign-in stand-in page, code-for-token exchange, the app document, record and user actions with an audit log,
and medicine suggestions. Python 3 standard library only; all data lives in memory and is lost when it stops.
Sign-in services are not rebuilt: GET {base}/native-connect is a plain form that takes an email and a name.

    python3 stubs/portal.py PORT        # serves http://127.0.0.1:PORT/medical
"""
import html
import json
import secrets
import string
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = "/medical"
ENTITIES = ["medicineRequests", "medicineApprovals", "medicinePurchases", "medicinePeriods", "medicineProfiles"]
ROLES = ["Administrator", "Medicine Administrator", "Request Processor", "Employee/User"]
STATES = {"Active": "active", "Pending Approval": "pending", "Rejected": "rejected", "Deactivated": "deactivated"}

lock = threading.Lock()
users = {}     # email -> user dict, in order of creation
codes = {}     # one-time code -> email
tokens = {}    # token -> email
records = {}   # (owner email, entity) -> {key: data}
audit = []     # newest last


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def sign_in(email, name):
    """Creates the account when new (the first one an active Administrator) and issues a one-time code."""
    email = email.strip().lower()
    if "@" not in email:
        raise Refused(400, "Enter an email address.")
    if email not in users:
        first = not users
        users[email] = {"email": email, "displayName": name.strip() or email, "employeeId": "", "department": "",
                        "unit": "", "role": "Administrator" if first else "Employee/User",
                        "status": "Active" if first else "Pending Approval", "permissions": []}
    alphabet = string.ascii_uppercase + string.digits
    code = "".join(secrets.choice(alphabet) for _ in range(8))
    codes[code] = email
    return code


def capabilities(user):
    role = user["role"]
    if role == "Administrator":
        return {"canSelectOwner": True, "canManageUsers": True, "canViewAudit": True, "allowedEntities": ENTITIES}
    if role == "Medicine Administrator":
        return {"canSelectOwner": True, "canManageUsers": False, "canViewAudit": False, "allowedEntities": ENTITIES}
    if role == "Request Processor":
        allowed = [entity for entity in ENTITIES if entity in user["permissions"]]
        return {"canSelectOwner": True, "canManageUsers": False, "canViewAudit": False, "allowedEntities": allowed}
    return {"canSelectOwner": False, "canManageUsers": False, "canViewAudit": False, "allowedEntities": ENTITIES}


def scope_of(user, requested):
    requested = (requested or "").strip().lower()
    if capabilities(user)["canSelectOwner"] and requested in users:
        return requested
    return user["email"]


def log(actor, action, entity, key):
    audit.append({"action": action, "actorEmail": actor["email"], "entity": entity, "recordKey": key,
                  "createdAt": datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S UTC")})


def owner_records(owner, entity):
    return records.setdefault((owner, entity), {})


def app_document(user, requested_owner):
    state = STATES.get(user["status"], "pending")
    document = {"state": state, "user": dict(user)}
    if state != "active":
        return document
    caps = capabilities(user)
    scope = scope_of(user, requested_owner)
    requests = owner_records(scope, "medicineRequests")
    out = {}
    for entity in ENTITIES:
        out[entity] = []
        for key, data in owner_records(scope, entity).items():
            item = json.loads(json.dumps(data))
            item["_key"] = key
            if entity == "medicineApprovals":
                request = requests.get(item.get("requestKey"), {})
                item["requestNo"] = request.get("requestNo", "")
                names = {line.get(""): line.get("medicine", "") for line in request.get("items", []) if isinstance(line, dict)}
                for decision in item.get("items", []):
                    if isinstance(decision, dict):
                        decision["medicine"] = names.get(decision.get("requestItemId"), "")
            if entity == "medicinePurchases":
                item["total"] = sum(number(line.get("quantity", 1)) * number(line.get("unitPrice", 0))
                                    for line in item.get("items", []) if isinstance(line, dict))
            out[entity].append(item)
    document.update({"capabilities": caps, "scopeEmail": scope, "records": out})
    if caps["canSelectOwner"]:
        document["recordOwners"] = [{"email": u["email"], "displayName": u["displayName"]}
                                    for u in users.values() if u["status"] == "Active"]
    if caps["canManageUsers"]:
        document["users"] = [dict(u) for u in users.values()]
    if caps["canViewAudit"]:
        document["audit"] = list(reversed(audit))
    return document


def number(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return 0.0


def act(user, body):
    action = body.get("action")
    active = user["status"] == "Active"
    if action == "requestAccess":
        if user["status"] != "Pending Approval":
            raise Refused(403, "Only a pending account can complete an access request.")
        if not str(body.get("displayName", "")).strip():
            raise Refused(400, "Enter your full name.")
        for field in ("displayName", "employeeId", "department", "unit"):
            user[field] = str(body.get(field, "")).strip()
        log(user, "request_access", "users", user["email"])
        return
    if not active:
        raise Refused(403, "Your account is not active.")
    caps = capabilities(user)
    if action in ("upsert", "delete"):
        entity, key = body.get("entity"), str(body.get("key", "")).strip()
        if entity not in caps["allowedEntities"]:
            raise Refused(403, "You may not change these records.")
        scope = str(body.get("scopeEmail", "")).strip().lower() or user["email"]
        if scope != user["email"] and (not caps["canSelectOwner"] or scope not in users):
            raise Refused(403, "You may only change your own records.")
        if not key:
            raise Refused(400, "A record key is needed.")
        saved = owner_records(scope, entity)
        if action == "upsert":
            if not isinstance(body.get("data"), dict):
                raise Refused(400, "The record has no data.")
            data = dict(body["data"])
            data.pop("_key", None)
            saved[key] = data
        elif saved.pop(key, None) is None:
            raise Refused(404, "The record no longer exists.")
        log(user, action, entity, key)
        return
    if action in ("setUserStatus", "setUser", "deleteUser"):
        if not caps["canManageUsers"]:
            raise Refused(403, "Only administrators manage accounts.")
        target = users.get(str(body.get("email", "")).strip().lower())
        if target is None:
            raise Refused(404, "That account no longer exists.")
        if action == "deleteUser":
            del users[target["email"]]
            for token in [t for t, email in tokens.items() if email == target["email"]]:
                del tokens[token]
            log(user, "delete_user", "users", target["email"])
            return
        status = body.get("status")
        if status not in STATES:
            raise Refused(400, "Unknown account status.")
        if action == "setUser":
            if body.get("role") not in ROLES:
                raise Refused(400, "Unknown role.")
            for field in ("displayName", "employeeId", "department", "unit", "role"):
                target[field] = str(body.get(field, "")).strip()
            target["permissions"] = [p for p in body.get("permissions", []) if p in ENTITIES]
        target["status"] = status
        log(user, "set_user_status" if action == "setUserStatus" else "set_user", "users", target["email"])
        return
    raise Refused(400, "Unknown action.")


def suggestions(query):
    query = query.strip().lower()
    starting, containing = [], []
    for (owner, entity), saved in records.items():
        if entity not in ("medicineRequests", "medicineApprovals"):
            continue
        for data in saved.values():
            for item in data.get("items", []):
                name = str(item.get("medicine", "")).strip() if isinstance(item, dict) else ""
                lower = name.lower()
                if not name or query not in lower or name in starting or name in containing:
                    continue
                (starting if lower.startswith(query) else containing).append(name)
    return starting + containing


CONNECT_FORM = """<!doctype html><title>Sign in</title><h1>Medical Benefits Portal</h1>
<form method="post"><p><label>Email <input name="email" type="email" required></label></p>
<p><label>Full name <input name="name"></label></p><p><button>Sign in</button></p></form>"""


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json"):
        data = (json.dumps(body) if kind == "application/json" else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        path = url.path[len(BASE):] if url.path.startswith(BASE + "/") else None
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8") if length else ""
        try:
            with lock:
                self.route(method, path, query, raw)
        except Refused as refused:
            if path == "/native-connect":
                self.send(refused.status, "<p>%s</p>" % html.escape(str(refused)), "text/html")
            else:
                self.send(refused.status, {"error": str(refused)})

    def caller(self):
        header = self.headers.get("Authorization", "")
        email = tokens.get(header[7:]) if header.startswith("Bearer ") else None
        if email is None or email not in users:
            raise Refused(401, "Your session is not valid. Connect the app again.")
        return users[email]

    def body(self, raw):
        try:
            body = json.loads(raw or "{}")
        except ValueError:
            raise Refused(400, "The request body is not JSON.")
        if not isinstance(body, dict):
            raise Refused(400, "The request body is not a JSON object.")
        return body

    def route(self, method, path, query, raw):
        if path == "/native-connect" and method == "GET":
            return self.send(200, CONNECT_FORM, "text/html")
        if path == "/native-connect" and method == "POST":
            form = {k: v[0] for k, v in parse_qs(raw).items()}
            code = sign_in(form.get("email", ""), form.get("name", ""))
            link = "medicalbenefits://connect?code=" + code
            return self.send(200, '<h1>Connection code</h1><p id="code">%s</p><p><a href="%s">Open Android app</a></p>'
                             % (code, link), "text/html")
        if path == "/api/native/exchange" and method == "POST":
            email = codes.pop(str(self.body(raw).get("code", "")).strip().upper(), None)
            if email is None or email not in users:
                raise Refused(400, "This connection code is not valid or was already used.")
            token = secrets.token_urlsafe(32)
            tokens[token] = email
            return self.send(200, {"token": token})
        if path == "/api/native/app" and method == "GET":
            return self.send(200, app_document(self.caller(), query.get("owner", "")))
        if path == "/api/native/app" and method == "POST":
            user = self.caller()
            act(user, self.body(raw))
            return self.send(200, {"ok": True})
        if path == "/api/native/medicines" and method == "GET":
            if self.caller()["status"] != "Active":
                raise Refused(403, "Your account is not active.")
            return self.send(200, {"suggestions": suggestions(query.get("q", ""))})
        if path == "/api/native/logout" and method == "POST":
            self.caller()
            tokens.pop(self.headers["Authorization"][7:], None)
            return self.send(200, {"ok": True})
        raise Refused(404, "Not found.")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Medical portal stand-in on http://127.0.0.1:%d%s" % (port, BASE), flush=True)
    server.serve_forever()
