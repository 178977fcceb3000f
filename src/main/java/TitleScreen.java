/**
 * The title screen the game starts on: the number of open caves and how to leave.
 */
public final class TitleScreen implements ScreenHandler {

   public void activate() {
      // Mode 1 marks the title screen; the win sequence is not counted here.
      BDME2.mode = 1;
      // Each activation plays the music from its start, so a resume gets a new Player.
      MusicPlayer.instance().restart();
   }

   /**
    * On pausing, draws the paused frame, which stays up while the game thread waits.
    */
   public void setPaused(boolean pause) {
      if (pause) {
         // Drawn once, into the back buffer, and left there because update returns early while
         // paused.
         this.drawBackground();
         Renderer.drawText(BDME2.screen.getText(0), GameScreen.centerY, 16777215);
      }
   }

   /**
    * Ends the game on the right soft key; otherwise, unless paused, draws the title, the open
    * caves and text 2.
    */
   public void update() {
      GameScreen screen = BDME2.screen;
      // Checked before the pause test, so the right soft key ends the game even while paused.
      if (screen.flagExit) {
         BDME2.exit();
         return;
      }

      // the paused frame stays up while paused
      if (screen.paused) {
         return;
      }

      int lineHeight = BDME2.font.getHeight();
      this.drawBackground();
      // Text 1 goes 8 below the title: with a 40-high title at 16, it starts at 64.
      int y = Renderer.drawTitle(16) + 8;
      Renderer.drawText(screen.getText(1), y, 16777215);
      y += 2 * lineHeight;
      // The count is centred as two digits with its bottom two lines below text 1, so 5 open caves
      // show as 05; text 2 starts one line below that bottom.
      Renderer.drawNumber(GameScreen.unlockedCaves, (GameScreen.screenWidth - Renderer.digitWidth(2)) / 2, y, 2);
      Renderer.drawText(screen.getText(2), y + lineHeight, 16777215);
   }

   private void drawBackground() {
      Renderer.setColor(19326);
      Renderer.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }
}
