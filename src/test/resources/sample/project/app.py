import util


def main():
    util.run()
