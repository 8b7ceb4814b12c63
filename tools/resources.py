#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the strings packs, the entry packs and the
sounds. The art is blank placeholders: flat coloured frames.

Strings pack (GameScreen.loadPackData): an int with the length of the whole file, a table of
big-endian u16 offsets (string i runs from offset i to offset i + 1), then the bytes.
Entry pack (GameScreen.openEntryStream): an int count, an int total length, an int absolute start
offset per entry, then the entries; at most 28600 bytes.
Layout entry (GameScreen.loadItem, Component.load): see node() below.
Frame table (ImageMask): a short count, then per frame x, y, width, height and draw offset x, y.

Run from the project's root: python3 tools/resources.py
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")

NAMES_EN = ["Ada", "Bruno", "Cleo", "Dex", "Edda", "Finn", "Greta", "Hank"]
MOVES_EN = ["Avalanche", "Bulldozer", "Cyclone", "Dynamo", "Earthquake", "Firestorm", "Glacier", "Hurricane"]
MOVES_DE = ["Lawine", "Planierraupe", "Zyklon", "Dynamo", "Erdbeben", "Feuersturm", "Gletscher", "Orkan"]

PACK_NAMES = {97: "/menu.pak", 98: "/layout.pak", 99: "/round.pak", 100: "English", 101: "Deutsch",
              102: "/en.lng", 103: "/de.lng"}

ENGLISH = {
    0: "OK", 1: "Back", 2: "Fire", 3: "Exit", 4: "Delete", 5: "Pause", 6: "Yes", 7: "No",
    8: "Paused. Go on playing?", 9: "Change",
    10: "ARENA", 11: "Eight fighters, one arena", 12: "Language",
    13: "New game", 14: "Sound", 15: "High scores", 16: "Help", 17: "About",
    18: "Main menu", 19: "Game type", 21: "Sound", 22: "High scores", 23: "Help", 24: "About",
    25: "New high score!", 26: "Tournament", 27: "Versus", 28: "Timed distance",
    29: "Pick your fighter", 30: "Pick the opponent",
    39: "Locked", 40: "Press OK to start", 41: "<", 42: "other table", 43: ">",
    44: "Sound: on", 45: "Sound: off",
    46: "Arrows walk. Fire or the left key shoots along your line.$"
        "Key 1 starts your special move once the yellow gauge is full.$"
        "Pickups make you faster, make your shots fly further or halve the damage you take.$"
        "Tournament: beat every opponent; every second stage is a distance run.$"
        "Versus: pick both fighters.$"
        "Timed distance: cover the distance before the two minutes are up.$"
        "The green gauges are health, the yellow ones power; a timed run shows the time and the distance left.$"
        "The right key pauses a round.",
    47: "ARENA$A MIDP 2.0 phone game.$Version 1.0$Its art and sounds are plain placeholders.",
    48: "Type your number",
    49: "Power: ", 50: "Speed: ", 51: "Armour: ",
    55: "Quit the game?", 56: "Leave this round?", 57: "Continue the saved game?",
    58: "Start a new game?", 59: "The saved game will be lost.",
    60: "Round lost", 61: "Round won", 62: "Get ready! Press fire", 63: "Distance run! Press fire",
    64: "The clock",
    73: "Too short! You missed the distance.", 74: "Well run! You made the distance.",
    91: "Stage ", 94: "Time ", 95: "Left ", 96: "Loading...",
}
for i, name in enumerate(NAMES_EN):
    ENGLISH[31 + i] = name
    ENGLISH[65 + i] = "You lost to %s." % name
    ENGLISH[75 + i] = "You beat %s!" % name
    ENGLISH[83 + i] = "%s's %s" % (name, MOVES_EN[i])

