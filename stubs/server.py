#!/usr/bin/env python3
"""Stand-in for the collection server and the movie lookup site: python3 stubs/server.py [port]
(127.0.0.1, port 5081 unless given). Collections and items are JSON kept in memory:
GET /collections, GET /collections/<id>/items, PUT /collections/<id>/items/<item id>.
Movie lookup: GET /suggestion/x/<query>.json searches CATALOGUE by title words; GET /title/<id>/ is
that title's page with its details as JSON-LD."""
import json
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOGUE = [
    {"id": "tt0100001", "l": "The Harbour Light", "y": 1998, "qid": "movie", "s": "Anna Berg", "genre": ["Drama"], "rating": 7.1},
    {"id": "tt0100002", "l": "Harbour Nights", "y": 2004, "qid": "tvSeries", "s": "Tom Vos", "genre": ["Crime", "Drama"], "rating": 8.0},
    {"id": "tt0100003", "l": "Moon Over Delft", "y": 2011, "qid": "movie", "s": "Eva Smit", "genre": ["Comedy"], "rating": 6.4},
]
collections, items = {}, {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.unquote(self.path)
        if path == "/collections":
            return self.answer(200, list(collections.values()))
        match = re.fullmatch(r"/collections/([^/]+)/items", path)
        if match:
            return self.answer(200, list(items.get(match[1], {}).values()))
        match = re.fullmatch(r"/suggestion/x/(.*)\.json", path)
        if match:
            words = match[1].lower().split()
            found = [t for t in CATALOGUE if all(word in t["l"].lower() for word in words)]
            return self.answer(200, {"d": [{key: t[key] for key in ("id", "l", "y", "qid", "s")} for t in found]})
        match = re.fullmatch(r"/title/([^/]+)/", path)
        title = next((t for t in CATALOGUE if match and t["id"] == match[1]), None)
        if title is None:
            return self.answer(404, {"error": "not found"})
        details = {"name": title["l"], "genre": title["genre"], "aggregateRating": {"ratingValue": title["rating"]}}
        self.answer(200, '<html><script type="application/ld+json">%s</script></html>' % json.dumps(details), "text/html")

    def do_PUT(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        parts = urllib.parse.unquote(self.path).strip("/").split("/")
        if parts[0] != "collections" or len(parts) != 4:
            return self.answer(404, {"error": "not found"})
        collections.setdefault(parts[1], {"id": parts[1], "name": parts[1]})
        items.setdefault(parts[1], {})[parts[3]] = body
        self.answer(200, body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 5081), Handler).serve_forever()
