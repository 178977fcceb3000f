/*
 * Keys cheat sequences into the running game with GameRunning.tap, then waits for the game
 * thread's frames to act on them. One sequence toggles the frame counter, one opens all caves and
 * saves the switch, and one wins the cave, but only in mode 2. Each test puts back what it
 * changed, since all test classes share the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The cheat sequences, keyed into the running game, and the state they save.
 */
public class SavedStateTest {

   /**
    * BaseScreen maps this key code to bit 32768.
    */
   private static final int LEFT_SOFT = -6;

   private final GameScreen screen = GameRunning.screen();

   @Test
   public void fpsSequenceTogglesTheCounter() {
      boolean shown = BDME2.showFps;
      GameRunning.tap(Canvas.KEY_POUND, Canvas.KEY_NUM3, LEFT_SOFT, LEFT_SOFT, Canvas.KEY_NUM9);
      // The game thread matches the sequence during a later frame, so the test waits for the
      // switch to flip.
      GameRunning.waitFor(() -> shown != BDME2.showFps);
      // Puts back the value found at the start.
      BDME2.showFps = shown;
   }

   @Test
   public void unlockSequenceOpensAllCavesAndSavesThem() {
      GameRunning.tap(Canvas.KEY_POUND, Canvas.KEY_NUM3, LEFT_SOFT, Canvas.KEY_NUM7, LEFT_SOFT);
      // 31 is the length of resourceNames[3], which refreshLevels applies once the switch is on.
      GameRunning.waitFor(() -> 31 == GameScreen.unlockedCaves);
      assertTrue(BDME2.allCavesUnlocked);

      synchronized(BDME2.lock) {
         // Both fields are cleared under lock before reloading, so the asserts can pass only if
         // the values come from the record store.
         BDME2.allCavesUnlocked = false;
         GameScreen.unlockedCaves = 1;
         BDME2.loadState();
         assertTrue(BDME2.allCavesUnlocked);
         assertEquals(31, GameScreen.unlockedCaves);
      }
   }

   @Test
   public void winSequenceCountsInMode2Only() {
      synchronized(BDME2.lock) {
         // The keys go in under lock while mode is 1, so the only update in between is the test's
         // own.
         GameRunning.tap(Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM3);
         // a frame's update checks the sequences
         this.screen.update();
         assertFalse(BDME2.caveWon);
         // Once lock is released with mode 2, a frame of the game thread sets caveWon from the
         // same keyed sequence.
         BDME2.mode = 2;
      }

      try {
         GameRunning.waitFor(() -> BDME2.caveWon);
      } finally {
         // Mode 1 and no win are restored, as the title screen expects.
         BDME2.mode = 1;
         BDME2.caveWon = false;
      }
   }
}
