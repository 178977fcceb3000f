/*
 * Draws frames into off-screen images and checks their pixel rectangles with GameRunning.drawn:
 * the overlay and plain styles of the loading screen, the paused loading screen, and the frame
 * counter. drawLoading holds both locks while it removes the handler, so no frame of the game
 * thread runs meanwhile. It restores the handler, progress and pause state in finally. Each
 * assertion states either that a rectangle holds a single colour or that something else is drawn
 * there.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RendererTest {

   private final GameScreen screen = GameRunning.screen();
   private final int width = GameScreen.screenWidth;
   private final int height = GameScreen.screenHeight;
   private final int lineHeight = BDME2.font.getHeight();

   /**
    * The loading screen at the given progress of 19, as drawFrame draws it with no handler.
    */
   private Image drawLoading(int progress, boolean paused) {
      Image image = Image.createImage(this.width, this.height);
      synchronized(BDME2.lock) {
         synchronized(BDME2.paintLock) {
            ScreenHandler handler = this.screen.screenHandler;
            int loaded = BDME2.loadProgress;
            // With no handler, drawFrame draws the loading screen, as paint does during loading.
            this.screen.screenHandler = null;
            this.screen.paused = paused;
            BDME2.loadProgress = progress;
            try {
               this.screen.drawFrame(image.getGraphics());
            } finally {
               this.screen.paused = false;
               BDME2.loadProgress = loaded;
               this.screen.screenHandler = handler;
            }
         }
      }

      return image;
   }

   @Test
   public void overlayBarFollowsTheProgressAndPausedShowsText0() {
      // The fill's top is 11 or 16 rows above the bottom plus 2, depending on whether the screen
      // is at most 128 high; on a 320-high screen it is 320 - 16 + 2 = 306.
      int barY = this.height - (this.height <= 128 ? 11 : 16) + 2;
      int left = GameScreen.centerX - GameScreen.centerX / 2;
      // The fill grows over centerX pixels in 19 steps: with centerX 120 and progress 5 it is 5 *
      // 120 / 19 = 31 wide, starting at 120 - 60 = 60.
      int filled = 5 * GameScreen.centerX / 19;
      Image image = this.drawLoading(5, false);
      // The fill is 16711680 throughout, and the column right after it is 16777215, so the fill
      // stops exactly at 5 of 19.
      assertFalse(GameRunning.drawn(image, left, barY, filled, 7, 16711680));
      assertFalse(GameRunning.drawn(image, left + filled, barY, 1, 7, 16777215));

      image = this.drawLoading(5, true);
      // While paused, the band around the bar is plain 16777215 and text 0 appears at centerY
      // instead.
      assertFalse(GameRunning.drawn(image, 0, barY - 2, this.width, 11, 16777215));
      assertTrue(GameRunning.drawn(image, 0, GameScreen.centerY, this.width, this.lineHeight, 16777215));
   }

   @Test
   public void plainStyleDrawsTheBarThroughRendererUnderTheTitle() {
      BDME2.overlayEnabled = false;
      Image image;
      try {
         image = this.drawLoading(19, false);
      } finally {
         BDME2.overlayEnabled = true;
      }

      // The plain bar is three quarters of the width, centred: a 240-wide screen gives 180 pixels
      // starting at 30.
      int barWidth = this.width - this.width / 4;
      int left = GameScreen.centerX - barWidth / 2;
      // the title placeholder is 40 high, drawn from 16; the fill starts 6 below it
      int barY = 16 + 40 + 6;
      // At 19 of 19 the fill is 3377864 across its width and 11 rows, the column after it is
      // 19326, and nothing but 19326 lies above the row 2 over the fill.
      assertFalse(GameRunning.drawn(image, left, barY, barWidth, 11, 3377864));
      assertFalse(GameRunning.drawn(image, left + barWidth, barY, 1, 11, 19326));
      assertFalse(GameRunning.drawn(image, 0, 0, this.width, barY - 2, 19326));
   }

   @Test
   public void fpsCounterAtTheBottomCentre() {
      Image image = Image.createImage(this.width, this.height);
      synchronized(BDME2.lock) {
         BDME2.showFps = true;
         try {
            // With showFps set, update draws the counter into the back buffer; paint then copies
            // the frame out, and lock keeps the game thread from drawing in between.
            this.screen.update();
         } finally {
            BDME2.showFps = false;
         }

         this.screen.paint(image.getGraphics());
      }

      // The counter is three digits centred on the bottom line: with a 240-wide screen and 6-pixel
      // digits, it starts at (240 - 18) / 2 = 111.
      int left = (this.width - Renderer.digitWidth(3)) / 2;
      int top = this.height - this.lineHeight;
      assertTrue(GameRunning.drawn(image, left, top, Renderer.digitWidth(3), this.lineHeight, 19326));
      // Beside the counter the bottom line is plain 19326 on both sides.
      assertFalse(GameRunning.drawn(image, 0, top, left, this.lineHeight, 19326));
      assertFalse(GameRunning.drawn(image, left + Renderer.digitWidth(3), top, left, this.lineHeight, 19326));
   }
}
