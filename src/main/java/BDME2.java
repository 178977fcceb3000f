/*
 * Starts the game and holds the state that the screens, the handlers and the tests share in public
 * static fields. The first startApp builds the GameScreen and starts a game thread, and later
 * calls only resume the screen. The thread loads the saved state, the logo and the texts, then
 * installs the title screen. It then loops until active is cleared by exit or destroyApp: with
 * lock and paintLock held it refreshes the input flags and updates the handler, then, outside both
 * locks, it updates the screen and sleeps 50 ms. loadState and saveState keep the language, the
 * unlock switch and the open-cave count in record 1 of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game screen and its thread, holds the game's shared state and device
 * switches, and stores the saved state in a record store.
 */
public final class BDME2 extends MIDlet implements Runnable {

   private static final String STORE_NAME = "BDME2";

   /**
    * Set by the BaseScreen constructor after it switches to full-screen mode.
    */
   public static int width;
   public static int height;
   public static boolean active;
   /**
    * Held by the game thread around each frame's flag refresh and handler update, and by startApp
    * and pauseApp, so a pause or resume never falls inside a frame; tests take it to act between
    * frames.
    */
   public static final Object lock = new Object();
   /**
    * Taken inside lock for the handler update; RendererTest takes both locks to swap the handler
    * out safely while it draws.
    */
   public static final Object paintLock = new Object();
   public static String language = "EN";
   public static int loadProgress;
   public static int loadTotal;
   public static boolean replaceSymbols = false;
   /**
    * When set, text 2 names the left soft key instead of the right.
    */
   public static boolean swapSoftKeys = false;
   /**
    * Chooses the loading screen's style; false draws the plain bar under the title through
    * Renderer.
    */
   public static boolean overlayEnabled = true;
   public static int topOffset = 0;
   public static Font font;
   public static Image logo;
   public static boolean showFps;
   public static boolean allCavesUnlocked;
   /**
    * 1 while the title screen is active; the win sequence counts only in mode 2.
    */
   public static int mode;
   public static boolean caveWon;
   public static GameScreen screen;

   public void startApp() {
      // The platform may call startApp again after pauseApp, so only the first call creates the
      // screen and the thread.
      if (null == screen) {
         font = Font.getDefaultFont();
         screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(screen);
         // Set before the thread starts, or the while loop in run would end at once.
         active = true;
         new Thread(this).start();
      } else {
         // Resumed under lock so it never runs between a frame's flag refresh and handler update.
         synchronized(lock) {
            screen.resume();
         }
      }
   }

   public void pauseApp() {
      synchronized(lock) {
         screen.setPaused(true);
      }
   }

   public void destroyApp(boolean unconditional) {
      // Ends the game loop after its current frame; nothing is saved here.
      active = false;
   }

   public static void exit() {
      active = false;
      GameScreen.midlet.notifyDestroyed();
   }

   /**
    * The game thread: reads the saved state, loads the logo and the texts, installs the title
    * screen, then runs one frame about every 50 ms while active.
    */
   public void run() {
      // Read before the title screen activates, because refreshLevels sets the cave count that the
      // title screen draws.
      loadState();
      try {
         // Resource 0,0 is the logo; if it is missing or cannot be decoded, logo stays null and
         // loading goes on.
         byte[] data = screen.loadResource(0, 0);
         logo = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
      }

      screen.loadLanguages(true);
      // activated before it is installed, so an installed handler is a running one
      ScreenHandler title = new TitleScreen();
      title.activate();
      screen.screenHandler = title;

      // The locked section keeps pauseApp and startApp waiting until the frame ends; the screen
      // update and sleep run outside it, so they do not hold off pause and resume.
      while(active) {
         synchronized(lock) {
            synchronized(paintLock) {
               screen.refreshFlags();
               screen.screenHandler.update();
            }
         }

         screen.update();
         // The sleep adds to each frame's own time, so there are at most 20 frames a second (1000
         // / 50).
         sleep(50L);
      }
   }

   /**
    * Advances the progress by one, never past loadTotal, and draws the loading screen at once.
    */
   public static void updateLoading() {
      if (loadProgress < loadTotal) {
         ++loadProgress;
      }

      // serviceRepaints waits for the paint, so each step shows even though loading keeps the game
      // thread busy.
      screen.repaint();
      screen.serviceRepaints();
   }

   /**
    * Replaces every occurrence of from with to.
    */
   public static String replace(String text, String from, String to) {
      // Matches never overlap, because the search resumes after each match: replace("a-b-c", "-",
      // "+") finds 1 and then 3 and gives "a+b+c", and replace("aaa", "aa", "b") gives "ba".
      StringBuffer result = new StringBuffer();
      int start = 0;

      int found;
      while(-1 != (found = text.indexOf(from, start))) {
         result.append(text.substring(start, found)).append(to);
         start = found + from.length();
      }

      return result.append(text.substring(start)).toString();
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Reads the language, the unlock switch and the open caves; with nothing stored, "EN" and one
    * open cave.
    */
   public static void loadState() {
      // Defaults come first, so a missing or empty store leaves a fresh state, and a failed read
      // keeps only the fields read before it.
      language = "EN";
      allCavesUnlocked = false;
      GameScreen.unlockedCaves = 1;
      try {
         // true creates the store if it does not exist.
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         if (store.getNumRecords() > 0) {
            // Only record 1 is read; saveState adds it on the first save and overwrites it after
            // that.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            language = in.readUTF();
            allCavesUnlocked = in.readBoolean();
            GameScreen.unlockedCaves = in.readInt();
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      // A stored unlock switch overrides the stored cave count.
      refreshLevels();
   }

   public static void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The order of fields must match the reads in loadState: the language as UTF, the switch
         // as a boolean, the count as an int.
         out.writeUTF(language);
         out.writeBoolean(allCavesUnlocked);
         out.writeInt(GameScreen.unlockedCaves);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         // The first save adds record 1 and later saves overwrite it, so the store never holds
         // more than one record.
         if (0 == store.getNumRecords()) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Opens every cave once allCavesUnlocked is set; otherwise the stored count stays.
    */
   public static void refreshLevels() {
      if (allCavesUnlocked) {
         // The count becomes the length of resourceNames[3], which SavedStateTest expects to be
         // 31.
         GameScreen.unlockedCaves = GameScreen.resourceNames[3].length;
      }
   }
}
