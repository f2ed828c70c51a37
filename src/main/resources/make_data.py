#!/usr/bin/env python3
"""Writes /data (the piece types, the materials and the 32 levels) into this folder.

Run: python3 src/main/resources/make_data.py   (python3 stdlib only, deterministic)
     python3 src/main/resources/make_data.py --solutions   prints a bridge that holds, per level
Layout: ../shared/gaps/audio-actor-data.md section 3, read by GameCanvas.readHeader/loadLevel.
All values big-endian (DataInputStream). The loads: Audio.java.
"""
import os
import struct
import sys

OUT = os.path.dirname(os.path.abspath(__file__))

# --- Materials -> Level.materials: price, capacity (Audio: a joint breaks above it),
# weight of one piece (Audio: shared by the piece's joints), debris kind 0-3, hint text id.
MATS = [
    dict(name='wood', price=10, cap=200, w=4, kind=0, text=210),
    dict(name='steel', price=25, cap=400, w=6, kind=1, text=211),
    dict(name='stone', price=40, cap=1500, w=12, kind=2, text=212),
    dict(name='road', price=0, cap=100, w=8, kind=3, text=213),
    dict(name='rail', price=0, cap=150, w=10, kind=1, text=214),
]
WOOD, STEEL, STONE, ROAD, RAIL = range(5)

# --- Piece types -> Level.typeData, nodeOffsets, linkPairs.
# cls: 5 lane deck, 1 beam, 3 footing on dry ground, 2 pier in water (0x800 = card).
# off: drawing offset of the sprite from the first joint (pixels); layer: draw pass.
BEAM_SHAPES = [  # name, joints, sprite offset
    ('H1', [(0, 0), (1, 0)], (1, 2)),
    ('H2', [(0, 0), (2, 0)], (1, 2)),
    ('V1', [(0, 0), (0, 1)], (2, 1)),
    ('V2', [(0, 0), (0, 2)], (2, 1)),
    ('D1', [(0, 0), (1, 1)], (1, 1)),
    ('U1', [(0, 0), (1, -1)], (1, 13)),
]
TYPES = [
    dict(name='road', cls=5, spr=30, off=(0, 0), layer=1, mat=ROAD, group=0,
         nodes=[(0, 0), (1, 0)], links=[(0, 1)]),
    dict(name='rail', cls=5, spr=31, off=(0, 0), layer=1, mat=RAIL, group=0,
         nodes=[(0, 0), (1, 0)], links=[(0, 1)]),
]
for g, mat, spr in ((1, WOOD, 32), (2, STEEL, 38)):
    for i, (name, nodes, off) in enumerate(BEAM_SHAPES):
        TYPES.append(dict(name=MATS[mat]['name'] + name, cls=1 | 0x800, spr=spr + i, off=off,
                          layer=0, mat=mat, group=g, nodes=nodes, links=[(0, 1)]))
TYPES.append(dict(name='footing', cls=3 | 0x800, spr=44, off=(6, 2), layer=0, mat=STONE, group=3,
                  nodes=[(0, 0)], links=[]))
TYPES.append(dict(name='pier', cls=2 | 0x800, spr=45, off=(6, 2), layer=0, mat=STONE, group=4,
                  nodes=[(0, 0)], links=[]))
T = dict((t['name'], i) for i, t in enumerate(TYPES))
WOOD_G, STEEL_G, FOOT_G, PIER_G = 1, 2, 3, 4

# Layer tilesets (make_sprites.py DATA_SPRITES): back by level type, water, ground, terrain.
BACK_TS = {0: 50, 1: 56, 2: 57}
WATER_TS, GROUND_TS = 51, 52
TERRAIN_TS = {0: 53, 1: 54, 2: 55}

