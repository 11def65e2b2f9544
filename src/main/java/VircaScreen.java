/*
 * A Canvas that shows several named text channels as a tab bar along the top and the newest lines
 * of the current channel below it. Each channel is a VircaScreenContext ring buffer of lines that
 * append has already word-wrapped. init(int) must run first: it chooses the font, sizes the bar
 * and the visible window, and creates the "!Info" channel, and paint draws nothing until then. Key
 * and pointer input scroll through up to maxscroll pages of history or switch channels, and
 * switching clears that channel's unread flag.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class VircaScreen extends Canvas {
    private VircaScreenContext vsc;
    private int currentScreen;
    private Vector screens;
    private int numlines;
    private String[] lines;
    private Font font;
    private int fsize;
    private int screensize;
    private int rotation;
    private int scroll;
    private int barheight;
    private int bhd3;
    /**
     * Pages of history kept per channel; init sets each buffer to screensize * maxscroll lines.
     */
    private int maxscroll = 6;
    private int maxwidth;
    boolean inited = false;

    public VircaScreen() {
        screens = new Vector();
        scroll = 0;
    }

    public String getCurrent() {
        return vsc.name;
    }

    public void renameCurrent(String new_name) {
        vsc.name = new_name.toLowerCase();
    }

    protected void paint(Graphics g) {
        if (!inited) { return; }
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.setFont(font);
        int y = this.getHeight();
        int offset = vsc.rotation + (scroll * screensize);
        int idx = offset % vsc.lines.length;
        for (int i = 0; i < screensize; i++) {
            y -= fsize;
            g.drawString(vsc.lines[idx], 0, y, Graphics.TOP | Graphics.LEFT);
            idx = (idx + 1) % vsc.lines.length;
        }

        if (scroll != 0) {
            // Each page gets height/maxscroll pixels. On a 180-pixel screen with scroll 1, sheight
            // is 30 and the marker spans y 146 to 150.
            int sheight = this.getHeight() / maxscroll;
            int height = sheight * scroll;
            height = this.getHeight() - height;
            g.fillRect(this.getWidth() - 3, height - 4, 3, 4);
        }

        // Integer division may leave unused pixels at the right. The current tab gets a small
        // centred block, and other tabs with unread text are filled blue.
        int each = maxwidth / screens.size();
        for (int i = 0; i < screens.size(); i++) {
            int change = ((VircaScreenContext)screens.elementAt(i)).change;
            int position = i * each;
            g.setColor(0);
            g.drawRect(position, 0, each, barheight);
            if (i == currentScreen) {
                g.fillRect(position + each / 3, bhd3, each / 3, bhd3 + 1);
            } else if (change != 0) {
                g.setColor(0xff);
                g.fillRect(position, 0, each, barheight);
            }
        }
    }

    public void append(String to, String s) {
        boolean doPaint = true;

        VircaScreenContext target = (to == null) ? vsc : getTarget(to);

        // Only a channel that isn't showing is flagged. If it was already flagged, its tab already
        // looks changed, so no repaint is needed.
        if (target != vsc) {
            if (target.change > 0) {
                doPaint = false;
            } else {
                target.change = 1;
            }
        }
        // Word-wrap s into lines no wider than the screen, breaking at the last space when possible
        StringBuffer buff = new StringBuffer();
        char[] chars = s.toCharArray();
        int linestart = 0;
        int lastspace = 0;
        int totwidth = 0;
        for (int i = 0; i < chars.length; i++) {
            buff.append(chars[i]);
            totwidth += font.charWidth(chars[i]);
            if (chars[i] == ' ') {
                lastspace = i;
            }

            // On overflow, text up to the last space is emitted and the loop resumes after that
            // space. With no space, all but the overflowing character is emitted and i steps back
            // so that character is read again. Each continuation line starts with a space.
            if (totwidth > maxwidth) {
                if (lastspace != 0) {
                    target.add(buff.toString().substring(0, lastspace - linestart));
                    linestart = lastspace;
                    i = lastspace;
                } else {
                    target.add(buff.toString().substring(0, buff.length() - 1));
                    i--;
                    linestart = i;
                }
                lastspace = 0;
                buff.delete(0, buff.length());
                buff.append(" ");
                totwidth = font.charWidth(' ');
            }
        }
        // The remainder is always added, so an empty s still adds one empty line.
        target.add(buff.toString());

        if (doPaint) {
            repaint();
        }
    }

    private VircaScreenContext getTarget(String to) {
        String origName = to;
        to = to.toLowerCase();
        int index = screenIndex(to);
        if (index == -1) {
            // Names are stored lowercase. The recursive append finds this new channel, flags it
            // and adds the header line before the caller's text.
            VircaScreenContext vsc2 = new VircaScreenContext(to, numlines);
            this.screens.addElement(vsc2);
            append(to, "Talking with " + origName);
            return vsc2;
        } else {
            return (VircaScreenContext) screens.elementAt(index);
        }
    }

    private int screenIndex(String name) {
        for (int i = 0; i < screens.size(); i++) {
            if (((VircaScreenContext)screens.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public void init() {
        maxwidth = getWidth();
        barheight = this.getHeight() / 14;
        // Rounding down to a multiple of 3 lets bhd3 split the bar evenly. A 320-pixel height
        // gives 22, then 21, then bhd3 7.
        barheight = barheight / 3 * 3;
        if(barheight < 3) {
	        barheight = 3;
        }
        if(barheight > 24) {
	        barheight = 24;
        }
        bhd3 = barheight / 3;
        screensize = (this.getHeight() - barheight) / fsize;
        numlines = screensize * maxscroll;
        // vsc is null only on the first call or after the last channel was closed.
        if (vsc == null) {
            vsc = new VircaScreenContext("!Info", numlines);
            screens.addElement(vsc);
        }
        // Every call to init empties the history of every channel.
        clearAll();
        inited = true;
    }

    public void init(int ff) {
        int size;
        switch (ff) {
        case 0: size = Font.SIZE_SMALL; break;
        case 1: size = Font.SIZE_MEDIUM; break;
        case 2: size = Font.SIZE_LARGE; break;
        // Any other value is passed to Font.getFont as a size constant.
        default: size = ff; break;
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fsize = font.getHeight();
        init();
    }

    public void closeCurrent() {
        screens.removeElementAt(currentScreen);
        if (screens.isEmpty()) {
            vsc = null;
            init();
        }
        // Moves to the previous index. Closing index 2 of 4 shows index 1, and an emptied list
        // shows the recreated "!Info" at 0.
        cycle(true);
    }

    public void keyReleased(int key) {
        int a = getGameAction(key);
        if (a == Canvas.UP) {
            scroll(true);
        } else if (a == Canvas.DOWN) {
            scroll(false);
        } else if (a == Canvas.LEFT) {
            cycle(true);
        } else if (a == Canvas.RIGHT) {
            cycle(false);
        }
    }

    public void pointerReleased(int x, int y) {
        // In the tab bar, x picks a tab in proportion to the width: x 130 on a 240-wide screen
        // with 3 tabs gives 1. Below the bar, the top third scrolls up, the bottom third scrolls
        // down and the middle does nothing.
        y -= barheight;
        if (y < 0) {
            setScreen(x * screens.size() / maxwidth);
        } else {
            int splitter = (this.getHeight() - barheight) / 3;
            if (y < splitter) {
                scroll(true);
            } else if (y > this.getHeight() - barheight - splitter) {
                scroll(false);
            }
        }
    }

    private void setScreen(int index) {
        vsc = (VircaScreenContext) screens.elementAt(index);
        // Selecting a channel clears its unread flag and returns to the newest page.
        vsc.change = 0;
        currentScreen = index;
        scroll = 0;
        repaint();
    }

    public void setScreen(String name) {
        name = name.toLowerCase();
        int index = screenIndex(name);
        if (index != -1) {
            setScreen(index);
        }
    }

    public void scroll(boolean up) {
        // scroll stays within 0 to maxscroll-1, and up means older lines.
        if (up && scroll < maxscroll - 1) {
            scroll += 1;
        }
        if (!up && scroll > 0) {
            scroll -= 1;
        }
        repaint();
    }

    public void cycle(boolean left) {
        int move = (left ? -1 : 1);
        // Adding the size keeps the value non-negative when moving left from index 0.
        setScreen((currentScreen + screens.size() + move) % screens.size());
    }

    public void clear() {
        // Only the channel being shown is emptied.
        vsc.clear();
    }

    public void clearAll() {
        for (int i = 0; i < screens.size(); i++) {
            ((VircaScreenContext)screens.elementAt(i)).clear();
        }
    }
}
