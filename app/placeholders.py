"""Writes the placeholder art that the code names (one solid shape each, a colour per meaning) as
PNG files into a generated res folder: images stay out of git. Usage: placeholders.py OUT_RES_DIR"""
import os, struct, sys, zlib

ART = {  # name: (size, RGB, shape)
    'ic_launcher_onlinechat': (96, (0x34, 0x98, 0xdb), 'square'),
    'notification_onlinechat': (48, (0x29, 0x80, 0xb9), 'square'),
    'noavatar_1': (96, (0xbd, 0xc3, 0xc7), 'circle'),
    'ic_action_chat': (48, (0x27, 0xae, 0x60), 'circle'),
    'ic_action_location_found': (48, (0xe6, 0x7e, 0x22), 'circle'),
    'ic_action_help': (48, (0xc0, 0x39, 0x2b), 'diamond'),
}

def inside(shape, x, y, n):
    c = (n - 1) / 2.0
    if shape == 'circle':
        return (x - c) ** 2 + (y - c) ** 2 <= c * c
    if shape == 'diamond':
        return abs(x - c) + abs(y - c) <= c
    return True

def png(n, rgb, shape):
    rows = b''.join(b'\0' + b''.join(bytes(rgb + ((255,) if inside(shape, x, y, n) else (0,))) for x in range(n))
                    for y in range(n))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', n, n, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

out = os.path.join(sys.argv[1], 'drawable')
os.makedirs(out, exist_ok=True)
for name, (n, rgb, shape) in ART.items():
    with open(os.path.join(out, name + '.png'), 'wb') as f:
        f.write(png(n, rgb, shape))
