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


def sheet(palettes, modules, frames, anims=(), rects=None, clear=(), font=None, slots=None, dark=()):
    """palettes: colour 1 of each palette (colour 0 is transparent, colour 2 a darker shade of 1);
    modules: (w, h) boxes, opaque except those listed in clear, and in the darker shade those listed
    in dark; frames: lists of (module, flags, x, y); rects: frame -> list of (x, y, w, h); anims:
    lists of (frame, flags, ticks, x, y); font: (height, line spacing, gap)."""
    rects = rects or {}
    solid_w = max([w for i, (w, h) in enumerate(modules) if i not in clear and i not in dark] or [0])
    dark_w = max([modules[i][0] for i in dark] or [0])
    clear_w = max([modules[i][0] for i in clear] or [0])
    width, height = solid_w + dark_w + clear_w, max(h for w, h in modules)
    out = struct.pack('<BBBH', 1 if font else 0, slots or len(palettes), len(palettes), 3 if dark else 2)
    for colour in palettes:
        out += struct.pack('<II', 0, colour) + (struct.pack('<I', colour & 0xFF000000 | colour >> 1 & 0x7F7F7F) if dark else b'')
    out += struct.pack('<HH', width, height)
    out += bytes(1 if x < solid_w else 2 if x < solid_w + dark_w else 0 for y in range(height) for x in range(width))
    out += struct.pack('<H', len(modules))
    for i, (w, h) in enumerate(modules):
        out += struct.pack('<HHHH', solid_w + dark_w if i in clear else solid_w if i in dark else 0, 0, w, h)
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
# Group 4 holds the level's texts, group 14 the tips.
LEVEL = {0: 'It is locked.', 1: 'A sign.%jIt stings.', 2: 'The exit lies beyond.', 62: 'Save here.'}
TIPS = {0: 'Keys open things.', 1: 'Too heavy.'}
HINTS[6] = 'The end'

# Text pack t0: entry e holds the group that the load scripts read from it (entry 5 is group 1,
# entries 15 and 16 are groups 16 and 15).
GROUPS = {0: texts(0, 100, COMMON), 2: texts(2, 1, {0: HELP}), 3: texts(3, 32, {}), 4: texts(4, 63, LEVEL),
          5: texts(1, 109, MENU_TEXTS), 9: texts(9, 32, {}), 10: texts(10, 32, {}), 11: texts(11, 32, {}),
          12: texts(12, 32, {}), 13: texts(13, 32, {}), 14: texts(14, 32, TIPS), 15: texts(16, 32, {}),
          16: texts(15, 8, CREDITS), 17: texts(17, 10, HINTS), 18: texts(18, 32, {})}

# The smallest valid MIDI file: a format 0 header and one track holding only its end.
SOUND = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


# The HUD sheet (m11_0 entry 9, sheet 19): frame 0 the bottom bar, drawn at (0, 160), with the
# rects of the charge bar, the ammunition and the weapon icon; frame 1 the top bar with the rects of
# the quick item, the portrait, the badge, the name and the health meter; then ammunition pips 2..11,
# the meter fills 12..14, the meter frame 15 and the charge bar 16 and 17.
HUD_MODULES = [(128, 22), (128, 22), (3, 5), (6, 5), (40, 4), (42, 6)]
HUD = sheet([0xFF404040, 0xFF808080], HUD_MODULES,
            [[(0, 0, 0, -22)], [(1, 0, 0, 0)]] + [[(2, 0, 0, 0)]] * 10 + [[(4, 0, 0, 0)]] * 3 + [[(5, 0, -1, -1)]]
            + [[(4, 0, 0, 0)]] * 2,
            rects={0: [(4, -18, 40, 6), (60, -18, 14, 12), (100, -18, 14, 12)],
                   1: [(4, 2, 14, 14), (22, 2, 0, 0), (4, 2, 14, 8), (40, 2, 50, 10), (96, 8, 30, 4)]},
            clear={3})

