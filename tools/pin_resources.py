#!/usr/bin/env python3
"""Pins every resource defined under src/main/res to the id that the given R classes hold.

Writes src/main/res/values/public.xml (and values/ids.xml for the ids that layouts or code use), so
that aapt builds a resource table with exactly the ids of the R classes that the code compiles
against. Run from the project's root after adding or removing a resource: python3 tools/pin_resources.py"""
import glob, os, re, sys
import xml.etree.ElementTree as ET

RES = "src/main/res"
ids = {}
for r in glob.glob("src/main/java/**/R.java", recursive=True):
    kind = None
    for line in open(r, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind != "styleable":
            ids.setdefault((kind, m.group(1)), int(m.group(2), 0))

defined = set()
used_ids = set()
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
               "array": "array", "string-array": "array", "integer-array": "array",
               "integer": "integer", "bool": "bool", "attr": "attr", "plurals": "plurals"}
for path in sorted(glob.glob(RES + "/*/*")):
    folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
    kind = folder.split("-")[0]
    if kind == "values":
        if name in ("public.xml", "ids.xml"):
            continue
        for el in ET.parse(path).getroot().iter():
            n = el.get("name")
            if el.tag == "item" and el.get("type"):
                defined.add((el.get("type"), n))
            elif el.tag in VALUE_TYPES and n and not n.startswith("android:"):
                defined.add((VALUE_TYPES[el.tag], n))
    else:
        defined.add((kind, name.split(".")[0]))
        if name.endswith(".xml"):
            used_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
for src in glob.glob("src/main/java/**/*.java", recursive=True) + glob.glob("stubs/java/**/*.java", recursive=True):
    used_ids.update(re.findall(r"\bR\.id\.(\w+)", open(src, encoding="utf-8").read()))
used_ids = {n for n in used_ids if ("id", n) in ids}
defined.update(("id", n) for n in used_ids)

missing = sorted(d for d in defined if (d[0], d[1].replace(".", "_")) not in ids)
for kind, name in missing:
    print(f"not in the R classes, left to aapt: {kind}/{name}", file=sys.stderr)

def write(path, lines):
    with open(path, "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin_resources.py -->\n<resources>\n')
        f.writelines(lines)
        f.write("</resources>\n")

os.makedirs(RES + "/values", exist_ok=True)
write(RES + "/values/public.xml", [
    f'    <public type="{k}" name="{n}" id="0x{ids[(k, n.replace(".", "_"))]:08x}" />\n'
    for k, n in sorted(defined) if (k, n.replace(".", "_")) in ids])
write(RES + "/values/ids.xml", [f'    <item type="id" name="{n}" />\n' for n in sorted(used_ids)])
