/*
 * A form that collects one line of text and a Say or Emote choice. Both OK and Cancel go to
 * virca.inputCompleted, with a flag that is true only for OK. The caller then reads getText,
 * getMode and getReply. setReply stores its value and also shows it as the title, and init empties
 * the text before the form is reused.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class InputScreen extends Form implements CommandListener
{
    private TextField          text;
    private ChoiceGroup        mode;
    private Virca      virca;
    private String     reply;
    private Command            ok = new Command("OK", Command.OK, 1), cancel = new Command("Cancel", Command.CANCEL, 1);

    public InputScreen(Virca virca)
    {
        super("Input");
        text         = new TextField("Text", null, 120, TextField.ANY);
        mode         = new ChoiceGroup("Mode", Choice.EXCLUSIVE);
        mode.append("Say", null);
        mode.append("Emote", null);
        append(text);
        append(mode);
        addCommand(ok);
        addCommand(cancel);
        setCommandListener(this);
        this.virca = virca;
    }

    public void commandAction(Command comm, Displayable disp)
    {
        // The same handler serves both commands, so the comparison with ok is the only thing that
        // separates accept from cancel.
        virca.inputCompleted(comm == ok);
    }

    public String getText()
    {
        return text.getString();
    }

    public void setReply(String reply)
    {
        this.reply = reply;
        setTitle(reply);
    }

    /**
     * Returns 0 for Say and 1 for Emote, the order in which the constructor appends them.
     */
    public int getMode()
    {
        return mode.getSelectedIndex();
    }

    public String getReply()
    {
        return reply;
    }

    public void init()
    {
        text.setString("");
    }
}
