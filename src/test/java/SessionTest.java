import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SessionTest
{
    Phone phone;
    Phone.Peer irc;

    /** Uses the default profile, nick "me", against the test's IRC peer; returns what the client sent. */
    String[] connect(String channels, String pass) throws Exception
    {
        phone = new Phone();
        irc = new Phone.Peer();
        phone.choose(0, 1);
        Profile p = phone.shown(Profile.class, null);
        p.pass.setString(pass);
        p.nick.setString("me");
        phone.press("Ok");
        phone.use(0, irc.host(), channels, 0);
        irc.accept();
        String[] got = new String[channels.split(",").length + (pass.length() > 0 ? 3 : 2)];
        for (int i = 0; i < got.length; i++)
            got[i] = irc.line();
        return got;
    }

    /** The server's JOIN for #one, which names the first tab. */
    void joined() throws Exception
    {
        irc.say(":me!u@h JOIN :#one");
        phone.await("#one", "me joined #one");
    }

    @After
    public void close() throws Exception
    {
        if (irc != null)
            irc.close();
    }

    @Test
    public void useRegistersAndJoinsEachChannel() throws Exception
    {
        String[] got = connect("#one,#two,#three", "pw");
        String user = got[1].substring(5, 12);
        assertTrue(user, user.matches("v[a-z]{5}a"));
        assertArrayEquals(new String[] { "PASS pw", "USER " + user + " 0 * :Virca 1.0.3", "NICK me", "JOIN #one",
                "JOIN #two", "JOIN #three" }, got);
        assertTrue(phone.lines("!Info").contains("Virca 1.0.3"));
    }

    @Test
    public void serverLinesLandOnTheirTabs() throws Exception
    {
        assertTrue(connect("#one", "")[0].startsWith("USER "));
        irc.say(":me!u@h JOIN :#One");
        phone.await("#one", "me joined #One");
        assertEquals("#one", phone.chat().getCurrent());
        irc.say(":bob!u@h PRIVMSG #one :hello all");
        irc.say(":bob!u@h PRIVMSG me :psst");
        irc.say(":bob!u@h PRIVMSG #one :\u0001ACTION waves\u0001");
        irc.say(":srv 332 me #one :the topic");
        irc.say(":srv 353 me = #one :me bob");
        irc.say(":carl!u@h KICK #one dave :behave");
        irc.say(":srv 401 me zed :No such nick");
        irc.say("PING :srv.test");
        assertEquals("PONG srv.test", irc.line());
        List<String> one = phone.lines("#one");
        one = one.subList(one.indexOf("me joined #One"), one.size());
        assertEquals("[me joined #One, bob: hello all, *bob waves, Topic is \"the topic\", People here: me bob, "
                + "carl kicked dave: behave, No such nick: No such nick]", one.toString());
        assertEquals("[Talking with bob, bob: psst]", phone.lines("bob").toString());
        assertEquals(2, ((java.util.Vector<?>) Phone.field(phone.chat(), "screens")).size());
    }

    @Test
    public void sayAndEmoteGoToTheCurrentTab() throws Exception
    {
        connect("#one", "");
        joined();
        phone.input("hi there", 0);
        assertEquals("PRIVMSG #one :hi there", irc.line());
        phone.input("dances", 1);
        assertEquals("PRIVMSG #one :\u0001ACTION dances\u0001", irc.line());
        phone.chat();
        phone.press("Input");
        phone.shown(InputScreen.class, "#one");
        phone.press("Cancel");
        phone.input("after", 0);
        assertEquals("PRIVMSG #one :after", irc.line());
        phone.await("#one", ">me: after");
        List<String> one = phone.lines("#one");
        assertEquals("[me joined #one, >me: hi there, * me dances, >me: after]",
                one.subList(one.indexOf("me joined #one"), one.size()).toString());
    }

    @Test
    public void slashCommands() throws Exception
    {
        connect("#one", "");
        joined();
        phone.input("/nick newname", 0);
        assertEquals("NICK newname", irc.line());
        phone.input("/j #other", 0);
        assertEquals("JOIN #other", irc.line());
        phone.input("/topic fresh topic", 0);
        assertEquals("TOPIC #one :fresh topic", irc.line());
        phone.input("/msg bob", 0);
        phone.await("#one", "Usage: /msg nick text");
        phone.input("/m bob hey there", 0);
        assertEquals("PRIVMSG bob :hey there", irc.line());
        phone.await("bob", ">newname: hey there");
        phone.input("/frob", 0);
        phone.await("#one", "Sorry, don't know \"frob\"");
        phone.input("/query peer", 0);
        phone.await("peer", "Talking with peer");
        assertEquals("peer", phone.chat().getCurrent());
        phone.input("yo", 0);
        assertEquals("PRIVMSG peer :yo", irc.line());
        phone.input("/part bye now", 0);
        assertEquals("PART peer :bye now", irc.line());
        phone.input("/raw WHO #one", 0);
        assertEquals("WHO #one", irc.line());
        assertEquals("[]", phone.lines("peer").toString());
    }

    @Test
    public void serverReconnectsWithOneReaderAndAllChannels() throws Exception
    {
        connect("#one,#two", "");
        joined();
        final Phone.Peer old = irc;
        Thread flood = new Thread()
        {
            public void run()
            {
                try
                {
                    for (int i = 0; i < 2000; i++)
                        old.say(":old!u@h PRIVMSG #old :flood " + i);
                }
                catch (Exception e)
                {}
            }
        };
        flood.start();
        irc = new Phone.Peer();
        phone.input("/server " + irc.host(), 0);
        irc.accept();
        assertTrue(irc.line().startsWith("USER "));
        assertEquals("NICK me", irc.line());
        assertEquals("JOIN #one", irc.line());
        assertEquals("JOIN #two", irc.line());
        old.close();
        for (int i = 0; i < 30; i++)
            irc.say(":bob!u@h PRIVMSG #one :message number " + i);
        irc.say("PING :again");
        assertEquals("PONG again", irc.line());
        int n = 0;
        for (String line : phone.lines("#one"))
            if (line.indexOf("message number") != -1)
                assertEquals("bob: message number " + n++, line);
        assertEquals(30, n);
    }

    @Test
    public void tabsSwitchScrollMarkUnreadAndWrap() throws Exception
    {
        connect("#one", "");
        joined();
        irc.say(":bob!u@h PRIVMSG me :psst");
        irc.say(":carl!u@h PRIVMSG me :hey");
        phone.await("carl", "carl: hey");
        VircaScreen vs = phone.chat();
        assertEquals(1, phone.tab("bob").change);
        phone.display().keyReleased(vs.getKeyCode(Canvas.RIGHT));
        phone.settle();
        assertEquals("bob", vs.getCurrent());
        assertEquals(0, phone.tab("bob").change);
        phone.display().keyReleased(vs.getKeyCode(Canvas.LEFT));
        phone.display().keyReleased(vs.getKeyCode(Canvas.LEFT));
        phone.settle();
        assertEquals("carl", vs.getCurrent());
        phone.display().pointerReleased(1, 0);
        phone.settle();
        assertEquals("#one", vs.getCurrent());

        phone.display().keyReleased(vs.getKeyCode(Canvas.UP));
        phone.display().keyReleased(vs.getKeyCode(Canvas.UP));
        phone.display().keyReleased(vs.getKeyCode(Canvas.DOWN));
        phone.settle();
        assertEquals(1, phone.field(vs, "scroll"));

        String text = "a long line of words that is wider than the screen of the phone, so it wraps";
        irc.say(":bob!u@h PRIVMSG #one :" + text);
        irc.say("PING :x");
        assertEquals("PONG x", irc.line());
        List<String> one = phone.lines("#one");
        StringBuffer joined = new StringBuffer();
        Font font = (Font) Phone.field(vs, "font");
        for (String line : one.subList(one.indexOf("me joined #one") + 1, one.size()))
        {
            assertTrue(line, font.stringWidth(line) <= vs.getWidth());
            joined.append(line);
        }
        assertEquals("bob: " + text, joined.toString());
    }

    @Test
    public void menuClearsClosesReinitsAndQuits() throws Exception
    {
        connect("#one", "");
        joined();
        irc.say(":bob!u@h PRIVMSG me :psst");
        phone.await("bob", "bob: psst");
        phone.menu(0);
        assertEquals("[]", phone.lines("#one").toString());

        phone.display().keyReleased(phone.chat().getKeyCode(Canvas.RIGHT));
        phone.settle();
        phone.menu(1);
        assertEquals("#one", phone.chat().getCurrent());
        phone.menu(1);
        VircaScreen vs = phone.chat();
        assertEquals("!Info", vs.getCurrent());
        vs.paint(Image.createImage(vs.getWidth(), vs.getHeight()).getGraphics());

        irc.say(":bob!u@h PRIVMSG #one :back");
        phone.await("#one", "bob: back");
        phone.menu(2);
        assertEquals("[]", phone.lines("#one").toString());

        phone.menu(3);
        assertEquals("QUIT :Virca 1.0.3", irc.line());
        assertNotSame(phone.virca, MIDletBridge.getCurrentMIDlet());
    }
}
