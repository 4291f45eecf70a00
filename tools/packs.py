#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources.

A pack is one byte N, then N little-endian int32 offsets counted from the end of that header, then
the entries: entry i runs from offset i to offset i + 1. The art is blank placeholders (every
module a plain box of one colour), the texts short neutral placeholders, and every sound the
smallest valid MIDI file. Sprite entries follow the format in src/main/java/Sprite.java; text
groups are an int32 count, that many int32 end offsets, then the UTF-8 bytes.

Run it from anywhere: python3 tools/packs.py
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(name, entries):
    offsets = [0]
    for entry in entries:
        offsets.append(offsets[-1] + len(entry))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes([len(offsets)]) + b''.join(struct.pack('<i', o) for o in offsets) + b''.join(entries))


def sheet(palettes, modules, frames, anims=(), rects=None, clear=(), font=None, slots=None):
    """palettes: colour 1 of each palette (colour 0 is transparent); modules: (w, h) boxes, opaque
    except those listed in clear; frames: lists of (module, flags, x, y); rects: frame -> list of
    (x, y, w, h); anims: lists of (frame, flags, ticks, x, y); font: (height, line spacing, gap)."""
    rects = rects or {}
    solid = [m for i, m in enumerate(modules) if i not in clear]
    solid_w = max([w for w, h in solid] or [0])
    clear_w = max([modules[i][0] for i in clear] or [0])
    width, height = solid_w + clear_w, max(h for w, h in modules)
    out = struct.pack('<BBBH', 1 if font else 0, slots or len(palettes), len(palettes), 2)
    for colour in palettes:
        out += struct.pack('<II', 0, colour)
    out += struct.pack('<HH', width, height)
    out += bytes(1 if x < solid_w else 0 for y in range(height) for x in range(width))
    out += struct.pack('<H', len(modules))
    for i, (w, h) in enumerate(modules):
        out += struct.pack('<HHHH', solid_w if i in clear else 0, 0, w, h)
    out += struct.pack('<H', len(frames))
    for i, parts in enumerate(frames):
        out += bytes([len(parts)]) + b''.join(struct.pack('<HBhh', *p) for p in parts)
        out += bytes([len(rects.get(i, []))]) + b''.join(struct.pack('<bbBB', *r) for r in rects.get(i, []))
    out += struct.pack('<H', len(anims))
    for entries in anims:
        out += bytes([len(entries)]) + b''.join(struct.pack('<HBBbb', *e) for e in entries)
    if font:
        out += struct.pack('<Bbb', *font)
    return out


def boxes(sizes, x=0, y=0):
    """One frame per module, each module placed at (x, y)."""
    return [[(i, 0, x, y)] for i in range(len(sizes))]


def texts(group, count, known):
    entries = [known.get(i, '%d/%d' % (group, i)).encode('utf-8') for i in range(count)]
    ends, total = [], 0
    for e in entries:
        total += len(e)
        ends.append(total)
    return struct.pack('<i', count) + b''.join(struct.pack('<i', e) for e in ends) + b''.join(entries)


# The font: glyph 0 is the space, glyphs 1..94 the printable ASCII characters, 95 the copyright sign.
CHARS = [chr(c) for c in range(33, 127)] + ['\u00a9']
NARROW, WIDE = set("!'.,:;|il`"), set('MWmw@')
GLYPHS = [(2, 6)] + [(1 if c in NARROW else 5 if c in WIDE else 3, 6) for c in CHARS]
CHAR_MAP = bytearray(2048)
for glyph, c in enumerate(CHARS, 1):
    CHAR_MAP[ord(c)] = glyph
FONT = sheet([0xFFFFFFFF, 0xFFFFE000, 0xFF707070], GLYPHS, boxes(GLYPHS), clear={0}, font=(6, 2, 1))

# Icons and soft keys of sheet 4: 0 back, 1 select (both drawn from the bottom-left corner),
# 2 the soft-key bar, 3 and 4 the page arrows, 5 the menu marker.
ICONS = sheet([0xFFC0C0C0], [(11, 9), (11, 9), (40, 12), (5, 7), (5, 7), (5, 5)],
              [[(0, 0, 1, -10)], [(1, 0, 1, -10)], [(2, 0, 0, -12)], [(3, 0, -8, 1)], [(4, 0, 3, 1)], [(5, 0, -2, -3)]])


