#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt, keeping the ids of the committed R classes.

Run by Maven (generate-sources): resources.py BUILD_DIR FRAMEWORK_RES_APK
1. Reads every id of com.talvatia.pay.saas.R, com.talvatia.translateLib.R and androidx.recyclerview.R and writes
   them as <public> entries into a copy of src/main/res (BUILD_DIR/res), pinning one resource of every other type
   the libraries bring to an unused type id (aapt 1 wants type 0x01 to be attr or empty).
2. Unpacks each AAR (BUILD_DIR/aar/NAME.aar), copies its res/ with the two fixes aapt 1 needs, and unpacks its
   classes.jar into BUILD_DIR/classes (test-only AARs into BUILD_DIR/test-classes).
3. Runs aapt: BUILD_DIR/resources.ap_ and the libraries' R classes in BUILD_DIR/generated-sources/aapt.
4. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD, FRAMEWORK = os.path.abspath(sys.argv[1]), sys.argv[2]
MAIN = os.path.join(ROOT, 'src', 'main')
R_CLASSES = ['com/talvatia/pay/saas/R.java', 'com/talvatia/translateLib/R.java', 'androidx/recyclerview/R.java']
TEST_AARS = {'monitor'}
APP_R_PACKAGE = 'com.talvatia.pay.saas'
VALUE_TYPES = {'array', 'attr', 'bool', 'color', 'dimen', 'fraction', 'integer', 'plurals', 'string', 'style'}


def committed_ids():
    ids = {}
    for rel in R_CLASSES:
        kind = None
        for line in open(os.path.join(MAIN, 'java', rel), encoding='utf-8'):
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r'static (?:final )?int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if m and kind != 'styleable':
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                value = int(m.group(2), 0)
                if ids.setdefault((kind, name), value) != value:
                    sys.exit('conflicting ids for %s/%s' % (kind, name))
    return ids


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    return re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)


def types_in(res):
    """One resource name for every type found in a res folder: {type: name}."""
    found = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        path = os.path.join(res, folder)
        if kind != 'values':
            for f in sorted(os.listdir(path)):
                found.setdefault(kind, f.split('.')[0])
            continue
        for f in sorted(os.listdir(path)):
            text = open(os.path.join(path, f), encoding='utf-8').read()
            for tag, name in re.findall(r'<(\w+)(?:\s+format="[^"]*")?\s+name="([^"]+)"', text):
                kind = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if kind not in VALUE_TYPES:
                    continue
                if kind:
                    found.setdefault(kind, name)
            for kind, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                found.setdefault(kind, name)
            for name, kind in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                found.setdefault(kind, name)
    return found


def main():
    ids = committed_ids()
    res = os.path.join(BUILD, 'res')
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(MAIN, 'res'), res)

    libs, lib_res, extra = os.path.join(BUILD, 'aar'), [], []
    for file in sorted(os.listdir(libs)) if os.path.isdir(libs) else []:
        if not file.endswith('.aar'):
            continue
        name, aar = file[:-4], os.path.join(libs, file[:-4])
        shutil.rmtree(aar, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(libs, file)) as z:
            z.extractall(aar)
        jar = os.path.join(aar, 'classes.jar')
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(BUILD, 'test-classes' if name in TEST_AARS else 'classes'))
        if name in TEST_AARS or not os.path.isdir(os.path.join(aar, 'res')) or not os.listdir(os.path.join(aar, 'res')):
            continue
        target = os.path.join(BUILD, 'aar-res', name)
        shutil.rmtree(target, ignore_errors=True)
        shutil.copytree(os.path.join(aar, 'res'), target)
        for folder in os.listdir(target):
            if folder.startswith('values'):
                for f in os.listdir(os.path.join(target, folder)):
                    p = os.path.join(target, folder, f)
                    text = open(p, encoding='utf-8').read()
                    open(p, 'w', encoding='utf-8').write(fix_values(text))
        lib_res.append(target)
        package = re.search(r'package="([^"]+)"', open(os.path.join(aar, 'AndroidManifest.xml')).read()).group(1)
        if package != 'androidx.recyclerview':
            extra.append(package)

    used_types = {0x01, 0x02} | {(v >> 16) & 0xff for v in ids.values()}
    committed_types = {k for k, _ in ids}
    pins, free = [], (t for t in range(0x03, 0x40) if t not in used_types)
    other = {}
    for d in lib_res:
        for kind, name in types_in(d).items():
            other.setdefault(kind, name)
    for kind, name in sorted(other.items()):
        if kind not in committed_types:
            pins.append((kind, name, 0x7f000000 | next(free) << 16))
    with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
            out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        for kind, name, value in pins:
            out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        out.write('</resources>\n')

    gen = os.path.join(BUILD, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-M', os.path.join(MAIN, 'AndroidManifest.xml'), '-S', res]
    for d in lib_res:
        cmd += ['-S', d]
    assets = os.path.join(MAIN, 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--auto-add-overlay', '-I', FRAMEWORK, '-F', os.path.join(BUILD, 'resources.ap_'), '-J', gen,
            '--non-constant-id', '--custom-package', APP_R_PACKAGE, '--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, *APP_R_PACKAGE.split('.'), 'R.java'))

    config = os.path.join(BUILD, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_resource_apk=%s\n' % os.path.join(BUILD, 'resources.ap_'))
        out.write('android_merged_manifest=%s\n' % os.path.join(MAIN, 'AndroidManifest.xml'))
        if os.path.isdir(assets):
            out.write('android_merged_assets=%s\n' % assets)
        out.write('android_custom_package=%s\n' % APP_R_PACKAGE)


if __name__ == '__main__':
    main()
