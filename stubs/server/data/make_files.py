# Generator (run once) of the stand-in shop's files named in packs.json: solid-colour PNGs and placeholder sprite zips
# (the preinstalled packs' archives are copied from the app's assets).
import json, struct, zlib, zipfile, os, shutil
here = os.path.dirname(os.path.abspath(__file__))
assets = os.path.join(here, "../../../src/main/assets/animations")

def png(w, h, cols):  # cols: list of (width, rgb) stripes, side by side
    row = b"\0" + b"".join(bytes(rgb) * n for n, rgb in cols)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))

def colour(n, k):
    return ((n * 71 + k * 90) % 256, (n * 37 + k * 50) % 256, (n * 13 + k * 150) % 256)

def write(name, data):
    with open(os.path.join(here, "files", name), "wb") as f:
        f.write(data)

os.makedirs(os.path.join(here, "files"), exist_ok=True)
for p in json.load(open(os.path.join(here, "packs.json"))):
    write(p["icon_id"], png(32, 32, [(32, colour(p["id"], 0))]))
    write(p["icon_active_id"], png(32, 32, [(32, colour(p["id"], 1))]))
    write(p["preview_id"], png(64, 32, [(32, colour(p["id"], 0)), (32, colour(p["id"], 1))]))
    for a in p["animations"]:
        w, h, name, frames = a["width"], a["height"], a["name"], 3
        cols = [(w, colour(a["id"], k)) for k in range(frames)]
        write(a["preview_id"], png(w, h, cols[:1]))
        subs = "".join("<dict><key>name</key><string>%s_%d@2x.png</string><key>spriteOffset</key><string>{0,0}</string>"
                       "<key>textureRect</key><string>{{%d,0},{%d,%d}}</string><key>textureRotated</key><false/></dict>\n"
                       % (name, k + 1, k * w, w, h) for k in range(frames))
        plist = ('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0">\n<dict><key>format</key><string>APPLE</string>'
                 '<key>images</key><array><dict><key>path</key><string>%s.1.png</string><key>size</key><string>{%d,%d}</string>'
                 '<key>subimages</key><array>\n%s</array></dict></array></dict>\n</plist>\n' % (name, w * frames, h, subs))
        path = os.path.join(here, "files", a["archive_id"])
        if os.path.exists(os.path.join(assets, a["archive_id"])):
            shutil.copy(os.path.join(assets, a["archive_id"]), path)
            continue
        with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
            for entry, data in ((name + ".atlasc/" + name + ".plist", plist), (name + ".atlasc/" + name + ".1.png", png(w * frames, h, cols))):
                info = zipfile.ZipInfo(entry, (2016, 1, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(info, data)
