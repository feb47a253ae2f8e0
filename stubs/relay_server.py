#!/usr/bin/env python3
"""Stand-in for the relay server: a small working one, standard library only, state in memory.

Devices register with a session token and the bootstrap token, heartbeat, fetch queued SMS and
report results. The people who use the relay queue messages and read them back:

    python3 stubs/relay_server.py --port 8787 --bootstrap-token boot-123
    curl -X POST localhost:8787/api/messages -d '{"phone_number": "+15550100", "body": "Hi"}'
    curl localhost:8787/api/messages
"""
import argparse
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
devices = {}   # device token -> device
messages = []  # every queued message, oldest first
options = None


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def version_parts(version):
    return [int(p) for p in re.findall(r'\d+', str(version))]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, message):
        self.answer(status, {'message': message})

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        try:
            value = json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            value = None
        return value if isinstance(value, dict) else {}

    def bearer(self):
        header = self.headers.get('Authorization', '')
        return header[7:].strip() if header.startswith('Bearer ') else ''

    def device(self):
        device = devices.get(self.bearer())
        if device is None:
            self.fail(401, 'Unknown device token')
        return device

    def do_GET(self):
        url = urlparse(self.path)
        with lock:
            if url.path == '/api/messages/pending':
                device = self.device()
                if device is None:
                    return
                limit = int((parse_qs(url.query).get('limit') or ['10'])[0])
                queued = [m for m in messages if m['status'] == 'queued'][:max(limit, 0)]
                for m in queued:
                    m['status'] = 'dispatched'
                    m['device_uuid'] = device['device_uuid']
                    m['dispatched_at'] = now()
                self.answer(200, {'messages': [
                    {'id': m['id'], 'phone_number': m['phone_number'], 'body': m['body']} for m in queued]})
            elif url.path == '/api/messages':
                self.answer(200, {'messages': messages})
            elif url.path == '/api/devices':
                self.answer(200, {'devices': list(devices.values())})
            else:
                self.fail(404, 'Not found')

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        with lock:
            if path == '/api/devices/register':
                self.register(body)
            elif path == '/api/devices/heartbeat':
                self.heartbeat(body)
            elif path == '/api/messages':
                phone, text = str(body.get('phone_number') or '').strip(), str(body.get('body') or '')
                if not phone or not text.strip():
                    return self.fail(400, 'phone_number and body are required')
                message = {'id': len(messages) + 1, 'phone_number': phone, 'body': text,
                           'status': 'queued', 'created_at': now(), 'reports': []}
                messages.append(message)
                self.answer(201, {'id': message['id']})
            elif re.fullmatch(r'/api/messages/\d+/report', path):
                self.report(int(path.split('/')[3]), body)
            else:
                self.fail(404, 'Not found')

    def register(self, body):
        if not self.bearer():
            return self.fail(401, 'Session token is missing')
        if body.get('bootstrap_token') != options.bootstrap_token:
            return self.fail(401, 'Bootstrap token is not valid')
        token = secrets.token_hex(16)
        devices[token] = {
            'device_uuid': body.get('device_uuid'), 'device_name': body.get('device_name'),
            'fallback_phone_number': body.get('fallback_phone_number'),
            'carrier_name': body.get('carrier_name'), 'registered_at': now(), 'last_heartbeat': None,
        }
        self.answer(200, {'device_token': token})

    def heartbeat(self, body):
        device = self.device()
        if device is None:
            return
        device['last_heartbeat'] = dict(body, received_at=now())
        answer = {'ok': True}
        current = str(body.get('app_version') or '')
        if options.latest_version and options.latest_version != current:
            required = bool(options.min_version) and \
                version_parts(current) < version_parts(options.min_version)
            answer['app_update'] = {
                'required': required, 'needs_update': True, 'force_update': required,
                'current_version': current, 'latest_version': options.latest_version,
                'min_version': options.min_version or '', 'download_url': options.download_url or '',
                'update_notes': f'Version {options.latest_version} is available',
            }
            answer['message'] = ('Update required' if required else 'Update available') + \
                f': {current} -> {options.latest_version}'
        self.answer(200, answer)

    def report(self, message_id, body):
        device = self.device()
        if device is None:
            return
        message = next((m for m in messages if m['id'] == message_id), None)
        if message is None:
            return self.fail(404, f'Unknown message {message_id}')
        report = {k: body.get(k) for k in ('status', 'provider_ref', 'error_message', 'error_code')}
        message['status'] = report['status'] or message['status']
        message['reports'].append(dict(report, device_uuid=device['device_uuid'], received_at=now()))
        self.answer(200, {'ok': True})


def main():
    global options
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--bootstrap-token', required=True)
    parser.add_argument('--latest-version')
    parser.add_argument('--min-version')
    parser.add_argument('--download-url')
    options = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    print(f'Relay server stand-in on http://127.0.0.1:{options.port}/api', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
