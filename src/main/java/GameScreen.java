/*
 * Runs the game's main screen: it loads the localized string table, reads bundled resources into
 * byte arrays, draws a loading bar until a screen handler is attached, and runs each frame through
 * update. The constructor sizes the screen from BDME2 and builds the resource name table. Until
 * loadLanguages has run, getText finds nothing in texts. Pause changes flow from showNotify and
 * hideNotify through setPaused to the handler, and update blocks while paused. Keys passed to
 * pushKey build a five-entry history, which update checks against three fixed sequences before
 * handing the frame to the base class.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {

   /**
    * Decoded strings indexed by text id; an entry stays null when its line is longer than 64
    * bytes, in which case textData holds the bytes instead.
    */
   public static final String[] texts = new String[154];
   /**
    * Raw bytes for each line over 64 bytes; entries for short lines are set to null once they are
    * decoded.
    */
   public static final byte[][] textData = new byte[154][];
   private String[] cachedTexts;
   public static String[] packFiles;
   /**
    * Resource file names by group: group 0 holds .png files, groups 1 and 2 hold .mid files and
    * group 3 holds .bdl files; loadResource indexes it as [group][index].
    */
   public static String[][] resourceNames;
   /**
    * These keep their previous values when BDME2 reports zero, because the constructor copies only
    * nonzero sizes.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int viewX;
   public static int viewY;

   public static int tileScale;
   public static int animFrame;
   public static int animTimer;
   public static int bonusCount;
   public static int gridOffset;
   public static int sceneIndex;
   public static int levelIndex;
   public static int gameMode;
   public static int scrollX;
   public static int unlockedCaves;
   public static int livesLeft;
   public static int score;
   public static int bottomOffset;
   public static int levelProgressMax;
   public static int bottomBarHeight;
   public static int startDelay;
   public static int musicVolume;
   public static int soundVolume;
   public boolean flagUp;
   public boolean flagDown;
   public boolean flagLeft;
   public boolean flagRight;
   public boolean flagFire;
   public boolean flagMagic;
   public boolean showFps;
   public boolean flagMenu;
   public boolean flagPause;
   public boolean flagSelect;
   public boolean flagStart;
   public boolean flagExit;
   public boolean flagHelp;
   public boolean flagOverlay;
   public boolean flagSound;
   public boolean flagMusic;
   public boolean flagScore;
   public boolean flagLevel;
   public boolean flagCheat;
   public boolean flagDebug;
   // Last five key codes, oldest first, matched against the cheat sequences
   private static int[] recentKeys;

   public boolean paused;
   public static MIDlet midlet;
   public final Vector languages;
   /**
    * Set when pausing; the next update clears it and, while BDME2.mode is 1, restarts the music
    * through MusicPlayer.
    */
   public boolean needsRefresh;
   /**
    * Frames counted since fpsWindowStart; update turns them into fpsCount once more than a second
    * has passed.
    */
   private int fpsCount;
   private int frameCounter;
   private long fpsWindowStart;
   /**
    * Progress shown in the last loading frame; it starts at -1 so the overlay branch draws the bar
    * on its first frame even when progress already equals total.
    */
   private long lastDrawnProgress;
   private int barY;
   /**
    * Five-key sequences compared with recentKeys; handleCheatKeys decides what each one triggers.
    */
   private static final int[] cheatFpsKeys;
   private static final int[] cheatUnlockKeys;
   private static final int[] cheatWinKeys;

   /**
    * Copies the BDME2 sizes when they are nonzero, derives the centre, builds resourceNames if it
    * is unset, then initialises Renderer and the bar position, in that order.
    */
   public GameScreen(MIDlet app) {
      super();
      this.paused = false;

      this.languages = new Vector();
      this.needsRefresh = false;
      this.fpsCount = 0;
      this.frameCounter = 0;
      this.fpsWindowStart = 0L;
      super.owner = this;
      midlet = app;
      if (0 != BDME2.width) {
         screenWidth = BDME2.width;
      }

      if (0 != BDME2.height) {
         screenHeight = BDME2.height;
      }

      // Integer division rounds down, so an odd width of 175 gives a centerX of 87.
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      // resourceNames is static and starts null from the static block, so the first screen
      // constructed builds the table and later screens reuse it.
      if (null == resourceNames) {
         resourceNames = new String[][]{{"iplay.png", "fss.png", "ic.png", "arrows.png", "rockford.png", "title.png", "tileframe.png", "crystal.png", "tiles.png", "items.png", "icons.png", "digits.png", "digitsbig.png", "tilemask.png", "font.png"}, {"amoeba.mid", "boulderdrop.mid", "cavecompleted.mid", "diamond.mid", "diamonddrop.mid", "enoughdiamonds.mid", "explosion.mid", "lifelost.mid", "magicwall.mid", "pushboulder.mid", "silent.mid"}, {"music.mid"}, {"u01.bdl", "u02.bdl", "u03.bdl", "u04.bdl", "u05.bdl", "u06.bdl", "u07.bdl", "u08.bdl", "u09.bdl", "u10.bdl", "u11.bdl", "u12.bdl", "u13.bdl", "u14.bdl", "u15.bdl", "u16.bdl", "u17.bdl", "u18.bdl", "u19.bdl", "u20.bdl", "u21.bdl", "u22.bdl", "u23.bdl", "u24.bdl", "u25.bdl", "u26.bdl", "u27.bdl", "u28.bdl", "u29.bdl", "u30.bdl", "u31.bdl"}};
      }

      Renderer.init();
      this.lastDrawnProgress = -1L;
      // Top of the overlay loading bar: 11 pixels above the bottom on screens 128 pixels tall or
      // less, 16 pixels otherwise; a height of 160 gives 144.
      this.barY = screenHeight - (screenHeight <= 128 ? 11 : 16);
   }

   /**
    * Unpauses, then reactivates the attached handler if there is one; with no handler, only the
    * pause state changes.
    */
   public void resume() {
      this.setPaused(false);
      if (null != super.screenHandler) {
         super.screenHandler.activate();
      }

   }

   /**
    * Runs under BDME2.lock so the pause change does not interleave with other code holding that
    * lock; it is ignored while BDME2.active is false.
    */
   public void showNotify() {
      if (BDME2.active) {
         synchronized(BDME2.lock) {
            this.setPaused(false);
         }
      }
   }

   public void hideNotify() {
      if (BDME2.active) {
         synchronized(BDME2.lock) {
            this.setPaused(true);
         }
      }
   }

   /**
    * Does nothing when the state is unchanged, so repeated show or hide notices cause no extra
    * invalidation; pausing also sets needsRefresh, so the next update can restart the music.
    */
   public void setPaused(boolean pause) {
      if (this.paused != pause) {
         this.paused = pause;
         if (pause) {
            this.needsRefresh = true;
         }

         super.invalidate();
         if (null != super.screenHandler) {
            super.screenHandler.setPaused(pause);
         }
      }
   }

   /**
    * Probes the class resources for name.txt and closes the stream at once; a failed close is
    * ignored because only the file's existence matters here.
    */
   private final boolean hasTextFile(String name) {
      InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".txt").toString());
      if (null == stream) {
         return false;
      } else {
         try {
            stream.close();
         } catch (Exception e) {
         }

         return true;
      }
   }

   private String textFileName(String name) {
      return new StringBuffer().append(name).append(".txt").toString();
   }

   public boolean hasLanguage(String code) {
      return this.languages.contains(code);
   }

   /**
    * Rebuilds languages from the five codes whose .txt file exists, keeping the fixed order, and
    * falls back to the first one found when BDME2.language is not among them.
    */
   public void loadLanguages(boolean showProgress) {
      String language = BDME2.language;
      String[] codes;
      int count = (codes = new String[]{"EN", "FR", "DE", "IT", "ES"}).length;
      this.languages.removeAllElements();

      int index;
      for(index = 0; index < count; ++index) {
         String code = codes[index];
         if (this.hasTextFile(code)) {
            this.languages.addElement(code);
         }
      }

      if (!this.hasLanguage(BDME2.language)) {
         language = (String)this.languages.firstElement();
      }

      if (showProgress) {
         BDME2.loadProgress = 0;
         BDME2.loadTotal = 19;
      }

      this.loadStrings(this.textFileName(language), texts, textData, showProgress);
   }

   /**
    * Skips a three-byte header, then reads one line for each array entry. A line ends at LF, and
    * CR bytes are dropped. Past the end of the stream, every remaining entry gets an empty line.
    * An exception stops the reading and leaves later entries unchanged.
    */
   private void loadStrings(String fileName, String[] strings, byte[][] rawData, boolean showProgress) {
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream(fileName);
         // skip the three-byte header
         stream.read();
         stream.read();
         stream.read();
         byte[] buffer = new byte[2048];

         for(int index = 0; index < strings.length; ++index) {
            int length;
            int value;
            // read one line, dropping carriage returns
            for(length = 0; -1 != (value = stream.read()) && 10 != value; ) {
               if (13 != value) {
                  buffer[length++] = (byte)value;
               }
            }

            byte[] line = new byte[length];
            System.arraycopy(buffer, 0, line, 0, length);
            String text = null;
            if (null != rawData) {
               // short lines are decoded now, longer ones kept as bytes
               if (length <= 64) {
                  text = decodeUtf8(line);
                  if (null != text && text.startsWith("NULL")) {
                     text = null;
                  }

                  // Dropping the bytes means a short line lives only in strings, while a long line
                  // keeps its bytes and a null string, which getText decodes on demand.
                  line = null;
               }
            } else {
               // Without rawData, every line is converted with the platform default encoding,
               // whatever its length.
               text = new String(line);
            }

            strings[index] = text;
            if (null != rawData) {
               rawData[index] = line;
            }

            // Updates the loading display at indexes 0, 8, 16 and so on.
            if (showProgress && 0 == (index & 7)) {
               BDME2.updateLoading();
            }
         }
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Decodes UTF-8 by hand: a lead byte below 128 is a single byte, below 224 it starts a two-byte
    * sequence, and from 224 up it starts a three-byte one. Continuation bits are masked without
    * being checked. The bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
    */
   public static String decodeUtf8(byte[] bytes) {
      char[] chars = new char[2048];
      int charCount = 0;
      int pos = 0;

      for(int length = bytes.length; pos < length; ++charCount) {
         int code;
         if ((code = bytes[pos++] & 255) >= 128) {
            if (code < 224) {
               code = (code & 31) << 6 | bytes[pos++] & 63;
            } else {
               int second = bytes[pos++] & 63;
               byte third = bytes[pos++];
               // skip the byte order mark
               if ((code = (code & 15) << 12 | second << 6 | third & 63) == '\ufeff') {
                  // The loop header increments charCount even after continue, so lowering it first
                  // means the byte order mark takes no slot.
                  --charCount;
                  continue;
               }
            }
         }

         chars[charCount] = (char)code;
      }

      String result = new String(chars, 0, charCount);
      // Decoded text that begins with NULL marks an absent string.
      if (result.startsWith("NULL")) {
         result = null;
      } else if (BDME2.replaceSymbols) {
         result = BDME2.replace(BDME2.replace(BDME2.replace(result, "\u00a9", "(C)"), "\u00ae", "(R)"), "\u2122", "(TM)");
      }

      return result;
   }

   /**
    * Ids from 500 index cachedTexts with 500 subtracted. Lower ids use texts, decoding the raw
    * bytes when no string was stored. "%LSK" and "%RSK" are replaced with labels 149 and 150,
    * swapped when swapSoftKeys is set. While cachedTexts is unset, ids from 500 give null.
    */
   public String getText(int id) {
      String text;
      if (id >= 500) {
         text = null != this.cachedTexts ? this.cachedTexts[id - 500] : null;
      } else if (null == (text = texts[id])) {
         byte[] raw;
         if (null != (raw = textData[id])) {
            text = decodeUtf8(raw);
         }
      }

      // 149 and 150 are the soft key labels themselves
      if (null != text && id != 149 && id != 150) {
         boolean swapped = BDME2.swapSoftKeys;
         if (text.indexOf("%LSK") >= 0) {
            // The replacement comes from a recursive call; ids 149 and 150 skip substitution, so
            // the recursion stops after one level.
            text = BDME2.replace(text, "%LSK", this.getText(swapped ? 150 : 149));
         }

         if (text.indexOf("%RSK") >= 0) {
            text = BDME2.replace(text, "%RSK", this.getText(swapped ? 149 : 150));
         }
      }

      return text;
   }

   /**
    * Builds an absolute resource path from the table and reads the whole file; group 3, index 0
    * reads /u01.bdl.
    */
   public byte[] loadResource(int group, int index) {
      return readResource(new StringBuffer().append("/").append(resourceNames[group][index]).toString());
   }

   /**
    * Counts bytes by reading the stream to its end. A missing resource yields 0, and a read error
    * yields the count reached so far.
    */
   private int resourceSize(String name) {
      int size = 0;
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream(name);

         while(-1 != stream.read()) {
            ++size;
         }
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      return size;
   }

   /**
    * Opens the resource a second time, after resourceSize has measured it, and fills an array of
    * exactly that size; read errors are swallowed, so any unread bytes stay zero.
    */
   private byte[] readResource(String name) {
      byte[] data = new byte[this.resourceSize(name)];
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream(name));
         stream.readFully(data);
      } catch (Throwable e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Holds BDME2.paintLock for the whole base paint, so it is serialised with other code that
    * locks the same object.
    */
   public void paint(Graphics g) {
      synchronized(BDME2.paintLock) {
         super.paint(g);
      }
   }

   /**
    * Once a screen handler exists, the base class paints. Before that, the loading screen is drawn
    * from BDME2.loadProgress and loadTotal, either directly on g when overlayEnabled is set or
    * through Renderer otherwise.
    */
   public void drawFrame(Graphics g) {
      int barTop;
      int barWidth;
      if (null != super.screenHandler) {
         super.paint(g);
      } else {
         int progress = BDME2.loadProgress;
         int total = BDME2.loadTotal;
         g.setFont(BDME2.font);
         g.setClip(0, 0, screenWidth, screenHeight);
         if (BDME2.overlayEnabled) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // While paused, text 0 is drawn centred in place of the logo and the bar.
            if (this.paused) {
               g.setColor(15976);
               String text;
               if (null != (text = this.getText(0))) {
                  g.drawString(text, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
               }
            } else {
               if (null != BDME2.logo) {
                  g.drawImage(BDME2.logo, centerX, this.barY / 2, Graphics.HCENTER | Graphics.VCENTER);
               }

               // The bar is skipped when total is 0, which avoids dividing by zero. It is also
               // skipped once a full bar was already drawn in the previous frame.
               if ((total != progress || this.lastDrawnProgress != progress) && 0 != total) {
                  barWidth = centerX;
                  g.setColor(0);
                  g.drawRect(centerX - barWidth / 2 - 2, this.barY, barWidth + 3, 10);
                  g.setColor(16711680);
                  // The fill scales progress to half the screen width: a width of 176 gives a
                  // barWidth of 88, and progress 5 of 19 fills 5 * 88 / 19 = 23 pixels.
                  g.fillRect(centerX - barWidth / 2, this.barY + 2, progress * barWidth / total, 7);
               }
            }
         } else {
            Renderer.begin(g);
            Renderer.setColor(19326);
            Renderer.fillRect(0, 0, screenWidth, screenHeight);
            if (this.paused) {
               Renderer.drawTitle(0);
            } else if (0 != total) {
               // The bar is placed below the title, offset by the value drawTitle returns plus
               // BDME2.topOffset.
               barTop = BDME2.topOffset + Renderer.drawTitle(16);
               // Here the bar spans three quarters of the width: 176 pixels gives 176 - 44 = 132.
               barWidth = screenWidth - screenWidth / 4;
               Renderer.setColor(16777215);
               Renderer.drawRect(centerX - barWidth / 2 - 2, 4 + barTop, barWidth + 4, 14);
               Renderer.setColor(3377864);
               Renderer.fillRect(centerX - barWidth / 2, 6 + barTop, progress * barWidth / total, 11);
            }

            Renderer.end();
         }

         // Recorded for the skip test in the overlay branch.
         this.lastDrawnProgress = progress;
      }
   }

   /**
    * ORs extra into the base flags and splits the bits, bit 0 up to bit 20.
    */
   public int updateFlags(int extra) {
      int flags = super.getFlags() | extra;
      this.flagMagic = 0 != (flags & 131072);
      this.showFps = 0 != (flags & 262144);
      this.flagUp = 0 != (flags & 1);
      this.flagDown = 0 != (flags & 2);
      this.flagLeft = 0 != (flags & 4);
      this.flagRight = 0 != (flags & 8);
      this.flagFire = 0 != (flags & 16);
      this.flagPause = 0 != (flags & 32);
      this.flagSelect = 0 != (flags & 64);
      this.flagStart = 0 != (flags & 128);
      this.flagExit = 0 != (flags & 256);
      this.flagHelp = 0 != (flags & 512);
      this.flagOverlay = 0 != (flags & 1024);
      this.flagSound = 0 != (flags & 2048);
      this.flagMusic = 0 != (flags & 4096);
      this.flagScore = 0 != (flags & 8192);
      this.flagLevel = 0 != (flags & 16384);
      this.flagMenu = 0 != (flags & 32768);
      this.flagCheat = 0 != (flags & 65536);
      this.flagDebug = 0 != (flags & 1048576);
      return flags;
   }

   public void refreshFlags() {
      this.updateFlags(0);
   }

   /**
    * flagDebug is not part of this test, so bit 20 set on its own leaves the result false.
    */
   public boolean anyFlagSet() {
      return this.flagMenu | this.flagPause | this.flagSelect | this.flagStart | this.flagExit | this.flagHelp | this.flagOverlay | this.flagSound | this.flagMusic | this.flagScore | this.flagMagic | this.flagFire | this.showFps | this.flagLeft | this.flagUp | this.flagRight | this.flagDown | this.flagLevel | this.flagCheat;
   }

   /**
    * Shifts the history one place toward index 0, dropping the oldest key, and puts the new key at
    * the end. A key of 0 is ignored, so zeros appear in the history only from clearKeys or the
    * initial array.
    */
   public static void pushKey(int key) {
      if (0 != key) {
         for(int index = 0; index < recentKeys.length - 1; ++index) {
            recentKeys[index] = recentKeys[index + 1];
         }

         recentKeys[recentKeys.length - 1] = key;
      }
   }

   /**
    * Zeroing the history after a match means a sequence must be typed again in full before it
    * fires again.
    */
   private static void clearKeys() {
      for(int index = 0; index < recentKeys.length; ++index) {
         recentKeys[index] = 0;
      }

   }

   /**
    * Tests the sequences in the order fps, unlock, win, and at most one of them acts per call. The
    * win sequence is checked only while BDME2.mode is 2. A match clears the history through
    * matchKeySequence.
    */
   private boolean handleCheatKeys() {
      boolean matched = false;
      if (matchKeySequence(cheatFpsKeys, recentKeys)) {
         matched = true;
         BDME2.showFps = !BDME2.showFps;
         // Restarting the counter and the window keeps the first reading after the toggle from
         // counting frames drawn before it.
         this.frameCounter = 0;
         this.fpsWindowStart = System.currentTimeMillis();
         this.showMessage(new StringBuffer().append("FPS").append(BDME2.showFps ? " on" : " off").toString(), 1000);
      } else if (matchKeySequence(cheatUnlockKeys, recentKeys)) {
         matched = true;
         BDME2.allCavesUnlocked = true;
         BDME2.saveState();
         // The deadline is taken before the message and refreshLevels run. showMessage gets 0 and
         // so returns at once, and the loop then waits out whatever remains of the second.
         long until = System.currentTimeMillis() + 1000L;
         this.showMessage("All caves unlocked", 0);
         BDME2.refreshLevels();

         while(System.currentTimeMillis() < until) {
            BDME2.sleep(100L);
         }
      } else if (BDME2.mode == 2 && matchKeySequence(cheatWinKeys, recentKeys)) {
         matched = true;
         BDME2.caveWon = true;
         this.showMessage("Cave won", 1000);
      }

      return matched;
   }

   /**
    * Draws the message through Renderer, shows it with the base update, then blocks the calling
    * thread in 100 ms sleeps for duration milliseconds; a duration of 0 or less returns at once.
    */
   private void showMessage(String message, int duration) {
      Renderer.drawText(message, 2 + BDME2.topOffset / 2, 15976);
      super.update();
      if (duration > 0) {
         long until = System.currentTimeMillis() + duration;

         while(System.currentTimeMillis() < until) {
            BDME2.sleep(100L);
         }
      }

   }

   /**
    * Compares the two arrays element by element; only a full match clears recentKeys, as a side
    * effect.
    */
   private static boolean matchKeySequence(int[] expected, int[] actual) {
      if (expected.length != actual.length) {
         return false;
      } else {
         for(int index = 0; index < expected.length; ++index) {
            if (expected[index] != actual[index]) {
               return false;
            }
         }

         clearKeys();
         return true;
      }
   }

   /**
    * Runs one frame: it handles a pending refresh, blocks while paused or hidden, draws the fps
    * counter, and runs the base update only when no key sequence matched this frame.
    */
   public void update() {
      if (this.needsRefresh) {
         this.needsRefresh = false;
         if (1 == BDME2.mode) {
            MusicPlayer.instance().restart();
         }
      }

      if (this.paused) {
         // Waits in 100 ms steps until the screen is unpaused and shown, or until BDME2.active
         // goes false, in which case the frame is skipped.
         while(BDME2.active && (this.paused || !this.isShown())) {
            BDME2.sleep(100L);
         }

         if (!BDME2.active) {
            return;
         }
      }

      if (BDME2.showFps) {
         ++this.frameCounter;
         long now;
         long elapsed;
         if ((elapsed = (now = System.currentTimeMillis()) - this.fpsWindowStart) > 1000L) {
            // Frames times 1000, divided by the elapsed milliseconds: 27 frames in 1080 ms give
            // 27000 / 1080 = 25.
            this.fpsCount = (int)(1000 * this.frameCounter / elapsed);
            this.fpsWindowStart = now;
            this.frameCounter = 0;
         }

         // Three digits, centred horizontally and drawn above the bottom bar and bottom offset.
         Renderer.drawNumber(this.fpsCount, (screenWidth - Renderer.digitWidth(3)) / 2, screenHeight - bottomBarHeight - bottomOffset, 3);
      }

      if (!this.handleCheatKeys()) {
         super.update();
      }
   }

   static {
      // recentKeys starts as five zeros, which match none of the sequences because each sequence
      // holds only nonzero codes.
      packFiles = new String[]{"gfx.pack", "sfx.pack", "music.pack", "caves.pack"};
      resourceNames = null;
      cheatFpsKeys = new int[]{16384, 64, 32768, 32768, 512};
      cheatUnlockKeys = new int[]{16384, 64, 32768, 128, 32768};
      cheatWinKeys = new int[]{16384, 32, 8192, 2048, 64};
      recentKeys = new int[5];
   }
}
