import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that raycasts the 3D view into per-column buffers (castRays) and draws the background,
 * HUD, buttons and full-screen frame on top.
 */
public class GameScreen extends GameCanvas implements Runnable {
    private int heading = 0;
    private int screenWidth;
    private int screenHeight;
    private int playerX = 0;
    private int playerY = 0;
    private short counter;
    private byte weaponIndex;
    private byte mode;
    private short ammo;
    private short delay;
    private short step;
    public int keys;
    public short selection;
    private byte flags;
    public int mapWidth;
    public int mapHeight;
    private int[][] palettes;
    /**
     * Row-major mapWidth by mapHeight cells, read by castRays as walls, doors (-15) or empty.
     */
    public int[] mapCells;
    public byte[][] damageTable;
    public byte[] crateCounts;
    public short[] columnHeights;
    public short[] columnDepths;
    public short[] textureColumns;
    public byte[] columnTextures;
    public byte[] columnSides;
    public short[] columnCells;
    public byte[] doorOpenings;
    public byte[] doorFlags;
    public byte[][] spriteSizes;
    public short[] doorIndices;
    private byte[] buttonPositions;
    private short health;
    private int elapsedTicks;
    private byte selectedButton;
    private byte gameState = 0;
    private byte fadeLevel;
    private int hudMode;
    private Image[] icons;
    private int[][] weaponPixels;
    private byte[][] weaponSizes;
    private short[][] weaponPositions;
    private int[][] frameBuffer;
    private int[][] overlayPixels;
    private byte[][] overlaySizes;
    private byte timerMode;
    private byte itemCount;
    private int[][] itemIcons;
    private boolean animating;
    private byte dotSize;
    private byte[][] fontGlyphs;
    public int[] cosTable;
    public short[] sinTable;
    public int[] stepTable;
    public short[] vertScale;
    public short[] horzScale;

