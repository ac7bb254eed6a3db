#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): unpacks the AARs that
maven-dependency-plugin copied to target/aar/{main,test}, runs Debian's aapt over the app's
and the libraries' resources, compiles the libraries' R classes and writes Robolectric's
test_config.properties. The app's own R.java stays the committed one; the build fails when
aapt gives one of its names another id."""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"


def unpack(scope, classes, skip=()):
    """Unzips each AAR's classes.jar and libs/*.jar into classes; returns [(package, res dir, manifest)]."""
    libs = []
    for aar in sorted(glob.glob(f"{T}/aar/{scope}/*.aar")):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = f"{T}/aar/{scope}/{name}-{os.path.basename(entry)}"
                    with open(jar, "wb") as out:
                        out.write(z.read(entry))
                    with zipfile.ZipFile(jar) as j:
                        for member in j.namelist():
                            if not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", member):
                                j.extract(member, classes)
            manifest = z.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = None
            files = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if files:
                res = f"{T}/aar-res/{name}"
                for e in files:
                    z.extract(e, res)
                res += "/res"
                fix(res)
            libs.append((package, res, manifest))
    return libs


def fix(res):
    """What aapt1 and the API 29 framework do not read."""
    for path in glob.glob(f"{res}/values*/*.xml"):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr name="android:lStar"\s*/>', "", new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def ids(java):
    return dict(re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", java))


def main():
    shutil.rmtree(f"{T}/aar-res", ignore_errors=True)
    os.makedirs(f"{T}/classes", exist_ok=True)
    os.makedirs(f"{T}/test-classes", exist_ok=True)
    main_libs = unpack("main", f"{T}/classes")
    main_names = {os.path.basename(a)[:-4] for a in glob.glob(f"{T}/aar/main/*.aar")}
    test_libs = unpack("test", f"{T}/test-classes", main_names)

    # Activities that only tests use (ComponentActivity of ui-test-manifest) go into the manifest aapt reads.
    with open(MANIFEST, encoding="utf-8") as f:
        manifest = f.read()
    extra = ""
    for _, _, m in test_libs:
        body = re.search(r"<application[^>]*?>(.*?)</application>", m, re.S)
        if body:
            extra += re.sub(r'\s+tools:\w+="[^"]*"', "", body.group(1))
    extra = extra.replace("${applicationId}", "com.nordavex.rdpfido")
    manifest = manifest.replace("</application>", extra + "</application>")
    with open(f"{T}/AndroidManifest.xml", "w", encoding="utf-8") as f:
        f.write(manifest)

    libs = main_libs + test_libs
    packages = sorted({p for p, _, _ in libs if p != "com.nordavex.rdpfido"})
    gen = f"{T}/generated-r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", f"{T}/AndroidManifest.xml", "-S", "src/main/res"]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-F", f"{T}/resources.ap_", "-J", gen, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)

    app_r = f"{gen}/com/nordavex/rdpfido/R.java"
    with open(app_r) as f:
        made = {k: int(v, 0) for k, v in ids(f.read()).items()}
    with open("src/main/java/com/nordavex/rdpfido/R.java") as f:
        kept = {k: int(v, 0) for k, v in ids(f.read()).items()}
    wrong = [k for k, v in kept.items() if made.get(k) != v]
    if wrong:
        sys.exit(f"aapt gave other ids than R.java for: {', '.join(sorted(wrong))}")
    os.remove(app_r)

    sources = glob.glob(f"{gen}/**/R.java", recursive=True)
    subprocess.run(["javac", "--release", "17", "-nowarn", "-d", f"{T}/classes", *sources], check=True)

    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(T)}/AndroidManifest.xml\n"
                f"android_resource_apk={os.path.abspath(T)}/resources.ap_\n"
                "android_custom_package=com.nordavex.rdpfido\n")


if __name__ == "__main__":
    main()
