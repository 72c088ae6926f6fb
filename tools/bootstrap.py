#!/usr/bin/env python3
"""Makes the AndroidX libraries usable by Maven and compiles the app's resources with aapt.

Maven puts no AAR on a class path. This script, run from the project root before the build:
1. resolves the project's dependency tree into the local repository (.build/m2, see
   .mvn/maven.config), round after round: every artifact that is served only as an AAR is fetched
   as one, and its classes.jar (with any libs/*.jar merged in) is put beside it as the jar Maven
   asks for; `<type>aar</type>` lines in downloaded POMs are dropped, as they break version
   mediation;
2. compiles the app's res/ with every AAR's res/ through Debian's aapt into .build/resources.ap_
   and the libraries' R classes into .build/gen (the app keeps its own, given R.java);
3. writes the Robolectric test_config.properties that points at both.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.join(ROOT, '.build')
REPO = os.path.join(BUILD, 'm2')
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_PACKAGE = 'com.minefen.ircwindows'


def mvn(pom, *goals):
    cmd = ['mvn', '-B', '-f', pom, '-Dmaven.repo.local=' + REPO] + list(goals)
    return subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)


def artifact_dir(group, artifact, version):
    return os.path.join(REPO, *group.split('.'), artifact, version)


def drop_aar_types():
    for top, _, files in os.walk(REPO):
        for name in files:
            if name.endswith('.pom'):
                path = os.path.join(top, name)
                with open(path, encoding='utf-8', errors='replace') as f:
                    text = f.read()
                if '<type>aar</type>' in text:
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(re.sub(r'\s*<type>aar</type>', '', text))


def fetch_aars(coords):
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        '</exclusion></exclusions></dependency>' for g, a, v in coords)
    fetch_dir = os.path.join(BUILD, 'fetch')
    os.makedirs(fetch_dir, exist_ok=True)
    pom = os.path.join(fetch_dir, 'pom.xml')
    with open(pom, 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId>'
                f'<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}'
                '</dependencies></project>')
    result = mvn(pom, 'dependency:resolve')
    if result.returncode != 0:
        sys.exit('fetching AARs failed:\n' + result.stdout[-3000:])
    for g, a, v in coords:
        folder = artifact_dir(g, a, v)
        with zipfile.ZipFile(os.path.join(folder, f'{a}-{v}.aar')) as aar:
            jars = [n for n in aar.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]
            seen = set()
            with zipfile.ZipFile(os.path.join(folder, f'{a}-{v}.jar'), 'w', zipfile.ZIP_DEFLATED) as out:
                for jar in jars:
                    with zipfile.ZipFile(aar.open(jar)) as inner:
                        for entry in inner.infolist():
                            if entry.filename not in seen:
                                seen.add(entry.filename)
                                out.writestr(entry, inner.read(entry))
        for name in os.listdir(folder):
            if name.endswith('.lastUpdated'):
                os.remove(os.path.join(folder, name))


def resolve_dependencies():
    """Returns the absolute paths of the AARs in the resolved test class path."""
    pom = os.path.join(ROOT, 'pom.xml')
    listing = os.path.join(BUILD, 'dependencies.txt')
    for _ in range(12):
        drop_aar_types()
        result = mvn(pom, 'dependency:list', '-DoutputFile=' + listing,
                     '-DoutputAbsoluteArtifactFilename=true', '-DincludeScope=test')
        if result.returncode == 0:
            break
        failures = ' '.join(line for line in result.stdout.splitlines() if 'could not be resolved' in line
                            or 'Could not find artifact' in line)
        missing = sorted(set(re.findall(r'([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)', failures))
                         - {('com.minefen', 'ircwindows', '1.0')})
        if missing:
            fetch_aars(missing)
        elif 'version conflict' not in result.stdout:
            sys.exit('resolving dependencies failed:\n' + result.stdout[-3000:])
    else:
        sys.exit('dependencies did not converge')
    aars = []
    with open(listing) as f:
        for line in f:
            jar = line.strip().rsplit(':', 1)[-1]
            if jar.endswith('.jar') and os.path.isfile(jar[:-4] + '.aar'):
                aars.append(jar[:-4] + '.aar')
    return aars


def library_res(aar_path, into):
    """Unpacks an AAR's res/ into `into`, filtered for aapt; returns its package or None."""
    with zipfile.ZipFile(aar_path) as aar:
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        entries = [n for n in aar.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not entries:
            return None
        for name in entries:
            target = os.path.join(into, name[len('res/'):])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            data = aar.read(name)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                # android:attr/lStar (API 31) is missing from Debian's framework-res (API 29).
                text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
                text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                # aapt2-style ids that aapt rejects ("Found tag id where item is expected").
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                data = text.encode('utf-8')
            with open(target, 'wb') as f:
                f.write(data)
        return package


def compile_resources(aars):
    res_dir = os.path.join(BUILD, 'res')
    gen_dir = os.path.join(BUILD, 'gen')
    for folder in (res_dir, gen_dir):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    sources, packages = ['-S', os.path.join(ROOT, 'src', 'main', 'res')], []
    for index, aar in enumerate(aars):
        into = os.path.join(res_dir, str(index))
        package = library_res(aar, into)
        if package and package not in packages:
            sources += ['-S', into]
            packages.append(package)
    apk = os.path.join(BUILD, 'resources.ap_')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST] + sources +
                   ['-I', FRAMEWORK_RES, '--extra-packages', ':'.join(packages), '-J', gen_dir, '-F', apk],
                   check=True)
    # The app compiles its own, given R.java; public.xml keeps its ids.
    os.remove(os.path.join(gen_dir, *APP_PACKAGE.split('.'), 'R.java'))
    # androidx.core reads ColorStateListItem_android_lStar, whose attribute was filtered out.
    for top, _, files in os.walk(gen_dir):
        for name in files:
            path = os.path.join(top, name)
            with open(path) as f:
                text = f.read()
            if 'ColorStateListItem_android_alpha' in text and 'ColorStateListItem_android_lStar' not in text:
                # It reads the same value as the library's own lStar attribute.
                index = re.search(r'int ColorStateListItem_lStar\s*=\s*(\d+);', text).group(1)
                text = re.sub(r'(public static final int ColorStateListItem_android_alpha\s*=\s*\d+;)',
                              r'\1\n        public static final int ColorStateListItem_android_lStar = ' + index + ';', text)
                with open(path, 'w') as f:
                    f.write(text)
    return apk


def write_test_config(apk):
    folder = os.path.join(BUILD, 'test-config', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={MANIFEST}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    os.makedirs(REPO, exist_ok=True)
    write_test_config(compile_resources(resolve_dependencies()))
