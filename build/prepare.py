#!/usr/bin/env python3
"""Puts the AAR libraries on the class path and builds the resource table.

Maven can't use an .aar as it is: this unzips each one's classes (main ones into
target/classes, test ones into target/test-classes), copies its res, and runs
Debian's aapt v1 over the app's res and theirs, which writes the library R classes
and target/resources.ap_ (the table Robolectric loads). Usage: prepare.py TARGET_DIR
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                for entry in j.namelist():
                    if entry.endswith("/") or (entry.startswith("META-INF/") and not entry.endswith(".kotlin_module")):
                        continue
                    out = os.path.join(dest, entry)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(j.read(entry))


def copy_res(aar, dest):
    """Copies the AAR's res (with the two repairs aapt v1 needs); returns its package if it has resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not rtxt.strip() or not res:
            return None
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        for n in res:
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml") and n.startswith("res/values"):
                text = data.decode()
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                data = text.encode()
            with open(out, "wb") as f:
                f.write(data)
        return package


def put_back_lstar(path):
    """aapt v1 dropped android:lStar (API 31) from ColorStateListItem: add it to the array, sorted, and renumber."""
    text = open(path).read()
    m = re.search(r"public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};", text)
    if not m or LSTAR in m.group(1):
        return
    ids = [i.strip() for i in m.group(1).split(",") if i.strip()]
    fields = dict((v, k) for k, v in re.findall(r"public static final int ColorStateListItem_(\w+)\s*=\s*(\d+);", text))
    named = [(ids[int(i)], name) for i, name in fields.items()] + [(LSTAR, "android_lStar")]
    named.sort(key=lambda p: int(p[0], 16))
    decl = "".join("\n    public static final int ColorStateListItem_%s=%d;" % (n, i) for i, (_, n) in enumerate(named))
    text = re.sub(r"\s*public static final int ColorStateListItem_\w+\s*=\s*\d+;", "", text)
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem={\n      " +
                        ", ".join(i for i, _ in named) + "\n    };" + decl)
    open(path, "w").write(text)


def ids_of(path):
    """The (type, name) -> id table of an R.java."""
    ids = {}
    kind = None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-f]+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_root = os.path.join(target, "aar-res")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar"))):
        unpack_classes(aar, classes)
        dest = os.path.join(res_root, os.path.basename(aar)[:-4])
        package = copy_res(aar, dest)
        if package:
            packages.append(package)
            res_dirs.append(os.path.join(dest, "res"))
    for aar in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar"))):
        unpack_classes(aar, test_classes)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", framework,
           "-F", os.path.join(target, "resources.ap_"), "-J", gen,
           "--extra-packages", ":".join(sorted(set(packages))), "-S", os.path.join(root, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        put_back_lstar(path)
    # The app's R.java is the hand-written one; aapt's must give the same ids.
    made = os.path.join(gen, "net/cydaria/wx/R.java")
    got = ids_of(made)
    drift = [k for k, v in ids_of(os.path.join(root, "src/main/java/net/cydaria/wx/R.java")).items() if got.get(k) != v]
    if drift:
        sys.exit("R.java ids differ from aapt's: %s" % drift)
    os.remove(made)


main()
