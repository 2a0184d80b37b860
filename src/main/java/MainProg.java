import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the game canvas, which opens on the title screen, the account screen that
 * the title's first row shows, and the input box that the canvas fills for nicknames and chat.
 * The canvas and the connection reach them through these statics.
 */
public final class MainProg extends MIDlet implements CommandListener {
    public static Display display;
    public static GameCanvas canvas;
    public static Displayable startScreen;
    public static InputBox inputBox;
    private TextField account;
    private TextField password;
    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        // The account screen: account and password, filled from the saved profile.
        String[] login = canvas.loadProfile();
        account = new TextField("\u5e10\u53f7", login[0], 10, TextField.ANY);
        password = new TextField("\u5bc6\u7801", login[1], 10, TextField.PASSWORD);
        Form form = new Form("\u767b\u5f55");
        form.append(account);
        form.append(password);
        form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        startScreen = form;
        inputBox = new InputBox();
        display.setCurrent(canvas);
    }

    // OK saves the account, sends the login and waits on the connecting screen for reply -1;
    // Back returns to the title.
    public void commandAction(Command command, Displayable screen) {
        if (command.getCommandType() == Command.OK) {
            canvas.saveProfile(account.getString(), password.getString());
            // The connecting screen comes first: reply -1 may arrive before sendRecord returns.
            canvas.setStage(-1);
            canvas.sendRecord((short) 1);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        Connection.halt();
    }
}
