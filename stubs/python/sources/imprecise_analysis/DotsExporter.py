"""Stand-in for the Python tool's dot exporter: `DotsExporter.py -d PROJECT -e DOTS -s SITE_PACKAGES`.
Writes, per project .py file, DOTS/<path with _>.dot: digraph { "file"; "file" -> "imported file"; }
(project files and the library files they import, libraries found through SITE_PACKAGES, a JSON
object module name -> file or folder), and DOTS/../data/imports.json (module name -> file or folder
of every module resolved). Standard library only."""
import argparse, ast, json, os, sys
sys.path.insert(0, os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", ".."))
from ar_json import find

args = argparse.ArgumentParser()
for flag in "-d", "-e", "-s":
    args.add_argument(flag, required=True)
a = args.parse_args()
with open(a.s) as f:
    site = json.load(f)
imports = dict(site)


def resolve(name, here):
    parts = name.split(".")
    for i in range(len(parts), 0, -1):
        if ".".join(parts[:i]) in site:
            found = find(site[".".join(parts[:i])], parts[i:])
            break
    else:
        found = find(here, parts) or find(a.d, parts)
    if found:
        imports[name] = found
    return found


for root, dirs, files in os.walk(a.d):
    dirs[:] = sorted(d for d in dirs if not d.startswith(".") and d != "venv")
    for name in sorted(f for f in files if f.endswith(".py")):
        path = os.path.abspath(os.path.join(root, name))
        with open(path) as f:
            tree = ast.parse(f.read(), path)
        targets = []
        for s in ast.walk(tree):
            if isinstance(s, ast.Import):
                targets += [resolve(n.name, root) for n in s.names]
            elif isinstance(s, ast.ImportFrom) and s.module and not s.level:
                # a submodule (from a import b), else the module itself
                targets += [resolve(s.module + "." + n.name, root) or resolve(s.module, root) for n in s.names]
        lines = ['  "%s";' % path] + ['  "%s" -> "%s";' % (path, t) for t in dict.fromkeys(filter(None, targets))]
        dot = os.path.relpath(path, a.d).replace(os.sep, "_") + ".dot"
        with open(os.path.join(a.e, dot), "w") as f:
            f.write("digraph {\n" + "\n".join(lines) + "\n}\n")

data = os.path.join(os.path.dirname(os.path.abspath(a.e)), "data")
os.makedirs(data, exist_ok=True)
with open(os.path.join(data, "imports.json"), "w") as f:
    json.dump(imports, f, indent=2)
