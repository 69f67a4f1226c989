import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
  implements Runnable
{
  public long frameTime = 0L;

  private int eventState = -1;
  private byte nextAction;
  private byte actionCode = -1;
  public int[][] cellMap;

  private int[] pixelBuffer2;
  private int elapsed;
  private long elapsedMillis;
  private boolean inTransition;
  private boolean finished;
  private int fillColor;
  private int boostTimer;
  private int dustCount;
  private int smokeCount;
  private int levelScore;
  private int levelCounter;
  private int kills;
  private int enemiesDown;
  private byte currentRound = 0;
  private byte cursorPos;
  private byte menuCursor;
  private String lastError;
  private byte[] lapTimeBytes;
  private byte[] finalGlyphs;
  private short currentIndex;
  private byte currentLevel;
  private byte effectIndex;
  private byte effectTimer;

  public Sprite[] sprites;
  public Sprite[] backSprites;
  public byte comboCount;

  public int[][] tileMap;

  private byte baseSpeed;

  public int[] frameBuffer;

  private Image splashImage;
  private Image backBuffer;
  private Graphics bufferGraphics;
  private Image bufferImage;
  private boolean dirtyFlag;

  private Image[] carImages;
  public Image itemImage;
  private String[] helpLabels;

  public short[] swayOffsetX;
  public short[] frames;

  private byte cursor;
  private byte fade;
  private short animPhase;
  private int loadProgress;
  private byte bottomMargin;
  public int distance = 128;
  private byte[] bias;
  public int slideOffset;

  public int cellWidth;
  public int cellHeight;
  public int imageWidth;
  public byte mode;
  private int extraOffset;

  private byte[][] menuGlyphs;
  private byte[][] effectFrames;
  private byte[][] soundIds;
  private int screenWidth;
  private int screenHeight;
  private byte pendingFlag;

  /**
   * Full-screen help page: white background, 19 px black top bar and 19 px blue (0x0000CC) bottom
   * bar. helpLabels needs at least four entries. Colour is restored, the font is not.
   */
  private void drawHeader(Graphics graphics)
  {
    Font font = Font.getFont(0, 1, 0);
    int i = graphics.getColor();
    int j = 0;
    graphics.setFont(font);
    graphics.setColor(16777215);
    graphics.fillRect(j, j, this.screenWidth, this.screenHeight);
    graphics.setColor(j);
    graphics.fillRect(j, j, this.screenWidth, 19);
    graphics.setColor(204);
    graphics.fillRect(j, this.screenHeight - 19, this.screenWidth, 19);
    graphics.setColor(16777215);
    int k = font.stringWidth(this.helpLabels[0]);
    graphics.drawString(this.helpLabels[0], this.screenWidth - k >> 1, 3, 20);
    graphics.setColor(j);
    k = font.stringWidth(this.helpLabels[1]);
    graphics.drawString(this.helpLabels[1], this.screenWidth - k >> 1, (this.screenHeight >> 1) - 10, 20);
    k = font.stringWidth(this.helpLabels[2]);
    graphics.drawString(this.helpLabels[2], 3, this.screenHeight - 16, 20);
    k = font.stringWidth(this.helpLabels[3]);
    graphics.drawString(this.helpLabels[3], this.screenWidth - k - 3, this.screenHeight - 16, 20);
    graphics.setColor(i);
  }

  private void clearScreen(Graphics graphics) {
    int i = graphics.getColor();
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(i);
  }

  /**
   * Anchor 20 is TOP|LEFT, as everywhere in this class.
   */
  private void drawCursor(Graphics graphics, int x, int y) {
    graphics.drawImage(this.carImages[7], x, y, 20);
  }

  private void drawMenu(Graphics graphics) {
    int i = graphics.getColor();
    int[][] layout = new int[2][4];
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    clearScreen(graphics);
    graphics.setColor(16777215);
    graphics.drawRect(2, 29, this.screenWidth - 5, 111);
    // When cursorPos is negative only the heading (entry 0) is drawn, lowered to y 64.
    for (int i5 = 0; (i5 < 4) && ((i5 <= 0) || (this.cursorPos >= 0)); i5++) {
      n = (this.screenWidth - 6 * this.menuGlyphs[(i5 % 4)].length >> 1) + (i5 == 1 ? 3 : 4);
      int k;
      if (i5 == 0) {
        i1 = this.cursorPos < 0 ? 64 : 40;
        k = 285212672;
      } else if (i5 == 1) {
        i1 = 61;
        k = -1442840576;
        drawNumber(graphics, this.cursorPos + 1, 123, 61, 0);
      } else {
        i1 = 51 + i5 * 15;
        k = -1442840576;
      }
      drawGlyphs(graphics, this.menuGlyphs[(i5 % 4)], n, i1, 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // dim the entries that are not selected
      if ((i5 > 1) && (i5 - 2 != this.menuCursor)) {
        i2 = 6 * this.menuGlyphs[(i5 % 4)].length;
        i3 = 8;
        int[] shade = new int[i2 * i3];
        for (int i6 = 0; i6 < shade.length; i6++) {
          shade[i6] = k;
        }
        graphics.drawRGB(shade, 0, i2, n, i1, i2, i3, true);
      }
    }

    graphics.drawImage(this.carImages[3], 0, 176 - this.bottomMargin, 20);
    graphics.setColor(i);
    layout = (int[][])null;
  }

  private void drawTimer(Graphics graphics) {
    // Counters are read as milliseconds; rounds below 12 use elapsed, later rounds elapsedMillis,
    // and both become whole seconds.
    int i = graphics.getColor();
    int k = (int)((this.currentRound < 12 ? this.elapsed : this.elapsedMillis) / 1000L);

    // write hours, minutes and seconds as glyph codes
    int m = 3600; int n = 0;
    for (int j = 0; j < 3; j++) {
      if (j == 0) {
        this.soundIds[0][(12 + n)] = (byte)(35 + k / m % 10);
        n += 2;
      } else {
        this.soundIds[0][(12 + n)] = (byte)(35 + k / m / 10);
        this.soundIds[0][(13 + n)] = (byte)(35 + k / m % 10);
        n += 3;
      }
      k %= m;
      m /= 60;
    }
    clearScreen(graphics);
    graphics.setColor(16777215);
    graphics.drawRect(2, 29, this.screenWidth - 5, 111);
    // Centres the heading plus one glyph; widths assume 6 px per glyph.
    int i1 = (this.screenWidth - 6 * (this.soundIds[5].length + 1) >> 1) + 5;
    int i2;
    if (this.currentRound < 12) {
      drawGlyphs(graphics, this.soundIds[5], i1, 40, 0);
      // Rounds shown as 1 to 9 take one glyph after the heading, 10 and up take two.
      drawNumber(graphics, this.currentRound + 1, i1 + 6 * (this.soundIds[5].length + (this.currentRound < 9 ? 1 : 2)), 40, 0);
    } else {
      i2 = (this.screenWidth - 6 * this.finalGlyphs.length >> 1) + 5;
      drawGlyphs(graphics, this.finalGlyphs, i2, 40, 0);
    }

    i2 = 0;
    // Label rows run from soundIds[2] to length-3, 11 px apart, lining up with the three value
    // rows at y 63, 74 and 85.
    for (int j = 2; j < this.soundIds.length - 2; j++) {
      drawGlyphs(graphics, this.soundIds[j], 15, 63 + i2 * 11, 1);

      i2++;
    }
    drawNumber(graphics, this.currentRound < 12 ? this.kills : this.enemiesDown, 117, 63, 0);
    drawNumber(graphics, this.currentRound < 12 ? this.smokeCount : this.levelCounter, 117, 74, 0);
    drawNumber(graphics, this.currentRound < 12 ? this.dustCount : this.levelScore, 117, 85, 0);

    drawGlyphs(graphics, this.soundIds[0], this.screenWidth - 6 * this.soundIds[0].length >> 1, 103, 0);

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(i);
    graphics.drawImage(this.carImages[3], 0, 176 - this.bottomMargin, 20);
  }

  private void drawTitle(Graphics graphics) {
    int i = graphics.getColor();
    Font oldFont = graphics.getFont();
    Font smallFont = Font.getFont(0, 0, 8);
    drawGlyphs(graphics, this.lapTimeBytes, this.screenWidth - 6 * this.lapTimeBytes.length >> 1, 78, 1);

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    graphics.drawString(this.lastError, this.screenWidth - smallFont.stringWidth(this.lastError) >> 1, 118, 20);
    graphics.setColor(i);
    graphics.setFont(oldFont);
  }

  private void drawItems(Graphics graphics) {
    // currentIndex selects the per-frame sway and bob offsets from swayOffsetX and frames, so both
    // arrays must be at least as long.
    int i = this.screenWidth - this.cellWidth + this.swayOffsetX[this.currentIndex] + 2;
    int j = this.screenHeight - this.cellHeight - (this.bottomMargin + this.baseSpeed) + this.frames[this.currentIndex] + this.animPhase;
    if (this.currentLevel < 2) {
      graphics.setClip(i, j, this.cellWidth, this.cellHeight);

      // The clip stays at the target cell while the image shifts left one cellWidth, so the
      // strip's second cell is what shows.
      graphics.translate(-this.cellWidth, 0);
      graphics.drawImage(this.itemImage, i, j, 20);
      graphics.translate(this.cellWidth, 0);
      if (this.currentLevel == 1) {
        // Looks 7 entries back and 1 forward in the offset tables, wrapping around the table
        // length.
        int k = this.currentIndex - 7 < 0 ? this.swayOffsetX.length + this.currentIndex - 7 : this.currentIndex - 7;

        int m = this.currentIndex + 1 >= this.swayOffsetX.length ? this.currentIndex + 1 - this.swayOffsetX.length : this.currentIndex + 1;
         j = this.screenHeight - this.cellHeight - (this.bottomMargin + this.baseSpeed) + this.frames[k] + (this.pendingFlag > 1 ? this.animPhase : this.cursor);

        graphics.setClip(this.swayOffsetX[m] - 2, j, this.cellWidth, this.cellHeight);
        graphics.drawImage(this.itemImage, this.swayOffsetX[m] - 2, j, 20);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    } else {
      graphics.drawImage(this.itemImage, i, j, 20);
    }

    if (this.mode < 2)
      graphics.drawImage(this.carImages[(this.mode == 0 ? 10 : 11)], this.screenWidth - this.imageWidth >> 1, 19 + (128 - this.imageWidth >> 1), 20);
  }

  public void paint(Graphics graphics)
  {
    try
    {
      // A splash image, while set, replaces every other screen.
      if (this.splashImage != null)
        graphics.drawImage(this.splashImage, 0, 0, 20);
      else {
        if (this.eventState == 0) {
          // A failure while drawing one of these screens is swallowed so the frame below is still
          // drawn.
          try {
            switch (this.nextAction) {
            case -3:
              // While in transition the screen is rendered once into the off-screen buffer and
              // only re-rendered after dirtyFlag is set again; otherwise the cached image is
              // copied.
              if (this.inTransition) {
                if (this.dirtyFlag) {
                  drawTimer(this.bufferGraphics);
                  this.dirtyFlag = false;
                }
                graphics.drawImage(this.bufferImage, 0, 0, 20);
              } else {
                drawTimer(graphics);
              }break;
            case -4:
              if (this.inTransition) {
                if (this.dirtyFlag) {
                  drawMenu(this.bufferGraphics);
                  this.dirtyFlag = false;
                }
                graphics.drawImage(this.bufferImage, 0, 0, 20);
              } else {
                drawMenu(graphics);
              }break;
            case -1:
              graphics.drawImage(this.carImages[4], 0, 26, 20);
              // bias holds five x offsets followed by five y offsets, so menuCursor must stay
              // within 0..4.
              drawCursor(graphics, 10 + this.bias[this.menuCursor], this.bias[(this.menuCursor + 5)] + 1);
              break;
            case -2:
              drawHeader(graphics);
              break;
            case 2:
            case 3:
              {
                int i = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 26, 132, 118);
                graphics.setColor(i);
                graphics.drawImage(this.carImages[(this.nextAction == 2 ? 5 : 6)], 0, 27, 20);
              }
            }
          }
          catch (Exception ex) {
          }
          // The help page covers the whole screen, so it gets no frame or side panels.
          if (this.nextAction != -2) {
            graphics.drawImage(this.carImages[0], 0, 0, 20);
            graphics.drawImage(this.carImages[3], 0, 176 - this.bottomMargin, 20);
            graphics.drawImage(this.carImages[1], -this.slideOffset, 26, 20);
            graphics.drawImage(this.carImages[2], 66 + this.slideOffset, 26, 20);
          }
        } else if (this.eventState >= 1) {
          if (this.boostTimer == 0) {
            if (this.inTransition) {
              if (this.dirtyFlag) {
                if ((this.actionCode != -15) && (this.actionCode != -14))
                  paint2(this.bufferGraphics);
                if (this.currentRound == 12) {
                  drawTitle(this.bufferGraphics);
                }
                this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawItems(this.bufferGraphics);
                drawHud(this.bufferGraphics);
                this.dirtyFlag = false;
              }
              graphics.drawImage(this.bufferImage, 0, 0, 20);
            } else {
              if ((this.actionCode != -15) && (this.actionCode != -14))
                paint2(graphics);
              if (this.currentRound == 12) {
                drawTitle(graphics);
              }
              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
              drawItems(graphics);
              drawHud(graphics);
            }
          } else if (this.inTransition) {
            if (this.dirtyFlag) {
              drawHorizon(this.bufferGraphics);
              // frameBuffer is a 132 x 98 block drawn at y 36, so it needs at least 12936 entries.
              this.bufferGraphics.drawRGB(this.frameBuffer, 0, 132, 0, 36, 132, 98, true);
              if (this.finished)
                drawSprites(this.bufferGraphics);
              drawItems(this.bufferGraphics);
              drawHud(this.bufferGraphics);

              this.dirtyFlag = false;
            }
            graphics.drawImage(this.bufferImage, 0, 0, 20);
          } else {
            drawHorizon(graphics);
            graphics.drawRGB(this.frameBuffer, 0, 132, 0, 36, 132, 98, true);
            if (this.finished)
              drawSprites(graphics);
            drawItems(graphics);
            drawHud(graphics);
            // effectTimer counts down only on frames painted directly, not on buffered ones.
            if (this.effectTimer > 0) {
              drawGlyphs(graphics, this.effectFrames[this.effectIndex], this.effectIndex == 0 ? 30 : 27, 40, 0);

              graphics.setClip(0, 0, 132, 176);
              this.effectTimer = (byte)(this.effectTimer - 1);
            }
          }
          // fill the overlay from both ends towards the middle
          if (this.comboCount > 0) {
            // pixelBuffer2 is indexed like a full 132-wide screen, starting at row 36 (offset
            // 4752). Writes reach index 17688, so the array must hold at least 17689 entries.
            int i = 0; int j = 132 * 98; int k = 36 * 132; int m = k + j; while (i < j) {
              this.pixelBuffer2[(k++)] = this.fillColor;
              this.pixelBuffer2[(m--)] = this.fillColor; i++; }
            graphics.drawRGB(this.pixelBuffer2, 4752, 132, 0, 36, 132, 98, true);
          } else if (this.loadProgress == 2) {
            // Starts at row 26 (offset 3432) and fills 59 rows from each end of the 118-row block.
            // Writes reach index 19008, so the array must hold at least 19009 entries.
            int i = 0; int j = 59 * 132; int k = 26 * 132; int m = 132 * 144; while (i < j) {
              this.pixelBuffer2[(k++)] = this.fillColor;
              this.pixelBuffer2[(m--)] = this.fillColor; i++; }
            graphics.drawRGB(this.pixelBuffer2, 3432, 132, 0, 26, 132, 118, true);
            drawGlyphs(graphics, this.fade == 1 ? this.soundIds[1] : this.soundIds[6], this.fade == 1 ? 21 : 18, 78, 0);

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          }
        }

        // The two side panels open from the centre (66 is half of 132) by slideOffset each.
        if ((this.eventState != 0) && (this.actionCode != -1) && (this.actionCode != -11) && (this.actionCode != -10))
        {
          graphics.drawImage(this.carImages[1], -this.slideOffset, 26, 20);
          graphics.drawImage(this.carImages[2], 66 + this.slideOffset, 26, 20);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(); } 
  }
}
