"""AR JSON writing shared by the stand-in parsers (python/ar_parser.py, dotnet/dotnet): node
constructors with their position, and printing the file node to stdout."""
import json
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
