#!/usr/bin/env python3
# Build step run by Maven (generate-sources): puts AAR classes on the class path, links the app's and the
# libraries' resources with Debian's aapt (v1), writes R classes and Robolectric's test config.
# Usage: python3 build/prepare.py <android-all.jar> [source files under src/main/java to leave out]
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

PKG, T = 'com.zalmeno.access', os.path.abspath('target')
FW = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = sys.argv[1]
EXCLUDED = set(sys.argv[2:])
A = 'http://schemas.android.com/apk/res/android'

def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode: sys.exit(f"{' '.join(cmd[:3])}... failed:\n{r.stdout}\n{r.stderr}")
    return r.stdout

def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if not os.path.exists(path) or open(path).read() != text: open(path, 'w').write(text)

def aars(name):
    return [p for p in open(f'{T}/aars-{name}.txt').read().strip().split(os.pathsep) if p]

# 1. Kotlin sources minus the excluded files (a tree of links under target/src-main).
def mirror():
    shutil.rmtree(f'{T}/src-main', ignore_errors=True)
    for d, _, files in os.walk('src/main/java'):
        for f in files:
            rel = os.path.relpath(f'{d}/{f}', 'src/main/java')
            if rel in EXCLUDED: continue
            dst = f'{T}/src-main/{rel}'
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.abspath(f'{d}/{f}'), dst)

# 2. AARs: unpack; classes.jar and libs/*.jar go into the output folder.
def unpack(aar, out):
    d = f'{T}/aars/{os.path.basename(aar)[:-4]}'
    if os.path.exists(f'{d}/.done'): return d
    shutil.rmtree(d, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(d)
    for jar in [f'{d}/classes.jar'] + sorted(glob.glob(f'{d}/libs/*.jar')):
        if not os.path.exists(jar): continue
        z = zipfile.ZipFile(jar)
        for e in z.infolist():
            n = e.filename
            if e.is_dir() or n in ('META-INF/MANIFEST.MF', 'module-info.class') or n.startswith('META-INF/versions/'): continue
            dst, data = f'{out}/{n}', z.read(e)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if n.startswith('META-INF/services/') and os.path.exists(dst):
                old = open(dst, 'rb').read()
                data = old + b'\n' + b'\n'.join(l for l in data.splitlines() if l.strip() and l not in old.splitlines())
            elif n.endswith('.kotlin_module') and os.path.exists(dst) and open(dst, 'rb').read() != data:
                dst = dst[:-len('.kotlin_module')] + '_' + os.path.basename(d) + '.kotlin_module'
            open(dst, 'wb').write(data)
    if os.path.isdir(f'{d}/res'): expand_macros(f'{d}/res'); fix_res(f'{d}/res')
    open(f'{d}/.done', 'w').close()
    return d

# 3. What aapt2 accepts and aapt v1 rejects, rewritten in the unpacked copies.
def fix_styleable(m):
    seen, out = set(), []
    for a in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', m.group(2), re.S):
        n = re.search(r'name="([^"]+)"', a).group(1)
        if n in seen: continue
        seen.add(n)
        out.append(re.sub(r'\s+format="[^"]*"', '', a) if n.startswith('android:') else a)
    return m.group(1) + '\n'.join(out) + '</declare-styleable>'

def fix_res(res):
    for f in glob.glob(f'{res}/*/*.xml'):
        s = o = open(f, encoding='utf-8').read()
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            s = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            s = re.sub(r'<overlayable\b.*?</overlayable>', '', s, flags=re.S)
            s = re.sub(r'(<declare-styleable[^>]*>)(.*?)</declare-styleable>', fix_styleable, s, flags=re.S)
        else:
            s = s.replace('"@id/', '"@+id/')
        if s != o: open(f, 'w', encoding='utf-8').write(s)

def expand_macros(res):
    macros = {}
    for f in glob.glob(f'{res}/values*/*.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    if macros:
        for f in glob.glob(f'{res}/*/*.xml'):
            s = o = open(f, encoding='utf-8').read()
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
            if s != o: open(f, 'w', encoding='utf-8').write(s)

# 4. Framework resources newer than framework-res.apk (API 29): an overlay package 'android' with real ids.
def framework_overlay(texts):
    used = set()
    for s in texts:
        used.update(re.findall(r'@\+?android:(\w+)/([\w.]+)', s))
        used.update(('attr', n) for n in re.findall(r'\?android:(?:attr/)?([\w.]+)', s))
        used.update(('attr', n) for n in re.findall(r'name="android:([\w.]+)"', s))
        used.update(('attr', n) for n in re.findall(r'\bandroid:(\w+)=', s))
    old = set(re.findall(r'spec resource 0x\w+ android:(\w+)/([\w.]+):', run('aapt', 'dump', 'resources', FW)))
    new = {}
    for cls in {t for t, _ in used - old}:
        out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL, f'android.R${cls}'], capture_output=True, text=True).stdout
        for n, v in re.findall(r'int (\w+) = (-?\d+);', out):
            if (cls, n) in used and (cls, n) not in old: new[(cls, n)] = int(v) & 0xffffffff
    d = f'{T}/overlay'
    shutil.rmtree(d, ignore_errors=True)
    vals = {'attr': '<attr name="{}" format="reference|string|color|dimension|boolean|integer|float|fraction"/>',
            'color': '<color name="{}">#ff000000</color>', 'dimen': '<dimen name="{}">0dp</dimen>',
            'string': '<string name="{}"></string>', 'integer': '<integer name="{}">0</integer>',
            'bool': '<bool name="{}">false</bool>', 'id': '<item type="id" name="{}"/>',
            'style': '<style name="{}"/>', 'drawable': '<drawable name="{}">#00000000</drawable>'}
    body = ''.join(vals[t].format(n) + f'<public type="{t}" name="{n}" id="0x{i:08x}"/>\n' for (t, n), i in sorted(new.items()))
    write(f'{d}/res/values/values.xml', f'<resources>\n{body}</resources>\n')
    write(f'{d}/AndroidManifest.xml', '<manifest xmlns:android="%s" package="android"/>\n' % A)
    run('aapt', 'package', '-f', '-x', '-M', f'{d}/AndroidManifest.xml', '-S', f'{d}/res', '-F', f'{d}/overlay.apk')
    return f'{d}/overlay.apk'

