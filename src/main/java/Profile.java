/*
 * A form that edits one connection profile (host, nick, channels, password, font size and
 * connection mode) and converts it to and from the byte records that OptionsScreen stores. set
 * copies the current field values into backups and reset puts them back, so Cancel undoes edits
 * made since the last set. The constructor calls set, and OptionsScreen calls it before showing a
 * profile to edit. Ok checks the host and nick, then hands control back through profCompleted.
 * Static helpers build default profiles and random user strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class Profile extends Form implements CommandListener
{
    OptionsScreen      optionsScreen;
    TextField          host, nick, channels, pass;
    ChoiceGroup        fontSize, conmode;
    String             name;
    Command            ok            = new Command("Ok", Command.OK, 1), cancel = new Command("Cancel", Command.CANCEL, 2);
    String             backupHost, backupNick, backupChannels, backupPass;
    int                backupFont, backupMode;

    public Profile(String name, String host, String nick, String channels, int font, String pass, int mode)
    {
        super("Profile \"" + name + "\"");
        this.name = name;
        this.host     = new TextField("Host", host, 40, TextField.ANY);
        this.nick     = new TextField("Nick", nick, 16, TextField.ANY);
        this.channels = new TextField("Channels", channels, 64, TextField.ANY);
        this.pass     = new TextField("Password", pass, 32, TextField.PASSWORD);

        fontSize      = new ChoiceGroup("Font size", Choice.EXCLUSIVE);
        fontSize.append("Small", null);
        fontSize.append("Medium", null);
        fontSize.append("Large", null);
        // font and mode are indices into groups of three entries, so a value outside 0 to 2 makes
        // setSelectedIndex throw.
        fontSize.setSelectedIndex(font, true);

        conmode       = new ChoiceGroup("Connection mode", Choice.EXCLUSIVE);
        conmode.append("socket", null);
        conmode.append("http", null);
        conmode.append("http-swap", null);
        conmode.setSelectedIndex(mode, true);

        append(this.host);
        append(this.nick);
        append(this.channels);
        append(this.pass);
        append(fontSize);
        append(conmode);
        addCommand(ok);
        addCommand(cancel);
        setCommandListener(this);
        set();
    }

    /**
     * Reads what encode writes: a type byte that is skipped, four UTF strings, and a font byte,
     * then the password and mode. Any failure returns null.
     */
    public static Profile decode(byte[] data)
    {
        try
        {
            ByteArrayInputStream   byas;
            DataInputStream        in;

            byas = new ByteArrayInputStream(data);
            in   = new DataInputStream(byas);

            in.read();

            String name, host, nick, chan, pass = "";
            int font, mode = 0;

            name = in.readUTF();
            host = in.readUTF();
            nick = in.readUTF();
            chan = in.readUTF();
            font = in.read();
            // This inner try lets a record that ends after the font byte still decode, with an
            // empty password and mode 0.
            try
            {
                pass = in.readUTF();
                mode = in.read();
            }
            catch (Exception e)
            {}
            in.close();
            return new Profile(name, host, nick, chan, font, pass, mode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Profile getDefault(String name)
    {
        Random rgen = new Random();
        // % binds before +, so a random value of 123456 gives the nick "Virca3456".
        return new Profile(name, "irc.freenode.net:6667", "Virca" + Math.abs(rgen.nextInt()) % 10000, "#virca", 0, "", 0);
    }

    public byte[] encode()
    {
        try
        {
            ByteArrayOutputStream byas;
            DataOutputStream      out;

            byas = new ByteArrayOutputStream();
            out  = new DataOutputStream(byas);

            // Type byte 2 marks a profile record for loadOptions. The field order here must match
            // decode, and font and mode are each written as a single byte.
            out.write(2);
            out.writeUTF(getName());
            out.writeUTF(getHost());
            out.writeUTF(getNick());
            out.writeUTF(getChan());
            out.write(getFont());
            out.writeUTF(getPass());
            out.write(getMode());
            out.close();
            return byas.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds 'v', then five characters made of 'a' plus a random value modulo 26, then 'a'. For
     * example, a random value of 27 gives 27 % 26 = 1, which is 'b'.
     */
    public static String generateUser()
    {
        Random rg = new Random();
        StringBuffer ret = new StringBuffer();
        ret.append('v');
        for (int i = 0; i < 5; i++)
            ret.append((char)('a' + Math.abs(rg.nextInt()) % 26));
        ret.append('a');
        System.err.println(ret);
        return ret.toString();
    }

    public void setOptionsScreen(OptionsScreen opts)
    {
        optionsScreen = opts;
    }

    /**
     * Cancel puts back the values saved by set. Ok first checks the host and nick, and on failure
     * shows an error that returns to this form.
     */
    public void commandAction(Command comm, Displayable disp)
    {
        if (comm == cancel)
        {
            reset();
            optionsScreen.profCompleted();
            return;
        }
        // Only checks that a colon is present; the port text is not checked.
        if (host.getString().indexOf(":") == -1)
        {
            optionsScreen.getVirca().displayError("Bad host", 
                "Hostnames must be specified in the form \"hostname:port\"", this);
            return;
        }
        if (nick.getString().length() == 0)
        {
            optionsScreen.getVirca().displayError("Bad nick", 
                "Please type in a nickname.", this);
            return;
        }
        // The accepted values stay in the fields and are not copied to the backups here.
        optionsScreen.profCompleted();
    }

    public String getName()
    {
        return name;
    }
    public String getHost()
    {
        return host.getString();
    }
    public String getNick()
    {
        return nick.getString();
    }
    public String getChan()
    {
        return channels.getString();
    }
    public int getFont()
    {
        return fontSize.getSelectedIndex();
    }
    public String getPass()
    {
        return pass.getString();
    }
    public int getMode()
    {
        return conmode.getSelectedIndex();
    }

    public void set()
    {
        backupHost     = getHost();
        backupNick     = getNick();
        backupChannels = getChan();
        backupFont     = getFont();
        backupMode     = getMode();
        backupPass     = getPass();
    }

    /**
     * Restores the values copied by the last call to set, including the font and mode selections.
     */
    public void reset()
    {
        host.setString(backupHost);
        nick.setString(backupNick);
        channels.setString(backupChannels);
        fontSize.setSelectedIndex(backupFont, true);
        conmode.setSelectedIndex(backupMode, true);
        pass.setString(backupPass);
    }
}