def simple(colour, size, frames, anims=0, entries=1, rects=None, offset=(0, 0)):
    """A sheet of equal boxes: frames frames, and anims animations of entries entries each."""
    return sheet([colour], [size] * frames, boxes([size] * frames, *offset),
                 [[((a + e) % frames, 0, 2, 0, 0) for e in range(entries)] for a in range(anims)], rects)


MENU_TEXTS = {3: 'New game', 4: 'Options', 5: 'Help', 6: 'About', 7: 'Exit', 8: 'Extras', 9: 'Item 9',
              10: 'Item 10', 11: 'Resume', 12: 'Main menu', 13: 'Continue %n', 24: 'Yes', 25: 'No',
              26: 'Quit?', 27: 'Enable sound?', 29: 'Sound: on', 30: 'Sound: off', 31: 'Erase progress',
              32: 'Are you sure?', 33: 'Vibration: on', 34: 'Vibration: off', 44: 'More games',
              45: 'Quick start', 46: 'Difficulty', 47: 'Easy', 48: 'Normal', 49: 'Hard', 50: 'Expert',
              57: 'Level complete', 69: 'More games', 70: 'More games', 71: 'Option A: on', 72: 'Option A: off',
              73: 'Option B: on', 74: 'Option B: off', 94: 'Level select', 108: 'Progress erased'}
MENU_TEXTS.update({95 + i: 'Chapter %d' % (i + 1) for i in range(9)})
HELP = '\n'.join('Help line %d of the placeholder help text.' % (i + 1) for i in range(30))
COMMON = {10: 'Press 5', 26: 'Saved', 33: '%n', 44: 'Game over', 82: '%n', 99: 'More games\nare not\navailable'}
CREDITS = {2: 'Version %n.%n.%n', 3: 'Credits\nplaceholder', 4: 'Thank you', 5: 'Loading'}
HINTS = {i: 'Hint %d' % (i + 1) for i in range(6)}
HINTS[6] = 'The end'

# Text pack t0: entry e holds the group that the load scripts read from it (entry 5 is group 1,
# entries 15 and 16 are groups 16 and 15).
GROUPS = {0: texts(0, 100, COMMON), 2: texts(2, 1, {0: HELP}), 3: texts(3, 32, {}), 4: texts(4, 32, {}),
          5: texts(1, 109, MENU_TEXTS), 9: texts(9, 32, {}), 10: texts(10, 32, {}), 11: texts(11, 32, {}),
          12: texts(12, 32, {}), 13: texts(13, 32, {}), 14: texts(14, 32, {}), 15: texts(16, 32, {}),
          16: texts(15, 8, CREDITS), 17: texts(17, 10, HINTS), 18: texts(18, 32, {})}

# The smallest valid MIDI file: a format 0 header and one track holding only its end.
SOUND = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def main():
    os.makedirs(OUT, exist_ok=True)
    pack('t0', [GROUPS.get(e, b'') for e in range(19)])
    pack('m0', [sheet([0xFF3060A0], [(64, 32)], [[(0, 0, -32, -16)]]), bytes(CHAR_MAP), FONT,
                sheet([0xFF303030], [(128, 40)], [[(0, 0, 0, 0)]]), ICONS])
    pack('m2', [sheet([0xFF102040], [(128, 160)], [[]] * 13 + [[(0, 0, -64, -80)]]),
                sheet([0xFFFFFFFF], [(16, 16)], [[(0, 0, 0, 0)]])])
    pack('m11_0', [simple(0xFFFFFF00, (7, 7), 3, 3, offset=(-8, -8)), simple(0xFF808080, (16, 16), 5, 5),
                   simple(0xFFFF0000, (9, 9), 4, 3, 4, offset=(-4, -4)), simple(0xFF00C000, (8, 16), 3),
                   b'', b'', simple(0xFFFFFFFF, (3, 3), 9, 9, offset=(-1, -1)), b'', b'',
                   simple(0xFF404040, (16, 8), 4, rects={0: [(0, -20, 30, 8)] * 3, 1: [(0, -20, 30, 8)] * 5})])
    pack('m11_1', [simple(0xFF806040, (16, 16), 23, 23, rects={f: [(0, 0, 60, 10)] * 2 for f in range(23)}),
                   simple(0xFFA0A0A0, (12, 12), 32), b'', b'', b'', simple(0xFFFF8000, (8, 8), 2, 1, 2)])
    pack('m12', [b''.join(struct.pack('<h', round(256 * math.sin(math.radians(d)))) for d in range(181))])
    pack('m13_1', [SOUND] * 2)
    pack('m13_2', [SOUND] * 15)


if __name__ == '__main__':
    main()
