#!/usr/bin/env python3
"""Stand-in for a LibreTranslate server: `server.py PORT [API_KEY]` serves GET /languages and
POST /translate on localhost, translating word by word through stubs/words.tsv with the local
model stand-in's code. With an API key, /translate answers 403 to a request without it."""
import json
import pathlib
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.dont_write_bytecode = True
sys.path.insert(0, str(pathlib.Path(__file__).resolve().parent.parent / "local-model"))
from local_model import load, translate  # noqa: E402

API_KEY = sys.argv[2] if len(sys.argv) > 2 else ""


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/languages":
            return self.answer(404, {"error": "Not found"})
        codes, names, _ = load()
        self.answer(200, [{"code": code, "name": name} for code, name in zip(codes, names)])

    def do_POST(self):
        if self.path.split("?")[0] != "/translate":
            return self.answer(404, {"error": "Not found"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        except ValueError:
            request = None
        if not isinstance(request, dict):
            return self.answer(400, {"error": "Invalid JSON"})
        if API_KEY and request.get("api_key") != API_KEY:
            return self.answer(403, {"error": "Invalid API key"})
        if not isinstance(request.get("q"), str):
            return self.answer(400, {"error": "Invalid request: missing q parameter"})
        try:
            text = translate(request["q"], request.get("source"), request.get("target"))
        except KeyError as e:
            return self.answer(400, {"error": f"{e.args[0]} is not supported"})
        self.answer(200, {"translatedText": text})


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
