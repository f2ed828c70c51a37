#!/usr/bin/env python3
"""Writes the sprite table and its placeholder art into this folder.

Run: python3 src/main/resources/make_sprites.py   (python3 stdlib only, deterministic)

Outputs (all binary big-endian, read by HG with DataInputStream):
  sprites   short N, then N records of 10 shorts:
            0 image (object) index, 1 columns, 2 frame count, 3 anchor (Graphics bits),
            4 frame width, 5 frame height, 6 x hot-spot, 7 y hot-spot, 8 and 9 = 0
  objects   short N, then N shorts: the kind of object i (HG objectData[i*10+8])
  anims     short A, then per row: short len, then len shorts: sprite, (frame, ticks)...
  o<i>.png  one flat one-colour image per sprite, cols*w x rows*h (the frame grid)
  s00.png   the splash, flat
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))
COUNT = 210

# Anchor bits as javax.microedition.lcdui.Graphics.
TL, HC, VC, RIGHT, BOTTOM = 0, 1, 2, 8, 0x20

# ---------------------------------------------------------------------------
# DATA HELPER TABLE (make_data.py owns these ids; edit sizes here).
# Piece sprites 30-49 (Level typeData[1]) and layer tilesets 50-59.
# A piece whose typeData[3] is -32768 animates frames 0 and 1: give it cols >= 2.
# Tilesets: frames 12x12, 16 columns; the mid layer of level types 1/2 draws
# frames col | k<<4 for k 0..2, and front/top cells are repacked v%cols | (v/cols)<<4.
# id: (w, h, cols, rows, anchor)
DATA_SPRITES = {
    30: (12, 4, 1, 1, TL), 31: (12, 5, 1, 1, TL),                         # decks: road, rail
    32: (14, 4, 1, 1, TL), 33: (26, 4, 1, 1, TL), 34: (4, 14, 1, 1, TL),   # wood H1 H2 V1
    35: (4, 26, 1, 1, TL), 36: (14, 14, 1, 1, TL), 37: (14, 14, 1, 1, TL),  # wood V2 D1 U1
    38: (14, 4, 1, 1, TL), 39: (26, 4, 1, 1, TL), 40: (4, 14, 1, 1, TL),   # steel H1 H2 V1
    41: (4, 26, 1, 1, TL), 42: (14, 14, 1, 1, TL), 43: (14, 14, 1, 1, TL),  # steel V2 D1 U1
    44: (12, 26, 1, 1, TL), 45: (12, 26, 1, 1, TL),                        # footing, pier
    46: (24, 24, 1, 1, TL), 47: (24, 24, 1, 1, TL),
    48: (24, 24, 1, 1, TL), 49: (24, 24, 1, 1, TL),
    50: (12, 12, 16, 8, BOTTOM), 51: (12, 12, 16, 8, TL), 52: (12, 12, 16, 8, TL),  # back 0, water, ground
    53: (12, 12, 16, 8, BOTTOM), 54: (12, 12, 16, 8, BOTTOM), 55: (12, 12, 16, 8, BOTTOM),  # terrain
    56: (12, 12, 16, 8, BOTTOM), 57: (12, 12, 16, 8, BOTTOM),             # back 1, 2
    58: (12, 12, 16, 8, TL), 59: (12, 12, 16, 8, TL),
}
DATA_KIND = 16  # loaded in every level
# ---------------------------------------------------------------------------

# Object kinds (GameCanvas.setScreen): 18 and 20 always; 16 in every level;
# 12/1 level type 0, 14/5 level type 1, 13/3 level type 2; 0 never loaded.
# Engine sprites: (first id, last id, w, h, cols, rows, anchor, kind, colour or None)
SPRITES = [
    (0, 0, 48, 24, 1, 1, TL, 12, (96, 150, 80)),          # floor strip, level type 0
    (7, 7, 48, 24, 1, 1, TL, 13, (200, 170, 110)),        # floor strip, level type 2
    (14, 14, 48, 24, 1, 1, TL, 14, (120, 140, 175)),      # floor strip, level type 1
    (22, 22, 32, 32, 1, 1, TL, 20, None),                 # menu art (enabled in menus)
    (60, 60, 32, 32, 1, 1, TL, 20, None),
    (79, 79, 32, 32, 1, 1, TL, 20, None),
    (83, 83, 32, 32, 1, 1, TL, 20, None),
    (100, 100, 32, 32, 1, 1, TL, 20, None),
    (149, 150, 32, 32, 1, 1, TL, 20, None),
    (95, 95, 24, 14, 2, 4, BOTTOM, 16, (210, 50, 40)),    # vehicle, left to right
    (96, 96, 24, 14, 2, 4, BOTTOM, 16, (40, 90, 210)),    # vehicle, right to left
    (97, 98, 36, 16, 2, 2, BOTTOM, 16, (230, 190, 40)),   # kind 3 vehicle
    (99, 99, 48, 16, 2, 1, BOTTOM, 16, (150, 60, 200)),   # kind 4 vehicle
    (106, 106, 32, 20, 1, 1, BOTTOM, 1, None),            # scenery, level type 0
    (107, 107, 24, 16, 1, 1, BOTTOM, 1, None),
    (108, 108, 40, 24, 1, 1, BOTTOM, 1, None),
    (109, 109, 20, 28, 1, 1, BOTTOM, 1, None),
    (114, 114, 32, 20, 1, 1, BOTTOM, 3, None),            # scenery, level type 2
    (115, 115, 24, 16, 1, 1, BOTTOM, 3, None),
    (116, 116, 40, 24, 1, 1, BOTTOM, 3, None),
    (124, 124, 32, 20, 1, 1, BOTTOM, 5, None),            # scenery, level type 1
    (125, 125, 24, 16, 1, 1, BOTTOM, 5, None),
    (126, 126, 40, 24, 1, 1, BOTTOM, 5, None),
    (130, 134, 12, 12, 2, 1, BOTTOM | HC, 16, None),      # critters, anim rows 87-91
    (139, 139, 16, 16, 4, 1, BOTTOM | HC, 16, (120, 190, 240)),  # splash, anim 77
    (140, 140, 12, 12, 4, 1, BOTTOM | HC, 16, (170, 140, 100)),  # dust, anim 78
    (141, 144, 12, 8, 1, 1, BOTTOM, 16, None),            # piece debris by material
    (145, 145, 16, 16, 4, 1, BOTTOM | HC, 16, None),      # critter puff, anim 76
    (146, 147, 16, 16, 4, 1, VC | HC, 16, None),          # anim 79, break smoke anim 80
    (160, 160, 14, 14, 8, 2, BOTTOM, 18, (235, 235, 235)),  # soft keys / scroll arrows
    (161, 161, 10, 14, 6, 2, VC | HC, 18, None),          # card strip arrows
    (162, 162, 16, 16, 1, 1, TL, 18, (60, 60, 95)),       # bar tile
    (163, 163, 16, 4, 1, 1, TL, 18, (95, 95, 140)),       # strip above the bottom bar
    (164, 164, 24, 24, 4, 3, HC, 18, (230, 180, 40)),     # medal: frame | rating << 4
    (165, 166, 16, 16, 1, 1, TL, 18, None),               # free for HG
    (167, 167, 10, 12, 3, 3, TL, 18, (110, 80, 50)),      # 3x3 box
    (168, 169, 16, 16, 1, 1, TL, 18, None),               # free for HG
    (170, 174, 16, 8, 1, 1, TL, 18, None),                # card strip decorations
    (175, 183, 16, 16, 1, 1, TL, 18, None),               # free for HG
    (184, 184, 16, 16, 8, 2, VC | HC, 18, (255, 255, 255)),  # cursor
    (185, 185, 20, 20, 8, 1, BOTTOM, 18, None),           # soft key icons
    (186, 186, 12, 12, 1, 1, TL, 18, (90, 90, 90)),       # greyed card, top-left
    (187, 187, 12, 12, 1, 1, BOTTOM | RIGHT, 18, (90, 90, 90)),  # greyed card, bottom-right
    (188, 189, 24, 24, 1, 1, TL, 18, None),               # demolition cards
    (190, 190, 64, 16, 1, 1, RIGHT, 18, (40, 110, 60)),   # money panel
    (191, 191, 12, 12, 4, 1, RIGHT, 18, (240, 210, 60)),  # coin
    (192, 192, 7, 10, 10, 1, RIGHT, 18, (250, 250, 250)),  # digits 0-9
    (193, 193, 4, 10, 1, 1, TL, 18, (250, 250, 250)),     # colon
    (194, 194, 10, 10, 1, 1, TL, 18, None),               # time icon in the cost box
    (195, 195, 64, 16, 1, 1, TL, 18, (40, 60, 110)),      # timer panel
    (196, 196, 12, 12, 4, 1, RIGHT, 18, None),            # clock icon
    (197, 197, 40, 24, 2, 1, TL, 18, (40, 180, 60)),      # GO button
    (198, 198, 8, 8, 9, 1, VC | HC, 18, (250, 120, 30)),  # load gauge 0-8
    (199, 199, 8, 24, 1, 1, BOTTOM | RIGHT, 18, None),    # viewer bar ends
    (200, 200, 8, 24, 1, 1, BOTTOM, 18, None),
    (201, 201, 48, 20, 1, 1, RIGHT, 18, None),            # viewer panel
    (202, 202, 16, 20, 1, 1, TL, 18, None),
    (203, 203, 24, 24, 6, 2, BOTTOM, 18, None),           # viewer icons (6 columns)
    (204, 205, 12, 16, 2, 2, VC, 18, (250, 60, 60)),      # off-screen vehicle arrows
    (206, 209, 16, 16, 1, 1, TL, 18, None),               # free for HG
]
FILLER = (8, 8, 1, 1, TL, 0)  # ids nothing uses: never loaded

# Animation rows: sprite, then (frame, ticks of 80 ms) pairs. One pair = static.
ANIM_ROWS = 92
ANIMS = {
    75: [141, 0, 1],                       # debris: caller sets sprite and frame
    76: [145, 0, 2, 1, 2, 2, 2, 3, 2],     # effect 6: critter puff
    77: [139, 0, 2, 1, 2, 2, 2, 3, 2],     # effects 11, 14: splash
    78: [140, 0, 2, 1, 2, 2, 2, 3, 2],     # effect 12: dust
    79: [146, 0, 2, 1, 2, 2, 2, 3, 2],     # effect 7
    80: [147, 0, 2, 1, 2, 2, 2, 3, 2],     # effect 13: piece breaks
}
for n in range(5):
    ANIMS[87 + n] = [130 + n, 0, 3, 1, 3]  # critters (spawnCritter kind)

SPLASH = (160, 120, (20, 40, 90))


def auto_colour(i):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55, 0.85)
    return (int(r * 255), int(g * 255), int(b * 255))


def png(path, w, h, rgb):
    row = b"\x00" + bytes(rgb) * w
    raw = zlib.compress(row * h, 9)

    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", raw))
        f.write(chunk(b"IEND", b""))


def table():
    sprites = {}
    for i in range(COUNT):
        sprites[i] = FILLER + (None,)
    for i, (w, h, cols, rows, anchor) in DATA_SPRITES.items():
        sprites[i] = (w, h, cols, rows, anchor, DATA_KIND, None)
    for first, last, w, h, cols, rows, anchor, kind, rgb in SPRITES:
        for i in range(first, last + 1):
            sprites[i] = (w, h, cols, rows, anchor, kind, rgb)
    return sprites


def main():
    sprites = table()
    rec = [COUNT]
    kinds = [COUNT]
    for i in range(COUNT):
        w, h, cols, rows, anchor, kind, rgb = sprites[i]
        rec += [i, cols, cols * rows, anchor, w, h, 0, 0, 0, 0]
        kinds.append(kind)
        png(os.path.join(OUT, "o%d.png" % i), cols * w, rows * h, rgb or auto_colour(i))
    anims = [ANIM_ROWS]
    for n in range(ANIM_ROWS):
        row = ANIMS.get(n, [0, 0, 1])
        anims += [len(row)] + row
    for name, values in (("sprites", rec), ("objects", kinds), ("anims", anims)):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(struct.pack(">%dh" % len(values), *values))
    w, h, rgb = SPLASH
    png(os.path.join(OUT, "s00.png"), w, h, rgb)


if __name__ == "__main__":
    main()
