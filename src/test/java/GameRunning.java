/*
 * Starts the MIDlet once through MicroEmulator's headless main and shares it among the test
 * classes, since BDME2's fields are static. screen waits until the game thread has installed a
 * handler. waitFor polls every 20 ms for up to five seconds and fails the test if the condition
 * stays false. tap feeds key codes to the canvas, and drawn checks a rectangle of a frame's
 * pixels.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once, as MicroEmulator's headless mode starts it, for all the test classes.
 */
final class GameRunning {

   /**
    * The running game's screen, once loading has ended and the title screen is installed.
    */
   static synchronized GameScreen screen() {
      // startApp sets BDME2.screen, so a non-null screen means an earlier test already started the
      // game.
      if (null == BDME2.screen) {
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "BDME2"});
      }

      // The game thread installs the handler only after loading, so every caller waits for it.
      waitFor(() -> null != BDME2.screen.screenHandler);
      return BDME2.screen;
   }

   /**
    * Waits up to five seconds for the game thread to make the condition true.
    */
   static void waitFor(BooleanSupplier condition) {
      long until = System.currentTimeMillis() + 5000L;
      while(!condition.getAsBoolean() && System.currentTimeMillis() < until) {
         BDME2.sleep(20L);
      }

      // The condition is checked once more after the deadline, so a success at the last moment
      // still passes.
      assertTrue(condition.getAsBoolean());
   }

   /**
    * Presses and releases each key in turn.
    */
   static void tap(int... keyCodes) {
      for(int keyCode : keyCodes) {
         BDME2.screen.keyPressed(keyCode);
         // The release comes at once, so the bit remains only among the pressed bits until
         // getFlags reads it.
         BDME2.screen.keyReleased(keyCode);
      }
   }

   /**
    * Whether anything but the background colour is drawn in the rectangle.
    */
   static boolean drawn(Image frame, int x, int y, int w, int h, int background) {
      int[] pixels = new int[w * h];
      frame.getRGB(pixels, 0, w, x, y, w, h);
      for(int pixel : pixels) {
         // Only the low 24 bits are compared, so the alpha byte in getRGB's ARGB values is
         // ignored.
         if (background != (pixel & 16777215)) {
            return true;
         }
      }

      return false;
   }
}