# The level world. Every room is 24 x 24 tiles of 8 pixels, walled round; room maps are square
# because getMapPixelWidth and getMapPixelHeight read the two sides the other way round.
SIZE = 24
# Rooms per area: the level-select rows and the chapters start in area 0 rooms 0 and 4, area 1 room
# 1, area 2 room 5, area 3 room 4, area 4 rooms 0 and 5 and area 5 rooms 0 and 1.
ROOMS = [5, 2, 6, 5, 6, 2]
STARTS = {(0, 0): 0, (0, 4): 0, (1, 1): 1, (2, 5): 2, (3, 4): 0, (4, 0): 0, (4, 5): 0, (5, 0): 0, (5, 1): 0}
# The classes (attribute 1: 0, 9 and other) of the character each start room holds. The player's
# actor id is its index in the room's actors, which the level header gives: 0.
CLASSES = [0, 9, 2]
# Item ids (rows of the item table in this order): 1 pistol, 2 ammunition, 3 key, 4 medkit, 5 knife,
# 6 anvil.
PISTOL, AMMO, KEY, MEDKIT, KNIFE, ANVIL = 1, 2, 3, 4, 5, 6
# Global script labels: the tips of the key and of a load too heavy for the character.
KEY_TIP, HEAVY_TIP = 1, 2
# Sheet subs of key 4 (pack m3_0): 0, 9 and 2 the characters, 3 the enemy, 4 the crate, 5 the chest,
# 6 the sign.
ENEMY_SUB, CRATE_SUB, CHEST_SUB, SIGN_SUB = 3, 4, 5, 6


def shorts(*values):
    return b''.join(struct.pack('<h', v) for v in values)


def record(code, ident, x, y, args):
    """A level record: code, id, x, y (pixels), then the counted arguments."""
    return bytes([code]) + shorts(ident, x, y) + bytes([len(args)]) + shorts(*args)


def actor(ident, cls, x, y, items=(-1, -1, -1, -1)):
    """A playable character: sheet key 4 and sub = class, layer 0, health 200, its starting items."""
    args = [4, cls, 0, 0, ident, 0, 0, 200, 0, 0, -1, 0] + list(items) + [0] * 7 + [-1, 0, 0]
    return record(0, ident, x, y, args)


def chest(ident, x, y):
    """An interaction object (record 16): sheet key 4 sub CHEST_SUB, 16 x 16 pixels, blocking, not
    used yet; it wants the key (9) and then hands out the medkit (21), opening (animation 0) and
    staying open (1); without the key it says text 0 of group 4; no scripts; 29 arguments."""
    args = [4, CHEST_SUB, 0, 0, 1, 16, 16, 1, 1, KEY, -1, -1, 0, 4, 0, 0, -1, -1, 0, -1, 1, MEDKIT, -1, -1, 0, -1,
            0, 0, 0]
    return record(16, ident, x, y, args)


def pickup(ident, item, x, y):
    """An item lying on the ground (record 14): its item, no tip of its own, no panel text."""
    return record(14, ident, x, y, [item, -1, 0, -1, 0, 4, -1, 0])


def room_map(door=None):
    """Floor (tile 0) walled round (tile 1); a door opens the wall at column door, rows 11 and 12."""
    cells = [1 if (x in (0, SIZE - 1) and not (x == door and y in (11, 12))) or y in (0, SIZE - 1) else 0
             for y in range(SIZE) for x in range(SIZE)]
    return bytes([SIZE, SIZE]), shorts(*cells)


def label(ident, checkpoint=0):
    """A script label (record 101): its id and four bytes: a checkpoint (1, slot 0, layer 1) or
    none, no entry flag."""
    return bytes([101]) + shorts(ident) + bytes([4, checkpoint, 0, checkpoint, 0])


def op(code, *args):
    """A script command: its code, its count of arguments, then the arguments."""
    return bytes([code, len(args)]) + shorts(*args)


def door(label_id, trigger_id, x, side, target_room, target_trigger):
    """A door: the label whose script (142) takes the player to the trigger target_trigger of area
    0's room target_room, and the trigger (record 20) that runs it when the player steps into
    its 8 x 16 zone; side tells where arrivals stand (2 left of it, 3 right of it)."""
    script = label(label_id) + op(142, -1, 0, target_room, 1, target_trigger, 0, 0, 0)
    return script, record(20, trigger_id, x, 88, [0, label_id, 8, 16, side, 0, -1])


# Area 0's rooms 0 and 1 are joined by a door in their side walls: trigger 20 at room 0's right
# edge leads to trigger 21 at room 1's left edge, and back.
DOORS = {(0, 0): door(100, 20, 184, 2, 1, 21), (0, 1): door(101, 21, 0, 3, 0, 20)}


def zone(trigger_id, x, y, label_id):
    """A trigger (record 20) whose 16 x 16 zone at (x, y) runs label_id."""
    return record(20, trigger_id, x, y, [0, label_id, 16, 16, 0, 0, -1])


