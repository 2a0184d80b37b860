import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The text box the canvas opens for a new character's nickname and for chat. inputMode names what
 * OK sends: 1 the nickname (-2), 2 and 3 a message to the chosen player or friend (254), and 217
 * and 249-255 that packet type. The text goes out through text; Back only shows the canvas again.
 */
public final class InputBox extends TextBox implements CommandListener {
    private static final int MAX_SIZE = 40;
    public int inputMode;
    public char[] text;

    public InputBox() {
        super("\u8f93\u5165", "", MAX_SIZE, TextField.ANY);
        addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen) {
        GameCanvas canvas = MainProg.canvas;
        if (command.getCommandType() == Command.OK) {
            text = getString().toCharArray();
            if (inputMode == 1) {
                // The new name and look take the first free character slot, which -2 names by
                // effectPhase; the look as -3 gives it, in bit 15. The box is empty for the next.
                setString("");
                byte slot = 0;
                while (canvas.textTable[0][slot] != null) {
                    slot++;
                }
                canvas.textTable[0][slot] = text;
                canvas.dropQueue[slot] = (short) (canvas.cursorIndex << 15);
                canvas.effectPhase = slot;
                // The nickname rules and the connecting screen show until reply -2; the screen
                // comes first, since the reply may arrive before sendRecord returns, and it keeps
                // the chosen look that -2 sends.
                byte look = canvas.cursorIndex;
                canvas.setStage(-4);
                canvas.cursorIndex = look;
                canvas.sendRecord((short) -2);
            } else if (inputMode == 2 || inputMode == 3) {
                canvas.sendRecord((short) 254);
            } else {
                canvas.sendRecord((short) inputMode);
            }
        }
        // The nickname's limit of 4 must not stay for the texts after it.
        setMaxSize(MAX_SIZE);
        MainProg.display.setCurrent(canvas);
    }
}
