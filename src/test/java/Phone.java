import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a player has it in a test: the stand-in server in this JVM on a free local port,
 * and MainProg started by MicroEmulator's headless host, which paints the canvas off screen.
 * Surefire gives each test class a JVM of its own, so each starts from the title.
 */
final class Phone {
    static Command ok;
    static Command back;
    static int port;
    static GameCanvas canvas;

    static void start() throws Exception {
        if (canvas != null) {
            return;
        }
        // The server list carries the port as a signed short, so the port stays below 32768.
        ServerSocket listener = null;
        while (listener == null) {
            try {
                listener = new ServerSocket(20000 + new java.util.Random().nextInt(12000), 50, InetAddress.getByName("localhost"));
            } catch (java.io.IOException taken) {
                // try another
            }
        }
        port = listener.getLocalPort();
        StubServer server = new StubServer(new StubWorld(new File("stubs/world")),
                InetAddress.getByName("localhost").getAddress(), port);
        ServerSocket socket = listener;
        Thread serving = new Thread(() -> server.serve(socket));
        serving.setDaemon(true);
        serving.start();
        System.setProperty("login.server", "localhost:" + port);
        Headless.main(new String[] {"--appclassloader", "system", "MainProg"});
        await(() -> MainProg.canvas != null && MainProg.canvas.itemStatValues != null);
        canvas = MainProg.canvas;
        ok = new Command("", Command.OK, 1);
        back = new Command("", Command.BACK, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen shows the mode and its fades are over, when keys count again. */
    static void awaitMode(int mode) throws InterruptedException {
        await(() -> canvas.mode == mode && !canvas.fadingOut && !canvas.fadingIn);
    }

    /** Presses keys as the phone's keypad does: on the display's event thread, after the records
     *  that came before them. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            AtomicBoolean done = new AtomicBoolean();
            MainProg.display.callSerially(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
                done.set(true);
            });
            await(done::get);
            Thread.sleep(80);
        }
    }

    /** Holds a key down until the condition holds, as a player walks. */
    static void hold(int key, BooleanSupplier until) throws InterruptedException {
        canvas.keyPressed(key);
        await(until);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Opens the main menu on the map and picks a row, then the row of its submenu. */
    static void menu(int row, int subRow) throws InterruptedException {
        press(-6);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-6);
        for (int i = 0; i < subRow; i++) {
            press(-2);
        }
        press(-6);
    }

    /** Turns the full-screen message pages until they close. */
    static void turnPages() throws InterruptedException {
        while (canvas.dialogs != null) {
            press(-6);
        }
    }

    /** Reads the dialog to its end with OK. */
    static void readDialog() throws InterruptedException {
        while (canvas.menuItems != null) {
            press(-6);
        }
    }

    /** Talks to the NPC in reach (main menu row 1, submenu row 0) and reads the dialog. */
    static void talk() throws InterruptedException {
        menu(1, 0);
        readDialog();
    }

    /** Fights with the basic attack on the first enemy until the battle ends. */
    static void fight() throws InterruptedException {
        while (canvas.mode == 8 || canvas.pendingMode == 8) {
            if (canvas.mode == 8 && (canvas.commandMenuOpen || canvas.choosingTarget) && !canvas.fadingOut && !canvas.fadingIn) {
                press(-6);
            }
            Thread.sleep(100);
        }
        awaitMode(5);
    }

    /** Title row 0, the account screen, OK: the login goes out. */
    static void login(String account, String password) throws Exception {
        start();
        press(-6);
        await(() -> MainProg.display.getCurrent() == MainProg.startScreen);
        Form form = (Form) MainProg.startScreen;
        ((TextField) form.get(0)).setString(account);
        ((TextField) form.get(1)).setString(password);
        ((MainProg) MIDletBridge.getCurrentMIDlet()).commandAction(ok, form);
    }

    /** Types into the input box and confirms it. */
    static void type(String text) throws InterruptedException {
        await(() -> MainProg.display.getCurrent() == MainProg.inputBox);
        MainProg.inputBox.setString(text);
        MainProg.inputBox.commandAction(ok, MainProg.inputBox);
    }

    /** Logs in, picks the region and the server, creates the hero if the account has none, and
     *  enters the world with the hero in the first slot. */
    static void enterWorld(String account, String password, String hero) throws Exception {
        login(account, password);
        awaitMode(1);
        press(-6);
        awaitMode(2);
        press(-6);
        awaitMode(41);
        if (canvas.textTable[0][0] == null) {
            press(-6);
            awaitMode(42);
            press(-6);
            type(hero);
            await(() -> canvas.mode == 41 && canvas.textTable[0][0] != null && canvas.dialogs != null);
            turnPages();
        }
        press(-6);
        awaitMode(5);
        readDialog();
    }
}