GERMAN = {
    0: "OK", 1: "Zurueck", 2: "Feuer", 3: "Ende", 4: "Loeschen", 5: "Pause", 6: "Ja", 7: "Nein",
    8: "Pause. Weiterspielen?", 9: "Wechseln",
    10: "ARENA", 11: "Acht Kaempfer, eine Arena", 12: "Sprache",
    13: "Neues Spiel", 14: "Ton", 15: "Bestenliste", 16: "Hilfe", 17: "Info",
    18: "Hauptmenue", 19: "Spielart", 21: "Ton", 22: "Bestenliste", 23: "Hilfe", 24: "Info",
    25: "Neuer Rekord!", 26: "Turnier", 27: "Duell", 28: "Strecke auf Zeit",
    29: "Waehle deinen Kaempfer", 30: "Waehle den Gegner",
    39: "Gesperrt", 40: "OK zum Starten", 41: "<", 42: "andere Liste", 43: ">",
    44: "Ton: an", 45: "Ton: aus",
    46: "Die Pfeile laufen. Feuer oder die linke Taste schiesst entlang deiner Linie.$"
        "Taste 1 startet deinen Spezialangriff, wenn die gelbe Leiste voll ist.$"
        "Extras machen dich schneller, lassen Schuesse weiter fliegen oder halbieren den Schaden.$"
        "Turnier: besiege jeden Gegner; jede zweite Stufe ist ein Streckenlauf.$"
        "Duell: waehle beide Kaempfer.$"
        "Strecke auf Zeit: schaffe die Strecke, bevor die zwei Minuten um sind.$"
        "Die gruenen Leisten sind Gesundheit, die gelben Kraft; ein Lauf auf Zeit zeigt Zeit und Reststrecke.$"
        "Die rechte Taste haelt eine Runde an.",
    47: "ARENA$Ein MIDP-2.0-Handyspiel.$Version 1.0$Grafik und Klang sind einfache Platzhalter.",
    48: "Gib deine Nummer ein",
    49: "Kraft: ", 50: "Tempo: ", 51: "Panzer: ",
    55: "Spiel beenden?", 56: "Runde verlassen?", 57: "Gespeichertes Spiel fortsetzen?",
    58: "Neues Spiel beginnen?", 59: "Das gespeicherte Spiel geht verloren.",
    60: "Runde verloren", 61: "Runde gewonnen", 62: "Achtung! Feuer druecken",
    63: "Streckenlauf! Feuer druecken", 64: "Die Uhr",
    73: "Zu kurz! Strecke verfehlt.", 74: "Gut gelaufen! Strecke geschafft.",
    91: "Stufe ", 94: "Zeit ", 95: "Rest ", 96: "Laden...",
}
for i, name in enumerate(NAMES_EN):
    GERMAN[31 + i] = name
    GERMAN[65 + i] = "%s hat dich besiegt." % name
    GERMAN[75 + i] = "Du hast %s besiegt!" % name
    GERMAN[83 + i] = "%s: %s" % (name, MOVES_DE[i])


def strings_pack(texts):
    texts = dict(texts)
    texts.update(PACK_NAMES)
    count = max(texts) + 1
    data = [texts.get(i, "").encode("ascii") for i in range(count)]
    offsets, at = [], 2 * (count + 1)
    for d in data:
        offsets.append(at)
        at += len(d)
    offsets.append(at)
    body = struct.pack(">%dH" % len(offsets), *offsets) + b"".join(data)
    assert len(body) < 65536
    return struct.pack(">i", len(body) + 4) + body


def entry_pack(entries):
    head = 8 + 4 * len(entries)
    starts, at = [], head
    for e in entries:
        starts.append(at)
        at += len(e)
    pack = struct.pack(">ii", len(entries), at) + struct.pack(">%di" % len(entries), *starts) + b"".join(entries)
    assert len(pack) <= 28600, len(pack)
    return pack


