"""Resource steps of prepare-android.sh.

prepare TARGET   copies each AAR's res to TARGET/aar-res with the rewrites that aapt (v1) needs and
                 prints the directories to pass to aapt with -S.
rclasses TARGET  writes one R class per library package from that AAR's R.txt, with the values
                 that aapt gave in the app's R.txt.
"""
import os
import re
import shutil
import sys


def libraries(target):
    base = os.path.join(target, "aar-unpacked")
    for scope in sorted(os.listdir(base)):
        if scope == "test":
            continue
        for name in sorted(os.listdir(os.path.join(base, scope))):
            yield name, os.path.join(base, scope, name)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)


def prepare(target):
    for name, lib in libraries(target):
        res = os.path.join(lib, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        out = os.path.join(target, "aar-res", name, "res")
        shutil.copytree(res, out)
        declared, used = set(), set()
        for folder, _, files in os.walk(out):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                path = os.path.join(folder, f)
                with open(path, encoding="utf-8") as fh:
                    text = fh.read()
                if os.path.basename(folder).startswith("values"):
                    text = rewrite_values(text)
                    with open(path, "w", encoding="utf-8") as fh:
                        fh.write(text)
                    declared.update(re.findall(r'type="id"\s+name="([^"]+)"', text))
                used.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        missing = sorted(used - declared)
        if missing:
            os.makedirs(os.path.join(out, "values"), exist_ok=True)
            with open(os.path.join(out, "values", "zz_aapt1_ids.xml"), "w", encoding="utf-8") as fh:
                fh.write("<resources>\n")
                fh.writelines('    <item type="id" name="%s"/>\n' % i for i in missing)
                fh.write("</resources>\n")
        print(out)


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def rclasses(target):
    app = read_symbols(os.path.join(target, "aapt", "R.txt"))
    packages = {}
    for name, lib in libraries(target):
        rtxt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
            continue
        with open(manifest, encoding="utf-8") as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        if package == "com.dalrenor.tata":
            continue
        symbols = [k for k in read_symbols(rtxt) if k in app]
        packages.setdefault(package, set()).update(symbols)
    for package, keys in packages.items():
        types = {}
        for key in sorted(keys):
            types.setdefault(key[0], []).append(key)
        lines = ["package %s;\n\npublic final class R {\n" % package]
        for rtype, entries in sorted(types.items()):
            lines.append("    public static final class %s {\n" % rtype)
            for key in entries:
                jtype, value = app[key]
                if jtype == "int[]":
                    value = "new int[] " + value
                lines.append("        public static %s %s = %s;\n" % (jtype, key[1], value))
            lines.append("    }\n")
        lines.append("}\n")
        folder = os.path.join(target, "generated-sources", "r", *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as fh:
            fh.writelines(lines)


if __name__ == "__main__":
    {"prepare": prepare, "rclasses": rclasses}[sys.argv[1]](sys.argv[2])
