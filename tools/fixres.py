"""Rewrites unpacked AAR resources in place so that Debian's aapt 1 (API 29 framework) links them:
drops -v30 and later qualifier folders, inlines <macro> values, turns <id name=…/> into
<item type="id" …/>, writes fraction dimens as items, drops the formats that
libraries give android: attributes, declares ids that layouts name before they define them, and
drops uses of android: attributes that the framework does not have."""
import os, re, shutil, subprocess, sys

framework, dirs = sys.argv[1], sys.argv[2:]
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))

def unknown(name):
    return name not in known

files = []
for d in dirs:
    for sub in os.listdir(d):
        m = re.search(r"-v(\d+)(-|$)", sub)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(d, sub))
            continue
        files += [os.path.join(d, sub, f) for f in os.listdir(os.path.join(d, sub)) if f.endswith(".xml")]

macros = {}
dropped = set()
texts = {}
for f in files:
    t = open(f, encoding="utf-8").read()
    for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', t, re.S):
        macros[name] = value.strip()
    texts[f] = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)

for f, t in texts.items():
    t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
    t = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', t)
    t = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    for name in re.findall(r'<attr name="android:(\w+)"\s*/>', t):
        if unknown(name): dropped.add(name)
    t = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: "" if unknown(m.group(1)) else m.group(0), t)
    t = re.sub(r'\s*<item name="android:(\w+)">.*?</item>', lambda m: "" if unknown(m.group(1)) else m.group(0), t, flags=re.S)
    t = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m.group(1)) else m.group(0), t)
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
    if "/values" not in f:
        t = t.replace('"@id/', '"@+id/')
    open(f, "w", encoding="utf-8").write(t)
# aar.sh gives each styleable index of a dropped attribute the index of the library's own
# attribute of that name, since library code still reads both.
open(os.path.join(os.path.dirname(os.path.dirname(dirs[0])), "dropped-attrs"), "w").write("\n".join(sorted(dropped)))