def png(width, height, paint):
    """paint(x, y) gives (r, g, b, a)."""
    rows = b"".join(b"\0" + b"".join(bytes(paint(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def rgb(color, alpha=255):
    return (color >> 16 & 255, color >> 8 & 255, color & 255, alpha)


def sheet(frames):
    """frames: (width, height, offset x, offset y, colour) each, laid side by side; returns the
    image and its frame table. Each frame is a flat colour with a darker edge."""
    width, height = sum(f[0] for f in frames), max(f[1] for f in frames)
    spans, left = [], 0
    for f in frames:
        spans.append((left, f))
        left += f[0]

    def paint(x, y):
        for left, (w, h, _, _, color) in spans:
            if left <= x < left + w:
                if y >= h:
                    return (0, 0, 0, 0)
                edge = x in (left, left + w - 1) or y in (0, h - 1)
                return rgb(color >> 1 & 0x7f7f7f if edge else color)
    table = struct.pack(">h", len(frames))
    for left, (w, h, dx, dy, _) in spans:
        table += struct.pack(">hhhhhh", left, 0, w, h, dx, dy)
    return png(width, height, paint), table


def flat(width, height, color):
    return sheet([(width, height, 0, 0, color)])[0]


# Layout entries. Type ids as GameBase.createNode: 0 Component, 1 MenuList, 2 ListMenu,
# 3 GridMenu, 4 Label, 5 RankMenu, 6 CardGameScreen, 7 RaceScreen.
def node(kind, ident, box, children=(), color=-1, shown=True, extra=b""):
    x, y, w, h = box
    return (struct.pack(">hihhhhbbi?b", kind, ident, x, y, w, h, 0, 0, color, shown, len(children))
            + b"".join(children) + extra)


def menu_list(ident, box, text, align=(0, 0), fit=True, color=0xffffff, size=0, kind=1, extra=b""):
    return node(kind, ident, box, extra=struct.pack(">hbb?ib", text, align[0], align[1], fit, color, size) + extra)


def list_menu(ident, box, items, wrap=True, size=1, columns=None):
    extra = struct.pack(">?b", wrap, len(items)) + struct.pack(">%dh" % len(items), *items)
    if columns is not None:
        return menu_list(ident, box, -1, size=size, kind=3, extra=extra + struct.pack(">b", columns))
    return menu_list(ident, box, -1, size=size, kind=2, extra=extra)


def label(ident, box, text=-1, color=0xffffff, size=0):
    return node(4, ident, box, extra=struct.pack(">hib", text, color, size))


def layer(ident, children, color=-1):
    return node(0, ident, (0, 0, 240, 280), children, color=color, shown=False)


FULL = (0, 0, 240, 280)
MENU_LAYOUT = node(6, 0, FULL, [
    layer(-119581864, [menu_list(1, FULL, 10, (2, 2), size=2)], color=0x000000),
    layer(318985640, [menu_list(1, FULL, 11, (2, 2), size=1)], color=0x102040),
    layer(-1062836490, [menu_list(1, (0, 60, 0, 0), 10, (2, 0), size=2),
                        menu_list(2, FULL, 40, (2, 2), color=0xffd040, size=1)], color=0x103060),
    layer(1824786460, [list_menu(948629543, (20, 16, 200, 110), [13, 14, 15, 16, 17])]),
    layer(-1591402189, [list_menu(948629543, (20, 16, 200, 66), [26, 27, 28])]),
    layer(348659300, [menu_list(-1275935133, (0, 2, 0, 0), 26, (2, 0), size=1),
                      label(-1221420922, (24, 28, 240, 80)),
                      label(-1972971088, (150, 28, 240, 80)),
                      menu_list(2084453953, (0, 0, 240, 204), 41, (1, 2), fit=False, size=1),
                      menu_list(1391319502, (0, 0, 240, 204), 42, (2, 2), fit=False),
                      menu_list(-1332502632, (0, 0, 240, 204), 43, (3, 2), fit=False, size=1)]),
    layer(-1982482259, [list_menu(948629543, (20, 16, 200, 22), [44])]),
    layer(-1853889323, [label(-1387054053, (8, 8, 224, 188), 46)]),
    layer(1320614990, [label(-348154876, (8, 8, 224, 188), 47)]),
    layer(-1040481403, [node(0, -537673006, (128, 6, 104, 104), color=0x80d0f0),
                        list_menu(316926287, (4, 6, 120, 84), [31, 32, 33, 34, 35, 36, 37, 38], size=0, columns=2),
                        menu_list(-1397310501, (132, 114, 0, 0), 49),
                        menu_list(2046017614, (132, 130, 0, 0), 50),
                        menu_list(2028753173, (132, 146, 0, 0), 51),
                        menu_list(860290091, (0, 0, 0, 0), 29, (2, 3), color=0xffd040)]),
    layer(2021988933, [menu_list(1, (0, 30, 0, 0), 48, (2, 0)),
                       menu_list(-2146921549, (0, 0, 0, 0), -1, (2, 2), size=2, kind=5)]),
    layer(-1645326376, [list_menu(948629543, (40, 16, 160, 44), [100, 101])]),
])
ROUND_LAYOUT = node(7, 0, FULL, [label(-899348299, (0, 0, 240, 64), size=1)])

# Pack 99: the round's sprites and their frame tables, then the characters.
def frames(n, w, h, dx, dy, colors):
    return [(w, h, dx, dy, colors[i % len(colors)]) for i in range(n)]


GEAR = frames(5, 16, 16, -8, -12, [0x4060ff, 0x40c040, 0xe04040, 0x808080, 0x808080]) + \
       frames(3, 12, 12, 0, 0, [0x4060ff, 0x40c040, 0xe04040])
RANK = frames(2, 24, 8, -12, -4, [0xffff40, 0xff6060])
BOOST = frames(4, 8, 8, -4, -12, [0xffffa0])
NITRO = [(16 + 6 * i, 16 + 6 * i, -(8 + 3 * i), -(12 + 3 * i), 0xff8020) for i in range(4)]
DIGITS = frames(10, 8, 10, 0, 0, [0xf0f0f0, 0xd8d8d8])
BOARD = frames(4, 64, 32, 0, 0, [0x9ab8d0, 0x8aa8c0]) + [(128, 64, 0, 0, 0xb0d0e8)]
ROUNDS = frames(8, 48, 48, 0, 0, [0x40a0ff, 0x60b0ff])
BLOCKS = [(28, 36, -14, -30, 0x706860), (28, 14, -14, -7, 0xa0c0d8)]
CHARACTER_COLORS = [0xe05050, 0x50a0e0, 0xe0a030, 0x60c060, 0xb060d0, 0x40c0c0, 0xe070b0, 0xa0a0a0]


def character(color):
    pale = 0xffffff - ((0xffffff - color) >> 1 & 0x7f7f7f)
    return (frames(24, 24, 32, -12, -30, [color]) + frames(3, 48, 64, -24, -32, [color])
            + frames(2, 48, 64, -24, -60, [color]) + frames(3, 28, 28, 0, 0, [pale]))


def round_pack():
    entries = []
    for table in (GEAR, RANK):
        entries += sheet(table)
    entries.append(flat(240, 35, 0x202838))
    for table in (BOOST, NITRO, DIGITS, BOARD, ROUNDS, BLOCKS):
        entries += sheet(table)
    images = [sheet(character(c)) for c in CHARACTER_COLORS]
    entries += [image for image, _ in images]
    entries.append(images[0][1])
    return entry_pack(entries)


def midi(notes, program, channel=0, tempo=500000):
    """notes: (key, ticks) each at 96 ticks a beat; key 0 is a rest."""
    def var(n):
        out = [n & 127]
        while n > 127:
            n >>= 7
            out.insert(0, n & 127 | 128)
        return bytes(out)
    track = b"\0\xff\x51\x03" + struct.pack(">I", tempo)[1:] + b"\0" + bytes([0xc0 | channel, program])
    rest = 0
    for key, ticks in notes:
        if key == 0:
            rest += ticks
            continue
        track += var(rest) + bytes([0x90 | channel, key, 96]) + var(ticks) + bytes([0x80 | channel, key, 0])
        rest = 0
    track += var(rest) + b"\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


THEME = [(67, 48), (67, 48), (72, 96), (71, 48), (69, 48), (67, 96), (64, 48), (65, 48), (67, 192), (0, 96)] * 2
HIGH_SCORE = [(72, 48), (76, 48), (79, 48), (84, 144)]
EXPLOSION = [(36, 48), (38, 48)]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("en.lng", strings_pack(ENGLISH))
    write("de.lng", strings_pack(GERMAN))
    write("menu.pak", entry_pack([flat(1, 1, 0), flat(200, 42, 0x2050a0), flat(240, 8, 0xd0e8ff),
                                  flat(240, 20, 0x183060)]))
    write("layout.pak", entry_pack([MENU_LAYOUT, ROUND_LAYOUT]))
    write("round.pak", round_pack())
    write("South_Park_Theme.mid", midi(THEME, 0))
    write("New_High_Score.mid", midi(HIGH_SCORE, 56))
    write("Explosion.mid", midi(EXPLOSION, 0, channel=9))


if __name__ == "__main__":
    main()
