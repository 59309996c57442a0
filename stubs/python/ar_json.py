"""AR JSON writing shared by the stand-in parsers (python/ar_parser.py, dotnet/dotnet): node
constructors with their position, and printing the file node to stdout; also the module file
lookup that the parser and the dot exporter share."""
import json
import os
import sys


def node(kind, line, col=0, **fields):
    return {"node_type": kind, **fields, "position": {"line": line, "column": col}}


def literal(value, line, col=0):
    if value is None:
        return node("LITERAL", line, col, literalType="NONE")
    kind = {bool: "BOOL", int: "INT", float: "FLOAT"}.get(type(value), "STR")
    return node("LITERAL", line, col, literalType=kind, value=str(value) if kind == "STR" else value)


def dump(file_node):
    sys.stdout.write(json.dumps(file_node) + "\n")


def find(base, parts):
    # A file is taken as is; under a folder: a/b.py or a/b/__init__.py.
    if os.path.isfile(base):
        return None if parts else os.path.abspath(base)
    p = os.path.join(base, *parts)
    for c in [p + ".py"] * bool(parts) + [os.path.join(p, "__init__.py")]:
        if os.path.isfile(c):
            return os.path.abspath(c)
