import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int distance = 128;

    public int[][] heightMap;
    public int[][] laneMap;
    public int[][] cellMap;
    public int mapWidth2;
    public int hudHeight;

    public int cellSize;
    public Sprite[] bodyPoints, sprites;

    public Sprite[] backSprites;

    public int[][] tileMap;

    private boolean[] faceVisible, edgeClipped;

    public Vector clipBuffer, effects;

    /* Rotation angle in degrees.
     */
    private int heading = 0;
    private int screenWidth;

    /* WORLD coordinates
     */
    private int posX = 0;
    private int frameCounter = 0;

    /* Input.
     */
    private byte cursor;
    private byte turn;
    private byte hitCount;
    private byte colCount;
    private byte forwardKey;
    private byte marginY;
    private byte flashPhase;
    private byte aimY;
    public int distanceTravelled = 0;
    private int startX;
    private int moveSpeed;
    public int[] frameBuffer;
    public short[] fineX;
    private int[] dataOffsets;
    private int[] menuOffsets;
    private byte actionCode = -1;
    private byte currentRound = 0;
    /* Raw point coordinates read by loadTrack.
     */
    private short[][] laneWidths;
    private int kills;
    private byte deathAnim;
    private byte hudOffsetA;
    private byte baseSpeed;
    private boolean gamePaused = false;
    private boolean finishedLap;
    private Graphics bufferGraphics;
    public int[][] rotationMatrix;
    private boolean[] flags;
    private Image backBuffer;
    private Image backdropImage;
    public int[][] backdropPixels;
    public int scrollX;
    public int slideOffset;

    public void initGame() {
        // Identity matrix in 4.12 fixed point.
        rotationMatrix = new int[][]{
                {4096, 0, 0, 0},
                {0, 4096, 0, 0},
                {0, 0, 4096, 0},
                {0, 0, 0, 4096}
        };
        setRotation(heading);
        frameBuffer = new int[14256];
        distanceTravelled = 2772;
        slideOffset = 0;
        clipBuffer = new Vector();
        effects = new Vector();
        sprites = new Sprite[5];
        /* Clipping plane normals.
         */
        sprites[0] = new Sprite(0, 0, 1);
        // Slots 1 and 2 mirror each other in x. Only slots 0 to 2 are filled, matching the three
        // planes both clippers loop over.
        sprites[1] = new Sprite(distance, 0, ((screenWidth >> 1) + 40));
        sprites[2] = new Sprite(-distance, 0, ((screenWidth >> 1) + 40));
        hudHeight = 32;
        cellSize = 54;
        mapWidth2 = 54;
        cellMap = new int[1][];

        laneMap = new int[1][];
        loadSpriteSheet("/l.s", menuOffsets[0], menuOffsets[0],
                laneMap, 0, 1, -1, 0, true, true);
        loadSpriteSheet("/l.s", menuOffsets[0], menuOffsets[1],
                cellMap, 0, 1, -1, 0, true, true);
        backdropPixels = new int[1][];
        loadSpriteSheet("/b.s", 61, 61,
                backdropPixels, 0, 1, -1, 0, true, false);
        try {
            // If image creation throws, backBuffer stays null and drawBackground falls back to a
            // plain fill. Each image holds its own pixels, so the source arrays are released just
            // after.
            backBuffer = Image.createRGBImage(cellMap[0],
                    screenWidth, mapWidth2, false);
            backdropImage = Image.createRGBImage(backdropPixels[0],
                    132, 98, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cellMap = (int[][]) null;
        backdropPixels = (int[][]) null;
        heightMap = new int[1][1024];
        loadSpriteSheet("/i.s", dataOffsets[0], dataOffsets[18],
                heightMap, 0, 1, 32, 4, false, true);
        // Load and set up the model points:
        initPoints();
        initSwayTables();
        finishedLap = false;
        /* Blocked map cells.
         */
        int blocked[] = {27, 26, 20, 32, 33, 40, 41, 91, 92, 101,
                150, 151, 161, 162, 209, 210, 222, 223, 269, 282,
                283, 329, 342, 343, 389, 401, 402, 449, 450, 460,
                461, 510, 511, 519, 520, 571, 572, 578, 579, 632,
                633, 634, 637, 638, 693, 694, 695, 696, 697, 755,
                756, 918, 919, 920, 921, 922, 923, 924, 925, 926,
                927, 977, 978, 987, 988, 1037, 1048, 1097, 1108,
                1157, 1168, 1217, 1228, 1277, 1288, 1337, 1348,
                1397, 1408, 1457, 1468, 1517, 1518, 1527, 1528,
                1578, 1579, 1580, 1581, 1582, 1583, 1584, 1585,
                1586, 1587, 1509, 1510, 1568, 1569, 1570, 1571,
                1627, 1628, 1631, 1632, 1686, 1687, 1692, 1693,
                1745, 1746, 1753, 1754, 1804, 1805, 1814, 1815,
                1863, 1864, 1875, 1876, 1922, 1923, 1936, 1937,
                1982, 1997, 2042, 2057, 2102, 2103, 2116, 2117,
                2163, 2164, 2175, 2176, 2224, 2225, 2234, 2235,
                2285, 2286, 2293, 2294, 2346, 2347, 2352, 2353,
                2407, 2408, 2409, 2410, 2411, 2412,
                1664, 1665, 1666, 1667, 1668, 1669, 1670, 1671,
                1672, 1673, 1723, 1724, 1733, 1734, 1783, 1794,
                1843, 1854, 1903, 1914, 1963, 1974, 2023, 2034,
                2083, 2094, 2143, 2154, 2203, 2214, 2263, 2264,
                2273, 2274, 2324, 2325, 2326, 2327, 2328, 2329,
                2330, 2331, 2332, 2333, 917, 928, 1577, 1588};
        // Indexed by cell = row * 60 + column; a length of 2413 covers the highest listed cell,
        // 2412.
        flags = new boolean[2413];
        for (int i = 0; i < blocked.length; i++) {
            flags[blocked[i]] = true;
        }
        /* Remove reference to save memory.
         */
        blocked =
                null;
        /* Compute the first frame.
         */
        update();
        // The first frame is built paused; update clears gamePaused once the player reaches the
        // end zone.
        gamePaused = true;
    }

    public void freeResources() {
        frameBuffer = null;
        if (clipBuffer != null) {
            clipBuffer.removeAllElements();
            clipBuffer = null;
        }
        if (effects != null) {
            effects.removeAllElements();
            effects = null;
        }
        sprites = null;
        backdropPixels = (int[][]) null;
        backdropImage = null;
        cellMap = (int[][]) null;
        backBuffer = null;
        laneMap = (int[][]) null;
        heightMap = (int[][]) null;
        laneWidths = (short[][]) null;
        bodyPoints = null;
        backSprites = null;
        tileMap = (int[][]) null;
        faceVisible = null;
        edgeClipped = null;
        flags = null;
        rotationMatrix = (int[][]) null;
        releaseSwayTables();
    }

    /*
     * Loads point coordinates (a count, then x, y, z shorts per point) from a resource.
     */
    public void loadTrack(String s) {
        DataInputStream dis;
        try {
            dis = new DataInputStream(
                    getClass().getResourceAsStream(s));
            // A negative count or a missing resource throws, leaving laneWidths as it was; the
            // exception is only printed.
            short coord_count = dis.readShort();
            // setupPoints needs at least 11 rows here, one for each body point, and at most 11 +
            // 164.
            laneWidths = new short[coord_count][3];
            for (int i = 0; i < coord_count; i++) {
                for (int j = 0; j < 3; j++) {
                    laneWidths[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dis = null;
    }

    public void initPoints() {
        // setupPoints fills these from the first rows of laneWidths, in order, and the rest go to
        // backSprites.
        bodyPoints = new Sprite[6 + 5];
        for (int i = 0; i < bodyPoints.length; i++) {
            bodyPoints[i] = new Sprite();
        }
        backSprites = new Sprite[4 * 41];
        for (int i = 0; i < backSprites.length; i++) {
            backSprites[i] = new Sprite();
        }
        loadTrack("/p.s");
        setupPoints();
        /* Faces as vertex indices into backSprites; the rows of eight
         * keep room for plane and depth data.
         */
        tileMap = new int[][]{
                {0, 1, 2, 3, 0, 0, 0, 0},
                {5, 4, 7, 6, 0, 0, 0, 0},
                {3, 6, 7, 0, 0, 0, 0, 0},
                {1, 4, 5, 2, 0, 0, 0, 0},
                {8, 9, 10, 11, 0, 0, 0, 0},
                {13, 12, 15, 14, 0, 0, 0, 0},
                {11, 14, 15, 8, 0, 0, 0, 0},
                {9, 12, 13, 10, 0, 0, 0, 0},
                {16, 17, 18, 19, 0, 0, 0, 0},
                {21, 20, 23, 22, 0, 0, 0, 0},
                {19, 22, 23, 16, 0, 0, 0, 0},
                {17, 20, 21, 18, 0, 0, 0, 0},
                {24, 25, 26, 27, 0, 0, 0, 0},
                {29, 28, 31, 30, 0, 0, 0, 0},
                {27, 30, 31, 24, 0, 0, 0, 0},
                {25, 28, 29, 26, 0, 0, 0, 0},
                {32, 33, 34, 35, 0, 0, 0, 0},
                {37, 36, 39, 38, 0, 0, 0, 0},
                {35, 38, 39, 32, 0, 0, 0, 0},
                {33, 36, 37, 34, 0, 0, 0, 0},
                {40, 41, 2, 3, 0, 0, 0, 0},
                {42, 43, 6, 5, 0, 0, 0, 0},
                {40, 3, 6, 43, 0, 0, 0, 0},
                {41, 42, 5, 2, 0, 0, 0, 0},
                {44, 45, 10, 11, 0, 0, 0, 0},
                {46, 47, 14, 13, 0, 0, 0, 0},
                {44, 11, 14, 47, 0, 0, 0, 0},
                {45, 46, 13, 10, 0, 0, 0, 0},
                {48, 49, 18, 19, 0, 0, 0, 0},
                {50, 51, 22, 21, 0, 0, 0, 0},
                {48, 19, 22, 51, 0, 0, 0, 0},
                {49, 50, 21, 18, 0, 0, 0, 0},
                {52, 53, 26, 27, 0, 0, 0, 0},
                {54, 55, 30, 29, 0, 0, 0, 0},
                {52, 27, 30, 55, 0, 0, 0, 0},
                {53, 54, 29, 26, 0, 0, 0, 0},
                {56, 57, 34, 35, 0, 0, 0, 0},
                {58, 59, 38, 37, 0, 0, 0, 0},
                {56, 35, 38, 59, 0, 0, 0, 0},
                {57, 58, 37, 34, 0, 0, 0, 0},
                {3, 2, 61, 60}, {62, 5, 6, 63},
                {60, 63, 6, 3}, {2, 5, 62, 61},
                {11, 10, 65, 64}, {66, 13, 14, 67},
                {64, 67, 14, 11}, {10, 13, 66, 65},
                {19, 18, 69, 68}, {70, 21, 22, 71},
                {68, 71, 22, 19}, {18, 21, 70, 69},
                {27, 26, 73, 72}, {74, 29, 30, 75},
                {72, 75, 30, 27}, {26, 29, 74, 73},
                {35, 34, 77, 76}, {78, 37, 38, 79},
                {76, 79, 38, 35}, {34, 37, 78, 77},
                {80, 81, 82, 83}, {84, 85, 86, 87},
                {92, 93, 94, 95}, {96, 97, 98, 99},
                {88, 89, 90, 91},
                {116, 117, 118, 119},
                {124, 125, 126, 127},
                {128, 129, 130, 131},
                {120, 121, 122, 123},
                {100, 101, 102, 103},
                {108, 109, 110, 111},
                {112, 113, 114, 115},
                {104, 105, 106, 107},
                {132, 133, 134, 135},
                {140, 141, 142, 143},
                {144, 145, 146, 147},
                {136, 137, 138, 139},
                {148, 149, 150, 151},
                {156, 157, 158, 159},
                {152, 153, 154, 155},
                {160, 161, 162, 163},};
    }

    public void setupPoints() {
        faceVisible = null;
        edgeClipped = null;
        faceVisible = new boolean[40];
        edgeClipped = new boolean[40];
        for (int i = 0; i < bodyPoints.length; i++) {
            bodyPoints[i].set(laneWidths[i][0], laneWidths[i][1],
                    laneWidths[i][2]);
        }
        /* The remaining points go to backSprites.
         */
        for (int i = bodyPoints.length, j = 0; i < laneWidths.length; i++, j++) {
            backSprites[j].set(laneWidths[i][0], laneWidths[i][1],
                    laneWidths[i][2]);
        }
    }

    public void transformPoint(Sprite sprite) {
        // Each call rotates the point again with nothing undone, so a point must be transformed
        // once per reload.
        int nuPos[] = applyMatrix(sprite.pos, rotationMatrix);
        sprite.pos = null;
        sprite.pos = nuPos;
        nuPos =
                null;
    }

    public void projectPoint(Sprite sprite) {
        int x, y, z, screen_x = 0, screen_y = 0, screen_z = 0;
        x = sprite.pos[0];
        y = sprite.pos[1];
        z = sprite.pos[2];
        // This is a perspective divide around the screen centre. With distance 128, x = 64 at z =
        // 128 lands 64 * 128 / 256 = 32 pixels right of centre. Row 61 is the horizon, and y grows
        // upward.
        screen_x = screenWidth / 2 + (x * (distance) / (distance + z));
        screen_y = (61 - ((y * distance) / (distance + z)));
        sprite.screen[0] = screen_x;
        sprite.screen[1] = screen_y;
    }

    public Sprite subtract(Sprite lhs, Sprite rhs) {
        Sprite result = new Sprite();
        result.pos[0] = lhs.pos[0] - rhs.pos[0];
        result.pos[1] = lhs.pos[1] - rhs.pos[1];
        result.pos[2] = lhs.pos[2] - rhs.pos[2];
        return result;
    }

    public long dot(Sprite lhs, Sprite rhs) {
        return (long) lhs.pos[0] * rhs.pos[0] + lhs.pos[1] * rhs.pos[1]
                + lhs.pos[2] * rhs.pos[2];
    }

    public void clipAgainstPlanes(Sprite[] verts, int num_verts,
                                  Sprite[] face_normals) {
        Sprite in, v0_d, v1_d;
        in = new Sprite(0, 0, 0);
        Vector cross_section = new Vector();
        long v0_dist = 0L;
        long v1_dist = 0L;
        long intersect_dist = 0L;
        int j = 0;
        // This is the position of the plane.
        Sprite pos = new Sprite(0, 0, 0);
        // Add all of the points to a Vector.
        for (int i = 0; i < num_verts; ++i) {
            // This appends to effects without clearing it, so the caller must empty it first, as
            // paint2 does. On return effects holds only the points on or in front of all three
            // planes.
            effects.addElement(verts[i]);
        }
        do {
            pos.set(0, 0, -distance + (j == 0 ? +5 : 0));
            // Drop the points behind this plane.
            for (int i = effects.size() - 1; i >= 0; i--) {
                v0_d = (Sprite) effects.elementAt(i);
                in.set(v0_d.pos[0], v0_d.pos[1], v0_d.pos[2] - pos.pos[2]);
                v0_dist = dot(in, face_normals[j]);
                if (0 > v0_dist) {
                    effects.removeElement(v0_d);
                }
            }
            v0_d =
                    null;
        }
        while (++j < 3);
    }

    public void clipPolygon(Sprite[] sprites_, int[] face_verts, int num_verts,
                            Sprite[] face_normals, int index) {
        Sprite in, v0_d, v1_d;
        Vector cross_section = new Vector();
        long v0_dist = 0;
        long v1_dist = 0;
        long intersect_dist = 0;
        int j = 0;
        /* This is the position of the plane.
         */ Sprite pos = new Sprite(0, 0, 0);
        for (int i = 0; i < num_verts; ++i) {
            // This appends to clipBuffer, so it must be empty on entry or leftover vertices join
            // this polygon. After the call it holds the clipped polygon, or nothing if the polygon
            // was clipped away.
            clipBuffer.addElement(sprites_[face_verts[i]]);
        }
        do {
            // The shift applies to the whole sum, since + binds tighter than <<. With distance 128
            // the first plane sits at (-128 + 64) << 12 = -262144 in 4.12 units, and the other two
            // at -524288.
            pos.set(0, 0, -distance + (j == 0 ? +64 : 0) << 12);
            for (int i = 0; i < clipBuffer.size(); ++i) {
                v0_d = (Sprite) clipBuffer.elementAt(i);
                // The modulo closes the polygon: the last vertex pairs with the first.
                int nextIndex = (i + 1) % clipBuffer.size();
                v1_d = (Sprite) clipBuffer.elementAt(nextIndex);
                intersect_dist = dot(subtract(v1_d, v0_d),
                        face_normals[j]);
                v0_dist = dot(subtract(v0_d, pos), face_normals[j]);
                v1_dist = dot(subtract(v1_d, pos), face_normals[j]);
                v0_d = v1_d = null;
                if (0 <= v0_dist) {
                    /* v0 is in front of the plane, so it goes on
                     * the output list.
                     */
                    cross_section.addElement(
                            (Sprite) clipBuffer.elementAt(i));
                    // faceVisible and edgeClipped have 40 slots, but only faces below 20 are
                    // recorded here.
                    if (index < 20) {
                        faceVisible[index] = true;
                    }
                }
                /* If v0_dist is > 0 and v1_dist < 0, or if v0_dist < 0 and
                 * v1_dist is >= 0, the edge crosses the plane.
                 */
                if (((0 < v0_dist) && (0 > v1_dist)) ||
                        (0 <= v1_dist && 0 > v0_dist)) {
                    // get the fraction of the segment to compute clip point
                    long fraction = -((dot((Sprite) clipBuffer.
                            elementAt(i), face_normals[j]) << 12) /
                            intersect_dist);
                    // The fraction above is in 4.12, where 4096 is the whole edge. A v0 projection
                    // of 100 over an intersect_dist of -400 gives 1024, a quarter of the way to
                    // v1. intersect_dist equals v1_dist minus v0_dist, so it is not zero when the
                    // signs differ as tested above.
                    v0_d = (Sprite) clipBuffer.elementAt(i);
                    v1_d = (Sprite) clipBuffer.
                            elementAt((i + 1) % clipBuffer.size());
                    /* Put the intersection point between
                     * v0 and the plane
                     * on the output list.
                     */
                    in =
                            new Sprite(
                                    (int) (v0_d.pos[0] + ((fraction *
                                            (v1_d.pos[0] -
                                                    v0_d.pos[0])) >> 12)),
                                    (int) (v0_d.pos[1] + ((fraction *
                                            (v1_d.pos[1] -
                                                    v0_d.pos[1])) >> 12)),
                                    (int) (v0_d.pos[2] + ((fraction *
                                            (v1_d.pos[2] -
                                                    v0_d.pos[2])) >> 12)));
                    if (index < 20) {
                        edgeClipped[index] = true;
                    }
                    cross_section.addElement(in);
                }
            }
            v0_d = v1_d = null;
            in =
                    null;
            /* Replace the input polygon with the clipped one.
             */
            clipBuffer.removeAllElements();
            for (int i = 0; i < cross_section.size(); i++) {
                clipBuffer.addElement(cross_section.elementAt(i));
            }
            /* If the clipped polygon is empty, the face is not visible
             * and we bail from the function.
             */
            if ((cross_section.size() <= 0) && index < 20) {
                faceVisible[index] = false;
                return;
            }
            // Reset this list in case it's needed again
            cross_section.removeAllElements();
        }
        while (++j < 3);
        cross_section = null;
    }

    private void drawBackground(Graphics g) {
        int currentColor = g.getColor();
        g.setColor(1262099);
        g.fillRect(0, 53 + hudOffsetA + baseSpeed,
                screenWidth, 75);
        if (backBuffer != null) {
            // The second copy at scrollX - 132 fills the strip left of the first as the background
            // scrolls.
            g.drawImage(backBuffer, scrollX, (hudOffsetA + baseSpeed),
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(backBuffer, -(132 - scrollX),
                    (hudOffsetA + baseSpeed), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(973567);
            g.fillRect(0, hudOffsetA, screenWidth, 54);
        }
        g.setColor(currentColor);
    }

    public void updateFaceDepths() {
        int index = 0;
        Sprite sprites_[], normal;
        for (int i = 0, numFaces = 20; i < numFaces; i++) {
            sprites_ = new Sprite[3];
            for (int l = 0; l < sprites_.length; l++) {
                sprites_[l] = backSprites[tileMap[i][l]];
            }
            /* Plane through the face's first three vertices.
             */
            normal = planeFromTriangle(sprites_, distance);
            for (int l = 0; l < 4; l++) {
                // Columns 4 to 7 receive the plane. paint2 reads column 6 as the facing test and
                // column 7 as the sort depth.
                tileMap[i][l + 4] =
                        normal.pos[l];
            }
            if (tileMap[i][6] >= 0) {
                // index holds an x coordinate here. Shifting the sum of two 4.12 values by 13
                // gives their average in world units; for example, 8192 + 16384 gives 3.
                index = (backSprites[tileMap[i + 20][0]].pos[0] +
                        backSprites[tileMap[i + 20][2]].pos[0]) >> 13;
                int avgZ = (backSprites[tileMap[i + 20][0]].pos[2] +
                        backSprites[tileMap[i + 20][2]].pos[2]) >> 13;
                // Rows 20 to 39 take their sort depth from the horizontal midpoint of vertices 0
                // and 2 of that row.
                tileMap[i + 20][7] =
                        distance2D((index),
                                (avgZ));
                // This keeps row i+20 at least 4 below row i, so paint2, which draws the largest
                // depth first, draws it after row i.
                if ((tileMap[i + 20][7] >= tileMap[i][7])) {
                    tileMap[i + 20][7] =
                            tileMap[i][7] - 4;
                }
            } else {
                // When a face's column 6 is negative, its partner row gets the sentinel, which
                // paint2 never picks because it compares with > against that same value.
                tileMap[i + 20][7] = -268435455;
            }
            normal = null;
            sprites_ =
                    null;
        }
    }

    public boolean update() {
        int dx = 0, dz = 0, timeSlide = 0x900, clipY = 0, clipHeight = 0, clipWidth = 0, delta,
                clipX = 128, maxClipX = 128;
        boolean changed = false,
                ok = true;
        // aimY is a one-shot input cleared once used, while forwardKey stays as set. If either is
        // 1, it wins over -1.
        if (forwardKey != 1 && aimY !=
                1) {
            if (forwardKey == -1 || aimY ==
                    -1) {
                dz = -moveSpeed;
                aimY = 0;
            }
        } else {
            dz = moveSpeed;
            aimY = 0;
        }
        // The same rule applies sideways: marginY is one-shot, and 1 wins over -1.
        if (hitCount != 1 && marginY !=
                1) {
            if (hitCount == -1 || marginY ==
                    -1) {
                dx = -moveSpeed;
                marginY = 0;
            }
        } else {
            dx = moveSpeed;
            marginY = 0;
        }
        // Turning only happens while slideOffset is 0, so the end sequence locks steering. Because
        // colCount must be nonzero here, turnRate always equals colCount.
        if (colCount != 0 && flashPhase != 0 && slideOffset == 0) {
            byte turnRate = (byte) (colCount !=
                    0 ?
                    colCount : flashPhase);
            heading += (turnRate == 1 ? -startX : startX);
            /* Scroll the background along with turn.
             */
            scrollX += (turnRate == 1 ? -3 : 3);
            // This keeps scrollX in 0..127.
            if (scrollX >= 128) {
                scrollX -= 128;
            } else {
                if (scrollX < 0) {
                    scrollX += 128;
                }
            }
            // A single subtraction or addition keeps heading in 0..359 only while one turn step,
            // startX, stays below 360.
            if (heading >= 360) {
                heading -= 360;
            } else {
                if (heading < 0) {
                    heading += 360;
                }
            }
        }
        // A turn alone, with colCount nonzero, also rebuilds the rotation even when there is no
        // step.
        if (colCount != 0 || dx != 0 || dz != 0) {
            Sprite sprite = new Sprite(dx, 0, dz);
            int angle = heading;
            if (angle >= 360) {
                angle -= 360;
            } else {
                if (angle < 0) {
                    angle += 360;
                }
            }
            setIdentity(rotationMatrix);
            setRotation(angle);
            transformPoint(sprite);
            // The rotated step is in 4.12 fixed point; >> 12 brings it back to world units.
            int x = (posX + (sprite.pos[0] >> 12)),
                    z = (frameCounter + (sprite.pos[2] >> 12));
            int collX = x + 1920,
                    collZ = 1280 - z;
            // The map is 60 cells wide with 64-unit cells; x is shifted by 1920 and z is flipped
            // about 1280. For x = 0 and z = 0 the column is 1920 >> 6 = 30 and the row is 1280 >>
            // 6 = 20, giving cell 20 * 60 + 30 = 1230.
            int cell = ((collZ >> 6) * 60) + (collX >>
                    6);
            // Negative cells -27, -26 and -20 are mapped to their positive twins. Every other
            // negative cell, and cells 27, 26 and 20 themselves, skip the terrain check. ok gates
            // only that check; the range tests below can still move the player.
            if (cell < 0) {
                if (cell == -27 || cell == -26 ||
                        cell == -20) {
                    cell = -cell;
                } else {
                    ok = false;
                }
            } else {
                if (cell == 27 || cell == 26 || cell == 20) {
                    ok = false;
                }
            }
            if (ok) {
                if (cell < 2413) {
                    // Check for prohibited terrain.
                    if (flags[cell]) {
                        if ((((collZ >> 6) * 60) + ((posX +
                                1920) >> 6)) < 2413) {
                            if (flags[((collZ >> 6) *
                                    60) + ((posX +
                                    1920) >> 6)]) {
                                z = frameCounter;
                            }
                        }
                        if (((1280 -
                                frameCounter) >> 6) * 60 +
                                (collX >> 6) < 2413) {
                            if (flags[(((1280 -
                                    frameCounter) >> 6) * 60) + (collX >> 6)]) {
                                x = posX;
                            }
                        }
                    }
                }
            }
            // Each axis is range-checked separately, so an out-of-range move on one axis still
            // applies on the other.
            if ((x <= 1750 &&
                    x >= -1920)) {
                posX = x;
            }
            if ((z <= 1280 &&
                    z >= -1280)) {
                frameCounter = z;
            }
            changed = true;
        }
        // Near the end point.
        if (Math.abs(frameCounter) <= 80 &&
                posX >= 1650 &&
                currentRound < 12) {
            gamePaused = false;
            if (heading > 5 &&
                    heading < 355) {
                posX = 1740;
                /* Turn back toward heading 0 the short way.
                 */
                delta = heading - 180 == 0 ? 1 : heading - 180;
                heading += 4 * delta / Math.abs(delta);
                if (heading >= 360) {
                    heading -= 360;
                } else {
                    if (heading < 0) {
                        heading += 360;
                    }
                }
                changed = true;
            } else {
                if (Math.abs(frameCounter) > 25) {
                    // Move z toward 0.
                    delta = -frameCounter;
                    frameCounter += 20 * delta / Math.abs(delta);
                    if (heading >= 360) {
                        heading -=
                                360;
                    } else {
                        if (heading < 0) {
                            heading +=
                                    360;
                        }
                    }
                    changed = true;
                } else {
                    // Home position.
                    posX = 1740;
                    heading = 0;
                    frameCounter = 0;
                    finishedLap = true;
                    if (slideOffset < 16) {
                        slideOffset += 2;
                    } else {
                        // This runs once: actionCode leaves -1, and slideOffset jumps to 66, which
                        // keeps turning disabled.
                        if (actionCode == -1) {
                            actionCode = -15;
                            deathAnim = 7;
                            finishedLap = false;
                            slideOffset = 66;
                        }
                    }
                    changed = true;
                }
            }
        }
        // The camera angle is 90 - heading, normalised into 0..359.
        int angle = 90 - heading;
        if (angle >= 360) {
            angle -= 360;
        } else {
            if (angle < 0) {
                angle += 360;
            }
        }
        // transformPoint overwrites pos in place, so the model points are reloaded from laneWidths
        // every frame. Without this, each frame's offset and rotation would stack on the last. It
        // also replaces faceVisible and edgeClipped, so both start all false each frame.
        setupPoints();
        setIdentity(rotationMatrix);
        setRotation(angle);
        for (int i = 0; i < bodyPoints.length; i++) {
            bodyPoints[i].pos[0] -= posX;
            bodyPoints[i].pos[2] -= frameCounter;
            transformPoint(bodyPoints[i]);
        }
        // Only backSprites 0 to 83 are moved here. Points 84 to 163 belong to tileMap rows 61 to
        // 80 and are moved in paint2 just before those rows are drawn. paint2 must therefore run
        // once per update, or those points get transformed twice.
        for (int i = 0; i < 84; i++) {
            backSprites[i].pos[0] -= posX;
            backSprites[i].pos[2] -= frameCounter;
            transformPoint(backSprites[i]);
        }
        updateFaceDepths();
        return changed;
    }

    public void paint2(Graphics g) {
        Graphics farBuffer;
        farBuffer =
                g;
        drawBackground(farBuffer);
        effects.removeAllElements();
        clipAgainstPlanes(bodyPoints, bodyPoints.length, sprites);
        Sprite planes[] = new Sprite[effects.size()];
        effects.copyInto(planes);
        int dist[] =
                new int[planes.length];
        for (int i = 0; i < planes.length; i++) {
            // This is the horizontal distance of each surviving point in world units.
            dist[i] = isqrt((long) ((((planes[i].pos[0] >> 12)) *
                    ((planes[i].pos[0] >> 12)) +
                    ((planes[i].pos[2] >> 12)) *
                            ((planes[i].pos[2] >> 12))
            )));
        }
        do {
            // Pick the farthest remaining point or face.
            int dd, best = -268435455, face = -1;
            for (int i = 0; i < dist.length; i++) {
                if (dist[i] > best) {
                    best = dist[i];
                    face = -(i + 2);
                }
            }
            for (int i = 0; i < 40; i++) {
                if (tileMap[i][6] >= 0 &&
                        tileMap[i][7] > best) {
                    dd =
                            tileMap[i][7];
                    face = i;
                    best = dd;
                }
            }
            if (face == -1) {
                break;
            } else {
                if (face < -1) {
                    dist[-face - 2] =
                            -268435455;
                    drawVertexSpan(farBuffer, -face - 2, planes[-face - 2]);
                } else {
                    if (face > -1) {
                        // Faces 16 to 19 are drawn whatever their clip result. Rows 20 to 39 are
                        // drawn only when the paired face survived clipping.
                        if ((face >> 2) == 4) {
                            drawFaces(farBuffer, face, -6904155, true);
                        } else {
                            if (face >= 20) {
                                if (faceVisible[face - 20]) {
                                    drawFaces(farBuffer, face, -8355712, true);
                                }
                            } else {
                                drawFaces(farBuffer, face, -6724045, true);
                            }
                        }
                        if (face < 20) {
                            if (faceVisible[face]) {
                                drawFaces(farBuffer, face + 40, -8355712, edgeClipped[face]);
                            }
                        }
                        // Row 60 is drawn only together with face 16.
                        if (faceVisible[face] && face == 16) {
                            drawFaces(farBuffer, 60, -8289396, edgeClipped[face]);
                        }
                        if (faceVisible[face] && face < 16) {
                            for (int j = 0; j < 4; j++) {
                                backSprites[tileMap[face + 61][j]].pos[0] -= posX;
                                backSprites[tileMap[face + 61][j]].pos[2] -= frameCounter;
                                transformPoint(backSprites[
                                        tileMap[face + 61][j]]);
                            }
                            drawFaces(farBuffer, face + 61, -3342337, edgeClipped[face]);
                            // Once per group of four faces, rows 77 to 80 add one extra quad for
                            // that group.
                            if ((face & 0x03) == 0) {
                                for (int j = 0; j < 4; j++) {
                                    backSprites[tileMap[(face >> 2) + 77][j]].pos[0] -= posX;
                                    backSprites[tileMap[(face >> 2) + 77][j]].pos[2] -= frameCounter;
                                    transformPoint(backSprites[
                                            tileMap[(face >> 2) + 77][j]]);
                                }
                                drawFaces(farBuffer, (face >> 2) + 77, -10599932, edgeClipped[face]);
                            }
                        }
                    }
                    // This marks the row as drawn; updateFaceDepths refills column 7 on the next
                    // update.
                    tileMap[face][7] = -268435455;
                }
            }
        }
        while (true);
        // Restores a 132 by 176 clip after drawing.
        farBuffer.setClip(0, 0, 132, 176);
    }
}
