# Stand-in for the app's server (gateway.GatewayServer): makes its placeholder images, one solid
# colour each, 48x48, with a PNG text chunk saying what they are. Run it in this folder.
import struct, zlib

COLOURS = {
    'logo': (176, 58, 46), 'club': (108, 52, 131), 'food': (230, 126, 34), 'drinks': (46, 134, 193),
    'cheese': (244, 208, 63), 'delivery': (40, 180, 99), 'paypal': (31, 58, 147), 'cash': (127, 140, 141),
}

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

for name, rgb in COLOURS.items():
    rows = b''.join(b'\0' + bytes(rgb) * 48 for _ in range(48))
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 48, 48, 8, 2, 0, 0, 0))
    png += chunk(b'tEXt', b'Comment\0Stand-in image of the app\'s server (gateway.GatewayServer): ' + name.encode())
    png += chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    open(name + '.png', 'wb').write(png)