# Room 0's sign (record 1: interactable (9 = 1), occupying its cell (11 = 1)) talks through frame
# 200: a two-page
# message of the player (151), then a call (123) of label 104, which plays sound 8 (134) and takes
# 20 health, less at higher difficulty (156). The save stone beside it talks through frame 201: a
# box with text 62 of group 4, whose confirmation saves the game (157), and the input back (133).
SIGN = (bytes([102]) + shorts(200) + bytes([0, 103, 2, 0, 0]) + op(151, 4, 1, -1, 0, 0, 0, 0, 0, -1, 0)
        + op(123, 1, 0, 104) + label(104) + op(134, 8, 0, 0) + op(156, 0, -20)
        + bytes([102]) + shorts(201) + bytes([0, 103, 2, 0, 0]) + op(157, 4, 62, 1, 0, 1) + op(133, -1))
# Room 1: a zone below the door (trigger 22 at (16, 120)) starts a cut-scene (label 102, the
# level's checkpoint: with option A on, reaching it saves the game): it
# disarms its trigger (114), closes the cinema bars (158), shows text 2 of group 4 in a box that
# waits for confirm (157), walks the player to (48, 128) by keyframe script 1 and waits for it
# (154), opens the bars (159) and gives back the input the box took (133). Further down, trigger
# 23 at (16, 160) runs label 103, the level exit (169).
CUTSCENE = (label(102, 1) + op(114, 1, 0, 1, 22, 1) + op(158, 0, 1) + op(157, 4, 2, 1, 0, 1) + op(154, 1)
            + op(159, 0) + op(133, -1) + label(103) + op(169, 1))
# Keyframe script 1 of area 0 (m10 entry 0): two entries bound to actor 0, the player. The first
# (type 2, flag 1: it moves between keyframes) walks right (22: action 7) at time 0, reaches
# (48, 128) at time 10 (21, in units of 90 ms) and stands facing right (action 3) at 11. The second
# (flag 0: it only acts at its keyframes) does nothing at time 0 and stands facing right at 11.
KEYFRAMES = (bytes([1]) + shorts(1) + bytes([2, 2, 1]) + shorts(0, 3) + shorts(0) + bytes([1, 22]) + shorts(7)
             + shorts(10) + bytes([1, 21]) + shorts(48, 128) + shorts(11) + bytes([1, 22]) + shorts(3)
             + bytes([2, 0]) + shorts(0, 2) + shorts(0) + bytes([0]) + shorts(11) + bytes([1, 22]) + shorts(3))


def area_data(area):
    """m8 entry: each room a 200 marker and its header (tileset 0, map 0, or with a door map 1
    for room 0 and 2 for room 1, palette 0), then its records."""
    out = b''
    for room in range(ROOMS[area]):
        out += bytes([200, 3, 0, 1 + room if (area, room) in DOORS else 0, 0])
        if (area, room) in DOORS:
            # A room's scripts come first: a script ends at the next record below 101, and a
            # room marker (200) would be read as a command.
            script, trigger = DOORS[(area, room)]
            out += script + (SIGN if room == 0 else CUTSCENE) + trigger
        if (area, room) == (5, 1):
            # The last chapter's exit.
            out += label(105) + op(169, 1) + zone(30, 64, 88, 105)
        # The character of the area's chapters stands in every room: the loader makes the actors
        # of the room it starts in, and a saved game may start in any room. Only the first
        # chapter's character starts with weapons; a level exit carries them over.
        cls = CLASSES[STARTS.get((area, room), STARTS[(area, min(r for a, r in STARTS if a == area))])]
        out += actor(0, cls, 48, 96, (PISTOL, AMMO, KNIFE, -1) if (area, room) == (0, 0) else (-1, -1, -1, -1))
        if (area, room) == (0, 0):
            out += record(9, 10, 96, 48, [0, 0, 0, 0, 0, 0])
            out += chest(11, 144, 40)
            out += record(1, 16, 16, 40, [4, SIGN_SUB, 0, 0, 0, 0, 0, 0, 200, 1, 0, 1, 0, 0, 0])
            out += record(1, 17, 16, 152, [4, SIGN_SUB, 0, 0, 0, 0, 0, 0, 201, 1, 0, 1, 0, 0, 0])
        if (area, room) == (0, 1):
            out += record(3, 12, 120, 96, [0, 0, 0] + [0] * 6 + [-1, 0, 0, 0, 0, 0, 0, 0])
            # Two keys and an anvil lie in room 1's top left corner.
            out += pickup(13, KEY, 32, 32) + pickup(14, KEY, 56, 32) + pickup(15, ANVIL, 32, 56)
            out += zone(22, 16, 120, 102) + zone(23, 16, 160, 103)
    return out


