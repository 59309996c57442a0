#!/bin/sh
# Stand-in for the Python AR parser script (run.sh) that the library runs as
# `sh <parserDir>/run.sh <file> <config>`; prints the file's AR JSON (see ar_parser.py).
exec python3 "$(dirname "$0")/ar_parser.py" "$@"
