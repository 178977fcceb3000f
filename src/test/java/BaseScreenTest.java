/*
 * Tests BaseScreen's key-to-bit mapping and the flag fields that GameScreen derives from it, on
 * the one running game. Each test holds BDME2.lock so that no frame of the game thread reads or
 * clears the flags between its steps. A leading getFlags call discards presses left over from
 * earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BaseScreenTest {

   private final GameScreen screen = GameRunning.screen();

   @Test
   public void heldKeysReachTheFlagsByKeyCodeAndGameAction() {
      synchronized(BDME2.lock) {
         this.screen.keyPressed(Canvas.KEY_NUM1);
         this.screen.keyPressed(this.screen.getKeyCode(Canvas.FIRE));
         // The flags are refreshed while both keys are held, and the flag fields keep that reading
         // after the releases.
         this.screen.refreshFlags();
         this.screen.keyReleased(Canvas.KEY_NUM1);
         this.screen.keyReleased(this.screen.getKeyCode(Canvas.FIRE));
         assertTrue(this.screen.flagPause);
         assertTrue(this.screen.flagFire);
         assertFalse(this.screen.flagUp);
      }
   }

   @Test
   public void aTapShowsOnceNotTwice() {
      synchronized(BDME2.lock) {
         this.screen.getFlags();
         GameRunning.tap(Canvas.KEY_STAR);
         // * maps to 8192 by key code, and the tap's press survives its release for exactly one
         // read.
         assertEquals(8192, this.screen.getFlags());
         assertEquals(0, this.screen.getFlags());
      }
   }

   @Test
   public void updateFlagsOrsExtraBitsAndAnyFlagSetLeavesDebugOut() {
      synchronized(BDME2.lock) {
         this.screen.getFlags();
         // 1048576 lies beyond every key bit; it sets flagDebug, which anyFlagSet leaves out.
         this.screen.updateFlags(1048576);
         assertTrue(this.screen.flagDebug);
         assertFalse(this.screen.anyFlagSet());
         this.screen.updateFlags(4096);
         assertTrue(this.screen.flagMusic);
         assertTrue(this.screen.anyFlagSet());
         this.screen.refreshFlags();
      }
   }
}
