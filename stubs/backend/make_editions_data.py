#!/usr/bin/env python3
"""Builds the editions data the backend stand-in serves, under data/editions:

- catalogue/issues.sqlite3 from catalogue/issues.sql;
- covers/<name>.png: solid-colour PNGs, one per cover the catalogue names;
- issues/<edition id>/: the edition's files and manifest.json ({"files":[{"name","url","sha256"}]});
  the first edition's edition.json lists an ad page ("ads": [{"page", "slot"}]);
- metadata/<product tag>/<edition id>.json: the issue-metadata answer ({"manifest_url", "size"}),
  which the backend stand-in gives for a token whose rights name the product.

Run it from anywhere after changing issues.sql or this script: python3 stubs/backend/make_editions_data.py
"""
import hashlib
import json
import os
import sqlite3
import struct
import zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "editions")
COLOURS = [(200, 40, 40), (40, 160, 60), (40, 80, 200), (220, 180, 30)]


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b"")


def write(path, content):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(content)


def main():
    database = os.path.join(DATA, "catalogue", "issues.sqlite3")
    if os.path.exists(database):
        os.remove(database)
    with open(os.path.join(DATA, "catalogue", "issues.sql")) as f:
        connection = sqlite3.connect(database)
        connection.executescript(f.read())
        connection.commit()
    rows = connection.execute("SELECT id, product_tag, title, publication_date, cover_url FROM editions ORDER BY id").fetchall()
    connection.close()

    for index, (edition_id, product_tag, title, date, cover_url) in enumerate(rows):
        write(os.path.normpath(os.path.join(DATA, "catalogue", cover_url)), png(60, 80, COLOURS[index % len(COLOURS)]))
        edition = {"id": edition_id, "title": title, "publication_date": date}
        if index == 0:
            # One ad page, after the first page: the next ad of the e-paper's slot.
            edition["ads"] = [{"page": 0, "slot": "epaper"}]
        files = {
            "edition.json": json.dumps(edition).encode(),
            "pages/1.html": f"<h1>{title}</h1><p>Page 1</p>".encode(),
            "pages/2.html": f"<h1>{title}</h1><p>Page 2</p>".encode(),
        }
        for name, content in files.items():
            write(os.path.join(DATA, "issues", edition_id, name), content)
        manifest = {"files": [{"name": name, "url": name, "sha256": hashlib.sha256(content).hexdigest()}
                              for name, content in files.items()]}
        write(os.path.join(DATA, "issues", edition_id, "manifest.json"), json.dumps(manifest, indent=1).encode())
        metadata = {"manifest_url": f"../../issues/{edition_id}/manifest.json", "size": sum(len(c) for c in files.values())}
        write(os.path.join(DATA, "metadata", product_tag, f"{edition_id}.json"), json.dumps(metadata).encode())


if __name__ == "__main__":
    main()
