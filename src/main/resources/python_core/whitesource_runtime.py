# Runtime model loaded beside the analysed code. WSCollection stands for the built-in collections;
# the analysis tells its values apart by the call site that created them.


class WSCollection:
    def __init__(self, *items):
        self.items = list(items)

    def append(self, item):
        self.items.append(item)

    def get(self, index):
        return self.items[index]