# --- Levels.
# W columns, H rows (rowCount), lane = row of the single lane; gaps: (first, end, floor) columns
# first..end-1 are open, floor 'd' (dry: footings) or 'w' (water: piers); every other column is
# bank, solid from the lane row down. veh: (power, length, speed, delay, kind, direction).
# offer: (first group, last group, quantity or -1); par = seconds for the best rating;
# sol: a bridge that holds, (type, col, row) pieces. Its cost is the money target for the best
# rating, and the starting money is 35% more. sol still holds with 10% heavier vehicles.


def lv(kind, W, H, lane, gaps, veh, offer, par, sol, deck='road', scripts=None):
    L = dict(type=kind, W=W, H=H, lane=lane, gaps=gaps, veh=veh, offer=offer, par=par,
             deck=T[deck], scripts=scripts or [SCRIPT_START])
    L['sol'] = sol(L) if callable(sol) else sol
    cost = sum(MATS[TYPES[t]['mat']]['price'] for t, x, y in L['sol'])
    L['target'] = (cost + 9) // 10 * 10
    L['budget'] = (cost * 135 // 100 + 9) // 10 * 10
    return L


def row(name, x0, x1, y):
    return [(T[name], x, y) for x in range(x0, x1)]


def post(mat, x, top, bottom, foot):
    """A column of V2/V1 pieces from the lane joint (x, top) down to a footing at (x, bottom)."""
    out, y = [], top
    while y < bottom:
        n = 'V2' if bottom - y >= 2 else 'V1'
        out.append((T[mat + n], x, y))
        y += 2 if n == 'V2' else 1
    return out + [(T[foot], x, bottom)]


CAR, TRUCK = 3, 4
WOOD_ONLY = [(WOOD_G, WOOD_G, -1)]
WOOD_FOOT = [(WOOD_G, WOOD_G, -1), (FOOT_G, FOOT_G, -1)]
WOOD_PIER = [(WOOD_G, WOOD_G, -1), (PIER_G, PIER_G, -1)]
ALL_DRY = [(WOOD_G, FOOT_G, -1)]
ALL_WET = [(WOOD_G, STEEL_G, -1), (PIER_G, PIER_G, -1)]
ALL = [(WOOD_G, PIER_G, -1)]


def deck(mat, x0, x1, y):
    """H1 beams along the lane from joint x0 to joint x1: stronger joints."""
    return row(mat + 'H1', x0, x1, y)


def bridge(L, dmat, pmat, k):
    """dmat beams along the lane over every gap (None: none), and a pmat post every k columns
    from the bank (k 0: none)."""
    out = []
    for a, b, floor in L['gaps']:
        if dmat:
            out += deck(dmat, a - 1, b + 1, L['lane'])
        x = a - 1 + k
        while k and x < b and b + 1 - x >= 2:
            out += post(pmat, x, L['lane'], L['H'] - 2, 'footing' if floor == 'd' else 'pier')
            x += k
    return out


# Text ids of the tutorial messages (after the material hints 210-214).
MSG_BUILD, MSG_TEST, MSG_WON, MSG_START = 215, 216, 217, 218


def u24(v):
    return [(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF]


# Level 0: show a message that hands over to the board cursor (mode byte 3 = actionMode 2), wait
# until it is closed (55) and until a piece is placed (51), then a second message; script 1 shows
# a message after the win. Every other level starts with one message that hands over to the board.
SCRIPT_INTRO = [25] + u24(MSG_BUILD) + [3, 55, 51, 25] + u24(MSG_TEST) + [0, 55, 1]
SCRIPT_START = [25] + u24(MSG_START) + [3, 1]
SCRIPT_WIN = [25] + u24(MSG_WON) + [0, 55, 1]



def S(dmat, pmat=None, k=0):
    """The reference bridge of a level: see bridge."""
    return lambda L: bridge(L, dmat, pmat, k)


LEVELS = [
    # --- level type 0: green valley, dry gaps (footings) ---
    lv(0, 20, 12, 5, [(8, 11, 'd')], [(135, 0, 3, 0, CAR, 0)], WOOD_ONLY, 60,
       S('wood'), scripts=[SCRIPT_INTRO, SCRIPT_WIN]),
    lv(0, 22, 12, 5, [(9, 13, 'd')], [(130, 0, 3, 0, CAR, 1)], WOOD_ONLY, 60, S('wood')),
    lv(0, 26, 13, 5, [(8, 18, 'd')], [(115, 0, 3, 0, CAR, 0)], WOOD_FOOT, 90,
       S(None, 'wood', 3)),
    lv(0, 24, 13, 5, [(8, 15, 'd')], [(45, 0, 3, 0, CAR, 0), (45, 0, 3, 400, CAR, 1)], WOOD_FOOT,
       90, S(None, 'wood', 5)),
    lv(0, 26, 12, 5, [(9, 17, 'd')], [(90, 3, 3, 0, 0, 0)], WOOD_FOOT, 120,
       S('wood', 'wood', 3)),
    lv(0, 24, 12, 4, [(8, 16, 'd')], [(195, 0, 3, 0, TRUCK, 0)], ALL_DRY, 120, S('steel')),
    lv(0, 28, 13, 5, [(7, 12, 'd'), (14, 20, 'd')], [(45, 0, 3, 0, CAR, 0), (45, 2, 3, 300, 1, 1)],
       ALL_DRY, 120, S(None, 'wood', 4)),
    lv(0, 24, 16, 4, [(8, 16, 'd')], [(110, 1, 3, 0, 0, 0)], ALL_DRY, 150,
       S('steel')),
    lv(0, 30, 14, 6, [(8, 22, 'd')], [(90, 2, 3, 0, 2, 0)], ALL_DRY, 150,
       S('wood', 'steel', 5)),
    lv(0, 32, 14, 5, [(9, 23, 'd')], [(110, 0, 3, 0, TRUCK, 0), (110, 3, 3, 600, 1, 1)], ALL_DRY,
       180, S('wood', 'steel', 4)),
    # --- level type 1: river, water gaps (piers) ---
    lv(1, 26, 12, 5, [(8, 18, 'w')], [(115, 0, 3, 0, CAR, 0)], WOOD_PIER, 90,
       S(None, 'wood', 3)),
    lv(1, 24, 12, 5, [(8, 16, 'w')], [(90, 2, 3, 0, 1, 1)], WOOD_PIER, 90,
       S('wood', 'wood', 3)),
    lv(1, 24, 13, 5, [(9, 15, 'w')], [(90, 2, 3, 0, 0, 0)], WOOD_PIER, 90,
       S(None, 'wood', 4), deck='rail'),
    lv(1, 26, 13, 4, [(8, 18, 'w')], [(55, 0, 3, 0, CAR, 0), (55, 0, 3, 500, CAR, 1)], ALL_WET,
       120, S(None, 'wood', 3)),
    lv(1, 28, 13, 5, [(7, 13, 'w'), (15, 21, 'w')], [(90, 2, 3, 0, 2, 0)], ALL_WET, 120,
       S(None, 'wood', 4), deck='rail'),
    lv(1, 26, 12, 5, [(8, 18, 'w')], [(260, 0, 3, 0, TRUCK, 1)], ALL_WET, 150,
       S('wood', 'steel', 3)),
    lv(1, 30, 14, 6, [(8, 22, 'w')], [(50, 3, 3, 0, 1, 0), (50, 3, 3, 600, 1, 1)], ALL_WET, 150, S(None, 'steel', 5), deck='rail'),
    lv(1, 30, 15, 4, [(9, 21, 'w')], [(185, 0, 3, 0, TRUCK, 0)], ALL_WET, 150,
       S('steel', 'steel', 7)),
    lv(1, 34, 14, 5, [(8, 26, 'w')], [(55, 4, 3, 0, 0, 0), (55, 0, 3, 800, CAR, 1)], ALL_WET, 180, S(None, 'steel', 5), deck='rail'),
    lv(1, 36, 15, 5, [(8, 28, 'w')], [(115, 0, 3, 0, TRUCK, 0), (115, 3, 3, 700, 1, 1)], ALL_WET,
       180, S('wood', 'steel', 3)),
    # --- level type 2: desert, dry and wet gaps, limited pieces ---
    lv(2, 22, 12, 5, [(8, 13, 'd')], [(235, 0, 3, 0, TRUCK, 0)], [(WOOD_G, STEEL_G, 7)], 90, S('steel')),
    lv(2, 24, 13, 5, [(8, 16, 'd')], [(90, 2, 3, 0, 0, 1)], [(WOOD_G, WOOD_G, 20), (FOOT_G, FOOT_G, 2)],
       120, S('wood', 'wood', 3)),
    lv(2, 28, 13, 4, [(7, 13, 'w'), (15, 21, 'd')], [(55, 0, 3, 0, CAR, 0), (55, 0, 3, 300, CAR, 0)],
       ALL, 120, S('wood')),
    lv(2, 28, 14, 6, [(8, 20, 'd')], [(260, 0, 3, 0, TRUCK, 1)], ALL_DRY, 150,
       S('wood', 'steel', 3)),
    lv(2, 30, 13, 5, [(8, 22, 'w')], [(90, 3, 3, 0, 2, 0)], ALL_WET, 150,
       S(None, 'wood', 4), deck='rail'),
    lv(2, 32, 16, 4, [(8, 24, 'd')], [(125, 0, 3, 0, CAR, 0), (125, 0, 3, 500, CAR, 1)], ALL_DRY, 180, S('wood', 'steel', 3)),
    lv(2, 34, 14, 5, [(7, 14, 'w'), (16, 27, 'w')], [(155, 3, 3, 0, 1, 0), (155, 0, 3, 600, TRUCK, 1)],
       ALL_WET, 180, S('steel', 'steel', 4), deck='rail'),
    lv(2, 36, 15, 6, [(8, 28, 'd')], [(255, 0, 3, 0, TRUCK, 0)], [(WOOD_G, FOOT_G, -1)], 180, S('steel', 'steel', 4)),
    lv(2, 40, 15, 5, [(8, 32, 'w')], [(100, 4, 3, 0, 0, 0), (100, 4, 3, 900, 2, 1)], ALL_WET, 210, S('wood', 'steel', 4), deck='rail'),
    lv(2, 44, 16, 5, [(8, 20, 'w'), (22, 36, 'd')], [(110, 0, 3, 0, TRUCK, 0), (110, 4, 3, 900, 1, 1)],
       ALL, 240, S(None, 'steel', 3), deck='rail'),
    # --- 30: special level, 31: prologue ---
    lv(1, 48, 16, 6, [(8, 40, 'w')], [(110, 5, 3, 0, 0, 0), (110, 0, 3, 600, TRUCK, 1),
                                      (110, 0, 3, 1200, CAR, 0)], ALL_WET, 300,
       S('wood', 'steel', 3), deck='rail'),
    lv(0, 20, 12, 5, [(9, 11, 'd')], [(185, 0, 3, 0, CAR, 0)], WOOD_ONLY, 60, S('wood')),
]


def terrain(L):
    """topTiles as [x][y] booleans."""
    W, H, lane = L['W'], L['H'], L['lane']
    open_cols = {}
    for a, b, floor in L['gaps']:
        for x in range(a, b):
            open_cols[x] = floor
    t = []
    for x in range(W):
        if x in open_cols:
            t.append([open_cols[x] == 'd' and y == H - 1 for y in range(H)])
        else:
            t.append([y >= lane for y in range(H)])
    return t


def rle(cells, trim):
    """GameCanvas.readLayer: marker 5, trim, then codes c<=1 -> one cell -c, c>=2 -> c cells."""
    out = [5, trim]
    i = 0
    while i < len(cells):
        j = i
        while j < len(cells) and cells[j] == cells[i] and j - i < 127:
            j += 1
        if j - i >= 2:
            out += [j - i, cells[i] & 0xFF]
        else:
            assert -1 <= cells[i] <= 127
            out.append((-cells[i]) & 0xFF)
        i = j
    return bytes(out)


def layer(W, H, trim, tileset, cell):
    cells = [cell(x, y) for y in range(H - trim) for x in range(W)]
    return struct.pack('>hhh', W, H, tileset) + rle(cells, trim)


def level_bytes(L):
    W, H, lane = L['W'], L['H'], L['lane']
    assert 2 <= W <= 63 and H <= 21 and 2 <= lane <= H - 3, L
    flags = terrain(L)
    water = {}
    for a, b, floor in L['gaps']:
        assert 2 <= a and b <= W - 2 and (floor == 'd' or L['type'] != 0), L
        for x in range(a, b):
            water[x] = floor == 'w'
    b = struct.pack('>bbhhh', L['type'], 1, L['target'], L['par'], L['budget'])
    b += struct.pack('>b', len(L['offer']))
    for g0, g1, q in L['offer']:
        b += struct.pack('>hhb', g0, g1, q)
    b += b'\x00'
    # back: one row of skyline; mid: two bottom rows, water; front: two bottom rows, dry ground in
    # row 1 (GameCanvas.frontTiles[x][1], Level.canPlace/hitsGround); top: the terrain, full height.
    b += layer(W, H, H - 1, BACK_TS[L['type']], lambda x, y: 0)
    b += layer(W, H, H - 2, WATER_TS, lambda x, y: 0 if water.get(x) else -1)
    b += layer(W, H, H - 2, GROUND_TS, lambda x, y: 0 if y == 1 and not water.get(x) else -1)
    b += layer(W, H, 0, TERRAIN_TS[L['type']], lambda x, y: 0 if flags[x][y] else -1)
    b += struct.pack('>h', W)
    for x in range(W):
        b += struct.pack('>bbb', L['deck'], x, lane)
    b += struct.pack('>b', len(L['veh']))
    for power, length, speed, delay, kind, direction in L['veh']:
        b += struct.pack('>hbbbhbb', power, length, 0, speed, delay, kind, direction)
    b += struct.pack('>b', len(L['scripts']))
    for s in L['scripts']:
        b += struct.pack('>h', len(s)) + bytes(s)
    return struct.pack('>h', len(b)) + b


def tables():
    t = struct.pack('>h', len(TYPES))
    for ty in TYPES:
        t += struct.pack('>hhhhhhhhh', ty['cls'], ty['spr'], 0, 0, ty['off'][0] * 2, ty['off'][1] * 2,
                         ty['layer'], ty['mat'], ty['group'])
        t += struct.pack('>b', len(ty['nodes'])) + b''.join(struct.pack('>bb', *n) for n in ty['nodes'])
        t += struct.pack('>b', len(ty['links'])) + b''.join(struct.pack('>bb', *p) for p in ty['links'])
    m = struct.pack('>h', len(MATS))
    for mt in MATS:
        m += struct.pack('>hhh', mt['price'], mt['cap'], mt['w']) + b'\x00\x00' * 10
        m += struct.pack('>hi', mt['kind'], mt['text'])
    return struct.pack('>h', len(t)) + t + struct.pack('>h', len(m)) + m


def data():
    out = b'\x00' + tables() + struct.pack('>hh', 0, len(LEVELS))
    for L in LEVELS:
        out += level_bytes(L)
    return out


def main():
    if sys.argv[1:] == ['--solutions']:
        for i, L in enumerate(LEVELS):
            print(i, ' '.join('%d,%d,%d' % p for p in L['sol']))
        return
    with open(os.path.join(OUT, 'data'), 'wb') as f:
        f.write(data())


if __name__ == '__main__':
    main()
