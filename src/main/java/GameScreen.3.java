import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long frameTime = 0;
    public int distance = 128;
    public int[][] heightMap, laneMap, cellMap;
    public int hudHeight, cellSize;
    public Sprite[] sprites, backSprites;
    public int[][] tileMap;
    public Vector clipBuffer;
    public int slideOffset;
    private Image backBuffer, backdropImage;
    private int screenWidth, screenHeight;
    private byte ammoCount, overlayFrame, bodyFrame, armFrame, extraFrame;
    public byte mode;
    public int[] frameBuffer;
    public int[][] columnData;
    public short[] swayOffsetX, frames, heights, angles, offsetTable;
    public byte[] flagTable;
    public byte[][] spriteSizes;
    public int[][] levelBounds;
    public byte[][] animFrames;
    public int[][] edgeBounds;
    private byte animStep;
    private byte[][] labelCodes;
    private byte[] textOffsets;
    private String[] textLines;
    private String[] menuLabels;
    private byte[][] textCodes;
    private byte[][] introCodes;
    private int[][] cornerPoints;
    private int[] dataOffsets;
    private int tickCount;
    private byte[] gearRatios;
    private byte startSprite, midSprite, nextSprite, endSprite;
    private byte hudOffsetA, baseSpeed;
    private boolean slideActive, hasThirdSet, hasSecondSet, patchThirdSet;
    public short[][] columnOffsets;

    public void drawFaces(Graphics g, int index1, int color, boolean highlight) {
        // The shared clip buffer is emptied so points from the previous face don't carry over.
        clipBuffer.removeAllElements();
        if(!highlight) { for(int i = 0; i < 4; i++) { clipBuffer.addElement(backSprites[tileMap[index1][i]]); } }
        else clipPolygon(backSprites, tileMap[index1], 4, sprites, index1);
        // The point count comes from clipBuffer, so it can differ from 4 when clipPolygon builds
        // the face.
        Sprite[] poly = new Sprite[clipBuffer.size()];
        clipBuffer.copyInto(poly);
        // Holds x values in the first half and y values in the second half.
        int[] screenX = new int[poly.length * 2];
        if(index1 != 60) {
            for(int i = 0; i < poly.length; i++) { projectPoint(poly[i]); screenX[i] = poly[i].screen[0]; screenX[i + poly.length] = poly[i].screen[1] + hudOffsetA; }
            g.setClip(0, 0, 132, 176);
            g.setColor(color);
            // Fan fill from vertex 0. With fewer than 3 points nothing is filled.
            for(int i = 1; i < poly.length - 1; i++) { g.fillTriangle(screenX[0], screenX[0 + poly.length], screenX[i], screenX[i + poly.length], screenX[i + 1], screenX[i + 1 + poly.length]); }
            g.setColor(0);
            // The modulo closes the outline back to vertex 0.
            for(int i = 0; i < poly.length; i++) { g.drawLine(screenX[i], screenX[i + poly.length], screenX[(i + 1) % poly.length], screenX[(i + 1) % poly.length + poly.length]); }
            poly = null;
        } else {
            Sprite pt = new Sprite(0, 0, -5);
            transformPoint(pt);
            // Despite the names, these are the transformed x and z of (0,0,-5) and serve as the
            // per-column step in world space.
            int screenCenterX = pt.transformed[0], screenCenterY = pt.transformed[2];
            for(int i = 0; i < poly.length; i++) { projectPoint(poly[i]); screenX[i] = poly[i].screen[0]; screenX[i + poly.length] = poly[i].screen[1] + hudOffsetA; }
            // Anchor 20 is TOP|LEFT. The backdrop is clipped to a 109x111 window at the third
            // point, then the full clip is restored.
            if(slideOffset != 0 && slideActive) { g.setClip(poly[2].screen[0], poly[2].screen[1] + hudOffsetA, 109, 111); g.drawImage(backdropImage, 0, hudOffsetA + baseSpeed, 20); g.setClip(0, 0, 132, 176);}
            // tileMap[16][7] picks the detail level: above 1500 the face is one flat fill,
            // otherwise texels are splatted as blocks that grow as it falls (above 700 1x1, then
            // 2x2, below 350 3x3, below 226 4x4, below 190 5 wide by 6 rows).
            if(tileMap[16][7] > 1500) {
                g.setColor(color);
                for(int i = 1; i < poly.length - 1; i++) { g.fillTriangle(screenX[0], screenX[0 + poly.length], screenX[i], screenX[i + poly.length], screenX[i + 1], screenX[i + 1 + poly.length]); }
            } else {
                int sx = 0, sy = 0, rowY = 0;
                for(int i = 0; i < 32; i++) {
                    // Each texture row moves 20784 along transformed y from backSprites[82].
                    rowY = backSprites[82].transformed[1] - i * 20784;
                    for(int j = 0; j < 32; j++) {
                        // Columns within slideOffset of column 15 are skipped. With slideOffset 0
                        // every column is drawn.
                        if(Math.abs(j - 15) >= slideOffset) {
                            int bx = (slideActive ? slideOffset : 0);
                            // Texel index in a 32x32 texture, row i*32. With slideActive, columns
                            // left of 17 read slideOffset texels further right and the rest read
                            // that far left. Example: slideOffset 3 maps j=2 to texel 5 and j=20
                            // to texel 17.
                            int newIndex = (j <= 16 ? bx + j : j - bx) + (i << 5); // precomute shift
                            int col = heightMap[0][newIndex];
                            pt.set(backSprites[82].transformed[0] + screenCenterX * j, rowY, backSprites[82].transformed[2] + screenCenterY * j);
                            projectPoint(pt);
                            sx = pt.screen[0];
                            // Row start in the 132-wide frame buffer: y*128 + y*4 = y*132, so y=3
                            // gives 396.
                            sy = (pt.screen[1] << 7) + ((pt.screen[1] << 2)); // Multiply by 132
                            // Start offsets of the six consecutive buffer rows a block may cover.
                            int a0 = sx + sy, a1 = a0 + 132, a2 = a1 + 132, a3 = a2 + 132, a4 = a3 + 132, a5 = a4 + 132;
                            // Ends the row once a sample falls past x=130.
                            if(sx > 130) { break; }
                            if(sy >= 0) {
                                if(sx >= 0) {
                                    if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                    if(tileMap[16][7] <= 700) {
                                        a0++;
                                        if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                        if(a1 + 1 < frameBuffer.length) { frameBuffer[a1++] = col; frameBuffer[a1] = col; }
                                        if(tileMap[16][7] < 350) {
                                            // Keeps blocks 3 or more pixels wide inside the
                                            // 132-pixel row so they don't wrap onto the next row.
                                            if(sx > 126) { break; }
                                            a0++;
                                            if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                            a1++;
                                            if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                            if(a2 + 2 < frameBuffer.length) { frameBuffer[a2++] = col; frameBuffer[a2++] = col; frameBuffer[a2] = col; }
                                            if(tileMap[16][7] < 226) {
                                                a0++;
                                                if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                                a1++;
                                                if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                                a2++;
                                                if(a2 < frameBuffer.length) frameBuffer[a2] = col;
                                                if(a3 + 3 < frameBuffer.length) { frameBuffer[a3++] = col; frameBuffer[a3++] = col; frameBuffer[a3++] = col; frameBuffer[a3] = col; }
                                                if(tileMap[16][7] < 190) {
                                                    a0++;
                                                    if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                                    a1++;
                                                    if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                                    a2++;
                                                    if(a2 < frameBuffer.length) frameBuffer[a2] = col;
                                                    a3++;
                                                    if(a3 < frameBuffer.length) frameBuffer[a3] = col;
                                                    if(a4 + 4 < frameBuffer.length) { frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4] = col; }
                                                    if(a5 + 5 < frameBuffer.length) { frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5] = col; }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Above 1200 every other column and row is skipped, halving the
                                // samples each way.
                                if(tileMap[16][7] > 1200) j++;
                            }
                        }
                    }
                    if(tileMap[16][7] > 1200) i++;
                }
                // The frame buffer is not cleared in this method, so pixels not written keep their
                // earlier values.
                g.drawRGB(frameBuffer, 0, 132, 0, hudOffsetA, 132, 108, true);
            }
        }
    }

    public void drawVertexSpan(Graphics g, int index, Sprite v0) {
        int startPixel = -1, clipX = 0, clipY = 0, outWidth = 0, outHeight = 0, scaleFactor = 0, scaleStep = 0, 
            rowStart = 0, rowOffset = 0, pixelIndex = 0, innerLoop = 0, outerLoop = 0;
        int[] pixelBuffer;
        projectPoint(v0);
        int b1 = v0.screen[1], b0 = v0.screen[0];
        // Span height is twice the distance of the projected point above row 64. Example: b1=40
        // gives 48.
        outHeight = ((64 - b1)) << 1;
        // 8.8 fixed-point source step per output row: cellSize*256/outHeight. Example: cellSize 32
        // and outHeight 64 give 128, half a texel per pixel.
        scaleStep = (cellSize << 8) / outHeight;
        // Output width is hudHeight scaled by the same ratio. Example: hudHeight 32 with step 128
        // gives 64 pixels.
        scaleFactor = (hudHeight << 8) / scaleStep;
        if(outHeight > 128) {
            // Spans taller than 128 rows are capped at 128 rows, 76 pixels wide, starting at row
            // 0.
            b1 = 0; outHeight = 128; scaleFactor = 76; scaleStep = (cellSize << 8) / outHeight;
        }
        // Clips at row 14 and advances the source by the skipped rows.
        if(b1 < 14) { rowStart = (14 - b1) * scaleStep; outHeight -= 14 - b1; b1 = 14; }
        // Clips at x=0, advancing the source column and narrowing the width.
        if(b0 < 0) { rowOffset = (0 - b0) * scaleStep; scaleFactor += (b0); b0 = 0; }
        if(b0 + scaleFactor > screenWidth) { scaleFactor = screenWidth - b0; }
        // Bottom limit is row 0x72 (114).
        if(b1 + outHeight > 0x72) { outHeight -= (b1 + outHeight) - 0x72; }
        if(scaleFactor <= 0 || outHeight <= 0) return;
        // One spare row beyond outHeight.
        pixelBuffer = new int[scaleFactor * (outHeight + 1)];
        for(int y = 0; y < outHeight; y++) {
            int c = rowOffset;
            innerLoop =  rowStart >> 8;
            // Source row offset in a 32-wide texture.
            outerLoop = innerLoop << 5;
            for(int x = 0; x < scaleFactor; x++) {
                int pixelColor = laneMap[0][outerLoop + (c >> 8)] << 0;
                // Texels whose red high nibble is 0xf are left as 0, which drawRGB with alpha
                // treats as fully transparent.
                if (((pixelColor >> 16) & 240) != 240) { if (pixelIndex + x < pixelBuffer.length) { pixelBuffer[pixelIndex + x] = pixelColor; } }
                c += scaleStep;
            }
            rowStart += scaleStep;
            pixelIndex += scaleFactor;
        }
        g.drawRGB(pixelBuffer, 0, scaleFactor, b0, b1 + 21, scaleFactor, outHeight, true);
    }
    
    private void initMenuLabels() { menuLabels = new String[4]; menuLabels[0] = "EXAMPLE GAMES STUDIO"; menuLabels[1] = "3D Specnaz"; menuLabels[2] = "START"; menuLabels[3] = "EXIT"; }

    private void clearMenuLabels() { menuLabels = null; }

    private void loadSpriteSheet(String fileName, int pos1, int pos2, int[][] targetArray, int targetIndex, int fileNums, int blockWidth, int vOffset, boolean initArray, boolean unpack) {
        int w;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fileName));
            int len = in.readUnsignedByte();
            short[] sarr = new short[len];
            for(int i = 0; i < len; i++) { sarr[i] = in.readShort(); }
            // Skips pos2-pos1 bytes past the palette to reach the wanted image. Equal positions
            // read the image right after the palette.
            in.skipBytes(pos2 - pos1);
            short w1 = in.readShort(), h1 = in.readShort();
            // A blockWidth of -1 means the whole image width.
            w = blockWidth == -1 ? w1 : blockWidth;
            short actualWidth = w1;
            int pixelsPerBlock = w * h1;
            if(initArray) for(int i = 0; i < fileNums; i++) { targetArray[targetIndex + i] = new int[w * h1]; }
            if(unpack) {
                int[] tarr = new int[w1 * h1];
                // Masking with 0xff keeps palette indices 128 to 255 from turning negative.
                for(int i = 0; i < tarr.length; i++) { byte data = in.readByte(); tarr[i] = sarr[data & 0xff]; }
                sarr = null;
                for(int i = 0; i < fileNums; i++) {
                    // Block i is the w-wide column strip starting at column (vOffset+i)*w.
                    // Example: w=32 and vOffset=3 start at column 96.
                    int shift = (vOffset + i) * w;
                    for(int j = 0; j < pixelsPerBlock; j++) { 
                        int x = j % w;
                        // Rows step by the full sheet width, not by the block width.
                        int useY = j / w * actualWidth;
                        int index = tarr[shift + x + useY];
                        // Expands a 4-bit-per-channel palette entry to 8 bits per channel by
                        // shifting each nibble up; the alpha nibble also gets 0xf below it.
                        // Example: 0xF80F gives 0xFF8000F0.
                        targetArray[targetIndex + i][j] = (((index >> 12) & 0xf) << 4 | 0xf) << 24 | (((index >> 8) & 0xf) << 4) << 16 | (((index >> 4) & 0xf) << 4) << 8 | ((index & 0xf) << 4);
                    }
                }
                tarr = null;
            } else {
                for(int i = 0; i < (w1 * h1); i++) {  byte data = in.readByte(); short index = sarr[data];
                    targetArray[targetIndex][i] = (((index >> 12) & 0xf) << 4 | 0xf) << 24 | (((index >> 8) & 0xf) << 4) << 16 | (((index >> 4) & 0xf) << 4) << 8 | ((index & 0xf) << 4);
                }
            }
            in.close(); in = null; sarr = null;
        } catch(Exception e) { }
    }
    
    private void initTextData() { 
        textOffsets = new byte[] { 0, -3, 0, -5, 12, 34, 56, 78, 100, 122 }; introCodes = new byte[4][]; introCodes[0] = new byte[] { 8, 3, 15, 0, 47, 13, 9, 13, 12, 22, 5, 12, 0 }; introCodes[1] = new byte[] { 13, 16, 17, 0, 10, 13, 16, 25, 47, 14, 13, 14, 26, 17, 13, 9, 33, 47, 47 }; introCodes[2] = new byte[] { 12, 0, 22, 0, 17, 25, 47, 7, 0, 12, 13, 2, 13 }; introCodes[3] = new byte[] { 2, 5, 15, 12, 18, 17, 25, 16, 30, 47, 2, 47, 11, 5, 12, 29 };
        slideOffset = 0;
    }

    private void releaseTextData() { textOffsets = null; textLines = null; textCodes = null; introCodes = null; }

    public void initSwayTables() { 
        labelCodes = new byte[5][]; labelCodes[0] = new byte[] { 14, 8, 16, 17, 13, 10, 5, 17, 47, 44, 11, 11 }; labelCodes[1] = new byte[] { 0, 2, 17, 13, 11, 0, 17, 47, 11, 14, 38, 43 }; labelCodes[2] = new byte[] { 14, 18, 10, 5, 11, 5, 17, 47, 11, 3, 38, 39 }; labelCodes[3] = new byte[] { -1, -1, -1 }; labelCodes[4] = new byte[] { 0x23, 0x23, 0x21, 0x23, 0x23 }; 
        swayOffsetX = new short[] { -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2 }; frames = new short[] { 0, 0, 1, 2, 3, 3, 4, 4, 5, 4, 4, 3, 3, 2, 1, 0 };
    }

    public void releaseSwayTables() { labelCodes = null; swayOffsetX = null; frames = null; }
    public void buildSprites() {
        // Slots 0 to 15 are filled by id from gearRatios, and slots 16 to 20 below.
        columnData = new int[21][];
        for(int i = 0; i < gearRatios.length; i++) {
            columnData[(int) gearRatios[i]] = new int[32 << 5];
            if(gearRatios[i] < 8) {
                // Ids below 8 share images two per sheet: id>>1 picks dataOffsets[14..17] and id%2
                // picks the 32-wide block. Example: id 5 reads dataOffsets[16], block 1 (columns
                // 32 to 63).
                loadSpriteSheet("/i.s", dataOffsets[0], dataOffsets[14 + (gearRatios[i] >> 1)], columnData, gearRatios[i], 0x1, 32, gearRatios[i] % 2, false, true);
            } else if(gearRatios[i] < 8 + 2) {
                int[][] imageData = new int[1][0x20 << 5];
                if(gearRatios[i] == 8) {
                    loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], imageData, 0x0, 0x1, 32, 0x1, false, true);
                    // Reads the slot of overlayFrame, which is null unless that id appeared
                    // earlier in gearRatios, so the order of gearRatios matters. The same holds
                    // for ammoCount below and for bodyFrame and armFrame in the next branch.
                    applyAlphaMask(columnData[overlayFrame], imageData[0x0], columnData[0x8]);
                } else {
                    loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], imageData, 0x0, 0x1, 0x20, 0x0, false, true);
                    applyAlphaMask(columnData[ammoCount], imageData[0x0], columnData[0x9]);
                }
                imageData = null;
            } else if(gearRatios[i] < 16) {
                int[][] imageData = new int[1][0x20 << 5];
                int imageIndex = 0;
                byte frame = 0;
                switch(gearRatios[i]) {
                    case 8 + 2:
                        // The image blocks used are 0, 1, 5, 2, 3 and 4 for ids 10 to 15.
                        imageIndex = 31 - 31;
                        frame = bodyFrame;
                        break;
                    case 8 + 3:
                        imageIndex = 34 - 33;
                        frame = armFrame;
                        break;
                    case 8 + 4:
                        imageIndex = 5;
                        frame = armFrame;
                        break;
                    case 8 + 5:
                        imageIndex = 2;
                        frame = bodyFrame;
                        break;
                    case 8 + 6:
                        imageIndex = 102 >> 5;
                        frame = bodyFrame;
                        break;
                    case 8 + 7:
                        imageIndex = 131 >> 5;
                        frame = bodyFrame;
                        break;
                }
                loadSpriteSheet("/f.s", 115, 115, imageData, 0x0, 0x1, 32, imageIndex, false, true);
                applyAlphaMask(columnData[(int) frame], imageData[0x0], columnData[(int) gearRatios[i]]);
                imageData = null;
            }
        }
        for(int i = 0; i < 0x5; i++) { columnData[16 + i] = new int[0x20 << 5]; }
        loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], columnData, 0x10, 0x1, 0x20, 0x3, false, true);
        // fileNums 2 fills slots 0x11 and 0x12 from blocks 5 and 6.
        loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], columnData, 0x11, 0x2, 0x20, 0x5, false, true);
        loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], columnData, 0x13, 0x1, 0x20, 0x2, false, true);
        loadSpriteSheet("/i.s", dataOffsets[0x0], dataOffsets[0x12], columnData, 0x14, 0x1, 32, 0x4, false, true);
        spriteSizes = new byte[7][]; spriteSizes[0] = new byte[] { 13, 16 }; spriteSizes[1] = new byte[] { 15, 20 }; spriteSizes[2] = new byte[] { 14, 14 }; spriteSizes[3] = new byte[] { 21, 22 }; spriteSizes[4] = new byte[] { 45, 22 }; spriteSizes[5] = new byte[] { 108, 22 }; spriteSizes[6] = new byte[] { 16, 14 };
        levelBounds = new int[7][];
        for(int i = 0; i < levelBounds.length; i++) { levelBounds[i] = new int[spriteSizes[i][0x0] * spriteSizes[i][0x1]]; }
        int[][] imageData = new int[0x1][];
        loadSpriteSheet("/h.s", 0x43, 0x43, imageData, 0, 0x1, -0x1, 0 , true, false);
        // The sheet width is pixel count divided by 20 (spriteSizes[1][1]), which holds only while
        // this image is exactly 20 rows tall. The same holds for 22 rows at the second sheet.
        int actualWidth = imageData[0x0].length / spriteSizes[1][0x1];
        copyStrided(imageData[0x0], levelBounds[0], 0x10, 13, actualWidth);
        copyStrided(imageData[0x0], levelBounds[1], 0x2b, 0xf, actualWidth);
        copyStrided(imageData[0x0], levelBounds[2], 0x1d, 14, actualWidth);
        copyStrided(imageData[0x0], levelBounds[6], 0, 0x10, actualWidth);
        imageData = null;
        imageData = new int[0x1][];
        loadSpriteSheet("/i.s", dataOffsets[0], dataOffsets[0x13], imageData, 0, 0x1, -0x1, 0x0, true, false);
        actualWidth = imageData[0].length / spriteSizes[0x3][0x1];
        copyStrided(imageData[0x0], levelBounds[3], 153, 21, actualWidth);
        copyStrided(imageData[0x0], levelBounds[4], 108, 45, actualWidth);
        copyStrided(imageData[0x0], levelBounds[5], 0, 108, actualWidth);
        imageData = null; buildGlyphs(); heights = new short[(64 + (1<<1))]; columnOffsets = new short[(65)][(65) << 1]; buildSpanTable(0xf - (0x3), 140, 0x10 * 2);
        // Corners of the play area from row 21 to screenHeight-9, clockwise from top-left. 12936
        // is 132*98.
        angles = new short[66]; offsetTable = new short[66]; flagTable = new byte[66]; cornerPoints = new int[0x2][0x4]; cornerPoints[0][0] = 0; cornerPoints[1][0] = 21; cornerPoints[0][0x1] = screenWidth; cornerPoints[1][0x1] = 21; cornerPoints[0][0x2] = screenWidth; cornerPoints[1][0x2] = screenHeight - 9; cornerPoints[0][0x3] = 0; cornerPoints[1][0x3] = screenHeight - 9; initSwayTables(); buildTrigTables(); frameBuffer = new int[12936];
    }
    
    private void buildGlyphs() {
        this.animFrames = new byte[3][];
        this.animFrames[0] = new byte[] { 0x1b, 0x33 };
        this.animFrames[1] = new byte[] { 33, 0x23 };
        this.animFrames[2] = new byte[] { 0x2f, 0xe };
        byte[][] cellSizes = new byte[15][];
        cellSizes[0] = new byte[] { 0x10, 8 };
        cellSizes[1] = new byte[] { 0x1b, 0x33 };
        cellSizes[2] = new byte[] { 0x1b, 0x33 };
        cellSizes[3] = new byte[] { 0x1b, 0x33 };
        cellSizes[4] = new byte[] { 0x1b, 20 };
        cellSizes[5] = new byte[] { 0x1b, 20 };
        cellSizes[6] = new byte[] { 0x1b, 20 };
        cellSizes[7] = new byte[] { 0x1b, 20 };
        cellSizes[8] = new byte[] { 0x1b, 0x15 };
        cellSizes[9] = new byte[] { 0x1b, 0x15 };
        cellSizes[10] = new byte[] { 0x1b, 0x15 };
        cellSizes[11] = new byte[] { 0x1b, 0x15 };
        cellSizes[12] = new byte[] { 0x21, 0x23 };
        cellSizes[13] = new byte[] { 0x2f, 0xe };
        cellSizes[14] = new byte[] { 0x10, 8 };
        int cells = 15;
        // Slots 15 to 18 exist only with hasThirdSet. Slots 1 to 3 and 14 stay null without
        // hasSecondSet.
        if(hasThirdSet) { cells += 4; }
        this.edgeBounds = new int[cells][];
        this.edgeBounds[0] = new int[0x10 << 3];
        for(int i = 4; i < 14; i++) { this.edgeBounds[i] = new int[cellSizes[i][0] * cellSizes[i][1]]; }
        if(hasSecondSet) {
            this.edgeBounds[14] = new int[0x10 << 3];
            // 1377 = 27*51.
            this.edgeBounds[1] = new int[1377];
            this.edgeBounds[2] = new int[1377];
            this.edgeBounds[3] = new int[1377];
        }
        if(hasThirdSet) {
            this.edgeBounds[15] = new int[16 << 3];
            this.edgeBounds[16] = new int[1377];
            this.edgeBounds[17] = new int[1377];
            this.edgeBounds[18] = new int[1377];
        }
        int[][] temp = new int[1][];
        loadSpriteSheet("/e.s", 37, 37, temp, 0, 0x1, -0x1, 0, true, false);
        // Source offsets are row*303 + column. Example: w*31+60 is row 31, column 60.
        int w = 303;
        copyStrided(temp[0x0], this.edgeBounds[0], w * 37, 16, w);
        copyStrided(temp[0x0], this.edgeBounds[4], w * 31 + 60, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[5], w * 31 + 87, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[6], w * 31 + 114, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[7], w * 31 + 141, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[8], w * 6 + 60, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[9], w * 6 + 87, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[10], w * 6 + 114, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[11], w * 6 + 141, 27, w);
        copyStrided(temp[0x0], this.edgeBounds[12], 0, 33, w);
        copyStrided(temp[0x0], this.edgeBounds[13], w * 37 + 172, 47, w);
        if(hasSecondSet) {
            copyStrided(temp[0x0], this.edgeBounds[14], w * 19 + 43, 16, w);
            copyStrided(temp[0x0], this.edgeBounds[1], 33, 27, w);
            copyStrided(temp[0x0], this.edgeBounds[2], 168, 27, w);
            copyStrided(temp[0x0], this.edgeBounds[3], 195, 27, w);
        }
        if(hasThirdSet) {
            copyStrided(temp[0x0], this.edgeBounds[15], (w * 19 + 43) + 188, 16, w);
            copyStrided(temp[0x0], this.edgeBounds[16], 222, 27, w);
            copyStrided(temp[0x0], this.edgeBounds[17], 249, 27, w);
            copyStrided(temp[0x0], this.edgeBounds[18], 276, 27, w);
            if(patchThirdSet) {
                int col = 0, row = 0;
                int[][] temp2 = new int[3][];
                temp2[0] = new int[60];
                temp2[1] = new int[0x37]; 
                temp2[2] = new int[0x32]; 
                copyStrided(temp[0x0], temp2[0], w * 33 + 259, 12, w);
                copyStrided(temp[0x0], temp2[1], w * 39 + 259, 11, w);
                copyStrided(temp[0x0], temp2[2], w * 45 + 259, 10, w);
                // Pastes a 12x5, an 11x5 and a 10x5 patch into 27-wide frames at columns 7, 11 and
                // 12. Example: i1=13 lands at 7+1+27 = 35.
                for(int i1 = 0; i1 < temp2[0].length; i1++) { col = i1 % 12; row = i1 / 12 * 27; this.edgeBounds[16][7 + col + (row)] = temp2[0][i1]; }
                for(int i1 = 0; i1 < temp2[1].length; i1++) { col = i1 % 11; row = i1 / 11 * 27; this.edgeBounds[17][11 + col + (row)] = temp2[1][i1]; }
                for(int i1 = 0; i1 < temp2[2].length; i1++) { col = i1 % 10; row = i1 / 10 * 27; this.edgeBounds[18][12 + col + (row)] = temp2[2][i1]; }
            }
        }
        temp = null; cellSizes = null; temp = null;
        this.startSprite = 11; this.midSprite = 19; this.nextSprite = 20; this.endSprite = 21;
        this.animStep = -1;
    }
}