def level_script(area):
    """m9 entry 10 + area: the header [length, area, room, baseX, variant, player id], then the
    rooms the level enters, each record 99, a spare byte, area, room and its event label (-1)."""
    out = bytes([5, area, 0, 0, 0, 0])
    for room in range(ROOMS[area]):
        out += bytes([99, 0, area, room]) + shorts(-1)
    return out


def table(rows, width):
    """The character table: each row a 2-byte header (0, width) and width shorts."""
    return b''.join(bytes([0, width]) + shorts(*row) for row in rows)


# Character table columns: 0 portrait frame (sheet 6), 1 name (group 9), 6 carry limit, 7 tip label.
CHARACTERS = table([[0, 0, 0, 0, 0, 0, 100, HEAVY_TIP]], 8)
# Global script blocks (m9 entry 1): the tip labels, each a message (151) of group 14 with no
# speaker.
TIP_SCRIPTS = (label(KEY_TIP) + op(151, 14, 0, -3, 0, 0, 0, 0, 0, -1, 0)
               + label(HEAVY_TIP) + op(151, 14, 1, -3, 0, 0, 0, 0, 0, -1, 0))
# Graph: node 0, the enemy: sheet key 4 and sub ENEMY_SUB, 30 hit points, strikes of 20 every
# 1000 ms, 20 pixels a second, behaviour 1, sight 64 and reach 14 pixels (squared by the loader),
# no aim meter; no links.
NODE = [4, ENEMY_SUB, 30, 20, 1000, 20, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 64, 14] + [0] * 14
GRAPH = bytes([6]) + shorts(0, *NODE)


def weapon(ident, cols):
    row = [0] * 28
    for col, value in cols.items():
        row[col] = value
    return bytes([0]) + shorts(ident, *row)


# Weapon table: row 0 the pistol: rate 400 ms, damage 10 + 0..4, meter (1, 5, 1, 1000 ms), range
# 60 (squared by the loader), ammunition item, clip of 6, sound 12, its item, HUD frames from 0,
# one target a shot (column 20, its hits), kind 1 (shots), aim marker shown. Row 1 the knife: kind 4 (a blow that
# charges), damage 15, range 20, no ammunition and a clip of 1 that it never uses up, HUD frames
# from 4. The table ends with op 1.
WEAPONS = (weapon(0, {3: 400, 5: 10, 6: 5, 7: 1, 8: 5, 9: 1, 10: 1000, 11: 60, 12: AMMO, 13: 6, 16: 12,
                      18: PISTOL, 19: 0, 20: 1, 21: 1, 22: 1})
           + weapon(1, {3: 300, 5: 15, 7: 1, 8: 5, 9: 1, 10: 1000, 11: 20, 12: -1, 13: 1, 16: 10, 18: KNIFE,
                        19: 4, 21: 4, 22: 1}) + bytes([1]) + shorts(0))
# Object template 0, the crate: sheet key 4 sub CRATE_SUB, 2 x 2 tiles, blocking (8 = -1),
# pushable (11 = 1), no idle animation (13 = -1).
TEMPLATES = bytes([9]) + shorts(0, 4, CRATE_SUB, 0, 0, 0, 0, 2, 2, -1, 0, 0, 1, 0, -1, 0)


def item(ident, kind, icon, name, amount, stack, tip=-1, weight=0):
    """An item table row: type, tip label, animation on the ground (sheet 9, as its icon frame),
    icon frame, name (group 13), shown on the ground (9 = 1), amount or value, linked items (-1),
    stack limit, weight (15); the loader adds its count (16) and group (17)."""
    return bytes([14]) + shorts(ident) + bytes([16]) + shorts(kind, tip, icon, 0, icon, name, 0, 0, 0, 1, amount, -1,
                                                                -1, stack, 0, weight)


ITEMS = (item(PISTOL, 4, 1, 1, 1, 1) + item(AMMO, 5, 2, 2, 12, 99) + item(KEY, 0, 3, 3, 1, 1, KEY_TIP)
         + item(MEDKIT, 7, 4, 4, 50, 5) + item(KNIFE, 6, 5, 5, 1, 1) + item(ANVIL, 1, 6, 6, 1, 1, -1, 150))


