#!/usr/bin/env python3
"""Packs src/main/res with aapt so that every resource gets the id that the committed R.java gives it.

Usage: resources.py <project dir> <build dir>
Writes <build>/res (src/main/res with a generated public.xml and id items), <build>/resources.ap_,
mobi.fenririx.mobile.common.R under <build>/generated-sources/r, and the test_config.properties through which
Robolectric finds the resources.
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "plurals": "plurals",
              "string-array": "array", "integer-array": "array", "array": "array", "integer": "integer",
              "bool": "bool", "drawable": "drawable", "attr": "attr"}


def ids_of_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def defined(res):
    found = set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                continue
            for node in ET.parse(os.path.join(res, folder, name)).getroot().iter():
                tag, res_name = node.tag, node.get("name")
                if not res_name or ":" in res_name:
                    continue
                if tag == "item" and node.get("type"):
                    found.add((node.get("type"), res_name))
                elif tag in VALUE_TAGS and (tag != "attr" or node.get("format") or len(node)):
                    found.add((VALUE_TAGS[tag], res_name))
    return found


def main(project, build):
    main_dir = os.path.join(project, "src", "main")
    r_ids = ids_of_r(os.path.join(main_dir, "java", "mobi", "fenririx", "valentine", "R.java"))
    res = os.path.join(build, "res")
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(main_dir, "res"), res)
    have = defined(res)
    values = os.path.join(res, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "zz_generated_ids.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n")
        for kind, name in sorted(r_ids):
            if kind == "id" and (kind, name) not in have:
                out.write(f'  <item type="id" name="{name}"/>\n')
                have.add((kind, name))
        out.write("</resources>\n")
    with open(os.path.join(values, "zz_generated_public.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n")
        for (kind, name), value in sorted(r_ids.items(), key=lambda item: item[1]):
            if (kind, name) in have:
                out.write(f'  <public type="{kind}" name="{name}" id="{value}"/>\n')
        out.write("</resources>\n")
    java_out = os.path.join(build, "generated-sources", "r")
    os.makedirs(java_out, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "-M", os.path.join(main_dir, "AndroidManifest.xml"), "-S", res,
               "-I", FRAMEWORK, "-F", os.path.join(build, "resources.ap_"), "-J", java_out,
               "--custom-package", "mobi.fenririx.mobile.common"]
    if os.path.isdir(os.path.join(main_dir, "assets")):
        command += ["-A", os.path.join(main_dir, "assets")]
    subprocess.run(command, check=True)
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write(f"android_resource_apk={os.path.join(build, 'resources.ap_')}\n")
        out.write(f"android_merged_manifest={os.path.join(main_dir, 'AndroidManifest.xml')}\n")
        out.write("android_custom_package=mobi.fenririx.valentine\n")


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))
