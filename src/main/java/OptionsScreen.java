/*
 * Keeps a list of connection profiles and a generated user string, stores them in the "profiles"
 * record store, and lets the user use, edit, delete or create a profile. The constructor loads the
 * records before it builds the profile choice group, so the group and profs share indices, and
 * each delete or create changes both together. Use puts the chosen profile in sel and saves, and
 * the host, nick and other getters read from sel. Creating a profile goes through InputBox, which
 * calls back inputCompleted. Exit saves and shuts down.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class OptionsScreen extends Form implements CommandListener
{
    static final String store = "profiles";
    Virca              virca;
    ChoiceGroup        profile, action;
    Command            ok = new Command("Ok", Command.OK, 1), exit = new Command("Exit", Command.EXIT, 2);
    Profile[]          profs;
    /**
     * Counts the filled slots at the front of profs; the array can have spare slots after them.
     */
    int                profsuse = 0;
    Profile            sel;
    String             user;

    public OptionsScreen(Virca virca)
    {
        super("Options");
        this.virca   = virca;
        loadOptions();

        profile = new ChoiceGroup("Profile", Choice.EXCLUSIVE);
        for (int i = 0; i < profsuse; i++)
            profile.append(profs[i].getName(), null);

        action  = new ChoiceGroup("Action", Choice.EXCLUSIVE);
        action.append("Use", null);
        action.append("Edit", null);
        action.append("Delete", null);
        action.append("Create new", null);

        append(profile);
        append(action);

        addCommand(ok);
        addCommand(exit);
        setCommandListener(this);
    }

    /**
     * Grows profs so that at least req free slots follow profsuse, and copies only the used part.
     * For example, length 3 with 3 used and req 1 gives a new array of length 5.
     */
    private void ensureProfs(int req)
    {
        if (profs.length - profsuse < req)
        {
            Profile[] nprofs = new Profile[profs.length + req + 1];
            System.arraycopy(profs, 0, nprofs, 0, profsuse);
            profs = nprofs;
            System.gc();
        }
    }

    public void commandAction(Command comm, Displayable disp)
    {
        if (comm == exit)
        {
            saveOptions();
            virca.shutdown();
            return;
        }
        int sel = profile.getSelectedIndex();
        if (sel == -1 && action.getSelectedIndex() != 3) // No profile left: only Create new applies
            return;

        switch (action.getSelectedIndex())
        {
        case 0: // Use
            this.sel = profs[sel];
            saveOptions();
            virca.optsCompleted();
            break;
        case 1: // Edit
            profs[sel].set();
            virca.display(profs[sel]);
            break;
        case 2: // Delete
            // Removes the entry from the choice group and shifts the later array entries down by
            // one, so the two stay aligned by index.
            profile.delete(sel);
            profsuse--;
            for (int i = sel; i < profsuse; i++)
                profs[i] = profs[i + 1];
            break;
        case 3: // Create new
            // The name comes back later through inputCompleted; "nil" is the text the field starts
            // with.
            InputBox.get(virca, this, "New profile", "Please enter the name of the new profile.", "Name", "nil");
            break;
        }
    }

    /**
     * An empty or null name goes back to this screen and adds nothing. Otherwise the new profile
     * fills slot profsuse in both the array and the choice group, opens for editing, and is
     * counted only after that.
     */
    public void inputCompleted(String st)
    {
        if (st == null || st.length() == 0)
        {
            virca.display(this);
            return;
        }
        ensureProfs(1);
        profs[profsuse] = Profile.getDefault(st);
        profile.append(profs[profsuse].getName(), null);
        profs[profsuse].setOptionsScreen(this);
        virca.display(profs[profsuse]);
        profsuse++;
    }

    /**
     * Each record starts with a type byte: 1 means the rest is the user string, 2 means a Profile
     * encoding. profs is sized by the total record count, so the user record leaves a spare slot.
     */
    public void loadOptions()
    {
        RecordStore reco = null;

        try
        {
            // Opening with false throws when the store does not exist yet, and the catch below
            // then builds the defaults.
            reco = RecordStore.openRecordStore(store, false);
            RecordEnumeration reen;
            reen = reco.enumerateRecords(null, null, false);
            profs = new Profile[reen.numRecords()];
            byte[] data;
            for (int i = 0; i < profs.length; i++)
            {
                data = reen.nextRecord();
                // Records with any other type byte are skipped.
                switch (data[0])
                {
                case 1:
                    user = new String(data, 1, data.length - 1);
                    break;
                case 2:
                    profs[profsuse] = Profile.decode(data);
                    profs[profsuse].setOptionsScreen(this);
                    profsuse++;
                }
            }
            // Sorts the profiles by name with String.compareTo, using sel as the swap temporary.
            // sel is then cleared so no profile counts as chosen.
            for (int i = 0; i < profsuse; i++)
                for (int j = i; j < profsuse; j++)
                    if (profs[i].getName().compareTo(profs[j].getName()) > 0)
                    {
                        sel      = profs[i];
                        profs[i] = profs[j];
                        profs[j] = sel;
                    }
            sel = null;
            if (profsuse == 0)
                makeDef();
        }
        catch (Exception e)
        {
            // Any failure, including a missing store, throws away what was loaded and replaces it
            // with one default profile and a new user.
            System.err.println("Error reading configuration, " + 
                               "will reset: " + e.getMessage());
            e.printStackTrace();
            makeDef();
        }
        try
        {
            // When opening failed, reco is still null, and the exception this causes is swallowed
            // here.
            reco.closeRecordStore();
        }
        catch (Exception e)
        {}
    }

    /**
     * Leaves exactly one profile and a freshly generated user string.
     */
    private void makeDef()
    {
        profs     = new Profile[1];
        profs[0]  = Profile.getDefault("[Default]");
        profs[0].setOptionsScreen(this);
        profsuse  = 1;
        user      = Profile.generateUser();
    }

    public void saveOptions()
    {
        RecordStore reco = null;

        try
        {
            // The store is rebuilt from nothing, so the record order follows profs. Deleting
            // throws when no store exists yet, and that is only printed.
            RecordStore.deleteRecordStore(store);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            reco = RecordStore.openRecordStore(store, true);
            byte[] data;
            // Type byte 1 followed by the user bytes. The array is sized from user.length(), which
            // matches getBytes for the ASCII characters generateUser produces.
            data = new byte[user.length() + 1];
            System.arraycopy(user.getBytes(), 0, data, 1, user.length());
            data[0] = 1;
            reco.addRecord(data, 0, data.length);
            for (int i = 0; i < profsuse; i++)
            {
                data = profs[i].encode();
                reco.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {}

        try
        {
            reco.closeRecordStore();
        }
        catch (Exception e)
        {}
    }

    public void profCompleted()
    {
        virca.display(this);
    }

    public Virca getVirca()
    {
        return virca;
    }

    /**
     * This and the getters below read sel, which only the Use action sets.
     */
    public String getHost()
    {
        return sel.getHost();
    }
    public String getNick()
    {
        return sel.getNick();
    }
    public String getChan()
    {
        return sel.getChan();
    }
    public int getFontSize()
    {
        return sel.getFont();
    }
    public String getPass()
    {
        return sel.getPass();
    }
    public int getMode()
    {
        return sel.getMode();
    }
    public String getUser()
    {
        return user;
    }
}
