#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: data.bin in the word layout that
Game.loadData reads, one flat-colour placeholder PNG per image it names (no drawn art), and the
three MIDI tracks MusicPlayer plays. Run it again after changing it; its output is committed."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

words = {}
free = [1600]          # everything that no named ref uses lies from here on
entries = {}           # image index -> sprite entry ref
sizes = {}             # image index -> [w, h], grown to hold every rectangle drawn from it
COLOURS = {0: (255, 255, 255), 1: (255, 0, 0), 2: (200, 40, 40), 3: (60, 70, 120)}


def pack(hi, lo):
    return ((hi & 0xFFFF) << 16) | (lo & 0xFFFF)


def put(ref, value):
    words[ref] = value & 0xFFFFFFFF


def alloc(count):
    ref = free[0]
    free[0] += count
    return ref


def entry(image):
    """Sprite entry: image index in the upper half, reference count 0."""
    if image not in entries:
        entries[image] = alloc(1)
        put(entries[image], pack(image, 0))
    return entries[image]


def listing(items):
    """Count in the upper half of the first word, then the items half-word by half-word."""
    ref = alloc(len(items) // 2 + 1)
    halves = [len(items)] + list(items)
    for i in range(0, len(halves), 2):
        put(ref + i // 2, pack(halves[i], halves[i + 1] if i + 1 < len(halves) else 0))
    return ref


def obj(image, w, h, dx, dy, ref=None):
    """Object: the rectangle (0, 0, w, h) of the image, drawn at the draw point plus (dx, dy)."""
    ref = ref or alloc(4)
    size = sizes.setdefault(image, [1, 1])
    size[0], size[1] = max(size[0], w), max(size[1], h)
    put(ref, pack(dx, dy))
    put(ref + 1, pack(w, h))
    put(ref + 2, pack(entry(image), 0))
    put(ref + 3, 0)
    return ref


def font(ref, variants):
    """Font: advance width 4, then colour variants, each naming its glyph sheet through an object."""
    refs = []
    for (r, g, b), image in variants:
        v = alloc(2)
        put(v, pack(r, g))
        put(v + 1, pack(b, obj(image, 64, 64, 0, 0)))
        refs.append(v)
    put(ref, pack(4, 0))
    put(ref + 1, pack(0, listing(refs)))


def png(path, w, h, rgb):
    row = b'\0' + bytes(rgb) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(path, notes):
    """Format 0, 96 ticks a beat: each note an eighth long."""
    track = b'\0\xc0\x50'
    for n in notes:
        track += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    track += b'\0\xff\x2f\0'
    with open(path, 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


font(1075, [((255, 255, 255), 0), ((255, 0, 0), 1)])
obj(2, 124, 40, 0, 0, ref=358)       # logo: drawObject centres it
obj(3, 132, 143, 0, 0, ref=368)      # splash picture: drawn 143 px tall

size = max(words) + 1
with open(os.path.join(OUT, 'data.bin'), 'wb') as f:
    f.write(struct.pack('>I', size * 4) + b''.join(struct.pack('>I', words.get(i, 0)) for i in range(size)))
for image, (w, h) in sizes.items():
    png(os.path.join(OUT, '%d.png' % image), w, h, COLOURS[image])
triggers, enemies = [], []
with open(os.path.join(OUT, 'tbx.bin'), 'wb') as f:      # level, x1 << 16 | y1, x2 << 16 | y2
    for level, x1, y1, x2, y2 in triggers + [(-1, 0, 0, 0, 0)] * (104 - len(triggers)):
        f.write(struct.pack('>bII', level, pack(x1, y1), pack(x2, y2)))
with open(os.path.join(OUT, 'enm.bin'), 'wb') as f:      # kind, x << 16 | y, trigger index
    for kind, x, y, trigger in enemies + [(0, 0, 0, 255)] * (188 - len(enemies)):
        f.write(struct.pack('>BIB', kind, pack(x, y), trigger))
midi(os.path.join(OUT, 'death.mid'), [64, 60, 55, 48])
midi(os.path.join(OUT, 'pickup.mid'), [72, 76, 79])
midi(os.path.join(OUT, 'titlemusic.mid'), [60, 64, 67, 72, 67, 64, 60])
