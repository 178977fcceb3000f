/**
 * One screen of the game, installed as the GameScreen's screenHandler.
 */
public interface ScreenHandler {

   /**
    * Called before the first update of each installation; TitleScreen sets the mode and restarts
    * the music here.
    */
   void activate();

   void setPaused(boolean pause);

   /**
    * One frame: reads the owner's flags and draws into Renderer's back buffer.
    */
   void update();
}
