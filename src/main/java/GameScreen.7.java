import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas.
 *
 * Rendering uses a ray-casting pseudo-3D effect. The screen is divided into
 * thin vertical strips, each scaled according to its distance. Sprites are
 * clipped against the stored depth of every strip.
 */
public class GameScreen extends GameCanvas implements Runnable {
	public Actor[] actors;
	public Actor[] actorPool;
	public int[][] mapLayers;
	private Image backBuffer;
	// Viewing direction in degrees.
	private int heading = 0;
	private int screenWidth;
	private int screenHeight;
	// Viewer position in map units (128 per cell).
	private int posX = 0;
	private int posY = 0;
	private byte boardState;
	private byte currentLevel;
	private short ammo;
	private int tick;
	private byte bottomMargin;
	// Map size in cells.
	public int mapWidth;
	public int mapHeight;
	// Pixels of the font and HUD glyphs, designed for use with drawRGB.
	private int[][] fontPixels;
	// Map cells; negative values are empty, -15 marks a thin cell.
	public int[] cellData;
	public int[][] columnData;
	// Per screen column: height, depth, texture offset and texture.
	public short[] heights;
	public short[] angles;
	public short[] offsetTable;
	public byte[] flagTable;
	// Per thin cell: inset from the cell border and texture.
	public byte[] cellInsets;
	public byte[] cellTextures;
	public byte[][] sprites;
	public byte[] frameIndex;
	public int[][] depthBuffer;
	public short[] cellIndex;
	public short[] depths;
	public short[] assignedIndex;
	public int[][] levelBounds;
	public short[] bounds;
	public byte[][] slotSizes;
	public int[][] edgeBounds;
	public short[][] actorState;
	private byte[] actorMode;
	private short bonusPoints;
	private byte layerC;
	private byte layerAlt;
	private Image[] carImages;
	private byte hudOffsetA;
	private Image[] bgImages;
	private byte baseSpeed;
	public int[] tanTable;
	public short[] projectionTable;
	public int[] invTanTable;
	public short[] attenuationA;
	public short[] attenuationB;

