#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: data.bin in the word layout that
Game.loadData reads, one flat-colour placeholder PNG per image it names (no drawn art), the level
grids, the trigger and enemy tables, and the three MIDI tracks MusicPlayer plays. Run it again
after changing it; its output is committed."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

words = {}
free = [1600]          # everything that no named ref uses lies from here on
entries = {}           # image index -> sprite entry ref
sizes = {}             # image index -> [w, h], grown to hold every rectangle drawn from it
COLOURS = {0: (255, 255, 255), 1: (255, 0, 0), 2: (200, 40, 40), 3: (60, 70, 120), 4: (40, 120, 255),
           5: (255, 220, 40), 6: (230, 120, 40), 7: (160, 60, 200), 8: (170, 40, 60), 9: (60, 180, 80),
           10: (120, 200, 220), 12: (150, 150, 150), 13: (70, 60, 50), 14: (20, 30, 80)}
READY = {'en': (255, 255, 255), 'fr': (80, 160, 255), 'de': (255, 200, 0), 'es': (255, 80, 80)}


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


def path(ref, image, frames):
    """Path: a list of frames, each a duration and the rectangles (w, h, dx, dy) drawn for it."""
    origin = alloc(1)
    put(origin, 0)
    refs = []
    for duration, rects in frames:
        frame = alloc(2)
        put(frame, duration)
        put(frame + 1, pack(listing([obj(image, *r) for r in rects]), listing([origin] * len(rects))))
        refs.append(frame)
    put(ref, pack(listing(refs), 0))


def moves(ref, image, *extra, body=(20, 32, -10, -32), times=(120, 150, 120)):
    """Three frames of a body; the middle one adds the extra rectangles (an arm, a leg)."""
    path(ref, image, [(times[0], [body]), (times[1], [body] + list(extra)), (times[2], [body])])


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
obj(14, 132, 176, 0, 0, ref=343)     # ending picture
obj(20, 44, 12, 0, 0, ref=353)       # "ready", image 20 is ready_<locale>.png
obj(5, 4, 4, 0, 0, ref=156)          # HUD life
obj(5, 9, 10, 0, 0, ref=161)         # HUD continue
obj(5, 4, 10, 0, 0, ref=257)         # HUD bomb
obj(5, 14, 10, 0, 0, ref=363)        # exit hint

STAND, CROUCH, LYING = (20, 32, -10, -32), (20, 20, -10, -20), (32, 12, -16, -12)
ARM, LOW_ARM, LEG, FOOT = (12, 4, 8, -26), (12, 4, 8, -16), (14, 4, 8, -6), (10, 8, 6, -12)

# The player (image 4): every path on one sheet, which startLevel holds.
for ref in (1340, 1407, 1217):
    moves(ref, 4, times=(150, 150, 150))
moves(1129, 4, ARM)
moves(1354, 4, (16, 6, 8, -27))
moves(1290, 4, FOOT)
moves(1315, 4, (14, 10, 6, -14))
path(1263, 4, [(150, [(20, 24, -10, -28)]), (200, [STAND]), (200, [STAND])])
moves(1203, 4, body=CROUCH, times=(150, 150, 150))
moves(1361, 4, LEG, body=CROUCH)
moves(1379, 4, (4, 10, 6, -40))
moves(1393, 4, (4, 10, 6, -28), body=CROUCH)
moves(1252, 4, body=LYING, times=(150, 150, 150))
moves(1241, 4, body=(20, 24, -10, -24), times=(300, 300, 300))
moves(1154, 4, (28, 40, -14, -36), times=(200, 300, 200))

# Kind 16 and the kind 23 boss share image 6, so the dashers the boss calls on level 4 are loaded.
for ref in (477, 487, 467):
    moves(ref, 6, times=(150, 150, 150))
moves(419, 6, ARM)
moves(438, 6, LOW_ARM)
moves(457, 6, body=LYING)
BOSS = (24, 40, -12, -40)
for ref in (993, 1004, 960, 982):
    moves(ref, 6, body=BOSS, times=(150, 150, 150))
moves(918, 6, (14, 4, 10, -30), body=BOSS, times=(150, 150, 300))
moves(950, 6, (40, 6, -20, -6), body=BOSS)
moves(971, 6, body=(40, 14, -20, -14))
# Kinds 17 and 22 (image 7), kind 18 (image 8), kind 19 (image 9), kind 20 (image 10).
for image, idle, walk, high, low, death in ((7, 562, 572, 514, 533, 552), (8, 660, 671, 599, 619, 639),
                                             (9, 769, 805, 701, 720, 749), (10, 861, 891, 832, 871, 851)):
    moves(idle, image, times=(150, 150, 150))
    moves(walk, image, times=(150, 150, 150))
    moves(high, image, ARM, times=(150, 200, 150))
    moves(low, image, LOW_ARM, body=CROUCH, times=(150, 200, 150))
    moves(death, image, body=LYING)
moves(650, 8, times=(150, 150, 150))
moves(759, 9, times=(150, 150, 150))
moves(739, 9, body=CROUCH)
# Kinds 24 and 25 (image 12).
for ref in (1048, 1034):
    moves(ref, 12, body=(10, 10, -5, -5), times=(150, 150, 150))
# Effects, pickups and small kinds share image 5, which startLevel holds.
SMALL = (4, 4, -2, -2)
for ref, rect in ((1080, (8, 8, -4, -4)), (1087, (10, 10, -5, -5)), (1094, (12, 12, -6, -12)),
                  (1101, (12, 12, -6, -12)), (1108, (12, 12, -6, -12)), (1122, (12, 12, -6, -12)),
                  (1115, (14, 14, -7, -14)), (1496, SMALL), (1503, (4, 9, -2, -4)), (1523, (16, 16, -8, -16)),
                  (1558, (4, 18, -2, -18)), (1061, SMALL), (1068, (14, 14, -7, 0))):
    moves(ref, 5, body=rect, times=(100, 100, 100))
