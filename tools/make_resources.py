#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the placeholder sprite banks l0..l4,
strings.str, s.dat and levels.dat. Run from the project root: python3 tools/make_resources.py"""
import os, random, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- sprite banks: at each offset a record: frames, variants, per frame w h ox oy, per variant RGB
def sprite(frames, colors):
    b = bytes([len(frames), len(colors)])
    for w, h, ox, oy in frames:
        b += struct.pack('BBbb', w, h, ox, oy)
    for c in colors:
        b += bytes([c >> 16 & 255, c >> 8 & 255, c & 255])
    return b

def bank(size, records):
    data = bytearray(size)
    offs = sorted(records)
    for i, off in enumerate(offs):
        rec = records[off]
        end = offs[i + 1] if i + 1 < len(offs) else size
        assert off + len(rec) <= end, (off, len(rec), end)
        data[off:off + len(rec)] = rec
    return bytes(data)

FONT0 = [0xFFFFFF, 0xFFE040, 0x80E0FF, 0x80FF80]
FONT1 = [0xFFFFFF, 0xFFE040]
box = lambda w, h: (w, h, 0, 0)
centred = lambda w, h: (w, h, -(w // 2), -(h // 2))
banks = {
    'l0': bank(1719, {0: sprite([box(64, 32)], [0x3060C0])}),
    'l1': bank(19501, dict([
        (0, sprite([box(5, 5)] * 4, [0xFFFFFF])),
        (198, sprite([box(7, 7)], [0xFF4040, 0xFFE040])),
        (279, sprite([box(4, 4), box(5, 4), box(4, 4), box(4, 4), box(4, 4), box(4, 4), box(5, 4), box(4, 4)],
                     [0x8080A0, 0x60A060, 0xA08060, 0xA06060, 0x6080C0])),
        (501, sprite([box(4, 8)], FONT0)),
        (2303, sprite([box(6, 10)], FONT1)),
    ] + [(o, sprite([box(40, 44)], [c])) for o, c in zip((4558, 5964, 7111, 8968, 10309),
                                                        (0xC08040, 0x40A0C0, 0xA040C0, 0x40C080, 0xC04040))]
      + [(o, sprite([box(9, 9)] * 10, [c])) for o, c in zip((11720, 13252, 14269, 15693, 16926),
                                                           (0xFFD700, 0xC0C0C0, 0xFF80C0, 0x80FFC0, 0xFFA040))]
      + [(18197, sprite([box(10, 5)] * 14, [0x40FF40]))])),
    'l2': bank(23878, dict([
        (0, sprite([box(128, 160)], [0x102040])),
        (11906, sprite([box(64, 22), box(64, 22), box(3, 3)], [0x204080])),
        (13656, sprite([box(128, 128)], [0x205020])),
    ] + [(o, sprite([box(12, 12)], [0x60C060, 0xFFFFFF, 0x606060]))
         for o in (19615, 22269, 21152, 22763, 21657, 20549, 23412, 20152)])),
    'l3': bank(29161, dict([(o, sprite([box(110, 120)], [c])) for o, c in zip(
        (0, 6220, 12174, 15990, 20775), (0x101828, 0x102818, 0x281810, 0x201028, 0x282810))] + [
        (24891, sprite([box(9, 4)] * 25, [0xE0A040])),
        (26409, sprite([box(31, 4)], [0x40C0FF])),
        (28730, sprite([centred(6, 6)], [0xFFA020])),
    ])),
    'l4': bank(4768, {
        3343: sprite([centred(40, 40)], [0xA03030, 0xD05050, 0xFF8080]),
        4597: sprite([centred(30, 4)], [0x303030, 0x505050]),
        1548: sprite([centred(30, 30)], [0x808000]),
        2101: sprite([centred(4, 12)] * 2, [0xC0C0C0]),
        2382: sprite([centred(30, 4)] * 2, [0xE0E000]),
        2525: sprite([centred(4, 6)] * 4, [0xFF0000]),
        3058: sprite([centred(30, 4)] * 2, [0x606000]),
        2920: sprite([centred(5, 7)] * 4, [0xFFFFFF]),
        0: sprite([(27, 28, -13, -29)] * 2, [0x40A040, 0xFFFFFF]),
    }),
}

# ---- strings.str: u16 count, then u16 length and the bytes of each string (7-bit ASCII)
S = ['-'] * 296
def put(i, *texts):
    for k, t in enumerate(texts):
        S[i + k] = t
put(0, 'Hrat', 'Pokracovat', 'Pokracovat')
put(5, 'zapnuto', 'vypnuto', 'Napoveda', 'Napoveda', 'O hre', 'Konec')
put(11, 'Zivot navic', 'Rychlejsi micky', 'Pomalejsi micky', 'Chytani micku', 'Mensi palka',
    'Tri micky', 'Vetsi palka', 'Ohnivy micek', 'Kanon', 'Bariera', 'Zahadna vec', 'Bonus $500',
    'Velky micek', 'Stastna vec')
put(25, 'Zahrada', 'Obchod', 'Jeskyne', 'Tajny svet', 'Poust', 'Mesto', 'Hrad', 'Trenink')
put(34, 'Svet je zamceny', 'UROVEN', 'Stiskni 5 nebo OK', 'KONEC HRY', 'Pokracovat?', 'Ano', 'Menu')
put(42, 'OBCHOD')
put(46, 'Lehka', 'Normalni', 'Tezka', 'Expert', 'Mistr')
worlds = ['zahrade', 'jeskyni', 'pousti', 'meste', 'hrade']
for w in range(5):
    S[52 + 2 * w] = 'Vitej ve svete %s. Rozbij vsechny cihly a najdi deset predmetu. ' % worlds[w]
    S[53 + 2 * w] = 'Kazda uroven skryva jeden predmet. Chyt ho palkou, nez spadne. '
    S[62 + w] = 'Uz jsi v polovine sveta %s. Jen tak dal! ' % worlds[w]
    S[81 + w] = 'Nasel jsi jen cast predmetu ze sveta %s. Vrat se pro ostatni. ' % worlds[w]
    S[219 + w] = 'Svet %s znovu od zacatku. Predmety, ktere mas, ti zustanou. ' % worlds[w]
    S[263 + 3 * w:266 + 3 * w] = ['Svet %d: %s' % (w + 1, worlds[w]), 'Deset urovni cihel', 'a jeden bonus na konci']
    S[281 + w] = 'bonus ve svete %d' % (w + 1)
    for k in range(3):
        S[248 + 3 * w + k] = 'Dalsi kus sveta %s je za tebou (%d). ' % (worlds[w], k + 1)
for b in range(4):
    S[67 + 2 * b] = 'Bonusove kolo je vyhrane. Otevira se cesta do dalsiho sveta. '
    S[68 + 2 * b] = 'Nove cihly, novi soupeři a nove predmety uz cekaji. '.replace('ř', 'r')
    S[86 + 2 * b] = 'Mas vsech deset predmetu ze sveta %s. Skvela prace! ' % worlds[b]
    S[87 + 2 * b] = 'Za odmenu se ti odhaluje cast tajneho hesla. '
S[75] = 'Posledni uroven hradu. Za ni te ceka souboj o vsechno. '
put(76, 'PRVNI', 'DRUHE', 'TRETI', 'CTVRTE', 'A POSLEDNI SLOVO')
put(94, 'Hrad je dobyty!*Vsechny svety jsou tvoje.', 'NAHRAVAM...', 'Zbyva: ', 'Konto: $')
put(98, 'Palkou odrazej micek a rozbijej cihly. Padajici veci chytej, nektere pomohou, jine ne. ',
    'Sipky nebo 4 a 6 hybou palkou, 5 nebo OK vypusti micek. ',
    'V obchode koupis zivoty a predmety. Kazdy svet konci bonusovym kolem. ',
    'Prava mekka klavesa hru zastavi. ')
put(102, 'KONEC', 'Dobyl jsi vsech pet svetu. Tvoje konto: ', 'REKORDY', 'Nejlepsi vysledky jsou ulozene v telefonu. Tve konto: ')
put(106, 'TAJNE*HESLO ', 'Najdi vsechny predmety', 'Chybi jeste', 'svety', 'Chybi jeste jeden svet', 'Heslo je cele!')
put(112, 'JAK HRAT', 'Rekordy')
put(115, 'Pokracovat', 'Zvuk: ', 'Hlavni menu', 'Konec hry', 'Vyzva nesplnena', 'VYZVA SPLNENA', 'UROVEN DOKONCENA',
    'SERIE DOKONCENA', 'Bez ztraty zivota', 'Predmet nalezen:', 'Predmet nenalezen', 'Zpet')
put(129, 'vsechny svety', 'nesmrtelnost', 'Vybrat', 'Dale')
put(133, 'BLOK', 'hra pro mobilni telefon', 'MIDP 2.0', 'VERZE', 'verze', 'Dekujeme za hru',
    'OVLADANI', 'sipky - pohyb', '5 / OK - vystrel', 'prava klavesa - pauza', 'leva klavesa - zpet',
    'mekke klavesy - menu', 'PREDMETY', 'padaji z cihel', 'BODY', 'penize za cas', 'a za predmety',
    'OBCHOD', 'zivoty, predmety', 'a pokracovani', 'SVETY', 'pet svetu a bonusy')
put(157, 'Opravdu', 'Ano', 'Ne')
put(163, 'Zivot $10000')
put(165, 'Pokracovani $1500000')
put(167, 'Zivot koupen', 'Malo penez', 'Uz mas 99 zivotu', 'Pokracovani koupeno', 'Pokracovani uz mas', 'Preskocit',
    'Zaplatis', 'cena', 'zamceno', 'koupeno', 'v nabidce', 'Predmet uz mas')
put(180, ' koupen', 'Svet je zamceny', ' zapnut', ' vypnut', 'Kanon: strilej klavesou 5')
put(186, 'Neztrat*zadny zivot', 'Dokonci se*dvema minutami', 'Nenech padnout*zadnou vec', 'VYZVA', 'Odmena')
put(194, 'Bonus vyhran!')
put(196, 'Cesta je volna*dalsi svet:')
put(202, 'Predmety: ', '-', 'Zamceno', 'nejlepsich hracu', 'Vibrace', 'Smazat postup', 'Nastaveni', 'Zpet')
put(210, 'Palka ma pet velikosti.*Vetsi palka chyta snaz,*mensi dava vic penez.*Pozor na spatne veci.')
put(211, 'Programovani', 'Grafika', 'HUDBA', 'zvuky a melodie', 'DIKY')
put(216, 'ukoncit hru?', 'SERIE BONUSU', 'Vyhra ')
put(226, 'Kazda uroven ma casovy*limit tri minuty. Zbyvajici*cas se meni na penize.*Predmet z cihly vzdy*chyt palkou. Ztraceny*micek stoji tisic*dolaru.')
put(227, 'Cheat kody:*hvezdicka, mrizka a dve*cislice v hlavnim menu.*Bonusove kolo prijde*po kazde desate*urovni.')
put(230, 'AUTORI', 'hra je ukazka', 'NASTROJE', 'Java ME', 'testovano', 'v emulatoru', 'na pocitaci')
put(237, 'smazat*cely postup', 'Postup byl smazan', 'Dale', 'Nahodne urovne', 'Serie bonusovych kol',
    'NAHODNA UROVEN', 'Trenink je zamceny', 'Serie zamcena, najdi pet pribehu')
put(247, 'Na vstup do hradu*potrebujes $1000000')
put(278, 'Predmety', 'Hodnoceni: ', 'Nejlepsi:')
put(286, 'zacatecnik', 'hrac', 'mistr', 'legenda')
put(290, 'Vyborne!', 'Mazu postup...')
put(294, 'Zvuk', 'Vibrace')
items = ['klic', 'zvonek', 'hrnek', 'lucerna', 'kostka', 'hodinky', 'brylle', 'kompas', 'mince', 'koruna']
S += ['%s %d' % (items[i % 10], i // 10 + 1) for i in range(50)]
assert len(S) == 346 and all(s and all(ord(ch) < 128 for ch in s) for s in S)
strings = struct.pack('<H', len(S)) + b''.join(struct.pack('<H', len(s)) + s.encode('ascii') for s in S)

# ---- s.dat: 16 MIDI files at fixed offsets, each a one-note tune padded to its slot
OFFS = [0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012, 5201, 5429, 5550, 5652, 5760]
def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, n & 127 | 128)
    return bytes(out)
def midi(size, note):
    r = size - 34
    n = r - 4 if r - 4 < 128 else r - 5
    track = b'\x00\xff\x01' + vlq(n) + b' ' * n + bytes([0, 0x90, note, 0x40, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    f = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(f) == size
    return f
sdat = b''.join(midi(OFFS[i + 1] - OFFS[i], 60 + i) if OFFS[i + 1] > OFFS[i] else b'' for i in range(16))
assert len(sdat) == 5760

# ---- levels.dat: u16 count, u32 offset per level, then per level columns, rows, column and
# row offset, the cell codes and the drops row by row
def level(n):
    cols, rows, co, ro = 11, 20, 0, 0
    cells = [[0] * cols for _ in range(rows)]
    data = [[0] * cols for _ in range(rows)]
    if n == 50:  # the catcher walks grid columns 1..10 and rows 4..19
        cols, rows, co, ro = 10, 16, 1, 4
        cells = [[4 if r < 8 else 0 for c in range(cols)] for r in range(rows)]
        data = [[0] * cols for _ in range(rows)]
    elif n < 50 or n >= 60:
        rnd = random.Random(n)
        top, height = 2 + n % 3, 4 + n % 10 // 2
        for r in range(top, top + height):
            for c in range(cols):
                if (n % 4 == 0) or (n % 4 == 1 and (r + c) % 2 == 0) or (n % 4 == 2 and c not in (0, 10)) \
                        or (n % 4 == 3 and c % 3 != 1):
                    cells[r][c] = 4
                    data[r][c] = 20 if rnd.random() < 0.15 else 0
        bricks = [(r, c) for r in range(rows) for c in range(cols) if cells[r][c]]
        r, c = bricks[len(bricks) // 2]
        data[r][c] = 29 if n < 50 else 0
    return bytes([cols, rows, co, ro]) + bytes(sum(cells, [])) + bytes(sum(data, []))
recs = [level(n) for n in range(70)]
pos, table = 2 + 4 * len(recs), b''
for r in recs:
    table += struct.pack('<i', pos)
    pos += len(r)
levels = struct.pack('<H', len(recs)) + table + b''.join(recs)

files = dict(banks, **{'strings.str': strings, 's.dat': sdat, 'levels.dat': levels})
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
