/*
 * Holds one off-screen Image, the size of GameScreen's screen, as the back buffer, together with
 * its Graphics; every draw call goes into the buffer. init must run before any draw call, because
 * until then the buffer and its Graphics are null. A paint passes the canvas Graphics to begin and
 * then calls end, which copies the whole buffer at 0,0. The title image is loaded once in init,
 * and drawTitle skips it if loading failed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The back buffer that the game draws into, and the calls that draw there. end() copies it onto
 * the Graphics of the frame that begin() started.
 */
public final class Renderer {

   private static Image buffer;
   private static Graphics graphics;
   /**
    * The Graphics of the paint in progress, used only between begin and end.
    */
   private static Graphics target;
   private static Image title;

   /**
    * Creates the back buffer at GameScreen's screen size and loads the title image.
    */
   public static void init() {
      buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
      graphics = buffer.getGraphics();
      try {
         // A path starting with "/" is looked up from the root of the application's resources; if
         // loading fails, title stays null.
         title = Image.createImage(new StringBuffer().append("/").append(GameScreen.resourceNames[0][5]).toString());
      } catch (Exception e) {
      }
   }

   public static void begin(Graphics g) {
      target = g;
   }

   public static void end() {
      // TOP | LEFT puts the buffer's top-left corner at 0,0, so a buffer of the screen's size
      // covers the screen.
      target.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public static void setColor(int rgb) {
      graphics.setColor(rgb);
   }

   public static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   public static void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   /**
    * Draws the title centred, its top at y, and returns the y just below it.
    */
   public static int drawTitle(int y) {
      if (null == title) {
         // Without the image, the text meant to go below it starts at y itself.
         return y;
      }

      graphics.drawImage(title, GameScreen.centerX, y, Graphics.TOP | Graphics.HCENTER);
      // A 40-high title drawn at 16 returns 56.
      return y + title.getHeight();
   }

   /**
    * Draws the text centred, its top at y.
    */
   public static void drawText(String text, int y, int color) {
      graphics.setFont(BDME2.font);
      graphics.setColor(color);
      // HCENTER centres the text on centerX, whatever its width.
      graphics.drawString(text, GameScreen.centerX, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws the value in white as zero-padded digits, its left edge at x and its bottom at y.
    */
   public static void drawNumber(int value, int x, int y, int digits) {
      StringBuffer text = new StringBuffer().append(value);
      // Padding only ever adds digits: 7 with 2 digits gives "07", and 123 with 2 digits is drawn
      // in full.
      while(text.length() < digits) {
         text.insert(0, '0');
      }

      graphics.setFont(BDME2.font);
      graphics.setColor(16777215);
      graphics.drawString(text.toString(), x, y, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * The width that drawNumber takes for the given number of digits.
    */
   public static int digitWidth(int digits) {
      // Assumes every digit is as wide as '0'; with a 6-pixel '0', 2 digits take 12.
      return digits * BDME2.font.charWidth('0');
   }
}
