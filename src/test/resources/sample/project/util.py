from vulnlib import core


def run():
    return core.dangerous("input")
