#!/usr/bin/env python3
"""Makes the game's resources in src/main/resources (the root of the MIDlet jar):
/resources.dat, the placeholder images and sounds, the string table, the
animation files, the moves table and the highlight palette, from the sources
beside this script: images.txt, anims.txt, strings.txt and moves.txt.

    python3 res/make.py
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# Sounds 0-21 (SoundManager ids), blank WAVs: (name, seconds)
SOUNDS = [('block', .2), ('kick', .2), ('sound02', .2), ('punch', .2), ('miss', .2),
          ('fall', .2), ('knockdown', .2), ('rush', .2), ('roulette', .2),
          ('roulette_stop', .2), ('throw', .2), ('clinch_lost', .2), ('reversal', .2),
          ('ropes', .2), ('jump', .2), ('power_up', .2), ('talk', .2), ('victory', .2),
          ('defeat', .2), ('special', .2), ('sound20', .2), ('title_music', 2)]
# System fonts 0-3: face, style, size (javax.microedition.lcdui.Font), leading, baseline
FONTS = [(0, 0, 8, 0, 11), (64, 0, 8, -1, 11), (64, 1, 8, 4, 13), (64, 0, 0, 1, 13)]
LOCALES = [('en', 'English')]
PALETTE_SIZE = 32  # entries of a palettized PNG (ImageRenderer recolours 10-23)
# Resources with fixed ids in the code
RECORDS = {63: '/moves.dat', 64: '/profile.sav', 65: '/settings.sav'}
OPPONENTS = range(37, 63)  # GameSave.load(UpgradeStore.getOpponentDataId(k)): no file, defaults
RESERVED = {70: '/highlight.pal', 73: '/data73.dat', 80: '/data80.dat', 164: '/data164.dat'}
FLAG_RECORD = 2


class Out:
    def __init__(self):
        self.b = bytearray()

    def pack(self, fmt, *v):
        self.b += struct.pack('>' + fmt, *v)
        return self

    def name(self, s):
        return self.pack('B', len(s)).raw(s.encode('ascii'))

    def utf(self, s):  # DataOutputStream.writeUTF
        data = bytearray()
        units = s.encode('utf-16-be')
        for c in struct.unpack('>%dH' % (len(units) // 2), units):
            if 0 < c < 0x80:
                data.append(c)
            elif c < 0x800:
                data += bytes([0xc0 | c >> 6, 0x80 | c & 0x3f])
            else:
                data += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f])
        assert len(data) < 65536, 'string too long for writeUTF'
        return self.pack('H', len(data)).raw(data)

    def raw(self, data):
        self.b += data
        return self


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                yield n, line


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb, indexes):
    if indexes is None:
        ihdr, plte, bands = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0), b'', [bytes(rgb)]
    else:
        ihdr, bands = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0), [bytes([i]) for i in indexes]
        plte = chunk(b'PLTE', bytes(rgb) * PALETTE_SIZE)
    rows = b''.join(b'\0' + bands[y * len(bands) // h] * w for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + plte
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def wav(seconds):
    samples = b'\x80' * int(8000 * seconds)
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(samples)) + samples)


def read_images():
    images, index, sprites = [], {}, {}
    for n, line in lines('images.txt'):
        f = line.split()
        if f[0] == 'image':
            index[f[1]] = len(images)
            images.append((f[1], int(f[2]), int(f[3]), bytes.fromhex(f[4]),
                           [int(v) for v in f[5:]] or None))
        elif f[0] == 'sprite':
            first, _, last = f[1].partition('-')
            img = images[index[f[2]]]
            region = tuple(map(int, f[3:7])) if len(f) > 3 else None
            if region:
                x, y, w, h = region
                assert x + w <= img[1] and y + h <= img[2], 'line %d: frame outside its image' % n
            for s in range(int(first), int(last or first) + 1):
                assert s not in sprites, 'line %d: sprite %d twice' % (n, s)
                sprites[s] = (index[f[2]], region)
        else:
            raise SystemExit('images.txt:%d: unknown line' % n)
    assert sorted(sprites) == list(range(len(sprites))), 'sprite ids must run from 0 with no gap'
    return images, sprites


def read_anims(size):
    names, poses, anims = {}, {}, []

    def parts(text, n):
        result = []
        for item in text.split(';'):
            f = item.split()
            mirror = f[0].startswith('~')
            key = f[0].lstrip('~')
            if key in poses:
                dx, dy = map(int, f[1:3]) if len(f) > 1 else (0, 0)
                for s, px, py, t in poses[key]:
                    if mirror:
                        assert t == 0, 'line %d: only untransformed parts mirror' % n
                        px = -px - size(s)[0]
                    result.append((s, px + dx, py + dy, t))
            else:
                s = names[key] if key in names else int(key)
                result.append((s, int(f[1]), int(f[2]), int(f[3]) if len(f) > 3 else 0))
        return result

    for n, line in lines('anims.txt'):
        f = line.split()
        if f[0] == 'anim':
            anims.append((int(f[1]), int(f[2]), f[3], []))
        elif f[0] == 'name':
            names[f[1]] = int(f[2])
        elif f[0] == 'pose':
            name, _, text = line[5:].partition('=')
            poses[name.strip()] = parts(text, n)
        elif f[0] == 'seq':
            anims[-1][3].append((line.split(None, 1)[1].strip(), []))
        else:
            anims[-1][3][-1][1].append((int(f[0]), parts(line.split(None, 1)[1], n)))
    return anims


def anim_file(base, seqs, count):
    out = Out().pack('B', len(seqs))
    for name, frames in seqs:
        out.utf(name).pack('B', len(frames))
        for ms, parts in frames:
            out.pack('HB', ms, len(parts))
            for s, dx, dy, t in parts:
                assert base <= s < count, 'sprite %d outside the table or below base %d' % (s, base)
                out.pack('HhhB', s - base, dx, dy, t)
    return out.b


def read_strings():
    strings = []
    for n, line in lines('strings.txt'):
        m = re.match(r'(\d+)(?: (.*))?$', line)
        assert m and int(m.group(1)) == len(strings), 'strings.txt:%d: ids must run in order' % n
        text = m.group(2) or ''
        if len(text) > 1 and text[0] == text[-1] == '"':
            text = text[1:-1]
        strings.append(text.replace('\\n', '\n'))
    return strings


def read_moves():
    slots, delays = [], None
    for n, line in lines('moves.txt'):
        f = line.split()
        if f[0] == 'delays':
            delays = [int(v) for v in f[1:]]
        else:
            assert int(f[0]) == len(slots), 'moves.txt:%d: slots must run in order' % n
            slots.append([int(v) for v in f[1:]])
    out = Out().pack('ii', 7, len(slots))
    for damage, impact, kind in slots:  # spriteId healthDamage staminaDamage altSpriteId cellA cellB kind
        out.pack('7i', 0, damage, impact, 0, 0, 0, kind)
    return out.pack('%di' % len(delays), *delays).b


def main():
    images, sprites = read_images()
    strings = read_strings()

    def size(s):
        img, region = sprites[s]
        return region[2:] if region else images[img][1:3]

    anims = read_anims(size)

    # Resource ids: those the code names, then the images, sounds and strings in the free ids
    names = dict(RECORDS)
    names.update(RESERVED)
    names.update((k, '/opponent%02d.dat' % (k - 37)) for k in OPPONENTS)
    names.update((res, path) for res, base, path, seqs in anims)
    files = {'/highlight.pal': b'\xff\xd0\x40' * 256, '/moves.dat': read_moves()}
    files.update((path, anim_file(base, seqs, len(sprites))) for res, base, path, seqs in anims)
    free = (i for i in range(1000) if i not in names)
    image_ids = []
    for path, w, h, rgb, pal in images:
        image_ids.append(next(free))
        names[image_ids[-1]] = path
        files[path] = png(w, h, rgb, pal)
    sound_ids = []
    for name, seconds in SOUNDS:
        sound_ids.append(next(free))
        names[sound_ids[-1]] = '/snd_%s.wav' % name
        files[names[sound_ids[-1]]] = wav(seconds)
    string_id = next(free)
    names[string_id] = '/strings.dat'
    files['/strings.dat'] = Out().utf(''.join(strings)).utf(''.join(chr(len(s)) for s in strings)).b
    count = max(names) + 1
    assert sorted(names) == list(range(count))

    out = Out().pack('BBB', 1, 2, 27).pack('H', count)
    for i in range(count):
        out.name(names[i])
    # ImageCanvas.load: cache, sprites, images, frames, fonts, no bitmap font
    frames = []
    out.pack('iH', 1048576, len(sprites))
    for s in range(len(sprites)):
        img, region = sprites[s]
        if region is None:
            out.pack('h', img)
        else:
            x, y, w, h = region
            frame = (img, x, y, w, h, 0, 0, w, h)
            if frame not in frames:
                frames.append(frame)
            out.pack('h', len(images) + frames.index(frame))
    out.pack('H', len(images))
    for (path, w, h, rgb, pal), res in zip(images, image_ids):
        out.pack('HBhh', res, pal is not None, w, h)
    out.pack('H', len(frames))
    for frame in frames:
        out.pack('9h', *frame)
    out.pack('H', len(FONTS))
    for font in FONTS:
        out.pack('bbbhh', *font)
    out.pack('HH', 0, 0)
    # SoundManager.loadSoundTable: one player a sound, all WAV, no loop segments
    out.pack('H', len(SOUNDS)).pack('%dh' % len(SOUNDS), *range(len(SOUNDS)))
    out.pack('H', len(SOUNDS))
    for res in sound_ids:
        out.pack('HB', res, 0)
    out.pack('H', 0)
    # StringTable.readHeader, the locales, the record stores
    out.pack('HBH', string_id, 1, len(strings))
    out.pack('HB', 1, len(LOCALES))
    for code, name in LOCALES:
        out.name(code).utf(name)
    out.pack('h', len(RECORDS))
    for res in sorted(RECORDS):
        out.pack('hh', res, FLAG_RECORD)
    files['/resources.dat'] = out.b

    for path, data in files.items():
        with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
            f.write(data)
    print('%d resources, %d sprites, %d images, %d frames, %d strings, %d sounds, %d animations'
          % (count, len(sprites), len(images), len(frames), len(strings), len(SOUNDS), len(anims)))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    main()
