#!/usr/bin/env python3
"""Writes the stub server's placeholder pictures into images/: small PNGs, one plain solid shape
each on a white ground, in distinct colours (zlib/struct only, no libraries). Run once; the PNGs
are kept in the tree."""
import os, struct, zlib

SIZE = 96
HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "images")

def inside(shape, x, y):
    c = SIZE / 2
    dx, dy = x + 0.5 - c, y + 0.5 - c
    r = SIZE * 0.4
    if shape == "circle":
        return dx * dx + dy * dy <= r * r
    if shape == "square":
        return abs(dx) <= r and abs(dy) <= r
    if shape == "diamond":
        return abs(dx) + abs(dy) <= r
    if shape == "triangle":  # apex up
        top, bottom = c - r, c + r
        if not (top <= y <= bottom):
            return False
        half = (y - top) / (bottom - top) * r
        return abs(dx) <= half
    if shape == "bar":  # wide horizontal band
        return abs(dx) <= r and abs(dy) <= r / 2
    raise ValueError(shape)

def png(name, shape, rgb):
    rows = b""
    for y in range(SIZE):
        row = bytearray([0])
        for x in range(SIZE):
            row += bytes(rgb) if inside(shape, x, y) else b"\xff\xff\xff"
        rows += bytes(row)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)

PICTURES = [
    ("get_vip.png", "square", (212, 175, 55)),       # gold square
    ("get_lenta.png", "circle", (30, 110, 220)),     # blue circle
    ("nophoto.png", "circle", (160, 160, 160)),      # grey circle: default user photo
    ("gift_rose.png", "circle", (220, 20, 60)),      # crimson circle
    ("gift_heart.png", "diamond", (255, 105, 180)),  # pink diamond
    ("gift_bear.png", "square", (139, 90, 43)),      # brown square
    ("gift_cake.png", "triangle", (255, 140, 0)),    # orange triangle
    ("gift_ring.png", "bar", (0, 170, 170)),         # teal band
    ("user_anna.png", "circle", (200, 60, 160)),
    ("user_boris.png", "square", (40, 70, 160)),
    ("user_vera.png", "diamond", (120, 60, 200)),
    ("user_gleb.png", "triangle", (40, 140, 60)),
    ("user_egor.png", "bar", (90, 90, 30)),
    ("user_zhanna.png", "square", (230, 80, 40)),
    ("user_kira.png", "triangle", (100, 180, 230)),
]

if __name__ == "__main__":
    os.makedirs(HERE, exist_ok=True)
    for name, shape, rgb in PICTURES:
        png(name, shape, rgb)
    print("wrote", len(PICTURES), "pictures to", HERE)
