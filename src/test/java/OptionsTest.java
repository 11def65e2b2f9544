/*
 * Tests the client's options screen and profile forms through Phone, which runs the app headless
 * and presses its commands. The tests cover the default state, creating and editing profiles with
 * validation, deleting, persistence in a record store sorted by name, decoding of stored profile
 * records, and Exit. Several tests use a Phone.Peer socket as the IRC server to check which
 * profile's settings a Use sends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.SocketTimeoutException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest
{
    @Test
    public void startShowsOptionsWithDefaultProfile() throws Exception
    {
        OptionsScreen os = new Phone().options();
        assertEquals(1, os.profile.size());
        assertEquals("[Default]", os.profile.getString(0));
        // The generated user is "v", five lowercase letters, then "a"; it is shown as the message
        // if the match fails.
        assertTrue(os.getUser(), os.getUser().matches("v[a-z]{5}a"));
    }

    @Test
    public void createNewProfile() throws Exception
    {
        Phone phone = new Phone();
        OptionsScreen os = phone.options();
        Profile work = phone.create("work");
        assertEquals("work", os.profile.getString(1));
        // The new profile gets index 1 in both the list and profs, so the two stay aligned.
        assertEquals(work, os.profs[1]);
        phone.press("Ok");

        // An empty name adds no profile; the Options screen returns instead of a profile form, and
        // cancelling a second prompt also adds none, leaving 2.
        phone.create("");
        phone.options();
        phone.choose(-1, 3);
        phone.shown(Form.class, "New profile");
        phone.press("Cancel");
        assertEquals(2, phone.options().profile.size());
    }

    @Test
    public void editChecksHostAndNickAndCancelRestores() throws Exception
    {
        Phone phone = new Phone();
        phone.choose(0, 1);
        Profile p = phone.shown(Profile.class, "Profile \"[Default]\"");
        String host = p.getHost(), nick = p.getNick();

        p.host.setString("localhost");
        phone.press("Ok");
        // A host without a port raises "Bad host"; dismissing the alert returns to the same form.
        phone.display().commandAction(Alert.DISMISS_COMMAND, phone.shown(Alert.class, "Bad host"));
        phone.shown(Profile.class, null);

        p.host.setString("localhost:6667");
        p.nick.setString("");
        p.channels.setString("#other");
        p.fontSize.setSelectedIndex(2, true);
        phone.press("Ok");
        // Once the host has a port, an empty nick raises "Bad nick" in turn.
        phone.display().commandAction(Alert.DISMISS_COMMAND, phone.shown(Alert.class, "Bad nick"));
        phone.shown(Profile.class, null);

        // Cancel drops every edit, including the channels and the font, so the defaults "#virca"
        // and font 0 come back.
        phone.press("Cancel");
        phone.options();
        assertEquals(host, p.getHost());
        assertEquals(nick, p.getNick());
        assertEquals("#virca", p.getChan());
        assertEquals(0, p.getFont());
    }

    @Test
    public void deleteKeepsListAndProfilesAligned() throws Exception
    {
        Phone phone = new Phone();
        Phone.Peer irc = new Phone.Peer();
        Profile b = phone.create("b");
        b.nick.setString("bee");
        phone.press("Ok");
        // Deleting profile 0 moves "b" to index 0, and Use on index 0 must then send b's nick.
        phone.choose(0, 2);
        OptionsScreen os = phone.options();
        assertEquals(1, os.profile.size());
        assertEquals("b", os.profile.getString(0));

        phone.use(0, irc.host(), "#b", 0);
        irc.accept();
        // The first line is USER; NICK follows it.
        irc.line();
        assertEquals("NICK bee", irc.line());
        irc.close();

        // A fresh Phone deletes its profile 0, then Use, Edit and Delete are each tried without
        // picking a profile, and Create new must still reach a profile form.
        phone = new Phone();
        phone.choose(0, 2);
        for (int action = 0; action < 3; action++)
            phone.choose(-1, action);
        phone.create("new");
    }

    @Test
    public void profilesAndUserPersistSortedByName() throws Exception
    {
        new Phone("--rms", "file");
        try
        {
            // Deleting the store, if it exists, makes the next Phone start with an empty file
            // store; a missing store's exception is ignored.
            RecordStore.deleteRecordStore(OptionsScreen.store);
        }
        catch (Exception e)
        {}
        Phone phone = new Phone("--rms", "file");
        Phone.Peer irc = new Phone.Peer();
        String user = phone.options().getUser();
        phone.create("zeta");
        phone.press("Ok");
        Profile alpha = phone.create("alpha");
        alpha.nick.setString("al");
        alpha.pass.setString("secret");
        alpha.fontSize.setSelectedIndex(1, true);
        alpha.conmode.setSelectedIndex(2, true);
        phone.press("Ok");
        // The running list is still in creation order ([Default], zeta, alpha), so index 2 is
        // alpha; this sets its host, channels and mode 0, replacing the mode 2 chosen above.
        phone.use(2, irc.host(), "#a,#b", 0);
        irc.accept().close();

        // A third Phone on the same file store must load the user and the profiles, now sorted by
        // name.
        OptionsScreen os = new Phone("--rms", "file").options();
        assertEquals(user, os.getUser());
        assertEquals(3, os.profsuse);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++)
            names[i] = os.profile.getString(i);
        assertArrayEquals(new String[] { "[Default]", "alpha", "zeta" }, names);
        Profile p = os.profs[1];
        assertEquals("alpha", p.getName());
        assertEquals(irc.host(), p.getHost());
        assertEquals("al", p.getNick());
        assertEquals("#a,#b", p.getChan());
        assertEquals("secret", p.getPass());
        assertEquals(1, p.getFont());
        assertEquals(0, p.getMode());
    }

    @Test
    public void profileRecordRules() throws Exception
    {
        new Phone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A hand-built record: a leading byte 2, then name, host, nick and channels, then a single
        // byte; decoding gives an empty password, mode 0 and font 1.
        out.write(2);
        out.writeUTF("old");
        out.writeUTF("h:1");
        out.writeUTF("n");
        out.writeUTF("#c");
        out.write(1);
        Profile p = Profile.decode(bytes.toByteArray());
        assertEquals("", p.getPass());
        assertEquals(0, p.getMode());
        assertEquals(1, p.getFont());

        // Appending an empty password and a byte 3 makes decode reject the record and return null.
        out.writeUTF("");
        out.write(3);
        assertNull(Profile.decode(bytes.toByteArray()));
    }

    @Test
    public void exitSavesAndEndsOnly() throws Exception
    {
        Phone phone = new Phone();
        Phone.Peer irc = new Phone.Peer();
        phone.choose(0, 1);
        phone.shown(Profile.class, null).host.setString(irc.host());
        phone.press("Ok");
        // Use is selected, yet Exit must neither connect nor stay running.
        phone.options().action.setSelectedIndex(0, true);
        phone.press("Exit");
        assertNotSame(phone.virca, MIDletBridge.getCurrentMIDlet());
        // If no connection arrives within 1 s, the accept times out and the test passes.
        irc.server.setSoTimeout(1000);
        try
        {
            irc.accept();
            throw new AssertionError("Exit opened a connection");
        }
        catch (SocketTimeoutException e)
        {}
        irc.close();
        RecordStore store = RecordStore.openRecordStore(OptionsScreen.store, false);
        // The store keeps 2 records after Exit, so Exit saved the settings.
        assertEquals(2, store.getNumRecords());
    }
}
