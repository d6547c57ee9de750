#!/usr/bin/env python3
"""Placeholder data files of the J2ME game "Disney Snow Sports".   Run: python3 tools/mkdata.py
(Python 3, standard library only). Writes into src/main/resources/ (class path root, no extensions):
  lang (en, de)   l (keys, UI images, sounds, GameEngine.readData tables)   spr, s0 (sprites)
  font (4 fonts, glyphs of the public-domain X11 misc-fixed 6x10)   l18n__en, l18n__de (texts)
  a0 (menu backdrop), a1..a4 (ski-jump hills), a10..a13 (sport-2 tracks)   bg0 (tiles)   br (splash)
  lp__en, lp__de, lpok (language menu entries, its OK key)
Sport 2 (BowlingScreen) data: sport2_tables() and sport2_area(). Layouts follow the readers:
AbstractGameCanvas.load*/readResources, GMIDlet.readFrame, GameEngine.read*/loadArea.
"""
import os, struct, zlib, math, base64

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def B(fmt, *v): return struct.pack('>' + fmt, *v)
def utf(s): b = s.encode('ascii'); return B('H', len(b)) + b  # DataInput.readUTF
def strs(l): return B('h', len(l)) + b''.join(map(utf, l))  # GameEngine.readStrings
def sect(b): return B('H', len(b)) + b  # l18n section + its byte length


# ---------------------------------------------------------------- images
def png(pix):  # rows of 0xRRGGBB or None (transparent) -> 8-bit palette PNG
    pal = {None: 0}
    raw = bytearray()
    for row in pix:
        raw.append(0)
        raw.extend(pal.setdefault(c, len(pal)) for c in row)
    assert len(pal) <= 256
    ch = lambda t, d: B('I', len(d)) + t + d + B('I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', B('IIBBBBB', len(pix[0]), len(pix), 8, 3, 0, 0, 0))
            + ch(b'PLTE', b''.join(B('I', c or 0)[1:] for c in pal)) + ch(b'tRNS', b'\0')
            + ch(b'IDAT', zlib.compress(bytes(raw), 9)) + ch(b'IEND', b''))


def rec(data): return B('bH', 0, len(data)) + data  # GMIDlet.readFrame: single frame, no mirror
EMPTY = rec(b'')  # leaves the image slot null

# rows 1..9 of the 6x10 cell for '!'..'~' (9 bytes each, bit x = column x), zlib + base64
FONT = zlib.decompress(base64.b64decode(
    'eNpNU4tyhCAMBBotUkWC5eac68j//2V3g9dp7jFhkyXrgiIIJ86llJxFSh0fLCRP+TujVFuS1BbnwjSFtjxQAsciSghBIkoSIxaA'
    'FGxlTaS/25xbrea6+wvB1qWA4z0WSVUTumWesDnaspY1eCS9xLVoxqw1LT1iVvfbYQgatoMJeqiELOWXyfkocb7n8Gd/lMGZEsuQ'
    'Y4K4NPFZ43AD9Lb5PIR1xfPsteZad5a89xwBpBrSvd+9SbXEj56TPWps0DN9FiA/8CkuEKbL9DEtKHmLzuZXs2bVo53GUgZnqb53'
    'RrRcDDE6ZmVzo9sIsaGDRU9TGkhrL9s58YlGYs3djoCGB0amHvoBfzKlxmGC+x/d8cjvyOXSiywcxbEZouZPKY8TpzCQTjPXGvYQ'
    '7CJcqhdUG4t6xM3Dn+KepZRaV5i8fPIB57d1zn211kzKzRp+5Bs5NjpkQyl/O8wx9MAgHFPg8LoSAWkIo0EyktbsBTCDBoJtzFcY'
    'BH+eEucoT7v8wzouhXes8uVg/AIUJxt+'))


def bits(ch): o = (ord(ch) - 33) * 9; return [0] * 9 if ch == ' ' else list(FONT[o:o + 9])
def ink(rows): c = [x for x in range(8) if any(r >> x & 1 for r in rows)]; return c[0], c[-1]
def tw(t, k=1): return sum(4 if c == ' ' else ink(bits(c))[1] - ink(bits(c))[0] + 2 for c in t) * k - k


