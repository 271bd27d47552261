#!/usr/bin/env python3
"""Android part of the Maven build (run by maven-antrun-plugin in generate-sources).

1. Resolves the android-main and android-test profiles of pom.xml with Maven itself
   (dependency:tree -Dverbose on a copy), pinning one version per module (the highest seen) and
   one per AndroidX family, until the tree stops changing; downloads the flat list.
2. Unpacks every AAR's classes.jar and libs/*.jar, and every jar, into target/classes
   (test ones into target/test-classes), so stock plugins see them.
3. Links src/main/res and the AARs' res with Debian's aapt into target/resources.ap_ and writes
   the libraries' R classes; writes Robolectric's test_config.properties.
Usage: python3 build/android.py <local maven repository>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = sys.argv[1]
T = os.path.join(ROOT, 'target')
D = os.path.join(T, 'android')
NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
FAMILIES = ('androidx.lifecycle', 'androidx.compose.ui', 'androidx.compose.runtime', 'androidx.compose.foundation',
            'androidx.compose.animation', 'androidx.compose.material', 'androidx.navigation', 'androidx.activity',
            'androidx.datastore', 'androidx.savedstate')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Framework attributes newer than framework-res.apk (API 29) that the manifest and library resources use, with their real ids.
NEW_ATTRS = {'lStar': '0x01010647', 'windowSplashScreenBackground': '0x0101062c',
             'windowSplashScreenAnimatedIcon': '0x0101062d', 'windowSplashScreenAnimationDuration': '0x0101062e',
             'windowSplashScreenBrandingImage': '0x0101062f', 'windowSplashScreenIconBackgroundColor': '0x01010630',
             'dataExtractionRules': '0x0101063e'}


def run(cmd, check=True, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if not check:
        return r.stdout + r.stderr if r.returncode else None
    if r.returncode:
        sys.stderr.write(r.stdout[-6000:] + r.stderr[-3000:])
        raise SystemExit('failed: ' + ' '.join(cmd[:4]))
    return r.stdout


def vkey(v):
    return [(0, int(p)) if p.isdigit() else (1, p) for p in re.split(r'[.\-]', v)]


def pom_copy(profile, pins, deps=None):
    """A pom holding one profile's dependencies of pom.xml (or a flat list), with pins managed."""
    src = ET.parse(os.path.join(ROOT, 'pom.xml')).getroot()
    props = {'${%s}' % e.tag.split('}')[1]: e.text for e in src.find('m:properties', NS)}
    if deps is None:
        prof = [p for p in src.findall('m:profiles/m:profile', NS) if p.find('m:id', NS).text == profile][0]
        deps = [(d.find('m:groupId', NS).text, d.find('m:artifactId', NS).text,
                 getattr(d.find('m:type', NS), 'text', 'jar'), d.find('m:version', NS).text)
                for d in prof.findall('m:dependencies/m:dependency', NS)]
        excl = ''
    else:
        excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    dep = '<dependency><groupId>%s</groupId><artifactId>%s</artifactId><type>%s</type><version>%s</version>%s</dependency>'
    body = ''.join(dep % (g, a, t, props.get(v, v), excl) for g, a, t, v in deps)
    mgmt = ''.join(dep % (g, a, t, v, '') for (g, a), v in sorted(pins.items()) for t in ('jar', 'aar'))
    mgmt += dep % ('org.robolectric', 'nativeruntime-dist-compat', 'jar', '1.0.19', '')
    d = os.path.join(D, profile)
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'pom.xml'), 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>%s</artifactId>'
                '<version>1</version><dependencyManagement><dependencies>%s</dependencies></dependencyManagement>'
                '<dependencies>%s</dependencies></project>' % (profile, mgmt, body))
    return d


def mvn(d, *goals, check=True):
    return run(['mvn', '-B', '-q', '-Dmaven.repo.local=' + REPO, '-f', os.path.join(d, 'pom.xml')] + list(goals), check)


def packaging(g, a, v):
    pom = os.path.join(REPO, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))
    m = re.search(r'<packaging>\s*(\w+)\s*</packaging>', open(pom).read()) if os.path.exists(pom) else None
    return m.group(1) if m else 'jar'


def resolve(profile, base_pins):
    """Highest version of each module in the profile's graph, one version per AndroidX family."""
    pins = dict(base_pins)
    for _ in range(8):
        d = pom_copy(profile, pins)
        out_file = os.path.join(d, 'tree.txt')
        err = mvn(d, 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose',
                  '-DoutputFile=' + out_file, check=False)
        seen = {k: v for k, v in pins.items()}
        # A range clash stops the tree: pin every version it names and try again.
        text = err if err else '\n'.join(open(out_file).read().splitlines()[1:])
        if err and 'version conflict' not in err:
            raise SystemExit(err[-4000:])
        for line in text.splitlines():
            for m in re.finditer(r'([\w.\-]+):([\w.\-]+):(?:jar|aar|pom):\[?([\w.\-]+)', line):
                g, a, v = m.groups()
                if g == "x":
                    continue
                for ver in [v] + re.findall(r'(?:conflict with|version managed from) ([\w.\-]+)', line):
                    if (g, a) not in seen or vkey(ver) > vkey(seen[(g, a)]):
                        seen[(g, a)] = ver
        fam = {}
        for (g, a), v in seen.items():
            if g.startswith(FAMILIES) and (g not in fam or vkey(v) > vkey(fam[g])):
                fam[g] = v
        new = {k: fam.get(k[0], v) for k, v in seen.items()}
        new.update({k: v for k, v in base_pins.items()})
        if new == pins and not err:
            return pins
        pins = new
    return pins