def actor_sheet(colour):
    """A character or creature: a 10 x 14 box standing on its position; actions 0..3 stand and
    4..7 walk for the facings up, down, left and right, 8..15 two more poses, 16 the death."""
    anims = [[(0, 0, 2, 0, 0)] * (2 if pose == 1 else 1) for pose in range(4) for facing in range(4)]
    return sheet([colour], [(10, 14)], [[(0, 0, -5, -14)]], anims + [[(0, 0, 3, 0, 0)] * 3])


def main():
    os.makedirs(OUT, exist_ok=True)
    pack('t0', [GROUPS.get(e, b'') for e in range(19)])
    pack('m0', [sheet([0xFF3060A0], [(64, 32)], [[(0, 0, -32, -16)]]), bytes(CHAR_MAP), FONT,
                sheet([0xFF303030], [(128, 40)], [[(0, 0, 0, 0)]]), ICONS])
    pack('m2', [sheet([0xFF102040], [(128, 160)], [[]] * 13 + [[(0, 0, -64, -80)]]),
                sheet([0xFFFFFFFF], [(16, 16)], [[(0, 0, 0, 0)]])])
    pack('m11_0', [simple(0xFFFFFF00, (7, 7), 3, 7, offset=(-8, -8)), simple(0xFF808080, (16, 16), 5, 5),
                   simple(0xFFFF0000, (9, 9), 4, 3, 4, offset=(-4, -4)), simple(0xFF00C000, (8, 16), 7),
                   b'', b'', simple(0xFFFFFFFF, (3, 3), 9, 9, offset=(-1, -1)), b'', b'', HUD])
    pack('m11_1', [simple(0xFF806040, (16, 16), 23, 23, rects={f: [(0, 0, 60, 10)] * 2 for f in range(23)}),
                   simple(0xFFA0A0A0, (12, 12), 32, 32), b'', b'', b'', simple(0xFFFF8000, (8, 8), 2, 1, 2)])
    pack('m12', [b''.join(struct.pack('<h', round(256 * math.sin(math.radians(d)))) for d in range(181))])
    pack('m13_1', [SOUND] * 2)
    pack('m13_2', [SOUND] * 15)
    # Entity sheets of key 4 by sub, and the colours of their layers 0..3 in m5_0 .. m5_9: each
    # layer in its sheet's colour.
    colours = {0: 0xFF2080FF, 9: 0xFF20C0FF, 2: 0xFF2040C0, ENEMY_SUB: 0xFFE02020, CRATE_SUB: 0xFF806020,
               CHEST_SUB: 0xFFC0A000, SIGN_SUB: 0xFFE0E0E0}
    subs = {sub: actor_sheet(colours[sub]) for sub in (0, 9, 2, ENEMY_SUB)}
    subs[CRATE_SUB] = simple(colours[CRATE_SUB], (16, 16), 1)
    subs[CHEST_SUB] = simple(colours[CHEST_SUB], (16, 16), 2, 2)
    subs[SIGN_SUB] = simple(colours[SIGN_SUB], (16, 16), 1)
    pack('m3_0', [subs.get(sub, b'') for sub in range(10)])
    for sub in range(10):
        pack('m5_%d' % sub, [struct.pack('<II', 0, colours.get(sub, 0xFF808080))] * 4)
    # The tileset: frame 0 the floor, 1 the wall (darker), 2..7 more floor; its tile types give the
    # wall type 12, which blocks.
    floor = [(8, 8), (8, 8)]
    pack('m7', [sheet([0xFF305030], floor, [[(0, 0, 0, 0)], [(1, 0, 0, 0)]] + [[(0, 0, 0, 0)]] * 6, dark={1}),
                bytes([0, 12, 0, 0, 0, 0, 0, 0])])
    header, cells = room_map()
    for area in range(6):
        doors = room_map(SIZE - 1) + room_map(0) if area == 0 else ()
        pack('m6_%d' % area, [header, cells] + list(doors))
    pack('m8', [area_data(area) for area in range(6)])
    pack('m9', [b'', TIP_SCRIPTS, b'', CHARACTERS, GRAPH, WEAPONS, b'', b'', TEMPLATES, ITEMS]
         + [level_script(area) for area in range(6)])
    # Keyframe scripts of each area: area 0's cut-scene walk, none elsewhere.
    pack('m10', [KEYFRAMES] + [bytes([0])] * 5)


if __name__ == '__main__':
    main()