class Pic:
    def __init__(s, w, h, c=None): s.w, s.h, s.p = w, h, [[c] * w for _ in range(h)]

    def box(s, x, y, w, h, c):
        for j in range(max(0, y), min(s.h, y + h)):
            for i in range(max(0, x), min(s.w, x + w)): s.p[j][i] = c
        return s

    def tri(s, pts, c):
        (ax, ay), (bx, by), (cx, cy) = pts
        e = lambda px, py, qx, qy, x, y: (qx - px) * (y - py) - (qy - py) * (x - px)
        for j in range(s.h):
            for i in range(s.w):
                d = [e(ax, ay, bx, by, i + .5, j + .5), e(bx, by, cx, cy, i + .5, j + .5), e(cx, cy, ax, ay, i + .5, j + .5)]
                if min(d) >= 0 or max(d) <= 0: s.p[j][i] = c

    def arrow(s, x, y, w, h, d, c, m=2):
        a, b, r, t = x + m, y + m, x + w - m, y + h - m
        mx, my = (a + r) / 2, (b + t) / 2
        s.tri({'R': [(a, b), (a, t), (r, my)], 'L': [(r, b), (r, t), (a, my)],
               'U': [(a, t), (r, t), (mx, b)], 'D': [(a, b), (r, b), (mx, t)]}[d], c)

    def text(s, x, y, t, c, k=1):
        for ch in t:
            if ch == ' ': x += 4 * k; continue
            rows = bits(ch); a, b = ink(rows)
            for j, r in enumerate(rows):
                for i in range(a, b + 1):
                    if r >> i & 1: s.box(x + (i - a) * k, y + j * k, k, k, c)
            x += (b - a + 2) * k
        return s

    def rec(s): return rec(png(s.p))


NAVY, WHITE, SNOW_EDGE = 0x101850, 0xFFFFFF, 0x9CB4D8


# ---------------------------------------------------------------- /font (GameEngine.readFont)
EXTRA = ''.join(chr(c) for c in range(33, 127) if not chr(c).isalpha())  # glyphs 52.. (42 chars)


