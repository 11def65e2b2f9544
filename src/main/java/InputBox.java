/*
 * Builds a one-field text prompt, shows it through Virca, and routes the answer back to the
 * OptionsScreen that asked for it. Each call to get makes a new listener; commandAction passes the
 * typed text to options.inputCompleted on Ok, and on any other command it shows the options screen
 * again without calling it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class InputBox implements CommandListener
{
    TextField    text;
    OptionsScreen options;
    Virca virca;
    /**
     * Both commands are shared static objects, so commandAction tells them apart by identity.
     */
    static Command       ok        = new Command("Ok", Command.OK, 1), cancel = new Command("Cancel", Command.CANCEL, 2);
    String       sel       = null;

    protected InputBox(TextField text, OptionsScreen options, Virca virca)
    {
        this.text         = text;
        this.options      = options;
        this.virca        = virca;
    }

    public static void get(Virca virca, OptionsScreen options, String name, String message, String prompt, String def)
    {
        Form     form = new Form(name);
        // The field holds at most 64 characters and starts out holding def.
        TextField text = new TextField(prompt, def, 64, TextField.ANY);
        InputBox  inp  = new InputBox(text, options, virca);

        form.append(message);
        form.append(text);
        form.addCommand(ok);
        form.addCommand(cancel);
        form.setCommandListener(inp);
        virca.display(form);
    }

    public void commandAction(Command com, Displayable disp)
    {
        if (com == ok)
        {
            sel = text.getString();
            options.inputCompleted(sel);
        }
        else
            virca.display(options);
    }
}
