/*
 * Tests what GameScreen loads on the running game: the texts, progress and title screen after
 * start, UTF-8 decoding and its symbol switch, soft-key wording in text 2, language files and
 * their fallback, and raw resource bytes. Any test that changes a static switch or the language
 * restores it in finally, because every test class shares the same game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.Test;

public class GameScreenTest {

   private final GameScreen screen = GameRunning.screen();

   @Test
   public void startLoadsTheTextsAndShowsTheTitle() {
      assertEquals("Paused", GameScreen.texts[0]);
      // Loading counted every step, and updateLoading never goes past loadTotal.
      assertEquals(BDME2.loadTotal, BDME2.loadProgress);
      assertTrue(this.screen.screenHandler instanceof TitleScreen);
      assertEquals(1, BDME2.mode);
      // The title screen's activate has started the looping music.
      assertEquals(Player.STARTED, MusicPlayer.instance().player.getState());
   }

   @Test
   public void decodeUtf8() {
      byte[] text = new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF, 'a', (byte)0xC3, (byte)0xA9, (byte)0xE2, (byte)0x84, (byte)0xA2, (byte)0xC2, (byte)0xA9};
      assertEquals("a\u00e9\u2122\u00a9", GameScreen.decodeUtf8(text));
      // Text starting with NULL, as here, decodes to null rather than to a string.
      assertNull(GameScreen.decodeUtf8("NULL here".getBytes()));
      BDME2.replaceSymbols = true;
      try {
         // With replaceSymbols set, the two signs become (TM) and (C), while the accented letter
         // stays.
         assertEquals("a\u00e9(TM)(C)", GameScreen.decodeUtf8(text));
      } finally {
         BDME2.replaceSymbols = false;
      }
   }

   @Test
   public void getTextFillsTheSoftKeys() {
      assertEquals("Press right soft key to exit", this.screen.getText(2));
      // An index with no text gives null.
      assertNull(this.screen.getText(500));
      BDME2.swapSoftKeys = true;
      try {
         assertEquals("Press left soft key to exit", this.screen.getText(2));
      } finally {
         BDME2.swapSoftKeys = false;
      }
   }

   @Test
   public void loadLanguagesKeepsLongLinesRawAndFallsBackToTheFirstFound() {
      try {
         BDME2.language = "FR";
         this.screen.loadLanguages(false);
         assertEquals("Pause", GameScreen.texts[0]);
         // Text 3 is longer than 64 bytes: texts[3] stays null, and getText(3) still returns it
         // decoded.
         assertNull(GameScreen.texts[3]);
         assertEquals("Une tr\u00e8s longue ligne, plus de soixante-quatre octets\u2122, gard\u00e9e brute", this.screen.getText(3));
         // A line with no text gives null from getText.
         assertNull(this.screen.getText(4));
         // The text after the long line still lands at index 5.
         assertEquals("apr\u00e8s", GameScreen.texts[5]);

         BDME2.language = "DE";
         // No DE texts load, so the first language found gives the English texts, while
         // BDME2.language keeps DE.
         this.screen.loadLanguages(false);
         assertEquals("Paused", GameScreen.texts[0]);
         assertEquals("DE", BDME2.language);
      } finally {
         BDME2.language = "EN";
         // English is reloaded so later tests see the usual texts.
         this.screen.loadLanguages(false);
      }
   }

   @Test
   public void loadResource() throws Exception {
      // Resource 2,0 comes back byte for byte as the music file.
      assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/music.mid")), this.screen.loadResource(2, 0));
      // Resource 1,0 gives an empty array, not null and not an exception.
      assertEquals(0, this.screen.loadResource(1, 0).length);
   }
}