def font_file():
    cells = [chr(c) for c in range(65, 91)] + [chr(c) for c in range(97, 123)] + list(EXTRA) + ['dot']
    recs, specs = b'', b''
    for col, bold in [(NAVY, 0), (0xB00000, 1), (0xC02060, 1), (0x000000, 0)]:  # font ids 0..3
        cw = 6 + bold
        pic, table = Pic(16 * cw, 9 * ((len(cells) + 15) // 16)), []
        for k, ch in enumerate(cells):
            rows = [1] + [0] * 8 if ch == 'dot' else bits(ch)
            if ch == 'i': rows[0] = 0  # dotless stem: drawText adds accent 10 (the last glyph)
            rows = [r | r << bold for r in rows]
            a, b = ink(rows); cx, cy = k % 16 * cw, k // 16 * 9
            for j, r in enumerate(rows):
                for i in range(8):
                    if r >> i & 1: pic.p[cy + j][cx + i] = col
            table.append(B('BBbbb', cx + a, cy, b - a + 1, 1 if ch == 'dot' else 9, 0))
        table = b''.join(table[:-1] + table[-1:] * 10)  # letters, extras, 10 accents (all the dot)
        recs += pic.rec()
        # cmd 1 glyph table, 2 spacing, 4 line height, 6 accent offset of lower case (dot on row 0), 8 space
        specs += utf(EXTRA) + B('h', 5) + B('bh', 1, len(table)) + table + B('bbbbbbbb', 2, 1, 4, 10, 6, 1, 8, 3 + bold)
    return B('h', 4) + recs + utf('') + utf('') + B('h', 0) + B('hh', 0, 0) + specs


# ---------------------------------------------------------------- /l image slots (GMIDlet.images)
def ui_images():
    im = {0: Pic(32, 8)}  # scroll arrows: cell 2 up, cell 3 down
    for i, d in enumerate('LRUD'): im[0].arrow(8 * i, 0, 8, 8, d, NAVY, 1)
    for n, c in ((2, 0x20A020), (3, 0xD02020)):  # step glyphs 14 px: left right up down
        im[n] = Pic(144, 14)
        for i, d in enumerate('LRUD'): im[n].box(14 * i + 1, 1, 12, 12, c).arrow(14 * i, 0, 14, 14, d, WHITE, 3)
    im[4] = Pic(96, 9)  # small step glyphs 9 px
    for i, d in enumerate('LRUD'): im[4].box(9 * i, 0, 9, 9, WHITE).arrow(9 * i, 0, 9, 9, d, NAVY, 1)
    im[11] = Pic(88, 10)  # speed digits, 8 px cells
    for i in range(10): im[11].text(8 * i + (8 - tw(str(i))) // 2, 0, str(i), NAVY)
    im[12] = Pic(6, 6, 0xC08000).box(1, 1, 4, 4, 0xFFD040)  # judge bar tile
    im[20] = Pic(60, 12)  # hint icons: right left up down fire
    for i, d in enumerate('RLUD'): im[20].arrow(12 * i, 0, 12, 12, d, 0xFF7000, 1)
    im[20].box(49, 1, 10, 10, 0xFF7000).text(52, 1, '5', WHITE)
    im[21] = Pic(16, 10, NAVY).box(1, 1, 14, 8, WHITE).box(5, 2, 2, 6, NAVY).box(9, 2, 2, 6, NAVY)  # pause key
    return b''.join(im[i].rec() if i in im else EMPTY for i in range(22))


# ---------------------------------------------------------------- /spr and /s0 (sprites)
S0 = Pic(128, 96)
FR, _shelf = [], [16, 0, 16]  # fragment rects; shelf packer x, y, row height (frame at 0,0)


def frag(w, h, c=None, at=None):
    if at is None:
        x, y, rh = _shelf
        if x + w > S0.w: x, y, rh = 0, y + rh, 0
        at, _shelf[:] = (x, y), [x + w, y, max(rh, h)]
        assert y + h <= S0.h
        S0.box(x, y, w, h, c)
    FR.append(at + (w, h)); return len(FR) - 1


def variant(parts):  # parts (dx, dy, fragment); header {type 0, left, top, right, bottom+1}
    xs = [p[0] for p in parts] + [p[0] + FR[p[2]][2] - 1 for p in parts]
    ys = [p[1] for p in parts] + [p[1] + FR[p[2]][3] for p in parts]
    return B('h', len(parts)) + B('bbbbb', 0, min(xs), min(ys), max(xs), max(ys)) + b''.join(B('bbh', *p) for p in parts)


def track(steps, loops=0, end=0):  # type 4: {duration, variant}; a step shows for `duration` ticks
    return B('hbbb', len(steps), 4, loops, end) + b''.join(B('hh', *s) for s in steps)


def sprite(variants, tracks): return B('hhqh', 0, 0, 0, len(variants)) + b''.join(variants) + B('h', len(tracks)) + b''.join(tracks)
def loop1(n): return [track([(5, 0)])] * n  # n animations, all variant 0


def frame_border():  # 16x16: 4-px corners/edges, outer navy, white line, inside = menu fill 0x52C6FF
    S0.box(0, 0, 16, 16, 0x52C6FF).box(0, 0, 16, 16, NAVY).box(1, 1, 14, 14, WHITE).box(2, 2, 12, 12, 0x52C6FF)
    for x, y, dx, dy in ((0, 0, 1, 1), (15, 0, -1, 1), (0, 15, 1, -1), (15, 15, -1, -1)):
        S0.p[y][x] = S0.p[y][x + dx] = S0.p[y + dy][x] = None
        S0.p[y + dy][x + dx] = NAVY
    # drawFrameBorder parts: 0 top-right, 1 top, 2 top-left, 3 left, 4 right, 5 bottom-right, 6 bottom, 7 bottom-left
    r = [(12, 0, 4, 4), (4, 0, 8, 4), (0, 0, 4, 4), (0, 4, 4, 8), (12, 4, 4, 8), (12, 12, 4, 4), (4, 12, 8, 4), (0, 12, 4, 4)]
    return sprite([variant([(0, 0, frag(w, h, at=(x, y))) for x, y, w, h in r])], [track([(5, 0)])])


def skier(suit):  # sport-1 character: pose 0 upright, 1 flat, 2 upside down, 3 crouch (= MapScreen.lastDir)
    bv, bh, bc, bl, arm = frag(8, 12, suit), frag(12, 8, suit), frag(8, 7, suit), frag(8, 10, suit), frag(2, 6, suit)
    up = [(-10, -2, SKI_H), (-4, -14, bv), (-3, -20, HEAD)]
    v = [up,  # 0 upright (can land)
         [(-12, -21, SKI_V), (-10, -15, bh), (2, -14, HEAD)],  # 1 flat
         [(-10, -22, SKI_H), (-4, -20, bv), (-3, -8, HEAD)],  # 2 upside down
         [(-10, -2, SKI_H), (-4, -9, bc), (-1, -15, HEAD)],  # 3 crouch (in-run, take-off)
         [(-10, -2, SKI_H), (-4, -12, bl), (-3, -18, HEAD)],  # 4 landing stance
         up + [(-6, -20, arm), (4, -20, arm)],  # 5 cheer
         [(-6, -8, bh), (-12, -7, HEAD), (8, -18, SKI_V)]]  # 6 crashed
    # tricks 4..15 = MapScreen.transitionTable pose changes (from, to)
    tricks = [track([(1, f), (2, t)], 1) for f, t in ((0, 1), (0, 3), (0, 2), (1, 0), (1, 2), (1, 3),
                                                      (2, 3), (2, 1), (2, 0), (3, 2), (3, 0), (3, 1))]
    cheer = track([(3, 5), (3, 0)])
    t = ([track([(5, 0)]), track([(5, 3)]), track([(2, 3)], 1), track([(10, 6)], 1)] + tricks +
         [track([(4, 0), (4, 5)], 1), cheer, cheer, track([(5, 4)]), track([(2, 0)], 1), cheer])  # 16..21
    return sprite([variant(p) for p in v], t)


def sleigh(*riders):  # sport-2 sleigh; variants: rider k at rest (2k) and bouncing (2k+1)
    base, v = frag(22, 5, 0x8B4513), []
    for c in riders:
        body = frag(8, 8, c)
        for dy in (0, -2): v.append(variant([(-11, -5 + dy, base), (-4, -13 + dy, body), (-3, -19 + dy, HEAD)]))
    return v


def sprites():
    global HEAD, SKI_H, SKI_V
    spr = {0: frame_border()}
    HEAD, SKI_H, SKI_V = frag(6, 6, 0xF0C090), frag(20, 2, 0x203080), frag(2, 20, 0x203080)
    spr[14], spr[15] = skier(0xE02020), skier(0x20A040)  # labelStrings 12, 13
    a, b = 0, 2  # sprite 27: riders of labelStrings 14 (anims 0,1,4), 15 (2,3,5)
    spr[27] = sprite(sleigh(0x2060E0, 0xE0A000), [track([(5, a)]), track([(2, a + 1), (2, a)]), track([(5, b)]),
                                                  track([(2, b + 1), (2, b)]), track([(3, a + 1), (3, a)]), track([(3, b + 1), (3, b)])])
    spr[10] = sprite(sleigh(0x808080)[:1], loop1(13))  # sport-2 rivals (tips use anim 12)
    spr[11] = sprite(sleigh(0xA040C0)[:1], loop1(13))
    pole = frag(2, 36, 0x505050)  # 30: start light, anim 0 red, 1 green
    spr[30] = sprite([variant([(-1, 0, pole), (-5, -10, frag(10, 10, c))]) for c in (0xE00000, 0x00C000)],
                     [track([(5, 0)]), track([(5, 1)])])
    spr[6] = sprite([variant([(-w // 2, -h, frag(w, h, 0xB0B8C8))]) for w, h in ((8, 6), (16, 10), (24, 12))],
                    [track([(2, 0), (2, 1), (2, 2)], 1)])  # crash puff, ends
    spr[31] = sprite([variant([(-1, -24, frag(2, 24, 0x303030)), (1, -24, frag(10, 7, 0xE00000))])], loop1(1))  # course flag
    spr[39] = sprite([variant([(-6, -8, frag(12, 8, 0x707880))])], loop1(2))  # rock
    spr[40] = sprite([variant([(-2, -6, frag(4, 6, 0x6B3A1A)), (-6, -20, frag(12, 14, 0x206020))])], loop1(2))  # tree
    n = 41
    body = b''.join(spr.get(i, B('hhqhh', 0, 0, 0, 0, 0)) for i in range(n))  # unused ids: no variants (shared)
    frags = B('h', len(FR)) + B('h', 1) + B('hB', len(FR), 0) + b''.join(B('BBBB', *r) for r in FR)
    return B('h', 1) + frags + B('h', n) + body


# ---------------------------------------------------------------- areas /a<n> and /bg0
TILES = {}  # snow mask (first snow row of each of the 16 columns) -> tile id (2..); id 1 = all snow


def fx(v): return (16 * v << 16) // 1000  # MapScreen.toFixed
def tdiv(a, b): q = abs(a) // abs(b); return q if (a < 0) == (b < 0) else -q
def seg(px, x): return max(0, min(len(px) - 2, sum(1 for v in px if v <= x) - 1))


def ground(pts, x):  # MapScreen.toLevelIndex without wrapping
    i = seg([p[0] for p in pts], x); (x0, y0), (x1, y1) = pts[i], pts[i + 1]
    return y0 + tdiv(tdiv(256 * (x - x0), x1 - x0) * (y1 - y0), 256)


def area(pts, cols, rows, sprites=(), tile=16):
    data = bytearray()
    q = lambda v: round(v / 2) * 2
    for r in range(rows):
        for c in range(cols):
            yl, yr = q(ground(pts, c * tile) - r * tile), q(ground(pts, c * tile + tile) - r * tile)
            m = tuple(min(tile, max(0, math.ceil(yl + (yr - yl) * (i + .5) / tile - .5))) for i in range(tile))
            data.append(1 if max(m) == 0 else 0 if min(m) == tile else TILES.setdefault(m, len(TILES) + 2))
    assert len(TILES) <= 250
    ids = range(3, len(TILES) + 2)  # ids >= 3 map to bg0 tile pos-1: tileSteps[id-3] = pos-3, tile = that+2
    out = B('bbbhh', 0, tile, 0, cols, rows) + data
    out += B('BB', len(ids), max(0, len(TILES) - 1)) + b''.join(B('hB', t, t) for t in ids)
    out += B('bhhh', 0, 0, 0, 0) + B('B', 0)
    out += B('HH', 1, len(pts)) + b''.join(B('hh', x, y) for x, y in pts)  # polyline 0
    return out + B('H', len(sprites)) + b''.join(B('hhbbbb', x, y, layer, 0, anim, sid) for x, y, layer, anim, sid in sprites)


def bg0():
    pic = Pic(256, 16 * ((len(TILES) + 1 + 15) // 16))
    for m, t in [((0,) * 16, 1)] + list(TILES.items()):
        k = t - 1; x0, y0 = k % 16 * 16, k // 16 * 16
        for i, top in enumerate(m):
            for j in range(top, 16): pic.p[y0 + j][x0 + i] = SNOW_EDGE if j < top + 2 and t > 1 else WHITE
    return png(pic.p)


def backdrop():  # /a0: rolling hills, one repeat = 512 px (the menu scrolls it, repeated 4x)
    pts = [(x, round(175 + 18 * math.sin(x * math.pi / 256) + 8 * math.sin(x * math.pi * 3 / 256))) for x in range(0, 513, 32)]
    return area(pts, 32, 24)  # 24 rows: covers screens up to 320 px high (drawn from y = 50)


# ---------------------------------------------------------------- sport 1: ski-jump levels
def run(pts, speed, decel, curve, grav, end, start=17, land=True):
    """MapScreen.updateStroke move states 1 (in-run), 2 (flight), 4 (slide); in-run slopes flatter than 20 units."""
    X, off, px = start << 16, 0, [p[0] for p in pts]
    while True:
        i = seg(px, X >> 16)
        off -= tdiv(fx(speed) * -20, 8)
        if pts[i + 1][1] < pts[i][1] and i + 2 < len(pts) and pts[i + 2][1] > pts[i + 1][1] and (X + off >> 16) >= px[i + 1]:
            break
        X += off
    take = X >> 16
    fdx, fdy = pts[i + 1][0] - pts[i][0], pts[i + 1][1] - pts[i][1]
    fs = tdiv(32 * tdiv(curve * off, 100), math.isqrt(1024 * (fdx * fdx + fdy * fdy)))
    vx, vy = tdiv(fs * fdx, 3), tdiv(fs * fdy, 3)
    X += off; Y = ground(pts, X >> 16) << 16; path = []
    while True:
        dx, dy, g = vx, vy, fx(grav)
        if (X >> 16) // 16 > end: dx, dy, g = tdiv(dx, 2), tdiv(dy, 2), tdiv(g, 2)
        X += dx; Y += dy; vy += g
        path.append((X >> 16, Y >> 16))
        if land and Y > ground(pts, X >> 16) << 16: break
        if not land and len(path) > 200: return take, path, 0, 0
    landx, dec = X >> 16, fx(decel) * 3 // 2
    while off > 0: off = max(0, off - dec); X += off
    return take, path, landx, X >> 16


# (trick keys 4 6 2 8 = left right up down, stored as byte values; MapScreen.loadLevel switches on 4/6/2/8)
LEVELS = [  # steps, in-run drop over 300 px, speed, decel, curve %, gravity, flight ticks to the landing point
    ([4, 2], 120, 9, 15, 200, 18, 24),
    ([6, 2, 4], 130, 9, 15, 200, 18, 26),
    ([4, 2, 8, 2], 140, 10, 16, 190, 18, 28),
    ([6, 8, 8, 2, 4], 150, 10, 16, 190, 17, 30)]


def jump_level(n):
    steps, drop, speed, decel, curve, grav, T = LEVELS[n]
    y0, xk = 40, 300
    pts = [(0, y0), (xk, y0 + drop), (xk + 40, y0 + drop - 6)]  # in-run, take-off ramp (uphill)
    xt, yt = pts[-1]
    pts.append((xt + 24, yt + 14))  # knoll: next segment downhill
    path = run(pts + [(4000, 3000)], speed, decel, curve, grav, 255, land=False)[1]
    tx = path[T][0]
    end = tx // 16 - 7  # slow motion over the last 7+ tiles
    path = run(pts + [(4000, 3000)], speed, decel, curve, grav, end, land=False)[1]
    lx, ly = next(p for p in path if p[0] >= tx)  # landing point on the flight path
    pts.append((lx, ly + 2))
    s = (ly + 2 - yt - 14) / (lx - xt - 24)  # landing slope (below the flight path)
    for dx, k in ((60, 1), (90, .6), (110, .3), (140, .1)):  # then the outrun flattens
        lx, ly = lx + dx, pts[-1][1] + round(dx * s * k)
        pts.append((lx, ly))
    take, path, landx, stop = run(pts, speed, decel, curve, grav, end)
    assert take + 160 < landx and (end + 6) * 16 <= landx, (n, take, landx, end)  # tutorial (level 0) needs these
    cols = max(stop + 260, pts[-1][0] + 32) // 16
    pts.append((cols * 16, pts[-1][1]))
    rows = (max(y for x, y in pts) + 120) // 16
    fl = [(end * 16, ground(pts, end * 16), 0, 0, 31), (stop + 40, ground(pts, stop + 40), 0, 0, 31)]
    shape = B('BBHHHHH', end, 0, speed, decel, curve, grav, n + 1) + B('h', len(steps)) + bytes(steps) + B('B', 0)
    return area(pts, cols, rows, fl), shape, (take, landx, stop, len(path))


# ---------------------------------------------------------------- sport 2: sleigh race (BowlingScreen, see its header)
# a level a row: slotType area, slotSub track half width px, slotA push px/s, slotB top speed px/s,
# slotC downhill px/s^2, slotD push-off zone px, slotE steering px/s, slotF speed kept after an obstacle %,
# slotG obstacle penalty 1/10 s; then (not in the slot) track length px, number of obstacles
SLEIGH = [(10, 48, 40, 260, 30, 160, 140, 50, 10, 2400, 6),
          (11, 44, 40, 280, 30, 160, 150, 50, 15, 2800, 9),
          (12, 40, 40, 300, 35, 160, 160, 50, 20, 3200, 12),
          (13, 40, 40, 300, 35, 160, 170, 50, 20, 3600, 14)]
PACE = [8, 4, 14, 20, 28, 40]  # competitors 0..5 (BowlingScreen.unitTable column 1): % over a clean run


def sleigh_track(k):  # polyline 0: the centre line, x swaying in a 256-px wide area, y from start to finish
    return [(128 + round(40 * math.sin(y * math.pi / (500 - 25 * k))), y) for y in range(40, 41 + SLEIGH[k][9], 80)]


def clean_run(k):  # BowlingScreen.race at 10 frames/s, a push every 250 ms, no bank, no obstacle: 1/10 s
    _, _, push, top, acc, zone = SLEIGH[k][:6]
    pts = sleigh_track(k); y, v, t = pts[0][1] * 1000, 0, 0
    while y < pts[-1][1] * 1000:
        if y // 1000 < pts[0][1] + zone and t % 250 < 100: v += push
        elif v > 0: v += acc * 100 // 1000
        v = min(v, top); y += v * 100; t += 100
    return t // 100


def sport2_tables():
    """Sport-2 parts of GameEngine.readData: (points, slots, frames) sections, a slot and a frame row a level
    (ArmyScreen.getSlotCount = number of slots). Frame row: countdown ms (stored /1.2), then the opponents'
    finishing times (competitor id, increment in 1/10 s)."""
    points = B('h', 0)  # not used
    slots = B('h', len(SLEIGH)) + b''.join(B('bb7h', *s[:9]) for s in SLEIGH)
    frames = B('h', len(SLEIGH))
    for k in range(len(SLEIGH)):
        times = sorted((clean_run(k) * (100 + p) // 100, c) for c, p in enumerate(PACE))
        frames += B('BHBh', 0, 2500, 0, len(times)) + b''.join(
            B('BH', c, t - p) for (t, c), p in zip(times, [0] + [t for t, _ in times]))
    return points, slots, frames


def sport2_area(k):
    """/a10../a13, top view: snow tiles on the track, sky (0) beside it; rocks (39) and trees (40) on
    layer 0 are the obstacles, the flags (31) on layer 1 mark the finish."""
    pts, half, n = sleigh_track(k), SLEIGH[k][1], SLEIGH[k][10]
    end, rows = pts[-1][1], (pts[-1][1] + 200) // 16
    x_at = lambda y: ground([(b, a) for a, b in pts], min(y, end))
    data = bytes(1 if abs(c * 16 + 8 - x_at(r * 16 + 8)) <= half + 8 else 0 for r in range(rows) for c in range(16))
    first, step = 40 + SLEIGH[k][5] + 200, (end - 400 - SLEIGH[k][5]) // n
    spr = [(x_at(y) + (half - 16) * (1, -1, 0)[j % 3], y, 0, (1, 0)[j % 2], (39, 40)[j % 2])
           for j, y in enumerate(range(first, first + n * step, step))]
    spr += [(x_at(end) + d, end, 1, 0, 31) for d in (-half - 4, half + 4)]
    out = B('bbbhh', 0, 16, 0, 16, rows) + data + B('BB', 0, 0) + B('bhhh', 0, 0, 0, 0) + B('B', 0)
    out += B('HH', 1, len(pts)) + b''.join(B('hh', x, y) for x, y in pts)
    return out + B('H', len(spr)) + b''.join(B('hhbbbb', x, y, layer, 0, anim, sid) for x, y, layer, anim, sid in spr)


# ---------------------------------------------------------------- tutorial links and groups (/l)
def links_groups():
    # groups: 0/1 sport-1 championship over / won, 2/3 the same for sport 2 (kind 0: sprites from
    # GameEngine.slotTable below the box), 4..12 sport-1 tutorial steps 0..8 (MapScreen.showFeedback)
    g = [(0, 0, [4, 5]), (0, 1, [4, 5]), (0, 2, [2, 3]), (0, 3, [2, 3])] + [(1, 4 + k, []) for k in range(9)]
    links = [(s, 99, t) for s in (1, 2) for t in (2 * s - 2, 2 * s - 2, 2 * s - 1, 2 * s - 1)]  # championship end
    links += [(4, k, 4 + k) for k in range(9)]  # tutorial
    lk = B('h', len(links)) + b''.join(B('BBB', *l) for l in links)
    gr = B('h', len(g)) + b''.join(B('BBh', kind, base, len(d)) + bytes(d) + B('hBB', 1, 0, 0) for kind, base, d in g)
    return lk, gr


# ---------------------------------------------------------------- sounds (/l)
def midi(notes):  # the smallest MIDI file: format 0, one track, each note 48 of 96 ticks a beat (1/4 s)
    t = b''.join(bytes([0, 0x90, n, 100, 48, 0x80, n, 0]) for n in notes) + bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + B('IhhH', 6, 0, 1, 96) + b'MTrk' + B('I', len(t)) + t


def sounds():
    """GameEngine.readSounds: count, then a sound each {byte, data length, data + audioTypes index (0 midi),
    its event ids, short}. Events: 0 menu music, 1 game music (both loop), 4 landing / finish, 5 fall / obstacle."""
    out = B('h', 4)
    for event, notes in ((0, [60, 64, 67]), (1, [67, 64, 60]), (4, [72]), (5, [48])):
        m = midi(notes)
        out += B('bh', 0, len(m)) + m + B('bhbh', 0, 1, event, 0)
    return out


# ---------------------------------------------------------------- strings
def T(text): return [line.split('|') for line in text.split('\n')[1:]]   # one entry a line: English|German


# messages[i] = line i (AbstractGameCanvas.messages); empty lines are unused indexes
MSG = T("""
English|Deutsch
Exit|Beenden
Help|Hilfe
About|Info
Main menu|Hauptmenue
Back|Zurueck
Close|Schliessen
On|An
Off|Aus
Yes|Ja
No|Nein
Quit to the main menu?|Zurueck zum Hauptmenue?
Select|Waehlen
Change|Aendern
Resume|Weiter
Version|Version
Loading...|Laden...
OK|OK
Options|Optionen
Language|Sprache
OK|OK
Delete|Loeschen
Sound|Ton
|
|
More games|Mehr Spiele
Leave the game and open the web page?|Spiel verlassen und Webseite oeffnen?
|
|
New championship|Neue Meisterschaft
Quick game|Schnelles Spiel
Championship|Meisterschaft
Continue|Weiter
High scores|Bestenliste
Are you sure?|Bist du sicher?
|
Restart|Neustart
Enable sound?|Ton einschalten?
Round|Runde
Next|Naechster
Standings|Gesamtwertung
Start a new championship? Your progress will be lost.|Neue Meisterschaft starten? Der Fortschritt geht verloren.
|
Play|Spielen
|
Tips|Tipps
Empty|Leer
Player|Spieler
Profiles|Profile
Player|Spieler
Enter your name|Gib deinen Namen ein
Keys 2-9 type letters. Left soft key: done. Right soft key: delete.|Tasten 2-9 schreiben Buchstaben. Linke Softtaste: fertig. Rechte Softtaste: loeschen.
Rename|Umbenennen
Reset|Zuruecksetzen
Level|Level
Skip|Ueberspringen""")
# labelStrings: index|English|German (others empty); 3/5 sports, 12-15 characters, 10/11/16/17 rivals,
# 18-20 judges, 22/23 sport-2 result rows (BowlingScreen draft)
LBL = T("""
3|Sleigh race|Schlittenrennen
5|Ski jump|Skispringen
7|Multiplayer|Mehrspieler
8|Free jump|Freies Springen
9|Practice|Training
10|Ole|Ole
11|Ida|Ida
12|Kai|Kai
13|Nina|Nina
14|Tom|Tom
15|Lena|Lena
16|Sven|Sven
17|Greta|Greta
18|Hilda|Hilda
19|Bruno|Bruno
20|Frieda|Frieda
21|Perfect!|Perfekt!
22|Penalty|Strafzeit
23|Time|Zeit
30|Results|Ergebnisse
31|Ranking|Rangliste
33|Judges|Punktrichter
41|Wrong!|Falsch!
42|Choose your character|Waehle deine Figur
47|Player:|Spieler:""")
# altStrings = tutorial texts: 0/1 sport-1 championship over/won, 2/3 the same for sport 2, 4..12 MapScreen.showFeedback(0..8)
ALT = T("""
The championship is over. Train hard and try again!|Die Meisterschaft ist vorbei. Trainiere und versuch es nochmal!
You won the championship! Congratulations!|Du hast die Meisterschaft gewonnen! Glueckwunsch!
The championship is over. Train hard and try again!|Die Meisterschaft ist vorbei. Trainiere und versuch es nochmal!
You won the championship! Congratulations!|Du hast die Meisterschaft gewonnen! Glueckwunsch!
Press 6 (right) to push off from the start.|Druecke 6 (rechts), um vom Start abzufahren.
You are flying! Press 4 (left) for a trick.|Du fliegst! Druecke 4 (links) fuer einen Trick.
Now press 2 (up).|Jetzt druecke 2 (hoch).
Press 8 (down).|Druecke 8 (runter).
Press 8 (down) once more.|Druecke noch einmal 8 (runter).
Press 2 (up).|Druecke 2 (hoch).
Press 4 or 6 to get upright again.|Druecke 4 oder 6, um dich aufzurichten.
Upright again! Press and hold 5 to land.|Wieder aufrecht! Halte 5 gedrueckt, um zu landen.
Well done! Copy the tricks shown at the top to impress the judges.|Gut gemacht! Mach die Tricks oben nach, um die Punktrichter zu beeindrucken.""")
# help text (AbstractGameCanvas.helpScreen) and about text (aboutScreen; the code appends the version line)
HELP = T("""
SKI JUMP|SKISPRINGEN
Press 6 (right) to push off. You take off at the end of the ramp.|Druecke 6 (rechts) zum Abfahren. Am Ende der Schanze hebst du ab.
In the air, press 4, 6, 2 and 8 for tricks. Copy the tricks shown at the top of the screen.|In der Luft machst du mit 4, 6, 2 und 8 Tricks. Mach die Tricks oben am Bildschirm nach.
Land upright: when your skier stands straight, hold 5 before you touch the snow.|Lande aufrecht: wenn deine Figur gerade steht, halte 5 gedrueckt, bevor du den Schnee beruehrst.
|
SLEIGH RACE|SCHLITTENRENNEN
Race your sleigh down the track and reach the finish first.|Fahre mit dem Schlitten die Strecke hinunter und komm als Erster ins Ziel.
Press 5 (fire) quickly at the start to push off; 4 and 6 steer. Rocks and trees cost time.|Druecke am Start schnell 5 zum Anschieben; 4 und 6 lenken. Felsen und Baeume kosten Zeit.
|
Left soft key: pause menu.|Linke Softtaste: Pausenmenue.""")
ABOUT = T("""
Disney Snow Sports|Disney Snow Sports
|
Placeholder data: texts, pictures and levels made by tools/mkdata.py.|Platzhalter-Daten: Texte, Bilder und Level von tools/mkdata.py.""")


def l18n(k):
    assert len(MSG) == 56
    col = lambda t: [p[k] for p in t]
    lbl = [dict((int(i), (e, d)) for i, e, d in LBL).get(i, ('', ''))[k] for i in range(48)]
    return (sect(B('H', 0)) + sect(strs(col(MSG))) + sect(strs(lbl) + strs(col(ALT)))
            + sect(strs(col(HELP))) + sect(strs(col(ABOUT))))


# ---------------------------------------------------------------- main
def main():
    files = {'lang': strs(['en', 'de']), 'font': font_file(), 'l18n__en': l18n(0), 'l18n__de': l18n(1)}
    spr = sprites()
    files['spr'], files['s0'] = spr, S0.rec()
    files['a0'] = backdrop()
    shapes = []
    for n in range(len(LEVELS)):
        files['a%d' % (n + 1)], shape, info = jump_level(n)
        shapes.append(shape)
        print('level %d: take-off x=%d, landing x=%d, stop x=%d, flight %d ticks' % ((n,) + info))
    for k in range(len(SLEIGH)): files['a%d' % (10 + k)] = sport2_area(k)
    points, slots, frames = sport2_tables()
    lk, gr = links_groups()
    keys = bytes([21, 22, 0, 20, 0, 0, 0, 1, 6, 2, 5, 21, 22, 0, 48])  # codes AbstractGameCanvas.mapKey expects
    files['l'] = (B('h', 0) + keys + B('bB', 0, 22) + ui_images() + sounds()
                  + B('b', 1) + points + B('h', len(shapes)) + b''.join(shapes) + slots + frames + lk + gr)
    files['bg0'] = bg0()
    w = tw('SNOW SPORTS', 2) + 12
    files['br'] = png(Pic(w, 44, WHITE).text(6, 4, 'SNOW SPORTS', NAVY, 2).text((w - tw('placeholder')) // 2, 30, 'placeholder', 0x808080).p)
    for name, t in (('lp__en', 'English'), ('lp__de', 'Deutsch'), ('lpok', 'OK')):
        files[name] = png(Pic(tw(t, 2) + 2, 20).text(1, 1, t, NAVY, 2).p)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f: f.write(data)
        print('%-9s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