# 5. The app manifest merged with the libraries' (components by full name, their meta-data, permissions).
def merge_manifest(libs):
    app = open('src/main/AndroidManifest.xml', encoding='utf-8').read()
    have = set(re.findall(r'<([\w-]+)[^>]*?android:name="([^"]+)"', app))
    top, inner = [], {}
    for d in libs:
        s = open(f'{d}/AndroidManifest.xml', encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', s).group(1)
        s = re.sub(r'<!--.*?-->', '', s, flags=re.S).replace('${applicationId}', PKG)
        s = re.sub(r'\s+tools:\w+="[^"]*"', '', s)
        s = re.sub(r'android:(name|targetActivity)="\.', rf'android:\1="{pkg}.', s)
        for tag in ('uses-permission', 'permission'):
            for e in re.findall(rf'<{tag}\b[^>]*?/>', s):
                if (tag, re.search(r'android:name="([^"]+)"', e).group(1)) not in have: top.append(e); have.add((tag, e))
        body = re.search(r'<application\b[^>]*?(?:/>|>(.*)</application>)', s, re.S)
        for m in re.finditer(r'(?s)<(activity-alias|activity|service|receiver|provider|meta-data)\b[^>]*?(?:/>|>.*?</\1>)', (body and body.group(1)) or ''):
            e, key = m.group(0), (m.group(1), re.search(r'android:name="([^"]+)"', m.group(0)).group(1))
            if key in inner:  # same component in several libraries: join their meta-data
                extra = [x for x in re.findall(r'<meta-data\b[^>]*?/>', e) if x not in inner[key]]
                inner[key] = re.sub(rf'</{key[0]}>$', '\n'.join(extra) + f'\n</{key[0]}>', inner[key]) if extra else inner[key]
            elif key not in have: inner[key] = e
    app = re.sub(r'(<application\b)', '\n'.join(top) + r'\n    \1', app, count=1)
    app = app.replace('</application>', '\n'.join(inner.values()) + '\n    </application>')
    write(f'{T}/AndroidManifest.xml', app.replace('${applicationId}', PKG))
    return f'{T}/AndroidManifest.xml'

# 6. R classes of each library package: the app's R compiled once, copied with the class names renamed.
def rename_class(data, old, new):
    out, i, n = bytearray(data[:10]), 10, int.from_bytes(data[8:10], 'big')
    k = 1
    while k < n:
        tag = data[i]
        if tag == 1:
            ln = int.from_bytes(data[i + 1:i + 3], 'big')
            s = data[i + 3:i + 3 + ln]
            if s == old or s.startswith(old + b'$'): s = new + s[len(old):]
            out += bytes([1]) + len(s).to_bytes(2, 'big') + s
            i += 3 + ln
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}[tag]
            out += data[i:i + 1 + size]
            i += 1 + size
            if tag in (5, 6): k += 1
        k += 1
    return bytes(out + data[i:])