def download(profile, pins, skip):
    deps = [(g, a, packaging(g, a, v), v) for (g, a), v in sorted(pins.items()) if (g, a) not in skip]
    deps = [x for x in deps if x[2] in ('jar', 'aar', 'bundle')]
    deps = [(g, a, 'jar' if t == 'bundle' else t, v) for g, a, t, v in deps]
    out = os.path.join(D, profile, 'libs')
    shutil.rmtree(out, ignore_errors=True)
    d = pom_copy(profile + '-flat', {}, deps)
    mvn(d, 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies', '-DoutputDirectory=' + out)
    return out


def unpack(libs, classes, res_dirs, packages):
    os.makedirs(classes, exist_ok=True)
    for f in sorted(os.listdir(libs)):
        path = os.path.join(libs, f)
        if f.endswith('.aar'):
            x = os.path.join(D, 'aar', f[:-4])
            shutil.rmtree(x, ignore_errors=True)
            zipfile.ZipFile(path).extractall(x)
            jars = [os.path.join(x, 'classes.jar')] + glob.glob(os.path.join(x, 'libs', '*.jar'))
            if os.path.isdir(os.path.join(x, 'res')) and os.listdir(os.path.join(x, 'res')):
                for v in glob.glob(os.path.join(x, 'res', 'values*', '*.xml')):
                    s = open(v, encoding='utf-8').read()
                    s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                    if s2 != s:
                        open(v, 'w', encoding='utf-8').write(s2)
                res_dirs.append(os.path.join(x, 'res'))
            rtxt = os.path.join(x, 'R.txt')
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                m = re.search(r'package="([^"]+)"', open(os.path.join(x, 'AndroidManifest.xml')).read())
                packages.append(m.group(1))
        else:
            jars = [path]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for n in z.namelist():
                        if n != 'module-info.class' and (not n.startswith('META-INF/') or n.startswith('META-INF/services/')
                                                         or n.endswith('.kotlin_module')):
                            z.extract(n, classes)


def attrs_apk():
    """A tiny 'android' package declaring the framework attributes newer than framework-res.apk."""
    d = os.path.join(D, 'attrs')
    os.makedirs(os.path.join(d, 'res', 'values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(os.path.join(d, 'res', 'values', 'attrs.xml'), 'w').write('<resources>%s</resources>' % ''.join(
        '<attr name="%s" format="reference|color|integer"/>' % n for n in NEW_ATTRS))
    open(os.path.join(d, 'res', 'values', 'public.xml'), 'w').write('<resources>%s</resources>' % ''.join(
        '<public type="attr" name="%s" id="%s"/>' % (n, i) for n, i in NEW_ATTRS.items()))
    apk = os.path.join(d, 'attrs.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'), '-S', os.path.join(d, 'res'),
         '-I', FRAMEWORK, '-F', apk])
    return apk


def main():
    h = hashlib.sha256()
    for f in ('pom.xml', 'build/android.py'):
        h.update(open(os.path.join(ROOT, f), 'rb').read())
    stamp = os.path.join(D, 'stamp')
    if not (os.path.exists(stamp) and open(stamp).read() == h.hexdigest()):
        main_pins = resolve('android-main', {})
        test_pins = resolve('android-test', main_pins)
        skip_main = {('org.jetbrains.kotlin', 'kotlin-stdlib')}
        main_libs = download('android-main', main_pins, skip_main)
        test_only = {k: v for k, v in test_pins.items() if k not in main_pins}
        skip_test = {k for k in test_only if k[0] in ('junit', 'org.robolectric')}  # Maven has these
        test_libs = download('android-test', test_only, skip_test)
        res_dirs, packages = [], []
        shutil.rmtree(os.path.join(T, 'classes'), ignore_errors=True)
        unpack(main_libs, os.path.join(T, 'classes'), res_dirs, packages)
        unpack(test_libs, os.path.join(T, 'test-classes'), res_dirs_test := [], [])
        # Resources: the app's, then the libraries'.
        gen = os.path.join(T, 'generated-sources', 'r')
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK, '-I', attrs_apk(),
               '-S', os.path.join(ROOT, 'src/main/res')]
        for r in res_dirs:
            cmd += ['-S', r]
        cmd += ['-F', os.path.join(T, 'resources.ap_'), '-J', gen, '--extra-packages', ':'.join(sorted(set(packages)))]
        run(cmd)
        # src's R.java is the app's R.
        os.remove(os.path.join(gen, 'com', 'EvviRex', 'AppClient', 'R.java'))
        open(stamp, 'w').write(h.hexdigest())
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    assets = os.path.join(D, 'assets')
    os.makedirs(assets, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                'android_custom_package=com.EvviRex.AppClient\n' % (
                    os.path.join(ROOT, 'src/main/AndroidManifest.xml'), assets, os.path.join(T, 'resources.ap_')))


main()
