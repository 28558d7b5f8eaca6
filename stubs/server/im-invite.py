#!/usr/bin/env python3
"""Sends a live invite to a user of the body-worn camera app, standing in for the company's
console: asks the backend stand-in (Backend.java) for a new invited live (/live/index/invite, its
reply {id, inviter} is the notice's content), then sends the notice over XMPP from the "console"
account that stubs/server/im-server.sh registered:

  <message to="<uid>@<domain>"><event xmlns="im:event" type="live_invite">{"id":..,"inviter":{..}}</event></message>

The app turns it into an IMNotice of type live_invite (VideoIMManager -> SystemService).

  stubs/server/im-invite.py <uid> --backend http://HOST:PORT [--im HOST:PORT] [--domain NAME]
                            [--dir DIR] [--inviter-name NAME] [--inviter-uid UID]

--im: the IM server (default 127.0.0.1:5222); --domain: its XMPP domain (default localhost);
--dir: im-server.sh's folder, which holds console.pwd (default /tmp/videolive-im).
Exits 0 when the server took the message for a connected user, 1 when it bounced it (the user is
not connected: nothing is stored for later).
"""
import argparse
import base64
import json
import re
import socket
import sys
import time
import urllib.parse
import urllib.request
from xml.sax.saxutils import escape, quoteattr

NS_STREAM = "xmlns:stream='http://etherx.jabber.org/streams'"


def invite(backend, uid, inviter_uid, inviter_name):
    data = urllib.parse.urlencode({"uid": uid, "inviter_uid": inviter_uid, "inviter_name": inviter_name}).encode()
    with urllib.request.urlopen(backend.rstrip("/") + "/live/index/invite", data, timeout=10) as r:
        reply = json.loads(r.read().decode("utf-8"))
    if str(reply.get("ok")) != "1":
        sys.exit("backend refused the invite: %s" % reply.get("error"))
    return {"id": reply["id"], "inviter": reply["inviter"]}


class Stream:
    def __init__(self, host, port, domain):
        self.sock = socket.create_connection((host, port), timeout=10)
        self.domain = domain
        self.buf = ""

    def send(self, xml):
        self.sock.sendall(xml.encode("utf-8"))

    def open(self):
        self.send("<stream:stream to=%s xmlns='jabber:client' %s version='1.0'>" % (quoteattr(self.domain), NS_STREAM))
        self.wait(r"</stream:features>")

    def wait(self, pattern, timeout=10):
        """Reads until pattern matches what was read; returns the match and drops what it covers."""
        end = time.time() + timeout
        while True:
            m = re.search(pattern, self.buf, re.S)
            if m:
                self.buf = self.buf[m.end():]
                return m
            left = end - time.time()
            if left <= 0:
                return None
            self.sock.settimeout(left)
            try:
                data = self.sock.recv(65536)
            except socket.timeout:
                return None
            if not data:
                return None
            self.buf += data.decode("utf-8", "replace")


def send_notice(host, port, domain, password, to_uid, content):
    s = Stream(host, port, domain)
    s.open()
    auth = base64.b64encode(b"\0console\0" + password.encode("utf-8")).decode()
    s.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>%s</auth>" % auth)
    m = s.wait(r"<success\b|<failure\b")
    if not m:
        sys.exit("no answer to authentication")
    if m.group(0) == "<failure":
        sys.exit("console login refused")
    s.open()
    s.send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>console</resource></bind></iq>")
    if not s.wait(r"<iq\b[^>]*id='bind1'[^>]*type='result'|<iq\b[^>]*type='result'[^>]*id='bind1'"):
        sys.exit("bind failed")
    s.send("<message to=%s id='invite1'><event xmlns='im:event' type='live_invite'>%s</event></message>"
           % (quoteattr("%s@%s" % (to_uid, domain)), escape(json.dumps(content))))
    # A ping after the message: its answer means the message was handled; an error bounce for the
    # message comes before it.
    s.send("<iq type='get' id='ping1'><ping xmlns='urn:xmpp:ping'/></iq>")
    m = s.wait(r"<message\b[^>]*type='error'|<iq\b[^>]*id='ping1'")
    s.send("</stream:stream>")
    s.sock.close()
    return m is not None and not m.group(0).startswith("<message")


def main():
    p = argparse.ArgumentParser(description="Send a live invite notice to an app user.")
    p.add_argument("uid")
    p.add_argument("--backend", required=True)
    p.add_argument("--im", default="127.0.0.1:5222")
    p.add_argument("--domain", default="localhost")
    p.add_argument("--dir", default="/tmp/videolive-im")
    p.add_argument("--inviter-name", default="console")
    p.add_argument("--inviter-uid", default="0")
    a = p.parse_args()
    host, _, port = a.im.rpartition(":")
    with open(a.dir + "/console.pwd") as f:
        password = f.read().strip()
    content = invite(a.backend, a.uid, a.inviter_uid, a.inviter_name)
    delivered = send_notice(host, int(port), a.domain, password, a.uid, content)
    print(("sent" if delivered else "not delivered (user not connected)") + ": " + json.dumps(content))
    sys.exit(0 if delivered else 1)


if __name__ == "__main__":
    main()
