import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 1: the title's first row opens the account screen, its second quits. */
class TitleTest {
    @Test
    void theFirstRowOpensTheAccountScreenAndTheSecondQuits() throws Exception {
        Phone.start();
        // The resources let the canvas's construction run to its end and the title draw.
        assertNotNull(Phone.canvas.itemStatValues);
        assertNotNull(Phone.canvas.tileImages[126]);
        assertNotNull(Phone.canvas.screenDrawer.numberImage);
        assertNotNull(Phone.canvas.animationSets[5][0]);
        Phone.press(-6);
        Phone.await(() -> MainProg.display.getCurrent() == MainProg.startScreen);
        ((MainProg) MIDletBridge.getCurrentMIDlet()).commandAction(Phone.back, MainProg.startScreen);
        Phone.await(() -> MainProg.display.getCurrent() == Phone.canvas);
        Phone.press(-2, -6);
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainProg));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainProg);
    }
}
