#!/bin/sh
# Stand-in for the Python tool's install.sh: creates the tool's venv, offline. The stand-in
# exporter needs only the standard library, so the venv gets no pip (nothing is downloaded).
cd "$(dirname "$0")" && { [ -d venv ] || python3 -m venv --without-pip venv; }
