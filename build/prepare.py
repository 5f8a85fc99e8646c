#!/usr/bin/env python3
"""Run by maven-antrun in generate-sources (see pom.xml and BUILD-NOTES.md).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars/:
   classes.jar and libs/*.jar go into target/classes (AARs only in test scope
   go into target/test-classes), and a copy of each class jar into
   target/aars/jars/ (for javap); res/ is copied to target/aar-res/<name>/ with
   the three aapt v1 incompatibilities rewritten.
2. Runs ONE aapt call: app res first, then every library res, writing
   R.java files to target/generated-sources/r and target/resources.ap_.
3. Writes com/android/tools/test_config.properties for Robolectric into
   target/test-classes.
Steps are skipped when their inputs have not changed, so re-runs are quick.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

AAPT = os.environ.get("AAPT", "aapt")
FRAMEWORK = os.environ.get("ANDROID_FRAMEWORK_APK",
                           "/usr/share/android-framework-res/framework-res.apk")
APP_PACKAGE = "in.callelin.storysaver"
T = "target"
MANIFEST = "src/main/AndroidManifest.xml"
APP_RES = "src/main/res"
APP_ASSETS = "src/main/assets"
R_DIR = os.path.join(T, "generated-sources", "r")
AP = os.path.join(T, "resources.ap_")
LIB_RES = os.path.join(T, "aar-res")
STAMP = os.path.join(T, "aars", ".unpacked")
JARS = os.path.join(T, "aars", "jars")


def newest(paths):
    m = 0.0
    for p in paths:
        if os.path.isdir(p):
            for root, _, files in os.walk(p):
                for f in files:
                    m = max(m, os.path.getmtime(os.path.join(root, f)))
        elif os.path.exists(p):
            m = max(m, os.path.getmtime(p))
    return m


def fix_values(text):
    # <id name="x"/>  ->  <item type="id" name="x"/>
    text = re.sub(r'<id(\s+name="[^"]*")\s*/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s+name="[^"]*")\s*>\s*</id>', r'<item type="id"\1/>', text)
    # format on an android: attr (inside declare-styleable): drop the format
    text = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")', r'\1\2', text)
    return text


def fix_layout(text):
    # forward @id/x reference -> @+id/x
    return re.sub(r'"@id/', '"@+id/', text)


def unpack(aar, classes_dir, res_root):
    """Returns the AAR's manifest package if it carries resources (R.txt), else None."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                # keep a copy of each class jar (for javap -cp) in target/aars/jars/
                jar_name = name + (".jar" if n == "classes.jar" else "-" + os.path.basename(n))
                with open(os.path.join(JARS, jar_name), "wb") as out:
                    out.write(z.read(n))
                with z.open(n) as jf, zipfile.ZipFile(jf) as j:
                    for e in j.infolist():
                        if e.is_dir() or e.filename.startswith("META-INF/") and e.filename.endswith(
                                (".SF", ".RSA", ".DSA", "MANIFEST.MF")):
                            continue
                        j.extract(e, classes_dir)
        if "R.txt" not in names or res_root is None:
            return None
        res_dir = os.path.join(res_root, name)
        has_res = False
        for n in names:
            if n.startswith("res/") and not n.endswith("/"):
                has_res = True
                dest = os.path.join(res_dir, n[4:])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                data = z.read(n)
                folder = n.split("/")[1]
                if n.endswith(".xml") and (folder.startswith("values") or folder.startswith("layout")):
                    text = data.decode("utf-8")
                    text = fix_values(text) if folder.startswith("values") else fix_layout(text)
                    data = text.encode("utf-8")
                with open(dest, "wb") as f:
                    f.write(data)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        return (pkg, res_dir if has_res else None)


def main():
    main_aars = sorted(glob.glob(os.path.join(T, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = sorted(a for a in glob.glob(os.path.join(T, "aars", "all", "*.aar"))
                       if os.path.basename(a) not in main_names)
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    libs_file = os.path.join(T, "aars", "libs.txt")  # "package res_dir" per line

    # 1. unpack (only when the set of AARs changed)
    if not os.path.exists(STAMP) or newest(main_aars + test_aars) > os.path.getmtime(STAMP) \
            or not os.path.exists(libs_file) or not os.path.isdir(os.path.join(classes, "androidx")):
        shutil.rmtree(LIB_RES, ignore_errors=True)
        shutil.rmtree(JARS, ignore_errors=True)
        os.makedirs(JARS)
        libs = []
        for aar in main_aars:
            r = unpack(aar, classes, LIB_RES)
            if r:
                libs.append(r)
        for aar in test_aars:
            unpack(aar, test_classes, None)
        with open(libs_file, "w") as f:
            for pkg, res in libs:
                f.write("%s %s\n" % (pkg, res or "-"))
        with open(STAMP, "w") as f:
            f.write("\n".join(os.path.basename(a) for a in main_aars + test_aars))
        print("prepare.py: unpacked %d main and %d test AARs" % (len(main_aars), len(test_aars)))

    libs = [l.split() for l in open(libs_file).read().splitlines() if l.strip()]

    # 2. aapt (only when the app's manifest/res/assets or libraries changed)
    inputs = [MANIFEST, APP_RES, APP_ASSETS, STAMP, __file__]
    if not os.path.exists(AP) or not os.path.isdir(R_DIR) or newest(inputs) > os.path.getmtime(AP):
        shutil.rmtree(R_DIR, ignore_errors=True)
        os.makedirs(R_DIR, exist_ok=True)
        cmd = [AAPT, "package", "-f", "-m", "--auto-add-overlay",
               "-M", MANIFEST, "-I", FRAMEWORK, "-J", R_DIR, "-F", AP + ".tmp"]
        if os.path.isdir(APP_RES):
            cmd += ["-S", APP_RES]
        for pkg, res in libs:
            if res != "-":
                cmd += ["-S", res]
        if os.path.isdir(APP_ASSETS):
            cmd += ["-A", APP_ASSETS]
        pkgs = sorted({pkg for pkg, _ in libs if pkg != APP_PACKAGE})
        if pkgs:
            cmd += ["--extra-packages", ":".join(pkgs)]
        print("prepare.py: aapt package with %d library res folders" % sum(r != "-" for _, r in libs))
        if subprocess.call(cmd) != 0:
            sys.exit("prepare.py: aapt failed")
        os.replace(AP + ".tmp", AP)

    # 3. Robolectric test config
    cfg_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, AP, APP_PACKAGE))


if __name__ == "__main__":
    main()