path(1510, 5, [(150, [(8, 4, -4, -4)]), (150, [(8, 20, -4, -20)]), (150, [(8, 4, -4, -4)])])

# Maps: level -> data ref (startPositions), size in 16-px cells; the grid file is /<level>.map.
MAPS = {0: 383, 1: 381, 2: 393, 3: 379, 4: 391, 5: 377, 6: 389, 7: 375, 8: 387, 9: 373, 10: 385}
sizes[13] = [128, 16]                # the tileset: one row of 8 tiles, every cell uses tile 0
for level, ref in MAPS.items():
    cols, rows = (12, 7) if level % 2 == 0 and level > 0 else (40, 17)
    put(ref, pack(cols, rows))
    put(ref + 1, (level << 24) | entry(13))
    with open(os.path.join(OUT, '%d.map' % level), 'wb') as f:
        f.write(struct.pack('>I', cols * rows) + bytes(cols * rows))

# Triggers: per level, (first x, last x, ground y, [(kind, x, y)]); a trigger fires once when the
# player walks into it, and spawns its kinds.
GROUND = (240, 160, 80)
LEVELS = {
    0: [(420, 440, 240, [(135, 500, 240), (16, 540, 240)]), (540, 560, 240, [(16, 620, 240)]),
        (560, 580, 160, [(17, 460, 160), (137, 500, 160)]), (380, 400, 160, [(18, 280, 160)]),
        (200, 220, 160, [(16, 120, 160), (36, 150, 160)]), (60, 80, 80, [(24, 160, 80)]),
        (250, 270, 80, [(140, 360, 24), (134, 330, 80)]), (420, 440, 80, [(16, 520, 80), (17, 560, 80)])],
    1: [(60, 80, 240, [(137, 140, 240), (135, 170, 240)]), (200, 220, 240, [(16, 300, 240), (16, 330, 240)]),
        (400, 420, 240, [(17, 500, 240), (36, 460, 240)]), (560, 580, 160, [(18, 460, 160)]),
        (350, 370, 160, [(16, 250, 160), (140, 200, 104)]), (150, 170, 160, [(17, 60, 160)]),
        (60, 80, 80, [(16, 160, 80), (36, 250, 80)]), (300, 320, 80, [(18, 420, 80), (135, 380, 80)]),
        (480, 500, 80, [(17, 580, 80)])],
    2: [(16, 60, 80, [(18, 140, 80)])],
    4: [(16, 60, 80, [(23, 140, 80)])],
    6: [(16, 60, 80, [(19, 140, 80)]), (100, 120, 80, [(132, 40, 80)]), (150, 170, 80, [(131, 110, 80)])],
    8: [(16, 60, 80, [(20, 150, 80)])],
    # The level 10 boss can be hurt only while the player is charged, which kind 142 allows;
    # collecting it calls the boss in.
    10: [(16, 60, 80, [(142, 60, 80), (16, 150, 80)])] + [(x, x + 20, 80, [(132 if x % 40 else 133, 190 - x, 80)])
                                                          for x in range(20, 180, 20)],
}
for level, kinds in ((3, (16, 17, 18, 24)), (5, (16, 17, 18, 24, 36)), (7, (16, 17, 18, 19, 24, 36)),
                     (9, (16, 17, 18, 19, 36))):
    spots = [(100, 200), (300, 400), (480, 580), (580, 480), (370, 270), (170, 70), (60, 160), (250, 350), (450, 550)]
    LEVELS[level] = [(x - 10, x + 10, GROUND[i // 3], [(kinds[i % len(kinds)], at, GROUND[i // 3]),
                                                      (131 if i % 3 == 2 else kinds[(i + 1) % len(kinds)], at + 30, GROUND[i // 3])])
                     for i, (x, at) in enumerate(spots)]
triggers, enemies = [], []
for level, spots in sorted(LEVELS.items()):
    for x1, x2, y, kinds in spots:
        enemies += [(kind, x, ky, len(triggers)) for kind, x, ky in kinds]
        triggers.append((level, x1, y - 4, x2, y + 4))

size = max(words) + 1
with open(os.path.join(OUT, 'data.bin'), 'wb') as f:
    f.write(struct.pack('>I', size * 4) + b''.join(struct.pack('>I', words.get(i, 0)) for i in range(size)))
for image, (w, h) in sizes.items():
    if image != 20:
        png(os.path.join(OUT, '%d.png' % image), w, h, COLOURS[image])
for locale, colour in READY.items():
    png(os.path.join(OUT, 'ready_%s.png' % locale), 44, 12, colour)
with open(os.path.join(OUT, 'tbx.bin'), 'wb') as f:      # level, x1 << 16 | y1, x2 << 16 | y2
    for level, x1, y1, x2, y2 in triggers + [(-1, 0, 0, 0, 0)] * (104 - len(triggers)):
        f.write(struct.pack('>bII', level, pack(x1, y1), pack(x2, y2)))
with open(os.path.join(OUT, 'enm.bin'), 'wb') as f:      # kind, x << 16 | y, trigger index
    for kind, x, y, trigger in enemies + [(0, 0, 0, 255)] * (188 - len(enemies)):
        f.write(struct.pack('>BIB', kind, pack(x, y), trigger))
midi(os.path.join(OUT, 'death.mid'), [64, 60, 55, 48])
midi(os.path.join(OUT, 'pickup.mid'), [72, 76, 79])
midi(os.path.join(OUT, 'titlemusic.mid'), [60, 64, 67, 72, 67, 64, 60])
