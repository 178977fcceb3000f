/*
 * Drives pause and resume through the canvas's hideNotify and showNotify and through the MIDlet's
 * pauseApp and startApp. It checks the paused frame, that presses stay unread while paused, and
 * that each resume starts a new Player. The methods run in name order because the last one by name
 * taps the right soft key and ends the game thread, after which no frame runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause, resume and music through the title screen; the last test ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {

   private final GameScreen screen = GameRunning.screen();

   @Test
   public void hideNotifyWaitsAndShowNotifyRestartsTheMusic() {
      Player before = MusicPlayer.instance().player;
      // hideNotify pauses the screen at once, on the calling thread.
      this.screen.hideNotify();
      assertTrue(this.screen.paused);
      // the game thread's next update restarts the music, then waits: a tap stays unread
      GameRunning.waitFor(() -> !this.screen.needsRefresh);
      GameRunning.tap(Canvas.KEY_NUM3);
      BDME2.sleep(300L);
      // Bit 64 belongs to KEY_NUM3; after 300 ms it is still unread, so no frame consumed it while
      // paused.
      assertEquals(64, this.screen.getFlags() & 64);
      // the paused frame: text 0 at the centre, not the title's text 1 under the title
      Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
      this.screen.paint(frame.getGraphics());
      int lineHeight = BDME2.font.getHeight();
      // Text 0 is drawn at centerY, while the line where the title screen puts text 1, at 16 + 40
      // + 8 = 64, shows only background.
      assertTrue(GameRunning.drawn(frame, 0, GameScreen.centerY, GameScreen.screenWidth, lineHeight, 19326));
      assertFalse(GameRunning.drawn(frame, 0, 16 + 40 + 8, GameScreen.screenWidth, lineHeight, 19326));

      this.screen.showNotify();
      assertFalse(this.screen.paused);
      // The resume leads to a new, started Player, not the one from before the pause.
      GameRunning.waitFor(() -> {
         Player now = MusicPlayer.instance().player;
         return before != now && null != now && Player.STARTED == now.getState();
      });
   }

   @Test
   public void pauseAppThenStartAppResumes() {
      BDME2 midlet = (BDME2)GameScreen.midlet;
      // Mode 0 shows that the resume reactivates the title screen, which sets mode 1.
      BDME2.mode = 0;
      midlet.pauseApp();
      assertTrue(this.screen.paused);
      Player before = MusicPlayer.instance().player;
      // The screen already exists, so startApp only resumes it under lock.
      midlet.startApp();
      assertFalse(this.screen.paused);
      assertEquals(1, BDME2.mode);
      assertNotSame(before, MusicPlayer.instance().player);
   }

   @Test
   public void rightSoftKeyEndsTheGame() {
      // -7 maps to bit 256; the title screen's next update sees flagExit and calls BDME2.exit,
      // which clears active.
      GameRunning.tap(-7);
      GameRunning.waitFor(() -> !BDME2.active);
   }
}
