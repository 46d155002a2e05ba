#!/usr/bin/env python3
"""Writes the game's resource files from the readable sources in res-src/.

  python3 tools/resbuild.py        (from the project folder)

Reads res-src/*.res (resources, by id) and res-src/text.txt (texts, by id), and writes
src/main/resources/res/res.bin, res/rN.bin (resources marked "lazy") and res/text.lng, in the
formats ResourceManager reads (loadIndex/readResource, loadResourceFile, loadLanguage).

Resource lines (one resource a line, rows of a table on the lines that follow it):
  image ID W H RRGGBB [CELLS] [lazy]   a flat PNG placeholder, CELLS frames stacked vertically
  wav ID MS                            a silent 8 kHz WAV of MS milliseconds, as /res/sID.wav
  table ID KIND COLS [lazy]            KIND byte|ubyte|short|ushort|int; rows follow, one a line,
                                       until a line "end"
  menus                                the type-7 shell tables (id 3); sections follow until "end":
    softkey TEXT TYPE                  a row of GameRandom.menuData
    screen TYPE LEFT RIGHT BACK        a row of Game.stateTable, then its items:
    item TEXT CODE TARGET STATUS PARAM a row of Game.transitionTable for the last screen
"""
import glob
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources", "res")
KINDS = {"byte": (2, "b"), "ubyte": (9, "B"), "short": (3, "h"), "ushort": (15, "H"), "int": (4, "i")}


def png(w, h, color, cells):
    rgb = bytes.fromhex(color)
    edge = bytes(c * 3 // 5 for c in rgb)
    cell = max(1, h // cells)
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            border = x in (0, w - 1) or y % cell in (0, cell - 1)
            raw += edge if border and w > 2 and cell > 2 else rgb
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw))) + chunk(b"IEND", b""))


def wav(ms):
    data = b"\x80" * (8 * ms)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def num(v):
    return int(v, 0)


def read_sources():
    entries = {}
    lines = []
    for path in sorted(glob.glob(os.path.join(ROOT, "res-src", "*.res"))):
        with open(path, encoding="utf-8") as f:
            lines += [l.split("#")[0].split() for l in f]
    lines = iter([l for l in lines if l])
    for words in lines:
        kind, rid = words[0], (3 if words[0] == "menus" else num(words[1]))
        lazy = "lazy" in words
        words = [w for w in words if w != "lazy"]
        if rid in entries:
            raise SystemExit("resource %d twice" % rid)
        if kind == "image":
            w, h = num(words[2]), num(words[3])
            body = png(w, h, words[4], num(words[5]) if len(words) > 5 else 1)
            entries[rid] = (1, lazy, struct.pack(">i", len(body)) + body)
        elif kind == "wav":
            with open(os.path.join(OUT, "s%d.wav" % rid), "wb") as f:
                f.write(wav(num(words[2])))
        elif kind == "table":
            rtype, fmt = KINDS[words[2]]
            cols = num(words[3])
            rows = []
            for row in lines:
                if row == ["end"]:
                    break
                if len(row) != cols:
                    raise SystemExit("table %d: row %s is not %d wide" % (rid, row, cols))
                rows += [num(v) for v in row]
            body = struct.pack(">hh", cols, len(rows) // cols) + struct.pack(">%d%s" % (len(rows), fmt), *rows)
            entries[rid] = (rtype, lazy, body)
        elif kind == "menus":
            softkeys, screens = [], []
            for row in lines:
                if row == ["end"]:
                    break
                vals = [num(v) for v in row[1:]]
                if row[0] == "softkey":
                    softkeys.append(struct.pack(">hbb", vals[0], vals[1], 0))
                elif row[0] == "screen":
                    screens.append((struct.pack(">4b", *vals), []))
                else:
                    screens[-1][1].append(struct.pack(">B4b", *vals))
            body = bytes([len(softkeys)]) + b"".join(softkeys) + b"\0\0" + bytes([len(screens)])
            body += b"".join(s for s, _ in screens)
            for _, items in screens:
                body += bytes([len(items)]) + b"".join(items)
            entries[rid] = (7, False, body)
        else:
            raise SystemExit("unknown line: %s" % " ".join(words))
    return entries


def main():
    os.makedirs(OUT, exist_ok=True)
    entries = read_sources()
    count = max(entries) + 1
    index = struct.pack(">h", count)
    for rid in range(count):
        rtype, lazy, body = entries.get(rid, (0x40, False, b""))
        if lazy:
            index += bytes([rtype | 0x80])
            with open(os.path.join(OUT, "r%d.bin" % rid), "wb") as f:
                f.write(bytes([rtype]) + body)
        else:
            index += bytes([rtype]) + body
    with open(os.path.join(OUT, "res.bin"), "wb") as f:
        f.write(index)
    texts = {}
    with open(os.path.join(ROOT, "res-src", "text.txt"), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                tid, _, text = line.rstrip("\n").partition(" ")
                texts[num(tid)] = text.replace("\\n", "\n")
    count = max(max(texts) + 1, 17)
    body = b"".join(struct.pack(">H", len(t.encode("utf-8"))) + t.encode("utf-8")
                    for t in (texts.get(i, "") for i in range(count)))
    with open(os.path.join(OUT, "text.lng"), "wb") as f:
        f.write(struct.pack(">hbBh", 1, 0, 1, count) + b"EN" + struct.pack(">h", 0) + body)


if __name__ == "__main__":
    main()
