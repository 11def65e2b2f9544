import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Virca the way the phone does, in MicroEmulator's Headless runner, and works its screens
 * through the phone's display: the screen shown, and its own commands fired by label.
 */
class Phone
{
    final Virca virca;

    Phone(String... options) throws Exception
    {
        // The caller's options come first, then the class loader flag, then the MIDlet class name
        // last.
        String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        // With the system class loader, the MIDlet and the test share classes, so casts such as
        // (Virca) and the type checks in shown() hold.
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "Virca";
        Headless.main(args);
        // Headless.main has started the MIDlet by the time it returns, so the current MIDlet is
        // this Virca.
        virca = (Virca) MIDletBridge.getCurrentMIDlet();
    }

    Displayable current()
    {
        return Display.getDisplay(virca).getCurrent();
    }

    /** Waits for the phone to show a screen of this type and, unless null, this title. */
    <T> T shown(Class<T> type, String title) throws InterruptedException
    {
        // Polls up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100; i++)
        {
            Displayable d = current();
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
                return type.cast(d);
            Thread.sleep(50);
        }
        throw new AssertionError("expected " + type.getName() + " \"" + title + "\" on screen, got " + current());
    }

    OptionsScreen options() throws InterruptedException
    {
        return shown(OptionsScreen.class, "Options");
    }

    /** Fires the command with this label on the screen shown, as its soft key would. */
    void press(String label) throws Exception
    {
        Displayable d = current();
        // getCommands is not public, so it is reached by reflection; firing through the display's
        // commandAction goes through the screen's listener as a key press would.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
            if (((Command) c).getLabel().equals(label))
            {
                display().commandAction((Command) c, d);
                return;
            }
        throw new AssertionError("no command " + label + " on " + d);
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(virca).getDisplayAccess();
    }

    /** Picks a profile and an action (0 Use, 1 Edit, 2 Delete, 3 Create new) and presses Ok. */
    void choose(int profile, int action) throws Exception
    {
        OptionsScreen os = options();
        // A negative profile keeps whatever the list already selects.
        if (profile >= 0)
            os.profile.setSelectedIndex(profile, true);
        os.action.setSelectedIndex(action, true);
        press("Ok");
    }

    /** Create new, with this name typed into the prompt and Ok; returns the new profile's form. */
    Profile create(String name) throws Exception
    {
        choose(-1, 3);
        ((TextField) shown(Form.class, "New profile").get(1)).setString(name);
        press("Ok");
        // With an empty name no profile form opens, so there is none to wait for.
        return name.length() == 0 ? null : shown(Profile.class, "Profile \"" + name + "\"");
    }

    /** Edits profile i to reach host with these channels and mode, then Uses it. */
    void use(int i, String host, String channels, int mode) throws Exception
    {
        choose(i, 1);
        Profile p = shown(Profile.class, null);
        p.host.setString(host);
        p.channels.setString(channels);
        p.conmode.setSelectedIndex(mode, true);
        press("Ok");
        // Ok on the form saves the edit first; choose then waits for the Options screen before
        // Use.
        choose(i, 0);
    }

    /** Waits until the phone has handled every event queued so far (keys, taps, screen changes). */
    void settle() throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown marks them all
        // handled.
        Display.getDisplay(virca).callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        done.await();
    }

    VircaScreen chat() throws InterruptedException
    {
        return shown(VircaScreen.class, null);
    }

    /** A private field's value, for what the phone shows but does not report. */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The chat tab with this name, or null. */
    VircaScreenContext tab(String name) throws Exception
    {
        // toArray gives a copy to loop over, so the phone's thread may change the Vector
        // meanwhile.
        for (Object o : ((Vector<?>) field(chat(), "screens")).toArray())
            if (((VircaScreenContext) o).name.equals(name))
                return (VircaScreenContext) o;
        return null;
    }

    /** The lines of the chat tab with this name, oldest first, blank ones left out. */
    List<String> lines(String tab) throws Exception
    {
        VircaScreenContext c = tab(tab);
        List<String> lines = new ArrayList<String>();
        // lines is a ring buffer read from index rotation - 1 backwards; with length 4 and
        // rotation 1 the order is 0, 3, 2, 1.
        for (int i = c == null ? 0 : c.lines.length; i > 0; i--)
            if (c.lines[(c.rotation + i - 1) % c.lines.length].length() > 0)
                lines.add(c.lines[(c.rotation + i - 1) % c.lines.length]);
        return lines;
    }

    /** Picks an entry of the chat screen's Menu: 0 Clear, 1 Close window, 2 Reinit, 3 Quit. */
    void menu(int item) throws Exception
    {
        chat();
        press("Menu");
        shown(javax.microedition.lcdui.List.class, "Virca Menu").setSelectedIndex(item, true);
        press("Ok");
        // Quit leaves no chat screen to wait for.
        if (item != 3)
            chat();
    }

    /** Waits for this line to show on the chat tab with this name (in http-swap, up to the reader's 5 s). */
    void await(String tab, String line) throws Exception
    {
        // 200 × 50 ms = 10 s, enough to cover http-swap's 5 s.
        for (int i = 0; i < 200 && !lines(tab).contains(line); i++)
            Thread.sleep(50);
        // Checked once more so a line that arrived during the last sleep still passes.
        if (!lines(tab).contains(line))
            throw new AssertionError("no \"" + line + "\" on tab " + tab + ": " + lines(tab));
    }

    /** The Input command on the chat screen: types text in the mode (0 Say, 1 Emote) and presses OK. */
    void input(String text, int mode) throws Exception
    {
        chat();
        press("Input");
        InputScreen is = shown(InputScreen.class, null);
        ((TextField) is.get(0)).setString(text);
        ((javax.microedition.lcdui.ChoiceGroup) is.get(1)).setSelectedIndex(mode, true);
        press("OK");
    }

    /** The IRC server's side of one connection: a socket on 127.0.0.1 that the test reads and writes. */
    static class Peer
    {
        final ServerSocket server;
        Socket socket;
        BufferedReader in;
        OutputStream out;

        Peer() throws Exception
        {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // accept gives up after 5 s, so a phone that never connects fails the test instead of
            // hanging it.
            server.setSoTimeout(5000);
        }

        String host()
        {
            return "127.0.0.1:" + server.getLocalPort();
        }

        Peer accept() throws Exception
        {
            socket = server.accept();
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            return this;
        }

        String line() throws Exception
        {
            return in.readLine();
        }

        void say(String line) throws Exception
        {
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }

        void close() throws Exception
        {
            // The socket is null when accept never ran.
            if (socket != null)
                socket.close();
            server.close();
        }
    }
}