	/** Draws a sprite scaled to its distance, clipped by the wall depths. */
	public void drawSprite(Graphics g, int i) {
		try {
			final int middle = depthBuffer[i][1] >> 1;
			final byte winidth = sprites[frameIndex[i]][0], hgt = sprites[frameIndex[i]][1];
			// The buffer is one row taller than the drawn height, and its rows are
			// depthBuffer[i][1] wide, matching the scan length passed to drawRGB.
			final int[] odd = new int[depthBuffer[i][1]
			      * (assignedIndex[i] + 1)];
			// Source column step in 8.8 fixed point
			final int step = (winidth << 8) / depthBuffer[i][1];
			int sourceStrip = 0, loop = 0, xxx;
			for (int expand = -middle, usedStrips = 0; usedStrips < depthBuffer[i][1]; expand++, usedStrips++, loop++, sourceStrip += step) {
				xxx = depthBuffer[i][0] + expand;
				if (xxx >= 0 && xxx <= 130) {
					// Only drawn where the sprite is closer than the wall
					if (depths[i] < angles[xxx >> 1]) {
						// angles is indexed by x >> 1 because each cast column covers two screen
						// pixels; the 0..130 range matches the 66 columns.
						drawScaledStrip(loop, 0, sourceStrip >> 8, assignedIndex[i], frameIndex[i],
						      levelBounds, winidth, hgt, odd, 0xFF000000, depthBuffer[i][1]);
					}
				} else {
					// Off-screen columns are not written and the index is held back, so visible
					// columns pack from the buffer's left edge; this matches blitX being clamped
					// to 0.
					loop--;
				}
			}
			final int blitX = (xxx = depthBuffer[i][0] - middle) < 0 ? 0 : xxx, blitY =
			      depthBuffer[i][3] + 15;
			g.drawRGB(odd, 0, depthBuffer[i][1], blitX, blitY, depthBuffer[i][1],
			      assignedIndex[i], true);
			g = null;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws an actor slot scaled to its distance, clipped by the wall depths.
	 */
	private void drawSlot(Graphics g, int i) {
		try {
			int xp, yp, color, x, xxx;
			boolean altVariant = false;
			// A flagged slot is drawn once in the highlight color
			if (actorState[i][6] == 1) {
				color = 0xFF7F5F0F;
				actorState[i][6] = -1;
			} else {
				color = 0xFF000000;
			}
			final int radius = depthBuffer[bounds[i]][1] >> 1;
			if (actorMode[i] > 17) {
				xp = actorMode[i] - 17;
				yp = xp + 11;
			} else {
				xp = 0;
				if (actorMode[i] < 2) {
					yp = (frameIndex[bounds[i]] > 1) ? 16 : 1;
				} else {
					final int destOffset, sourceFrame, count;
					if (actorMode[i] < 10) {
						yp = (frameIndex[bounds[i]] > 1) ? 17 : 2;
						destOffset = 31 * slotSizes[0][0];
						sourceFrame = ((actorMode[i] - 2) & 3) + 4;
						count = 10 * slotSizes[0][0];
					} else {
						altVariant = true;
						yp = (frameIndex[bounds[i]] > 1) ? 18 : 3;
						destOffset = 30 * slotSizes[0][0];
						sourceFrame = ((actorMode[i] - 2) & 3) + 8;
						count = 11 * slotSizes[0][0];
					}
					// Copies the animation frame into the target frame, from both ends
					xxx = (altVariant ? layerAlt : layerC) * slotSizes[0][0] - 1;
					for (x = 0; x < count; x++, xxx--) {
						edgeBounds[yp][destOffset + xxx] = edgeBounds[sourceFrame][xxx];
						edgeBounds[yp][destOffset + x] = edgeBounds[sourceFrame][x];
					}
				}
			}
			final byte width = slotSizes[xp][0], height = slotSizes[xp][1];
			final int[] atlas = new int[depthBuffer[bounds[i]][1]
			      * (assignedIndex[bounds[i]] + 1)];
			int xstep = (width << 8) / depthBuffer[bounds[i]][1], sourceStrip = 0;
			// These poses are drawn mirrored
			if ((actorMode[i] > 5 && actorMode[i] < 10)
			      || (actorMode[i] > 13 && actorMode[i] < 18)) {
				// Mirrored poses start at the last source column, step * (width - 1), and walk
				// backwards.
				sourceStrip = xstep * depthBuffer[bounds[i]][1] - xstep;
				xstep = -xstep;
			}
			xxx = 0;
			for (int expand = -radius, drawn = 0; drawn < depthBuffer[bounds[i]][1]; expand++, drawn++, xxx++, sourceStrip += xstep) {
				x = depthBuffer[bounds[i]][0] + expand;
				if ((x >= 0) && (x <= 130)) {
					if (depths[bounds[i]] < angles[x >> 1]) {
						drawScaledStrip(xxx, 0, sourceStrip >> 8, assignedIndex[bounds[i]],
						      yp, edgeBounds, width, height, atlas, color,
						      depthBuffer[bounds[i]][1]);
					}
				} else {
					// Same packing as in drawSprite, so the clamped blitX lines up with the first
					// visible column.
					xxx--;
				}
			}
			final int blitX = (x = depthBuffer[bounds[i]][0] - radius) < 0 ? 0 : x, blitY =
			      depthBuffer[bounds[i]][3] + 15;
			g.drawRGB(atlas, 0, depthBuffer[bounds[i]][1], blitX, blitY,
			      depthBuffer[bounds[i]][1], assignedIndex[bounds[i]], true);
			g = null;
		} catch (final Exception thex) {
			thex.printStackTrace();
		}
	}

	/** Draws the wall columns computed by castRays, two pixels wide each. */
	private void renderColumns() {
		final int length = angles.length;
		for (int i = 0; i < length; i++) {
			// Column i is drawn at x = 2 * i, centred in a 128-pixel band that starts 5 pixels
			// down. Example: a height of 40 gives a top of 49.
			drawRow(i << 1, ((128 - heights[i]) >> 1) + 5, offsetTable[i], heights[i], flagTable[i],
			      columnData);
		}
	}

	/**
	 * Casts one ray per column pair across the field of view. For every ray,
	 * the crossings with vertical and horizontal grid lines are followed until
	 * both hit a wall; the nearer hit gives the column's depth, height, texture
	 * and texture offset.
	 */
	public void castRays() {
		final int cellSize = 128;
		final int px = posX;
		final int py = posY;
		// This gives 66 rays, stored at indexes 0..65 and drawn at x 0..130, the same range that
		// sprites are clipped to.
		final int halfColumns = 33;
		int rayAngle = heading;
		int vHitX = 0, vHitY = 0, hHitY = 0, hHitX = 0;
		int lastDepthA = -1, lastDepthB = -1;
		// viewAngle turns the hit back into view space with cosine and projectionTable. This gives
		// the depth along the view direction rather than the ray length, so walls do not bow.
		int viewAngle = 360 - heading;
		if (viewAngle >= 360) {
			viewAngle -= 360;
		}
		// The first ray is the left edge. Sixty-six steps of 1.25 degrees span 82.5 degrees.
		rayAngle += 41;
		if (rayAngle < 0) {
			rayAngle += 360;
		} else if (rayAngle >= 360) {
			rayAngle -= 360;
		}
		int angle = rayAngle;
		// Angle in quarter degrees
		int angle4 = angle << 2;
		for (int column = -halfColumns; column < halfColumns; column++) {
			int complement = 90 - angle;
			if (complement < 0) {
				complement += 360;
			} else if (complement >= 360) {
				complement -= 360;
			}
			int folded, hYStep, hy, hx, hRowOfs, vYRound, vYSign;
			if (angle >= 0 && angle < 180) {
				if (angle >= 90) {
					folded = 90 - (angle - 90);
				} else {
					folded = angle;
				}
				hYStep = cellSize;
				if (py < 0) {
					hy = py + (Math.abs(py) & 0x7f);
				} else {
					// The first horizontal grid line above py. Example: py = 300 gives 300 & 127 =
					// 44, so hy = 384.
					hy = py + (hYStep - Math.abs(py & 0x7f));
				}
				final int offset = (hy - py) * (angle > 90 ? -tanTable[360 - complement] : tanTable[complement]);
				hx = (offset + ((px << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				if (angle % 45 == 0 && angle % 90 != 0) {
					hx++;
				}
				hRowOfs = -1;
				vYRound = 1;
				vYSign = 1;
			} else {
				if (angle < 270) {
					folded = angle - 180;
				} else {
					folded = 90 - (angle - 270);
				}
				hYStep = -cellSize;
				if (py <= 0) {
					hy = py + (hYStep + (Math.abs(py) & 0x7f));
				} else {
					hy = py - Math.abs(py & 0x7f);
				}
				final int offset = (hy - py) * (angle >= 270 ? tanTable[complement] : -tanTable[360 - complement]);
				hx = (offset + ((px << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				hRowOfs = 0;
				vYSign = -1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					hx++;
				}
				vYRound = -1;
			}
			int vXStep, vx, vy, vColOfs, hXSign, hXRound;
			if (angle >= 90 && angle < 270) {
				vXStep = -cellSize;
				if (px <= 0) {
					vx = px + (vXStep + (Math.abs(px) & 0x7f));
				} else {
					vx = px - Math.abs(px & 0x7f);
				}
				final int offset = tanTable[angle >= 180 ? angle - 180 : angle] * (vx - px);
				vy = (offset + ((py << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				vColOfs = -1;
				hXSign = -1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					vy++;
				}
				hXRound = -1;
			} else {
				vXStep = cellSize;
				if (px < 0) {
					vx = px + (Math.abs(px) & 0x7f);
				} else {
					vx = px + (vXStep - Math.abs(px & 0x7f));
				}
				final int offset = tanTable[angle >= 270 ? angle - 180 : angle] * (vx - px);
				vy = (offset + ((py << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				vColOfs = 0;
				hXSign = 1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					vy++;
				}
				hXRound = 1;
			}
			// Both searches step in turn, and the loop ends only once both have met a wall. The
			// clamped row and column keep every index inside cellData.
			int pending = 2;
			boolean vDone = false, hDone = false;
			int vDist = 1073741824;
			int hDist = 1073741824;
			int vCell = 0, hCell = 0;
			while (pending > 0) {
				// Crossings with vertical grid lines
				if (!vDone) {
					int row;
					if (Math.abs(vy % 128) == 0) {
						// The map is centred on the origin with y pointing up, so row 0 is the top
						// row. A crossing exactly on a grid line is moved by vYRound into the cell
						// on the ray's side. Example: with mapWidth 16, x = 0 lies in column 8.
						row = ((mapHeight >> 1) * 128 - (vy + vYRound)) >> 7;
					} else {
						row = ((mapHeight >> 1) * 128 - vy) >> 7;
					}
					if (vy > (mapHeight >> 1) * 128) {
						row = 0;
						vx = vx > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
					}
					final int cellRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
					final int col = ((vx + (mapWidth >> 1) * 128) >> 7) + vColOfs;
					final int cellCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
					vCell = cellRow * mapWidth + cellCol;
					if (cellData[vCell] >= 0 || cellData[vCell] == -15) {
						final int tableAngle = foldAngle(angle);
						boolean thin = cellData[vCell] == -15;
						final int savedY = vy;
						final int savedX = vx;
						if (thin) {
							// Thin cells are tested half a cell further in
							vy += vYSign * invTanTable[folded + 90] >> 1;
							vx += vXStep >> 1;
							final int inCell = Math.abs(vy & 0x7f);
							if (inCell > cellInsets[cellIndex[vCell]] && inCell < 128 - cellInsets[cellIndex[vCell]]) {
								vy = savedY;
								vx = savedX;
							} else {
								thin = false;
							}
						}
						if (!thin) {
							if (tableAngle >= 9) {
								vDist = Math.abs(Math.abs(vy - py) * attenuationA[tableAngle]) >> 8;
							} else {
								vDist = Math.abs(vx - px);
							}
							vHitX = vx;
							vHitY = vy;
							vDone = true;
							pending--;
						}
					}
					if (!vDone) {
						vy += vYSign * invTanTable[folded + 90];
						vx += vXStep;
					}
				}
				// Crossings with horizontal grid lines
				if (!hDone) {
					final int row = (((mapHeight >> 1) * 128 - hy) >> 7) + hRowOfs;
					final int cellRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
					int col;
					if (hx % 128 == 0) {
						col = ((mapWidth >> 1) * 128 + (hx + hXRound)) >> 7;
					} else {
						col = ((mapWidth >> 1) * 128 + hx) >> 7;
					}
					if (hx < -(mapWidth >> 1) * 128) {
						col = 0;
						hx = -(mapWidth >> 1) * 128;
						hy = hy > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
					}
					final int cellCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
					hCell = cellRow * mapWidth + cellCol;
					if (cellData[hCell] >= 0 || cellData[hCell] == -15) {
						final int tableAngle = foldAngle(angle);
						boolean solid = cellData[hCell] >= 0;
						final int savedX = hx;
						final int savedY = hy;
						if (!solid) {
							// Thin cells are tested half a cell further in
							hx += hXSign * invTanTable[folded] >> 1;
							hy += hYStep >> 1;
							final int inCell = Math.abs(hx & 0x7f);
							if (inCell > cellInsets[cellIndex[hCell]] && inCell < 128 - cellInsets[cellIndex[hCell]]) {
								hx = savedX;
								hy = savedY;
							} else {
								solid = true;
							}
						}
						if (solid) {
							if (tableAngle <= 81) {
								hDist = Math.abs((hx - px) * attenuationB[tableAngle]) >> 8;
							} else {
								hDist = Math.abs(hy - py);
							}
							hHitY = hy;
							hHitX = hx;
							hDone = true;
							pending--;
						}
					}
					if (!hDone) {
						hx += hXSign * invTanTable[folded];
						hy += hYStep;
					}
				}
			}
			// The vertical hit wins when it is positive and nearer, or when the horizontal
			// distance is 0.
			if (vDist > 0 && vDist < Math.abs(hDist) || hDist == 0) {
				// The texture offset runs from 0 to 31 across a cell.
				offsetTable[column + 33] = (short) ((vHitY & 0x7f) >> 2);
				vHitX = (((vHitX - px) * cosine(viewAngle)) >> 12) - (((vHitY - py) * projectionTable[viewAngle]) >> 12);
				// Example: a depth of 100 gives 15000 / 150 = 100. A depth of 0 gives 300, which
				// is later clamped to 140. The result is always even.
				heights[column + 33] = (short) (((15000 / (Math.abs(vHitX) + 50)) >> 1) << 1);
				angles[column + 33] = (short) vHitX;
				if (cellData[vCell] == -15) {
					flagTable[column + 33] = cellTextures[cellIndex[vCell]];
					// Thin cells shift the offset by 16 - inset / 4. Example: an inset of 32
					// shifts it by 8.
					if (offsetTable[column + 33] <= 16) {
						offsetTable[column + 33] += 16 - (cellInsets[cellIndex[vCell]] >> 2);
					} else {
						offsetTable[column + 33] -= 16 - (cellInsets[cellIndex[vCell]] >> 2);
					}
				} else {
					// A solid cell packs one texture per face. Vertical hits use bits 8..15 when
					// the ray goes left and bits 24..31 when it goes right; horizontal hits use
					// bits 16..23 going up and bits 0..7 otherwise.
					flagTable[column + 33] = (byte) (vColOfs == -1 ? cellData[vCell] >> 8 & 0xff : cellData[vCell] >> 24 & 0xff);
				}
				lastDepthA = vHitX;
				lastDepthB = -1;
			} else if (vDist != 0 && (hDist <= 0 || hDist >= Math.abs(vDist))) {
				// Equal distances keep the side used by the previous column
				if (vDist > 0 && vDist == hDist && column > -32) {
					if (lastDepthB == -1) {
						offsetTable[column + 33] = (short) ((vHitY & 0x7f) >> 2);
						vHitX = (((vHitX - px) * cosine(viewAngle)) >> 12) - (((vHitY - py) * projectionTable[viewAngle]) >> 12);
						heights[column + 33] = (short) (((15000 / (Math.abs(vHitX) + 50)) >> 1) << 1);
						angles[column + 33] = (short) vHitX;
						if (cellData[vCell] == -15) {
							flagTable[column + 33] = cellTextures[cellIndex[vCell]];
							if (offsetTable[column + 33] <= 16) {
								offsetTable[column + 33] += 16 - (cellInsets[cellIndex[vCell]] >> 2);
							} else {
								offsetTable[column + 33] -= 16 - (cellInsets[cellIndex[vCell]] >> 2);
							}
						} else {
							flagTable[column + 33] = (byte) (vColOfs == -1 ? cellData[vCell] >> 8 & 0xff : cellData[vCell] >> 24 & 0xff);
						}
						lastDepthA = vHitX;
						lastDepthB = -1;
					} else if (lastDepthA == -1) {
						offsetTable[column + 33] = (short) ((hHitX & 0x7f) >> 2);
						hHitX = (((hHitX - px) * cosine(viewAngle)) >> 12) - (((hHitY - py) * projectionTable[viewAngle]) >> 12);
						heights[column + 33] = (short) (((15000 / (Math.abs(hHitX) + 50)) >> 1) << 1);
						angles[column + 33] = (short) hHitX;
						if (cellData[hCell] == -15) {
							flagTable[column + 33] = cellTextures[cellIndex[hCell]];
							if (offsetTable[column + 33] <= 16) {
								offsetTable[column + 33] += 16 - (cellInsets[cellIndex[hCell]] >> 2);
							} else {
								offsetTable[column + 33] -= 16 - (cellInsets[cellIndex[hCell]] >> 2);
							}
						} else {
							flagTable[column + 33] = (byte) (hRowOfs == -1 ? cellData[hCell] >> 16 & 0xff : cellData[hCell] & 0xff);
						}
						lastDepthA = -1;
						lastDepthB = hHitX;
					}
				}
			} else {
				offsetTable[column + 33] = (short) ((hHitX & 0x7f) >> 2);
				hHitX = (((hHitX - px) * cosine(viewAngle)) >> 12) - (((hHitY - py) * projectionTable[viewAngle]) >> 12);
				heights[column + 33] = (short) (((15000 / (Math.abs(hHitX) + 50)) >> 1) << 1);
				angles[column + 33] = (short) hHitX;
				if (cellData[hCell] == -15) {
					flagTable[column + 33] = cellTextures[cellIndex[hCell]];
					if (offsetTable[column + 33] <= 16) {
						offsetTable[column + 33] += 16 - (cellInsets[cellIndex[hCell]] >> 2);
					} else {
						offsetTable[column + 33] -= 16 - (cellInsets[cellIndex[hCell]] >> 2);
					}
				} else {
					flagTable[column + 33] = (byte) (hRowOfs == -1 ? cellData[hCell] >> 16 & 0xff : cellData[hCell] & 0xff);
				}
				lastDepthA = -1;
				lastDepthB = hHitX;
			}
			// Clamps the height to 12..140 whatever the depth, including a depth of 0.
			if (heights[column + 33] < 12) {
				heights[column + 33] = 12;
			} else if (heights[column + 33] > 140) {
				heights[column + 33] = 140;
			}
			// Next ray, 1.25 degrees further
			angle4 -= 5;
			// 1440 quarter degrees make a full turn.
			if (angle4 < 0) {
				angle4 += 1440;
			}
			angle = angle4 >> 2;
			if (angle < 0) {
				angle += 360;
			}
		}
	}

	/** Fills the ceiling and the floor. */
	private void drawHorizon(Graphics g) {
		final int color = g.getColor();
		g.setColor(0x808080);
		// The ceiling starts at y = 36, below the top HUD. The floor leaves 42 rows at the bottom.
		g.fillRect(0, 36, screenWidth, (screenHeight >> 1) - 36);
		g.setColor(0x333333);
		g.fillRect(0, (screenHeight >> 1), screenWidth,
		      (screenHeight >> 1) - 42);
		g.setColor(color);
	}

	/** Renders a string of our game bitmap font. */
	private void drawGlyphs(Graphics g, byte[] bs, int i, int j, int padn) {
		for (int i1 = 0; i1 < bs.length; i1++)
			if (bs[i1] >= 0) {
				// The font atlas holds 12 glyphs of 6 by 8 pixels per row, with a scan length of
				// 72. Example: glyph 14 starts at offset 12 + 576 = 588. Negative codes leave a
				// blank gap.
				final int x = (bs[i1]) % 12 * 6;
				final int y = ((bs[i1]) / 12 * 12 * 6) * 8;
				g.drawRGB(fontPixels[13], x + y, 12 * 6, i + (i1) * (6 + padn), j, 6,
				      8, true);
			}
	}

	/** Renders a number right-aligned at xpos. */
	private void drawNumber(Graphics g, int n, int xpos, int ypos, int padn) {
		byte[] w;
		int num = 0;
		int i1 = 0;
		if (n >= 0 && n < 2) {
			// Glyph code = digit + 35. Zero needs this case because the counting loop finds no
			// digits for it. A negative n draws nothing.
			w = new byte[] { (byte)(n + 35) };
			num = 1;
		} else {
			for (i1 = 1; i1 <= n; i1 *= 10)
				num++;
			w = new byte[num];
			i1 = 0;
			for (int i = 1; i1 < num; i1++, i *= 10)
				w[num - i1 - 1] = (byte)(n / i % 10 + 35);
		}
		// Right alignment counts 6 pixels per digit and ignores padn.
		drawGlyphs(g, w, xpos - num * 6, ypos, padn);
		w = null;
	}

	/** Renders the HUD: level banner, ammo counter, bonus bar and frames. */
	private void drawHud(Graphics g) {
		int i = 0, i0 = 0, i1 = 0, bgidx, numx = 118;
		// Levels 0 and 1 share background image 0.
		bgidx = ((currentLevel == 0) ? 0 : currentLevel - 1);

		g.setColor(0);
		g.fillRect(0, hudOffsetA, 132, baseSpeed + 1);
		g.fillRect(0, 176 - bottomMargin - baseSpeed, 132, baseSpeed);

		// 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(bgImages[bgidx], 0, hudOffsetA, 20);
		// Up to three ammo digits, right to left; zero still shows one digit
		for (i1 = 0, i = 1; i1 < 3; i1++, i *= 10)
			if (i <= ammo || ammo == 0 && i == 1) {
				// The digit strip is 60 pixels wide and holds ten 6-pixel digits. Ammo of 1000 or
				// more shows only its lowest three digits.
				i0 = ammo / i % 10;
				g.drawRGB(fontPixels[10], i0 * 6, 60, numx - i1 * 6, hudOffsetA, 6, 8,
				      false);
			}
		i0 = 176 - (bottomMargin + baseSpeed);
		// The bar has 23 segments at full bonus. Example: bonus 100 draws segments at x = 14 to
		// 124.
		i = 23 * bonusPoints / 100;
		g.drawImage(carImages[8], 3, i0, 20);
		for (int seg = 0; seg < i; seg++) {
			g.drawImage(carImages[9], seg * 5 + 14, i0, 20);
		}
		g.drawImage(carImages[0], 0, 0, 20);
		g.drawImage(carImages[3], 0, 176 - bottomMargin, 20);
	}

}