def library_r(gen, packages):
    d = f'{T}/r-classes'
    shutil.rmtree(d, ignore_errors=True)
    run('javac', '-nowarn', '-d', d, f'{gen}/{PKG.replace(".", "/")}/R.java')
    old = PKG.replace('.', '/').encode() + b'/R'
    for p in packages - {PKG}:
        new = p.replace('.', '/').encode() + b'/R'
        for f in glob.glob(f'{d}/{PKG.replace(".", "/")}/R*.class'):
            dst = f'{T}/classes/{p.replace(".", "/")}/{os.path.basename(f)}'
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            open(dst, 'wb').write(rename_class(open(f, 'rb').read(), old, new))

def newest(*paths):
    m = 0
    for p in paths:
        for d, _, fs in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in fs:
                if os.path.exists(f'{d}/{f}'): m = max(m, os.path.getmtime(f'{d}/{f}'))
    return m

def main():
    mirror()
    main_aars, all_aars = aars('main'), aars('all')
    libs = [unpack(a, f'{T}/classes') for a in main_aars]
    for a in all_aars:
        if a not in main_aars: unpack(a, f'{T}/test-classes')
    apk, gen = f'{T}/resources.ap_', f'{T}/generated-sources/r'
    write(f'{T}/test-classes/com/android/tools/test_config.properties',
          f'android_merged_manifest={T}/AndroidManifest.xml\nandroid_resource_apk={apk}\nandroid_custom_package={PKG}\n')
    done = f'{T}/classes/.resources-linked'  # library R classes are in place for this apk
    if os.path.exists(done) and os.path.getmtime(done) > newest('src/main/res', 'src/main/assets', 'src/main/AndroidManifest.xml', f'{T}/aars-main.txt', __file__):
        return
    res_libs = [d for d in libs if os.path.isdir(f'{d}/res') and os.listdir(f'{d}/res')]
    app_res = [p for p in ['src/main/res'] if os.path.isdir(p)]
    texts = [open(f, encoding='utf-8', errors='replace').read() for r in app_res + [f'{d}/res' for d in res_libs]
             for f in glob.glob(f'{r}/*/*.xml')]
    manifest = merge_manifest(libs)
    overlay = framework_overlay(texts + [open(manifest).read()])
    assets = f'{T}/assets'
    shutil.rmtree(assets, ignore_errors=True)
    for src in ['src/main/assets'] + [f'{d}/assets' for d in libs]:
        if os.path.isdir(src): shutil.copytree(src, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)
    shutil.rmtree(gen, ignore_errors=True); os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '--custom-package', PKG, '-J', gen,
           '-F', apk + '.tmp', '-A', assets, '-I', overlay, '-I', FW]
    for r in app_res + [f'{d}/res' for d in res_libs]: cmd += ['-S', r]
    run(*cmd)
    os.replace(apk + '.tmp', apk)
    pkgs = {re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1) for d in res_libs}
    library_r(gen, pkgs)
    open(done, 'w').close()

main()
