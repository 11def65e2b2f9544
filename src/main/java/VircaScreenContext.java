class VircaScreenContext {
    public String name;
    public String[] lines;
    public int rotation;
    public int change;

    public VircaScreenContext(String name, int numlines) {
        lines = new String[numlines];
        this.name = name;
        this.clear();
    }

    public void clear() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new String();
        }
        rotation = 0;
        // Clearing drops every stored line, so a collection is requested to free the old strings.
        System.gc();
    }

    // Ring buffer: the newest line is stored at rotation, older lines follow it
    public void add(String s) {
        // Stepping back by one with wraparound overwrites the oldest line, so only lines.length
        // lines are kept.
        rotation = (rotation + lines.length - 1) % lines.length;
        lines[rotation] = s;
    }
}
