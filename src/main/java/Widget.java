/*
 * Base class for panels drawn over the game canvas. Subclasses override update, paint and
 * onAction, while the helpers here draw confirm, cancel and close labels along the bottom edge.
 * Each widget spawns a kind-12 unit as its owner, and the frame flags of that unit's current
 * animation supply the width and height used to place labels.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {
   public GameCanvas canvas;
   public short x;
   public short y;
   public short width;
   public short height;
   public short index;
   public short scrollOffset;
   public boolean visible = true;
   public Unit owner;

   /**
    * title is neither stored nor used here.
    */
   public Widget(GameCanvas canvas, String title, int x, int y, int width, int height) {
      this.x = (short)x;
      this.y = (short)y;
      this.width = (short)width;
      this.height = (short)height;
      this.canvas = canvas;
      this.ensureCharacter();
   }

   /**
    * owner is still null when the constructor calls this, so each widget builds its own unit.
    */
   private void ensureCharacter() {
      GameCanvas.loadAnimation(12);
      if(this.owner == null) {
         this.owner = new Unit();
         this.owner.spawn((short)0, (byte)12, 0, 0);
      }

   }

   public final int getSlotWidth() {
      // Reads slot 1 of the owner's frame flags, masked to 0-255; getSlotHeight reads slot 2 the
      // same way.
      return this.owner.spriteData.frameFlags[1 + this.owner.getAnim() * 5] & 255;
   }

   public final int getSlotHeight() {
      return this.owner.spriteData.frameFlags[2 + this.owner.getAnim() * 5] & 255;
   }

   public final void drawConfirm(Graphics graphics) {
      this.drawConfirmLabel(graphics, this.y + this.getSlotHeight() - GameCanvas.fontHeight - 3);
   }

   public final void drawCancel(Graphics graphics) {
      this.drawCancelLabel(graphics, this.y + this.getSlotHeight() - GameCanvas.fontHeight - 3);
   }

   public final void drawClose(Graphics graphics) {
      this.drawCloseLabel(graphics, this.y + this.getSlotHeight() - GameCanvas.fontHeight - 3);
   }

   public final void drawCheckHint(Graphics graphics) {
      graphics.setColor(7021830);
      // Shifting right by one halves the spare width to centre the text: a width of 200 and text
      // 100 wide put it at x + 50.
      GameCanvas.drawText(graphics, "phím * kiểm tra", this.x + (this.getSlotWidth() - GameCanvas.measureText("phím * kiểm tra") >> 1), this.y + this.getSlotHeight() - GameCanvas.fontHeight - 2, 20);
   }

   public final void drawConfirmLabel(Graphics graphics, int labelY) {
      int color = graphics.getColor();
      // Saves the caller's colour, draws in white, and then restores it, so the label leaves no
      // colour change behind.
      graphics.setColor(16777215);
      GameCanvas.drawText(graphics, "xác định", this.x + 4, labelY, 0);
      graphics.setColor(color);
   }

   public final void drawCancelLabel(Graphics graphics, int labelY) {
      int color = graphics.getColor();
      graphics.setColor(16777215);
      GameCanvas.drawText(graphics, "hủy bỏ ", this.x + this.getSlotWidth() - 3 - GameCanvas.wideCharWidth * 2, labelY, 0);
      graphics.setColor(color);
   }

   public final void drawCloseLabel(Graphics graphics, int labelY) {
      int color = graphics.getColor();
      graphics.setColor(16777215);
      GameCanvas.drawText(graphics, "tắt ", this.x + this.getSlotWidth() - 3 - GameCanvas.wideCharWidth * 2, labelY, 0);
      graphics.setColor(color);
   }

   public void update() {
   }

   public void paint(Graphics graphics) {
   }

   public final void paintWithClip(Graphics graphics) {
      if(this.visible) {
         this.paint(graphics);
      }

      // The clip returns to the full 240x320 screen even when the widget is hidden.
      graphics.setClip(0, 0, 240, 320);
   }

   public void onAction(String first, String second, short value) {
   }

   public final void close() {
      this.canvas.removeWidget(this);
      // The widget now on top is shown again; when none is left, focus returns to the canvas.
      if(this.canvas.widgetCount > 0) {
         this.canvas.widgets[this.canvas.widgetCount - 1].visible = true;
      } else {
         this.canvas.focused = true;
      }

      GameCanvas.resetKeyState();
   }
}
