import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas. Its loop runs on its own thread while XConnection.gameCanvas is this canvas:
 * it advances the stage sprites and the topmost panel, then repaints, about every 50 ms.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * Animation sets by kind, loaded once from /sprite<kind>.bin; their images go to iconImages
    * from /icon<n>.png.
    */
   public static SpriteData[] animations = new SpriteData[32];
   public static Image[] iconImages = new Image[64];
   public static Vector stage = new Vector();
   public static int keyState;
   public static int difficulty;
   public static String playerName = "";
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int fontHeight = font.getHeight();
   public static int wideCharWidth = font.charWidth('中');
   public static Player music;
   public XConnection midlet;
   public Thread thread;
   /**
    * Open panels, bottom first. The canvas has focus while none is open.
    */
   public Widget[] widgets = new Widget[8];
   public int widgetCount;
   public boolean focused = true;

   public GameCanvas(XConnection midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      // Set here too, so the loop does not see the field before XConnection assigns it.
      XConnection.gameCanvas = this;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void run() {
      while(XConnection.gameCanvas == this) {
         synchronized(stage) {
            for(int i = stage.size() - 1; i >= 0; --i) {
               Unit sprite = (Unit)stage.elementAt(i);
               if(sprite.spriteData.advance(sprite.animState, sprite.loop) && !sprite.loop) {
                  stage.removeElementAt(i);
               }
            }
         }

         if(this.widgetCount > 0) {
            this.widgets[this.widgetCount - 1].update();
         }

         this.repaint();

         try {
            Thread.sleep(50L);
         } catch(InterruptedException e) {
         }
      }

   }

   public void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      synchronized(stage) {
         for(int i = 0; i < stage.size(); ++i) {
            Unit sprite = (Unit)stage.elementAt(i);
            sprite.spriteData.draw(graphics, sprite, sprite.x, sprite.y, sprite.animState[0], sprite.flip, false);
         }
      }

      for(int i = 0; i < this.widgetCount; ++i) {
         this.widgets[i].paintWithClip(graphics);
      }

   }

   /**
    * Hides the current top panel, or takes focus from the canvas when there is none.
    */
   public final void addWidget(Widget widget) {
      if(this.widgetCount > 0) {
         this.widgets[this.widgetCount - 1].visible = false;
      } else {
         this.focused = false;
      }

      this.widgets[this.widgetCount++] = widget;
   }

   public final void removeWidget(Widget widget) {
      for(int i = 0; i < this.widgetCount; ++i) {
         if(this.widgets[i] == widget) {
            System.arraycopy(this.widgets, i + 1, this.widgets, i, this.widgetCount - i - 1);
            this.widgets[--this.widgetCount] = null;
            return;
         }
      }

   }

   protected void keyPressed(int keyCode) {
      keyState = keyCode;
   }

   public static void resetKeyState() {
      keyState = 0;
   }

   public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setFont(font);
      graphics.drawString(text, x, y, anchor);
   }

   public static int measureText(String text) {
      return font.stringWidth(text);
   }

   public static void loadAnimation(int kind) {
      if(animations[kind] != null) {
         return;
      }

      try {
         SpriteData data = new SpriteData();
         DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/sprite" + kind + ".bin"));
         data.load(in);
         in.close();

         for(int i = 0; i < data.indexTable.length; ++i) {
            int image = data.indexTable[i];
            if(iconImages[image] == null) {
               iconImages[image] = Image.createImage("/icon" + image + ".png");
            }
         }

         animations[kind] = data;
      } catch(Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Spawns a unit of animation set kind at the owner's position, playing animation anim, on
    * the stage. A sprite that does not loop leaves the stage once its animation finishes.
    */
   public static Unit createSprite(int kind, int anim, boolean loop, Unit owner, Unit target) {
      loadAnimation(kind);
      Unit sprite = new Unit();
      sprite.spawn((short)0, (byte)kind, owner.x, owner.y);
      sprite.setMode((byte)anim);
      sprite.loop = loop;
      stage.addElement(sprite);
      return sprite;
   }

   public static void resetStage() {
      stage.removeAllElements();
   }

   /**
    * Plays the music from the start. A host without audio leaves the game silent.
    */
   public static void restartMusic() {
      try {
         if(music == null) {
            music = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/music.mid"), "audio/midi");
            music.setLoopCount(-1);
         }

         music.stop();
         music.setMediaTime(0L);
         music.start();
      } catch(Exception e) {
      }

   }

   public static void resumeMusic() {
      try {
         if(music != null) {
            music.start();
         }
      } catch(Exception e) {
      }

   }

   protected void hideNotify() {
      try {
         if(music != null) {
            music.stop();
         }
      } catch(Exception e) {
      }

   }
}
