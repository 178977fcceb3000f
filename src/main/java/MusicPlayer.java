/*
 * Keeps one MusicPlayer, created on first use. Each restart closes the Player it holds and builds
 * a new one from resource 2,0 as MIDI, set to loop and started. Both methods are synchronized on
 * their class or instance, and any failure leaves player null and the game silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music, looping, one Player at a time. Without sound the game goes on.
 */
public final class MusicPlayer {

   private static MusicPlayer instance;
   // The Player playing now, null before the first restart or after a failed one
   Player player;

   public static synchronized MusicPlayer instance() {
      if (null == instance) {
         instance = new MusicPlayer();
      }

      return instance;
   }

   /**
    * Closes the playing Player, if any, and plays the music from its start.
    */
   public synchronized void restart() {
      if (null != this.player) {
         // The old Player is closed and dropped before the new one is made, so a failed restart
         // leaves null rather than a closed Player.
         this.player.close();
         this.player = null;
      }

      try {
         this.player = Manager.createPlayer(new ByteArrayInputStream(BDME2.screen.loadResource(2, 0)), "audio/midi");
         // A loop count of -1 repeats the music without end.
         this.player.setLoopCount(-1);
         this.player.start();
      } catch (Exception e) {
      }
   }
}
