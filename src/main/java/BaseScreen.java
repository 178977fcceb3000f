/*
 * A full-screen canvas that stores the screen size in BDME2 and, in paint, draws either the
 * owner's loading screen or Renderer's back buffer. Each key the game uses maps to one bit, found
 * by key code first and by game action after that. keyPressed sets the bit in both heldBits and
 * pressedBits and passes it to GameScreen.pushKey; keyReleased clears it from heldBits only.
 * getFlags merges the two sets and clears pressedBits, and it is synchronized on the screen
 * together with the key events.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas under GameScreen: shows the loading screen or the frame in Renderer's
 * back buffer, and turns the keys the game uses into input bits.
 */
public abstract class BaseScreen extends Canvas {

   // Digits, * and # and the soft keys by key code, checked before the game actions
   private static final int[] keyCodes = new int[]{KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_STAR, KEY_POUND, -6, -7};
   /**
    * keyBits[i] is the bit for keyCodes[i]; the tests treat -6 as the left soft key and -7, which
    * gives 256, as the right one.
    */
   private static final int[] keyBits = new int[]{32, 64, 128, 512, 2048, 8192, 16384, 32768, 256};
   private static final int[] actions = new int[]{UP, DOWN, LEFT, RIGHT, FIRE};
   /**
    * actionBits[i] is the bit for actions[i].
    */
   private static final int[] actionBits = new int[]{1, 2, 4, 8, 16};

   public GameScreen owner;
   public ScreenHandler screenHandler;
   // Bits of the keys held now, and of those pressed since the last getFlags
   private int heldBits;
   private int pressedBits;

   public BaseScreen() {
      super();
      // Full-screen mode is set before the size is read, so width and height cover the whole
      // display.
      this.setFullScreenMode(true);
      BDME2.width = this.getWidth();
      BDME2.height = this.getHeight();
   }

   /**
    * Draws the loading screen until a screen handler exists, then the back buffer's frame.
    */
   public void paint(Graphics g) {
      // The game thread installs a handler only after loading ends, so null means loading is still
      // under way.
      if (null == this.screenHandler) {
         this.owner.drawFrame(g);
      } else {
         // Handlers draw into the back buffer during their update; here the buffer is only copied
         // onto g.
         Renderer.begin(g);
         Renderer.end();
      }
   }

   public void invalidate() {
      this.repaint();
   }

   /**
    * Presents the frame now.
    */
   public void update() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * The bits held, plus once each bit pressed since the last call, so a quick tap is not lost.
    */
   public synchronized int getFlags() {
      // A key pressed and released between two calls is no longer held, but its bit is still in
      // pressedBits; a tap of * gives 8192 once and then 0.
      int flags = this.heldBits | this.pressedBits;
      this.pressedBits = 0;
      return flags;
   }

   /**
    * The input bit of a key, or 0 for a key the game does not use.
    */
   private int keyBit(int keyCode) {
      // Key codes are matched first, so digits and soft keys keep their own bits even where the
      // device also maps them to a game action.
      for(int index = 0; index < keyCodes.length; ++index) {
         if (keyCodes[index] == keyCode) {
            return keyBits[index];
         }
      }

      // getGameAction throws IllegalArgumentException for a code that is not a valid key; such a
      // code counts as an unused key.
      try {
         int action = this.getGameAction(keyCode);
         for(int index = 0; index < actions.length; ++index) {
            if (actions[index] == action) {
               return actionBits[index];
            }
         }
      } catch (Exception e) {
      }

      return 0;
   }

   protected void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized(this) {
         this.heldBits |= bit;
         this.pressedBits |= bit;
      }

      // pushKey receives every press, with bit 0 for a key the game does not use.
      GameScreen.pushKey(bit);
   }

   protected synchronized void keyReleased(int keyCode) {
      // Only the held bit is cleared; a press that getFlags has not yet read stays in pressedBits.
      this.heldBits &= ~this.keyBit(keyCode);
   }
}
