#!/usr/bin/env python3
"""Unpacks the AAR libraries that Maven copied to target/aar and links the app's resources with aapt.

Each AAR's classes.jar is unzipped into target/classes, where javac and surefire see it. Its res folder is
copied to target/aar-res with the aapt2-only syntax that Debian's aapt cannot read rewritten. aapt then
writes R for the app and every library package to target/generated-sources/aapt and the linked resources
to target/resources.ap_, which Robolectric reads through test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1] if len(sys.argv) > 1 else "target"
framework = "/usr/share/android-framework-res/framework-res.apk"
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
generated = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(res_root, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(generated, exist_ok=True)


def too_new(folder):
    # framework-res is API 29: folders for API 30 and up name what it lacks.
    match = re.search(r"-v(\d+)$", folder)
    return match is not None and int(match.group(1)) >= 30


def rewrite(path, text):
    kind = os.path.basename(os.path.dirname(path))
    if kind.startswith("values"):
        text = re.sub(r'<attr ([^>]*)format="[^"]*"([^>]*name="android:)', r"<attr \1\2", text)
        text = re.sub(r'(<attr [^>]*name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    elif kind.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


packages, res_args = [], []
for name in sorted(os.listdir(os.path.join(target, "aar"))):
    with zipfile.ZipFile(os.path.join(target, "aar", name)) as aar:
        entries = aar.namelist()
        if "classes.jar" in entries:
            jar_path = os.path.join(target, "aar", name + ".classes.jar")
            with open(jar_path, "wb") as jar_file:
                jar_file.write(aar.read("classes.jar"))
            with zipfile.ZipFile(jar_path) as jar:
                jar.extractall(classes, [entry for entry in jar.namelist() if not entry.startswith("META-INF/")])
            os.remove(jar_path)
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
        resources = [entry for entry in entries if entry.startswith("res/") and not entry.endswith("/")]
        if not resources:
            continue
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        folder = os.path.join(res_root, name[:-4])
        for entry in resources:
            if too_new(entry.split("/")[1]):
                continue
            out = os.path.join(folder, entry[4:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = aar.read(entry)
            if entry.endswith(".xml"):
                data = rewrite(out, data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as handle:
                handle.write(data)
        res_args += ["-S", folder]

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res", *res_args, "--extra-packages", ":".join(packages), "-I", framework,
           "-J", generated, "-F", os.path.join(target, "resources.ap_")]
sys.exit(subprocess.call(command))
