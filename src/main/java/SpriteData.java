/*
 * Loads a binary sprite description from a stream and draws its frames with MIDP Graphics. load
 * reads a header of value sizes and counts, then image pieces, per-frame draw commands with
 * optional inline shapes, and per-animation step lists, all into parallel arrays. draw walks one
 * frame's commands, culls them against a 240x320 screen, and either paints a primitive shape or
 * blits a region of an icon image with mirroring and rotation. advance steps a caller-owned int[4]
 * state through an animation, and the anchor getters return per-frame values mirrored for flipped
 * drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteData {
   /**
    * Five shorts per image piece: a tile index into the unit's tileIds, then source x, y, width
    * and height within the icon image.
    */
   private short[] itemData;
   /**
    * Four shorts per command: flag bits, a piece id (negative for a shape), then two offsets. For
    * shapes, draw reads the first offset as the shape index and the second as the x offset.
    */
   private short[][] frameCommands;
   /**
    * Per animation, one (id, duration) pair for each step; getPieceId reads the id and advance
    * reads the duration.
    */
   private short[][] pieceData;
   /**
    * Four values per frame, left as zero when the frame's flag byte omits them; getAnchorA treats
    * indexes 0 and 2 as a pair that swaps on flip.
    */
   private short[][] anchorsA;
   private short[][] anchorsB;
   /**
    * Five shorts per inline shape, as in the other shape arrays: y offset, width, height, and a
    * 32-bit colour word split into high and low halves.
    */
   private short[][] rectShapes;
   private short[][] roundRectShapes;
   private short[][] lineShapes;
   private short[][] arcShapes;
   public byte[] stepCounts;
   /**
    * Five bytes per animation. Slot 0 is the high nibble of the flag byte; slots 1-4 are read only
    * when the low nibble is non-zero and stay 0 otherwise.
    */
   public byte[] frameFlags;
   public int fileVersion;
   public int[] indexTable;

   /**
    * Reads in one fixed order with no markers, so every field must appear exactly as this sequence
    * consumes it. A stream that ends early makes DataInputStream throw EOFException.
    */
   public final void load(DataInputStream in) throws Exception {
      this.fileVersion = in.readInt();
      // Size codes for later fields (0 byte, 1 short, any other value an int) are unsigned bytes,
      // while counts are unsigned shorts, so no count exceeds 65535.
      int itemSize = readValue(in, 0, true);
      int itemCount = readValue(in, 1, true);
      int anchorSize = readValue(in, 0, true);
      int frameCount = readValue(in, 1, true);
      int commandSize = readValue(in, 0, true);
      int pieceSize = readValue(in, 0, true);
      int animCount = readValue(in, 1, true);
      int flagSize = readValue(in, 0, true);
      int indexCount = readValue(in, 0, true);
      int rectCount = readValue(in, 1, true);
      int roundRectCount = readValue(in, 1, true);
      int lineCount = readValue(in, 1, true);
      int arcCount = readValue(in, 1, true);
      int rectIndex = 0;
      int roundRectIndex = 0;
      int lineIndex = 0;
      int arcIndex = 0;

      this.rectShapes = new short[rectCount][];
      this.roundRectShapes = new short[roundRectCount][];
      this.lineShapes = new short[lineCount][];
      this.arcShapes = new short[arcCount][];
      this.indexTable = new int[indexCount];

      int i;
      for(i = 0; i < indexCount; ++i) {
         this.indexTable[i] = in.readUnsignedShort();
      }

      this.itemData = new short[itemCount * 5];

      for(i = 0; i < 5 * itemCount; ++i) {
         this.itemData[i] = (short)readValue(in, itemSize, true);
      }

      this.frameCommands = new short[frameCount][];
      this.anchorsA = new short[frameCount][];
      this.anchorsB = new short[frameCount][];

      int index;
      for(index = 0; index < frameCount; ++index) {
         // The bits above the low nibble gate the four A anchors, and the low nibble gates the
         // four B anchors.
         int anchorFlags = readValue(in, 0, false);
         this.anchorsA[index] = new short[4];
         this.anchorsB[index] = new short[4];
         if((anchorFlags >> 4 & 255) > 0) {
            for(int k = 0; k < 4; ++k) {
               this.anchorsA[index][k] = (short)readValue(in, anchorSize, false);
            }
         }

         if((anchorFlags & 15) > 0) {
            for(int k = 0; k < 4; ++k) {
               this.anchorsB[index][k] = (short)readValue(in, anchorSize, false);
            }
         }

         int commandCount = readValue(in, 1, true);
         this.frameCommands[index] = new short[commandCount * 4];

         for(int cmd = 0; cmd < commandCount; ++cmd) {
            // Piece ids are read unsigned and then cast to short, so with 16-bit ids 0xFFFF
            // becomes -1 and marks a rectangle. With byte-sized ids the largest value is 255, so
            // no marker can occur.
            this.frameCommands[index][cmd * 4] = (short)readValue(in, 0, true);
            this.frameCommands[index][cmd * 4 + 1] = (short)readValue(in, commandSize, true);
            this.frameCommands[index][cmd * 4 + 2] = (short)readValue(in, commandSize, false);
            this.frameCommands[index][cmd * 4 + 3] = (short)readValue(in, commandSize, false);
            // negative piece ids mark primitive shapes that carry their own data
            if(this.frameCommands[index][cmd * 4 + 1] == -1) {
               // Shapes are stored in the order they appear across all frames; more shapes than
               // the header count overruns the array and throws.
               this.rectShapes[rectIndex] = new short[5];
               this.rectShapes[rectIndex][0] = (short)readValue(in, commandSize, false);
               this.rectShapes[rectIndex][1] = (short)readValue(in, commandSize, false);
               this.rectShapes[rectIndex][2] = (short)readValue(in, commandSize, false);
               this.rectShapes[rectIndex][3] = (short)readValue(in, commandSize, false);
               this.rectShapes[rectIndex][4] = (short)readValue(in, commandSize, false);
               ++rectIndex;
            } else if(this.frameCommands[index][cmd * 4 + 1] == -2) {
               this.roundRectShapes[roundRectIndex] = new short[5];
               this.roundRectShapes[roundRectIndex][0] = (short)readValue(in, commandSize, false);
               this.roundRectShapes[roundRectIndex][1] = (short)readValue(in, commandSize, false);
               this.roundRectShapes[roundRectIndex][2] = (short)readValue(in, commandSize, false);
               this.roundRectShapes[roundRectIndex][3] = (short)readValue(in, commandSize, false);
               this.roundRectShapes[roundRectIndex][4] = (short)readValue(in, commandSize, false);
               ++roundRectIndex;
            } else if(this.frameCommands[index][cmd * 4 + 1] == -3) {
               this.lineShapes[lineIndex] = new short[5];
               this.lineShapes[lineIndex][0] = (short)readValue(in, commandSize, false);
               this.lineShapes[lineIndex][1] = (short)readValue(in, commandSize, false);
               this.lineShapes[lineIndex][2] = (short)readValue(in, commandSize, false);
               this.lineShapes[lineIndex][3] = (short)readValue(in, commandSize, false);
               this.lineShapes[lineIndex][4] = (short)readValue(in, commandSize, false);
               ++lineIndex;
            } else if(this.frameCommands[index][cmd * 4 + 1] == -4) {
               this.arcShapes[arcIndex] = new short[5];
               this.arcShapes[arcIndex][0] = (short)readValue(in, commandSize, false);
               this.arcShapes[arcIndex][1] = (short)readValue(in, commandSize, false);
               this.arcShapes[arcIndex][2] = (short)readValue(in, commandSize, false);
               this.arcShapes[arcIndex][3] = (short)readValue(in, commandSize, false);
               this.arcShapes[arcIndex][4] = (short)readValue(in, commandSize, false);
               ++arcIndex;
            }
         }
      }

      this.pieceData = new short[animCount][];
      this.stepCounts = new byte[animCount];
      this.frameFlags = new byte[animCount * 5];

      for(index = 0; index < animCount; ++index) {
         // Read as a signed short but kept in stepCounts as a byte, so it must stay within 127 for
         // stepCounts to agree with the length of pieceData.
         int stepCount = readValue(in, 1, false);
         this.stepCounts[index] = (byte)stepCount;
         this.pieceData[index] = new short[stepCount * 2];

         for(int step = 0; step < stepCount; ++step) {
            this.pieceData[index][step * 2] = (short)readValue(in, pieceSize, false);
            this.pieceData[index][step * 2 + 1] = (short)readValue(in, 0, false);
         }

         int flags = readValue(in, 0, false);
         // For example, a flag byte of 0x31 stores 3 in slot 0, and because its low nibble is 1,
         // four more values of flagSize width are read.
         this.frameFlags[index * 5 + 0] = (byte)((flags & 240) >> 4);
         if((flags & 15) != 0) {
            for(int k = 1; k < 5; ++k) {
               this.frameFlags[index * 5 + k] = (byte)readValue(in, flagSize, false);
            }
         }
      }

   }

   // size 0 reads a byte, 1 a short, anything else an int
   private static int readValue(DataInputStream in, int size, boolean unsigned) throws IOException {
      // The unsigned flag matters only for byte and short reads; int reads are always signed.
      return size == 0?(unsigned?in.readUnsignedByte():in.readByte()):(size == 1?(unsigned?in.readUnsignedShort():in.readShort()):in.readInt());
   }

   /**
    * Only the low 8 bits survive, so an id of 300 comes back as 44.
    */
   public final int getPieceId(int anim, int step) {
      return this.pieceData[anim][step << 1] & 255;
   }

   /**
    * state holds [0] the current id, [1] the animation, [2] the step and [3] the ticks spent in
    * that step. The caller keeps the array, and a true result means the animation has reached its
    * end.
    */
   public final boolean advance(int[] state, boolean loop) {
      boolean finished = false;
      byte steps = this.stepCounts[state[1]];
      // Because the tick is counted first, a step with a duration of 3 moves on during the third
      // call after it began.
      ++state[3];
      short duration = this.pieceData[state[1]][(state[2] << 1) + 1];
      // Two early signals. On the next-to-last step, a last step lasting 1 tick marks this call as
      // finished. On the last step, the tick before its end returns true without advancing.
      if(state[2] == steps - 2 && this.pieceData[state[1]][(state[2] + 1 << 1) + 1] == 1) {
         finished = true;
      } else if(state[2] == steps - 1 && state[3] == duration - 1) {
         return true;
      }

      if(state[3] < duration) {
         return false;
      }

      ++state[2];
      // Past the last step, a looping animation wraps to step 0 and a non-looping one stays on the
      // last step; both count as finished.
      if(state[2] > steps - 1) {
         if(loop) {
            state[2] = 0;
         } else {
            --state[2];
         }

         finished = true;
      }

      state[0] = this.getPieceId(state[1], state[2]);
      state[3] = 0;
      return finished;
   }

   public final void draw(Graphics graphics, Unit unit, int x, int y, int frame, boolean flipX, boolean flipY) {
      short[] commands = this.frameCommands[frame];
      int counter = 0;
      short[] tiles = unit.tileIds;
      GameCanvas.loadAnimation(unit.kind);

      for(int pos = 0; pos < commands.length; pos += 4) {
         short piece = commands[pos + 1];
         int itemOffset = piece * 5;
         if(piece == -1) {
            short shape = commands[pos + 2];
            short offsetX = commands[pos + 3];
            short offsetY = this.rectShapes[shape][0];
            short width = this.rectShapes[shape][1];
            short height = this.rectShapes[shape][2];
            // A flip mirrors the shape about x: with an x offset of 10 and a width of 20 from x =
            // 100, it draws from 70 instead of 110.
            int drawX = flipX?x - offsetX - width:x + offsetX;
            int drawY = flipY?y - offsetY - height:y + offsetY;
            if(drawX + width > 0 && drawX < 240 && drawY + height > 0 && drawY < 320) {
               // The two halves rebuild a 32-bit word. Its low bit chooses fill over outline, and
               // its upper bits shifted right by 4 give the RGB colour, so 0x0FFF and 0x0001 give
               // a filled 0xFFF000.
               int color = this.rectShapes[shape][3] << 16 | this.rectShapes[shape][4] & 0xFFFF;
               graphics.setColor(color >> 4);
               if((color & 1) != 0) {
                  graphics.fillRect(drawX, drawY, width, height);
               } else {
                  graphics.drawRect(drawX, drawY, width, height);
               }
            }
         } else if(piece == -2) {
            short shape = commands[pos + 2];
            short offsetX = commands[pos + 3];
            short offsetY = this.roundRectShapes[shape][0];
            short width = this.roundRectShapes[shape][1];
            short height = this.roundRectShapes[shape][2];
            int drawX = flipX?x - offsetX - width:x + offsetX;
            int drawY = flipY?y - offsetY - height:y + offsetY;
            if(drawX + width > 0 && drawX < 240 && drawY + height > 0 && drawY < 320) {
               int color = this.roundRectShapes[shape][3] << 16 | this.roundRectShapes[shape][4] & 0xFFFF;
               graphics.setColor(color >> 4);
               if((color & 1) != 0) {
                  graphics.fillRoundRect(drawX, drawY, width, height, 10, 10);
               } else {
                  graphics.drawRoundRect(drawX, drawY, width, height, 10, 10);
               }
            }
         } else if(piece == -3) {
            short shape = commands[pos + 2];
            short offsetX = commands[pos + 3];
            short offsetY = this.lineShapes[shape][0];
            short width = this.lineShapes[shape][1];
            short height = this.lineShapes[shape][2];
            int drawX = flipX?x - offsetX - width:x + offsetX;
            int drawY = flipY?y - offsetY - height:y + offsetY;
            if(drawX + width > 0 && drawX < 240 && drawY + height > 0 && drawY < 320) {
               int color = this.lineShapes[shape][3] << 16 | this.lineShapes[shape][4] & 0xFFFF;
               graphics.setColor(color >> 4);
               if((color & 1) != 0) {
                  graphics.drawLine(drawX, drawY, drawX + width, drawY + height);
               } else {
                  graphics.drawLine(drawX, drawY, drawX + width, drawY + height);
               }
            }
         } else if(piece == -4) {
            short shape = commands[pos + 2];
            short offsetX = commands[pos + 3];
            short offsetY = this.arcShapes[shape][0];
            short width = this.arcShapes[shape][1];
            short height = this.arcShapes[shape][2];
            int drawX = flipX?x - offsetX - width:x + offsetX;
            int drawY = flipY?y - offsetY - height:y + offsetY;
            if(Unit.rectOverlap(drawX, drawY, width, height, 0, 0, 240, 320)) {
               int color = this.arcShapes[shape][3] << 16 | this.arcShapes[shape][4] & 0xFFFF;
               graphics.setColor(color >> 4);
               if((color & 1) != 0) {
                  graphics.fillArc(drawX, drawY, width, height, 0, 360);
               } else {
                  graphics.drawArc(drawX, drawY, width, height, 0, 360);
               }
            }
         } else {
            // Flag bit 1 mirrors horizontally, bit 2 vertically, and bit 4 rotates. The two mirror
            // bits are XORed with the whole-frame flips, so a mirrored piece in a flipped frame
            // comes out unmirrored.
            int flags = commands[pos] & 255;
            short tile = this.itemData[itemOffset];
            short srcX = this.itemData[itemOffset + 1];
            short srcY = this.itemData[itemOffset + 2];
            short srcWidth = this.itemData[itemOffset + 3];
            short srcHeight = this.itemData[itemOffset + 4];
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            boolean rotate = (flags & 4) != 0;
            int drawX = flipX?x - commands[pos + 2]:x + commands[pos + 2];
            int drawY = flipY?y - commands[pos + 3]:y + commands[pos + 3];
            short width;
            short height;
            // A rotated piece spans the source height across and the source width down, so culling
            // and offsets use the swapped size.
            if(rotate) {
               width = srcHeight;
               height = srcWidth;
            } else {
               width = srcWidth;
               height = srcHeight;
            }

            // The anchor moves left by the drawn width when exactly one of mirroring and rotation
            // applies, and up by the height when the piece is mirrored vertically.
            drawX -= mirrorX ^ rotate?width:0;
            drawY -= mirrorY?height:0;
            if(drawX + width > 0 && drawX < 240 && drawY + height > 0 && drawY < 320) {
               short image = tiles[tile];
               int transform;
               int extra;
               // The sum is a MIDP Sprite transform. Unrotated gives 0, 2 (mirror), 1 (mirror with
               // rotate 180) or 3 (rotate 180); rotated gives 5 (rotate 90), 4 (mirror with rotate
               // 270), 7 (mirror with rotate 90) or 6 (rotate 270).
               if(rotate) {
                  transform = mirrorX?0:1;
                  extra = mirrorY?2:0;
                  transform += extra;
                  extra = 4;
               } else {
                  transform = mirrorX?2:0;
                  extra = mirrorY?1:0;
               }

               // MIDP treats anchor 0 as top-left.
               graphics.drawRegion(GameCanvas.iconImages[image], srcX, srcY, srcWidth, srcHeight, transform + extra, drawX, drawY, 0);
            }
         }
      }

   }

   /**
    * On a flip, the values at indexes 0 and 2 swap places and change sign, while 1 and 3 pass
    * through unchanged. With {-5, 0, 7, 12}, side 0 returns -7 and side 2 returns 5.
    */
   public final short getAnchorA(int frame, int side, boolean flip) {
      if(flip) {
         if(side == 0) {
            return (short)(-this.anchorsA[frame][2]);
         } else {
            return side == 2?(short)(-this.anchorsA[frame][0]):this.anchorsA[frame][side];
         }
      } else {
         return this.anchorsA[frame][side];
      }
   }

   /**
    * Uses the same mirroring rule as getAnchorA, applied to the B set.
    */
   public final short getAnchorB(int frame, int side, boolean flip) {
      if(flip) {
         if(side == 0) {
            return (short)(-this.anchorsB[frame][2]);
         } else {
            return side == 2?(short)(-this.anchorsB[frame][0]):this.anchorsB[frame][side];
         }
      } else {
         return this.anchorsB[frame][side];
      }
   }
}