    // Casts one ray per screen column and fills the column buffers (height, depth, texture, side, cell).
    public void castRays() {
        int hitX = 0;
        int hitY = 0;
        int hitDist = 0;
        int wallX = 0;
        int wallY = 0;
        int wallDist = 0;
        int cellWidth = 128;
        int cellHeight = 128;
        int startX = this.playerX;
        int startY = this.playerY;
        int tileSize = 128;
        int column = 0;
        int startAngle = this.heading;
        int texX = 0;
        int texY = 0;
        int mapX = 0;
        int mapY = 0;
        int side = 0;
        int vertHitX = 0;
        int horzHitY = 0;
        int horzHitX = 0;
        int vertHitY = 0;
        int wallHeight = 0;
        int wallTop = 0;
        int wallBottom = 0;
        int texIndex = 0;
        int texColumn = 0;
        int shade = 0;
        int doorIndex = 0;
        int doorOffset = 0;
        int doorType = 0;
        // 66 rays, written at ray + 33, so every column array needs at least 66 entries.
        int halfRays = 33;
        // Expects heading in 0..359. A single add or subtract brings these angles back into range
        // only within one turn.
        int viewAngle = 360 - this.heading;
        int lastVertDepth = -1;
        int lastHorzDepth = -1;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        }
        startAngle += 41;
        if (startAngle < 0) {
            startAngle += 360;
        } else if (startAngle >= 360) {
            startAngle -= 360;
        }
        int rayAngle = startAngle;
        // angle in quarter degrees, stepped by 5 per column
        int fineAngle = rayAngle << 2;
        for (int ray = -halfRays; ray < halfRays; ray++) {
            // Each ray starts off the player: two units back along the ray and `ray` units
            // sideways. The >>12 drops the 12 fractional bits of the table values.
            int eyeX = this.playerX + (-(cosLookup(rayAngle) << 1) + ray * sinTable[rayAngle] >> 12);
            int eyeY = this.playerY + (-(sinTable[rayAngle] << 1) - ray * cosLookup(rayAngle) >> 12);
            int complement = 90 - rayAngle;
            if (complement < 0) {
                complement += 360;
            } else if (complement >= 360) {
                complement -= 360;
            }
            int quadrantAngle;
            int horzStepY;
            int horzY;
            int horzX;
            int horzRowOffset;
            int vertEdgeOffset;
            int vertStepSign;
            if (rayAngle >= 0 && rayAngle < 180) {
                if (rayAngle >= 90) {
                    quadrantAngle = 90 - (rayAngle - 90);
                } else {
                    quadrantAngle = rayAngle;
                }
                horzStepY = tileSize;
                if (eyeY < 0) {
                    // Snaps the start to the next horizontal grid line in the ray's direction,
                    // using the position within the 128-unit cell. For example, eyeY 200 gives 200
                    // + (128 - 72) = 256, and eyeY -200 gives -200 + 72 = -128.
                    horzY = eyeY + (Math.abs(eyeY) & 0x7f);
                } else {
                    horzY = eyeY + (horzStepY - Math.abs(eyeY & 0x7f));
                }
                int offset = (horzY - eyeY) * (rayAngle > 90 ? -cosTable[360 - complement] : cosTable[complement]);
                // The whole sum is shifted right by 12 because + binds tighter than >>. For a
                // negative offset, one unit (4096) is added first, since the arithmetic shift
                // floors negative results.
                horzX = offset + ((eyeX << 12) + (offset < 0 ? 4096 : 0)) >> 12;
                // The one-unit nudge applies only at 45, 135, 225 and 315 degrees. The vertical
                // crossing gets the same nudge further down.
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horzX++;
                }
                horzRowOffset = -1;
                vertEdgeOffset = 1;
                vertStepSign = 1;
            } else {
                if (rayAngle < 270) {
                    quadrantAngle = rayAngle - 180;
                } else {
                    quadrantAngle = 90 - (rayAngle - 270);
                }
                horzStepY = -tileSize;
                if (eyeY <= 0) {
                    horzY = eyeY + (horzStepY + (Math.abs(eyeY) & 0x7f));
                } else {
                    horzY = eyeY - Math.abs(eyeY & 0x7f);
                }
                int offset = (horzY - eyeY) * (rayAngle >= 270 ? cosTable[complement] : -cosTable[360 - complement]);
                horzX = offset + ((eyeX << 12) + (offset < 0 ? 4096 : 0)) >> 12;
                horzRowOffset = 0;
                vertStepSign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horzX++;
                }
                vertEdgeOffset = -1;
            }
            int vertStepX;
            int vertX;
            int vertY;
            int vertColOffset;
            int horzStepSign;
            int horzEdgeOffset;
            if (rayAngle >= 90 && rayAngle < 270) {
                vertStepX = -tileSize;
                if (eyeX <= 0) {
                    vertX = eyeX + (vertStepX + (Math.abs(eyeX) & 0x7f));
                } else {
                    vertX = eyeX - Math.abs(eyeX & 0x7f);
                }
                int product = cosTable[rayAngle >= 180 ? rayAngle - 180 : rayAngle] * (vertX - eyeX);
                vertY = product + ((eyeY << 12) + (product < 0 ? 4096 : 0)) >> 12;
                vertColOffset = -1;
                horzStepSign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                horzEdgeOffset = -1;
            } else {
                vertStepX = tileSize;
                if (eyeX < 0) {
                    vertX = eyeX + (Math.abs(eyeX) & 0x7f);
                } else {
                    vertX = eyeX + (vertStepX - Math.abs(eyeX & 0x7f));
                }
                int product = cosTable[rayAngle >= 270 ? rayAngle - 180 : rayAngle] * (vertX - eyeX);
                vertY = product + ((eyeY << 12) + (product < 0 ? 4096 : 0)) >> 12;
                vertColOffset = 0;
                horzStepSign = 1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                horzEdgeOffset = 1;
            }
            // walk vertical and horizontal grid lines until both have hit something
            int remaining = 2;
            int vertDone = 0;
            int horzDone = 0;
            int vertDist = 1073741824;
            int horzDist = 1073741824;
            int vertCell = 0;
            int horzCell = 0;
            // The loop ends only when both walks have hit, so the 2^30 starting distances are
            // always replaced. Row and column are clamped to the map, so the walk terminates only
            // if the clamped edge cells are walls (>= 0); otherwise it never stops.
            while (remaining > 0) {
                if (vertDone == 0) {
                    int row;
                    if (Math.abs(vertY % 128) == 0) {
                        // World coordinates are centred on the map, and y grows upward while rows
                        // grow downward. With mapHeight 16, y 1023 maps to row 0 and y -1024 to
                        // row 16, which is then clamped to 15. On an exact grid line,
                        // vertEdgeOffset moves the lookup into the cell on the ray's side.
                        row = (mapHeight >> 1) * 128 - (vertY + vertEdgeOffset) >> 7;
                    } else {
                        row = (mapHeight >> 1) * 128 - vertY >> 7;
                    }
                    // A crossing beyond the top of the map is pinned to row 0 and the matching
                    // left or right map edge.
                    if (vertY > (mapHeight >> 1) * 128) {
                        row = 0;
                        vertX = vertX > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
                    }
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    // With mapWidth 16, x -1024 is column 0 and x 0 is column 8. vertColOffset -1
                    // selects the cell left of the line when the ray heads left.
                    int col = (vertX + (mapWidth >> 1) * 128 >> 7) + vertColOffset;
                    int clampedCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
                    vertCell = clampedRow * mapWidth + clampedCol;
                    // Any cell value >= 0 blocks the ray and -15 is a door. Every other negative
                    // value is empty and is stepped over.
                    if (mapCells[vertCell] >= 0 || mapCells[vertCell] == -15) {
                        int slope = slopeIndex(rayAngle);
                        int blocked = 0;
                        int passThrough = mapCells[vertCell] == -15 ? 1 : 0;
                        int savedY = vertY;
                        int savedX = vertX;
                        if (passThrough != 0) {
                            // doors sit half a cell deep
                            vertY += vertStepSign * stepTable[quadrantAngle + 90] >> 1;
                            vertX += vertStepX >> 1;
                            int offset = Math.abs(vertY & 0x7f);
                            // Bits 5-6 of the door flags give the door type. Type 1 is solid
                            // within doorOpenings of either cell edge, type 2 only within
                            // doorOpenings of the low edge. Any other type, or an offset outside
                            // those bands, lets the ray continue.
                            if ((doorFlags[doorIndices[vertCell]] >> 5 & 3) == 1 && (offset <= doorOpenings[doorIndices[vertCell]] || offset >= 128 - doorOpenings[doorIndices[vertCell]])
                                    || (doorFlags[doorIndices[vertCell]] >> 5 & 3) == 2 && offset <= doorOpenings[doorIndices[vertCell]]) {
                                passThrough = 0;
                            } else {
                                // On a miss the half-cell advance is undone, so the regular
                                // stepping below resumes from the grid line.
                                vertY = savedY;
                                vertX = savedX;
                            }
                        }
                        if (passThrough == 0) {
                            // From slope index 9 up, distance comes from the y difference times
                            // vertScale (8 fractional bits). Below that, the raw x difference is
                            // used.
                            if (slope >= 9) {
                                vertDist = Math.abs(Math.abs(vertY - eyeY) * vertScale[slope]) >> 8;
                            } else {
                                vertDist = Math.abs(vertX - eyeX);
                            }
                            vertHitX = vertX;
                            vertHitY = vertY;
                            vertDone = 1;
                            remaining--;
                        }
                    }
                    if (vertDone == 0) {
                        // quadrantAngle is always 0..90, so stepTable needs at least 181 entries
                        // for this +90 index.
                        vertY += vertStepSign * stepTable[quadrantAngle + 90];
                        vertX += vertStepX;
                    }
                }
                if (horzDone == 0) {
                    int row = ((mapHeight >> 1) * 128 - horzY >> 7) + horzRowOffset;
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    int col;
                    if (horzX % 128 == 0) {
                        col = (mapWidth >> 1) * 128 + (horzX + horzEdgeOffset) >> 7;
                    } else {
                        col = (mapWidth >> 1) * 128 + horzX >> 7;
                    }
                    // A crossing beyond the left map edge is pinned to column 0 and to the top or
                    // bottom edge.
                    if (horzX < -(mapWidth >> 1) * 128) {
                        col = 0;
                        horzX = -(mapWidth >> 1) * 128;
                        horzY = horzY > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
                    }
                    int clampedCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
                    horzCell = clampedRow * mapWidth + clampedCol;
                    if (mapCells[horzCell] >= 0 || mapCells[horzCell] == -15) {
                        int slope = slopeIndex(rayAngle);
                        int blocked = 0;
                        int hit = mapCells[horzCell] >= 0 ? 1 : 0;
                        int savedX = horzX;
                        int savedY = horzY;
                        if (hit == 0) {
                            horzX += horzStepSign * stepTable[quadrantAngle] >> 1;
                            horzY += horzStepY >> 1;
                            int offset = Math.abs(horzX & 0x7f);
                            if ((doorFlags[doorIndices[horzCell]] >> 5 & 3) == 1 && (offset <= doorOpenings[doorIndices[horzCell]] || offset >= 128 - doorOpenings[doorIndices[horzCell]])
                                    || (doorFlags[doorIndices[horzCell]] >> 5 & 3) == 2 && offset <= doorOpenings[doorIndices[horzCell]]) {
                                hit = 1;
                            } else {
                                horzX = savedX;
                                horzY = savedY;
                            }
                        }
                        if (hit != 0) {
                            if (slope <= 81) {
                                horzDist = Math.abs((horzX - eyeX) * horzScale[slope]) >> 8;
                            } else {
                                horzDist = Math.abs(horzY - eyeY);
                            }
                            horzHitY = horzY;
                            horzHitX = horzX;
                            horzDone = 1;
                            remaining--;
                        }
                    }
                    if (horzDone == 0) {
                        horzX += horzStepSign * stepTable[quadrantAngle];
                        horzY += horzStepY;
                    }
                }
            }
            // The nearer hit wins. A horizontal distance of 0 also selects the vertical hit, and a
            // vertical distance of 0 selects the horizontal one.
            if (vertDist > 0 && vertDist < Math.abs(horzDist) || horzDist == 0) {
                // The offset within the 128-unit cell divided by 4 gives a texture column of
                // 0..31. For example, y 200 gives 72 >> 2 = 18.
                textureColumns[ray + halfRays] = (short) ((vertHitY & 0x7f) >> 2);
                // Rotating by viewAngle (minus the heading) turns the hit into depth along the
                // view direction rather than ray length.
                vertHitX = ((vertHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[viewAngle] >> 12);
                // Height is 13000 / (depth + 50), rounded down to even. Depth 150 gives 65, stored
                // as 64. The +50 keeps depth 0 from dividing by zero.
                columnHeights[ray + halfRays] = (short) (13000 / (vertHitX + 50) >> 1 << 1);
                columnDepths[ray + halfRays] = (short) vertHitX;
                columnCells[ray + halfRays] = (short) vertCell;
                if (mapCells[vertCell] == -15) {
                    // Low 5 flag bits choose the door texture, and side -1 marks a door column.
                    columnTextures[ray + halfRays] = (byte) (doorFlags[doorIndices[vertCell]] & 0x1f);
                    columnSides[ray + halfRays] = -1;
                    // Slides the door texture by its opening. With opening 32, type 1 shifts by 16
                    // - 8 = 8 away from the middle, and other types shift by 31 - 8 = 23.
                    if ((doorFlags[doorIndices[vertCell]] >> 5 & 3) == 1) {
                        if (textureColumns[ray + halfRays] <= 16) {
                            textureColumns[ray + halfRays] += 16 - (doorOpenings[doorIndices[vertCell]] >> 2);
                        } else {
                            textureColumns[ray + halfRays] -= 16 - (doorOpenings[doorIndices[vertCell]] >> 2);
                        }
                    } else {
                        textureColumns[ray + halfRays] += 31 - (doorOpenings[doorIndices[vertCell]] >> 2);
                    }
                } else {
                    // Each wall cell packs four face textures, one per byte. Bits 8-15 are seen
                    // from rays heading left, 24-31 heading right, 16-23 heading up and 0-7
                    // heading down. Sides 1, 3, 2 and 0 match these faces.
                    columnTextures[ray + halfRays] = (byte) (vertColOffset == -1 ? mapCells[vertCell] >> 8 & 0xff : mapCells[vertCell] >> 24 & 0xff);
                    columnSides[ray + halfRays] = (byte) (vertColOffset == -1 ? 1 : 3);
                }
                lastVertDepth = vertHitX;
                lastHorzDepth = -1;
            } else if (vertDist != 0 && (horzDist <= 0 || horzDist >= Math.abs(vertDist))) {
                // equal distances: keep the side the previous column used
                if (vertDist > 0 && vertDist == horzDist && ray > -halfRays) {
                    if (lastVertDepth != -1) {
                        textureColumns[ray + halfRays] = (short) ((vertHitY & 0x7f) >> 2);
                        vertHitX = ((vertHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[viewAngle] >> 12);
                        columnHeights[ray + halfRays] = (short) (13000 / (vertHitX + 50) >> 1 << 1);
                        columnDepths[ray + halfRays] = (short) vertHitX;
                        columnCells[ray + halfRays] = (short) vertCell;
                        if (mapCells[vertCell] == -15) {
                            columnTextures[ray + halfRays] = (byte) (doorFlags[doorIndices[vertCell]] & 0x1f);
                            columnSides[ray + halfRays] = -1;
                            if ((doorFlags[doorIndices[vertCell]] >> 5 & 3) == 1) {
                                if (textureColumns[ray + halfRays] <= 16) {
                                    textureColumns[ray + halfRays] += 16 - (doorOpenings[doorIndices[vertCell]] >> 2);
                                } else {
                                    textureColumns[ray + halfRays] -= 16 - (doorOpenings[doorIndices[vertCell]] >> 2);
                                }
                            } else {
                                textureColumns[ray + halfRays] += 31 - (doorOpenings[doorIndices[vertCell]] >> 2);
                            }
                        } else {
                            columnTextures[ray + halfRays] = (byte) (vertColOffset == -1 ? mapCells[vertCell] >> 8 & 0xff : mapCells[vertCell] >> 24 & 0xff);
                            columnSides[ray + halfRays] = (byte) (vertColOffset == -1 ? 1 : 3);
                        }
                        lastVertDepth = vertHitX;
                        lastHorzDepth = -1;
                    } else if (lastHorzDepth != -1) {
                        textureColumns[ray + halfRays] = (short) ((horzHitX & 0x7f) >> 2);
                        horzHitX = ((horzHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((horzHitY - this.playerY) * sinTable[viewAngle] >> 12);
                        columnHeights[ray + halfRays] = (short) (13000 / (horzHitX + 50) >> 1 << 1);
                        columnDepths[ray + halfRays] = (short) horzHitX;
                        columnCells[ray + halfRays] = (short) horzCell;
                        if (mapCells[horzCell] == -15) {
                            columnTextures[ray + halfRays] = (byte) (doorFlags[doorIndices[horzCell]] & 0x1f);
                            columnSides[ray + halfRays] = -1;
                            if ((doorFlags[doorIndices[horzCell]] >> 5 & 3) == 1) {
                                if (textureColumns[ray + halfRays] <= 16) {
                                    textureColumns[ray + halfRays] += 16 - (doorOpenings[doorIndices[horzCell]] >> 2);
                                } else {
                                    textureColumns[ray + halfRays] -= 16 - (doorOpenings[doorIndices[horzCell]] >> 2);
                                }
                            } else {
                                textureColumns[ray + halfRays] += 31 - (doorOpenings[doorIndices[horzCell]] >> 2);
                            }
                        } else {
                            columnTextures[ray + halfRays] = (byte) (horzRowOffset == -1 ? mapCells[horzCell] >> 16 & 0xff : mapCells[horzCell] & 0xff);
                            columnSides[ray + halfRays] = (byte) (horzRowOffset == -1 ? 2 : 0);
                        }
                        lastVertDepth = -1;
                        lastHorzDepth = horzHitX;
                    }
                }
            } else {
                textureColumns[ray + halfRays] = (short) ((horzHitX & 0x7f) >> 2);
                horzHitX = ((horzHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((horzHitY - this.playerY) * sinTable[viewAngle] >> 12);
                columnHeights[ray + halfRays] = (short) (13000 / (horzHitX + 50) >> 1 << 1);
                columnDepths[ray + halfRays] = (short) horzHitX;
                columnCells[ray + halfRays] = (short) horzCell;
                if (mapCells[horzCell] == -15) {
                    columnTextures[ray + halfRays] = (byte) (doorFlags[doorIndices[horzCell]] & 0x1f);
                    columnSides[ray + halfRays] = -1;
                    if ((doorFlags[doorIndices[horzCell]] >> 5 & 3) == 1) {
                        if (textureColumns[ray + halfRays] <= 16) {
                            textureColumns[ray + halfRays] += 16 - (doorOpenings[doorIndices[horzCell]] >> 2);
                        } else {
                            textureColumns[ray + halfRays] -= 16 - (doorOpenings[doorIndices[horzCell]] >> 2);
                        }
                    } else {
                        textureColumns[ray + halfRays] += 31 - (doorOpenings[doorIndices[horzCell]] >> 2);
                    }
                } else {
                    columnTextures[ray + halfRays] = (byte) (horzRowOffset == -1 ? mapCells[horzCell] >> 16 & 0xff : mapCells[horzCell] & 0xff);
                    columnSides[ray + halfRays] = (byte) (horzRowOffset == -1 ? 2 : 0);
                }
                lastVertDepth = -1;
                lastHorzDepth = horzHitX;
            }
            // Heights are kept within 12..220 whatever the depth.
            if (columnHeights[ray + halfRays] < 12) {
                columnHeights[ray + halfRays] = 12;
            } else if (columnHeights[ray + halfRays] > 220) {
                columnHeights[ray + halfRays] = 220;
            }
            // Rays sweep in quarter-degree steps of 5 (1.25 degrees). The 66 columns run from
            // heading+41 down to heading-40.25. rayAngle truncates to whole degrees, so adjacent
            // columns can share a table index.
            fineAngle -= 5;
            if (fineAngle < 0) {
                fineAngle += 1440;
            }
            rayAngle = fineAngle >> 2;
            if (rayAngle < 0) {
                rayAngle += 360;
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        // Clears the 102-row band from y 23, then fills two 49-row bands split at y 74.
        graphics.fillRect(0, 23, this.screenWidth, 102);
        graphics.setColor(8750469);
        graphics.fillRect(0, 25, this.screenWidth, 49);
        graphics.setColor(3815994);
        graphics.fillRect(0, 74, this.screenWidth, 49);
        graphics.setColor(color);
    }

    private void clearBackground(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 23, this.screenWidth, 102);
        graphics.setColor(color);
    }

    /**
     * Glyphs are cut from a strip 256 pixels wide and 9 rows high: fontGlyphs[1] gives the x
     * offset, fontGlyphs[0] the width. Negative codes are skipped without advancing, and each
     * drawn glyph is followed by a 1-pixel gap.
     */
    private void drawText(Graphics graphics, byte[] glyphs, int x, int y, int style, int start, int paletteIndex) {
        int drawn = 0;
        for (int index = start; index < glyphs.length; index++) {
            if (glyphs[index] >= 0) {
                // glyph 43 is a blank that only advances the pen
                if (glyphs[index] != 43) {
                    graphics.drawRGB(this.palettes[paletteIndex], this.fontGlyphs[1][glyphs[index]] & 255, 256, x, y, this.fontGlyphs[0][glyphs[index]], 9, true);
                }
                x += this.fontGlyphs[0][glyphs[index]] + 1;
            }
            drawn++;
        }
    }

    private void drawNumber(Graphics graphics, int value, int right, int y, int style, int paletteIndex) {
        byte[] digits;
        int length = 0;
        // Digit glyph codes are digit + 31. Values 0 and 1 take the single-glyph branch because
        // the counting loop gives length 0 for 0. A negative value gives no digits and draws
        // nothing.
        if (value < 0 || value >= 2) {
            for (int power = 1; power <= value; power *= 10) {
                length++;
            }
            digits = new byte[length];
            int divisor = 1;
            for (int index = 0; index < length; index++) {
                digits[(length - index) - 1] = (byte) (((value / divisor) % 10) + 31);
                divisor *= 10;
            }
        } else {
            length = 1;
            digits = new byte[]{(byte) (value + 31)};
        }
        // Right-aligned at 6 pixels per digit. For example, 123 is drawn as codes 32, 33, 34
        // starting at right - 18.
        drawText(graphics, digits, right - (length * 6), y, style, 0, paletteIndex);
        Object obj = null;
    }

    private void drawHud(Graphics graphics) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int color = 0;
        byte[] digits = new byte[5];
        int seconds = this.elapsedTicks / 1000;
        // Glyph 42 separates minutes and seconds.
        digits[2] = 42;
        int pair = 0;
        int divisor = 60;
        int pos = 0;
        // First pass writes two-digit minutes, second pass the remaining seconds. For example, 125
        // seconds gives 02:05.
        while (pair < 2) {
            digits[pos] = (byte) (31 + seconds / divisor / 10);
            digits[pos + 1] = (byte) (31 + seconds / divisor % 10);
            pos += 3;
            seconds %= divisor;
            pair++;
            divisor /= 60;
        }
        int blink;
        if (this.timerMode == 1) {
            // With timerMode 1, the timer is hidden for the first 400 of every 1000 ticks, except
            // at tick 0 or while animating.
            blink = this.elapsedTicks / 100 % 10;
            if (blink >= 4 || this.elapsedTicks == 0 || this.animating) {
                blink = -1;
            }
        } else {
            blink = -1;
        }
        if (blink == -1) {
            drawText(graphics, digits, 51, 14, 0, 0, 7);
        }
        if (this.gameState != 1 && this.gameState != 10) {
            int dotY = 14;
            int dotX = 26;
            // Dots land at x 26, 37, 90 and 101. A crateCounts entry of -1 gets the third colour.
            // Slot 0 never takes the damage-table colour.
            for (int slot = 0; slot < 4; slot++) {
                int dotColor;
                if (this.crateCounts[slot] != -1) {
                    if (slot != 0 && this.damageTable[slot][1] + this.damageTable[slot][4] <= 0) {
                        dotColor = 11929865;
                    } else {
                        dotColor = 368660;
                    }
                } else {
                    dotColor = 10461087;
                }
                graphics.setColor(dotColor);
                graphics.fillArc(dotX, dotY, this.dotSize, this.dotSize, 0, 360);
                dotX += 11;
                if (slot == 1) {
                    dotX += 42;
                }
            }
        }
        int barY = 126;
        int barX = 12;
        // Scales health 0..100 to a 108-pixel bar, so health 50 fills 54. The remainder is drawn
        // in the second colour.
        int filled = 108 * this.health / 100;
        graphics.setColor(16450051);
        graphics.fillRect(barX, barY, filled, 2);
        graphics.setColor(255);
        graphics.fillRect(barX + filled, barY, 108 - filled, 2);
        if (this.hudMode == 1) {
            int ammoX;
            // Moves the right edge of the ammo count by digit count.
            if (this.ammo > 99) {
                ammoX = 96;
            } else if (this.ammo > 9) {
                ammoX = 94;
            } else {
                ammoX = 90;
            }
            drawNumber(graphics, this.ammo, ammoX, 155, 0, 7);
            graphics.drawRGB(this.weaponPixels[this.weaponIndex], 0, this.weaponSizes[this.weaponIndex][0], this.weaponPositions[0][this.weaponIndex], this.weaponPositions[1][this.weaponIndex], this.weaponSizes[this.weaponIndex][0], this.weaponSizes[this.weaponIndex][1], true);
            graphics.drawRGB(this.overlayPixels[this.weaponIndex + 3], 0, this.overlaySizes[this.weaponIndex][0], this.weaponPositions[2][this.weaponIndex], this.weaponPositions[3][this.weaponIndex], this.overlaySizes[this.weaponIndex][0], this.overlaySizes[this.weaponIndex][1], true);
            if ((this.gameState == 5 || this.gameState == 7) && this.itemIcons != null) {
                int countX;
                if (this.itemCount > 9) {
                    countX = 12;
                } else {
                    countX = 6;
                }
                // A negative item count is shown as 0.
                byte shownCount = this.itemCount >= 0 ? this.itemCount : (byte) 0;
                int iconIndex;
                int sizeIndex;
                int iconY;
                if (this.gameState == 5) {
                    iconIndex = 0;
                    sizeIndex = 17;
                    iconY = 31;
                } else {
                    iconIndex = 1;
                    sizeIndex = 22;
                    iconY = 30;
                }
                graphics.drawRGB(this.itemIcons[iconIndex], 0, this.spriteSizes[sizeIndex][0], 3, iconY, this.spriteSizes[sizeIndex][0], this.spriteSizes[sizeIndex][1], true);
                int countY;
                if (this.gameState == 5) {
                    countX += 21;
                    countY = 33;
                } else {
                    countX += 23;
                    countY = 35;
                }
                drawNumber(graphics, shownCount, countX, countY, 0, 7);
            }
        }
    }

    private void drawFrame(Graphics graphics) {
        // Draws without alpha, and the scan length is screenWidth, so frameBuffer[0] must hold
        // screenWidth * screenHeight pixels.
        graphics.drawRGB(this.frameBuffer[0], 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
    }

    private void drawBlackPanel(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 24, this.screenWidth, 127);
        graphics.setColor(color);
    }

    private void drawButtons(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.icons[4], 0, 24, 20);
        for (int i = 0; i < 5; i++) {
            // the highlighted variant of the selected button is five images further on
            graphics.drawImage(this.icons[i + 9 + (i == this.selectedButton ? 5 : 0)], this.buttonPositions[0], this.buttonPositions[i + 1] + 24, 20);
        }
    }

    private void drawTopIcon(Graphics graphics) {
        int i = 39;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        graphics.drawImage(this.icons[6], 0, 24, 20);
    }

    private void drawFadeOverlay(Graphics graphics) {
        int alpha = (this.fadeLevel << 4 | 0xf) << 24;
    }
}
