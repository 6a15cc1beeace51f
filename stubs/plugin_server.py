# Stand-in for the three FOCS plugin REST servers (duplicate, assessment, application form), which can't be had here.
# Prints each request body and answers with JSON computed from it. Start: python3 stubs/plugin_server.py [port]
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def rule_key(rule):
    return tuple(tuple(sorted(rule.get(name) or [])) for name in ("sources", "destinations", "services"))


def duplicate(body):
    seen, duplicates = set(), []
    for rule in body.get("rules", []):
        key = rule_key(rule)
        if key in seen:
            duplicates.append(rule)
        seen.add(key)
    return {"duplicates": duplicates}


def assessment(body):
    return {"results": [{"name": rule.get("name"),
                         "anyUsed": any("any" in (rule.get(name) or []) for name in ("sources", "destinations", "services"))}
                        for rule in body.get("rules", [])]}


class Handler(BaseHTTPRequestHandler):
    applications = 0

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print(self.path, json.dumps(body, ensure_ascii=False), flush=True)
        if self.path == "/duplicate":
            answer = duplicate(body)
        elif self.path == "/assessment":
            answer = assessment(body)
        elif self.path == "/application-form":
            Handler.applications += 1
            answer = {"applicationNumber": Handler.applications, "ruleCount": len(body.get("rules", []))}
        else:
            self.send_error(404)
            return
        data = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler).serve_forever()
