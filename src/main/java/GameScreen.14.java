import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int slideOffset;
    private int screenWidth;
    private int screenHeight;
    private int scratchValue = 0;
    private byte[] rawBytes;
    private short actorIndex;
    private byte actorType;
    private byte actorFrame;
    private short auxShort;
    private short actorOffsetY;
    private short actorOffsetX;
    private int auxInt;
    private byte auxByte;
    private byte outcome;
    private byte footerHeight;
    private short playerCell;
    public int actorWidth;
    public int actorHeight;
    public short flashTimer;
    public int mapWidth;
    public int mapHeight;
    private int[][] hudPixels;
    public int[] cellTypes;
    public int[] backgroundPixels;
    public short[] offsetsX;
    public short[] offsetsY;
    public byte[] itemStates;
    public byte[] entityFlags;
    public byte[][] entityTable;
    public byte[] entityKinds;
    public short[] cellEntities;
    private byte[] entityTypes;
    public int[][][] actorPixels;
    private byte[][] messageTexts;
    private byte[][] menuTexts;
    private int[][] flashRect;
    private byte[][] resultTexts;
    private int endState;
    private int screenMode = -1;
    private byte menuSelection;
    private byte menuScreen;
    private byte transitionState = -1;
    private byte levelIndex = 0;
    private int flashColor;
    private int viewMode;
    private int levelStat3;
    private int levelStat2;
    private int levelStat1;
    private int totalStat3;
    private int totalStat2;
    private int totalStat1;
    private boolean showEffects;
    private Image[] frameImages;
    private boolean overlayVisible = false;
    private byte[][] finalTexts;
    private Image cacheImage;
    private Graphics cacheGraphics;
    private byte cacheState;
    private Image splashImage;
    private int loadingMode = -1;
    private byte[][][] actorFrameSizes;
    private byte effectFrame;
    private int[][] iconPixels;
    private byte[][] iconSizes;
    private short[][] hudSpriteRects;
    private byte iconIndex;
    private byte edgeWidth;
    private byte verticalShift;
    private byte[] cellMarks;
    private short mapViewStart;
    private byte radarMode;
    private long messageTime;
    private byte popupType;
    private byte popupHeight;
    private byte visibleLines;
    private byte lineCount;
    private Image[] popupImages;
    private Image fontImage;
    private byte[][][] popupTexts;
    private byte popupTextIndex;
    private byte scrollLine;
    private Random random;
    private int[][] particleColors;
    private short[][] particles;
    private int[][] cursorPixels;
    private byte cursorX;
    private byte cursorY;
    private short[] loadProgress;
    private boolean dialogVisible;
    private byte dialogType;
    private byte[][] glyphMetrics;
    private byte[][] fontWidths;

    private void drawMainMenu(Graphics graphics) {
        int color = graphics.getColor();
        int[] underline = new int[3];
        int top = 24;
        byte footer = footerHeight;
        int underlineWidth = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 24, screenWidth, screenHeight - footerHeight - 24);
        int row = 0;
        int textIndex = 0;
        while (row < 3) {
            // Centred assuming 6 px per character; the shift halves the free width.
            int textX = screenWidth - menuTexts[textIndex % 3].length * 6 >> 1;
            int textY;
            if (row == 0) {
                textY = 30 + top;
                int textColor = 285212672;
            } else {
                textY = 37 + row * 15 + top;
                int textColor = -1442840576;
            }
            drawText(graphics, menuTexts[textIndex % 3], textX, textY, 0, 0, 11);
            // underline the selected entry
            if (row > 0 && row - 1 == menuSelection) {
                // Width comes from the per-glyph widths plus 1 px spacing, not the fixed 6 px used
                // for centring. underlineWidth only grows, and just the selected row reads it.
                for (int c = menuTexts[textIndex % 4].length - 1; c >= 0; c--) {
                    underlineWidth += fontWidths[0][menuTexts[textIndex % 4][c]] + 1;
                }
                underline[0] = textX - 1;
                underline[1] = textX + underlineWidth - 1;
                underline[2] = textY + 9;
                graphics.setColor(16777215);
                graphics.drawLine(underline[0], underline[2], underline[1], underline[2]);
            }
            row++;
            textIndex++;
        }
        graphics.setColor(color);
    }

    private void drawLevelSummary(Graphics graphics) {
        int top = 24;
        drawBackdrop(graphics);
        int titleX = (screenWidth - (resultTexts[5].length + 1) * 6 >> 1) - 4;
        // From levelIndex 11 on, the final texts replace the title and the totals replace the
        // per-level stats.
        if (levelIndex < 11) {
            drawText(graphics, resultTexts[5], titleX, top + 15, 0, 0, 11);
            // The number follows the title after 3 character cells for levels 1..9 and 4 cells for
            // two-digit levels.
            drawNumber(graphics, levelIndex + 1, titleX + (resultTexts[5].length + (levelIndex < 9 ? 3 : 4)) * 6, top + 15, 0, 11);
        } else {
            int firstX = (screenWidth - finalTexts[0].length * 6 >> 1) - 2;
            drawText(graphics, finalTexts[0], firstX, top + 10, 0, 0, 11);
            int secondX = (screenWidth - finalTexts[1].length * 6 >> 1) - 2;
            drawText(graphics, finalTexts[1], secondX, top + 25, 0, 0, 11);
        }
        int line = 2;
        int row = 0;
        // Labels run from index 2 to length-3. The first and last two entries are titles and
        // prompts shown elsewhere.
        while (line < resultTexts.length - 2) {
            drawText(graphics, resultTexts[line], 15, top + 40 + row * 12, 1, 0, 11);
            line++;
            row++;
        }
        drawNumber(graphics, levelIndex < 11 ? levelStat1 : totalStat1, 117, top + 40, 0, 11);
        drawNumber(graphics, levelIndex < 11 ? levelStat2 : totalStat2, 117, top + 53, 0, 11);
        drawNumber(graphics, levelIndex < 11 ? levelStat3 : totalStat3, 117, top + 66, 0, 11);
        drawText(graphics, resultTexts[0], screenWidth - resultTexts[0].length * 6 >> 1, top + 95, 0, 0, 11);
    }

    private void drawActor(Graphics graphics) {
        int showCursor = 0;
        // The actor is anchored to the right edge and to 52 px above the bottom, the height of the
        // lower panel.
        int drawX = screenWidth - actorWidth + offsetsX[actorIndex] + actorOffsetX;
        int drawY = screenHeight - (52 + actorHeight) + offsetsY[actorIndex] + actorOffsetY;
        // Clamping keeps the right edge at or past the screen edge. Net negative offsets are
        // cancelled, so offsets can only move the actor right or down.
        if (drawX + actorWidth < screenWidth) {
            drawX = screenWidth - actorWidth;
        }
        if (drawY + actorHeight + 52 < screenHeight) {
            drawY = screenHeight - actorHeight - 52;
        }
        graphics.drawRGB(actorPixels[actorType][actorFrame], 0, actorFrameSizes[actorType][actorFrame][0], drawX, drawY,
                actorFrameSizes[actorType][actorFrame][0], actorFrameSizes[actorType][actorFrame][1], true);
        // Only actor types 1 and 2 show the 12x12 cursor at (cursorX, cursorY).
        switch (actorType) {
            case 1:
            case 2:
                showCursor = 1;
                break;
            default:
                break;
        }
        if (effectFrame > 0) {
            // shift the effect frame so it lines up with the actor
            switch (actorType) {
                case 0:
                    drawY--;
                    break;
                case 1:
                    if (effectFrame == 1) {
                        drawX -= 19;
                        drawY -= 2;
                        break;
                    }
                    drawX -= 26;
                    drawY -= 2;
                    break;
                case 2:
                    if (effectFrame == 1) {
                        drawX -= 10;
                        drawY--;
                        break;
                    }
                    drawX -= 16;
                    drawY -= 5;
                    break;
                default:
                    break;
            }
            graphics.drawRGB(actorPixels[actorType][effectFrame], 0, actorFrameSizes[actorType][effectFrame][0], drawX, drawY,
                    actorFrameSizes[actorType][effectFrame][0], actorFrameSizes[actorType][effectFrame][1], true);
        }
        if (showCursor != 0) {
            graphics.drawRGB(cursorPixels[0], 0, 12, cursorX, cursorY, 12, 12, true);
        }
    }

    private void drawDialog(Graphics graphics) {
        int color = graphics.getColor();
        int areaHeight = 102;
        // The box is 7/4 as wide as it is tall. With visibleLines 40: 40*7 = 280, 280>>2 = 70 px.
        int boxWidth = visibleLines * 7 >> 2;
        int spareA = 0;
        int spareB = 0;
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        // Centred vertically in the 102 px play area that starts at y 24.
        int boxY = 24 + (areaHeight >> 1) - (visibleLines >> 1);
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, visibleLines);
        graphics.setColor(16777215);
        graphics.drawRect(boxX, boxY, boxWidth, visibleLines);
        if (dialogType == 2) {
            boxY += 9;
            if (viewMode == 0) {
                int line = 3;
                int row = 0;
                while (line < menuTexts.length) {
                    drawSmallText(graphics, menuTexts[line], boxX + 6, boxY + row * 10);
                    line++;
                    row++;
                }
            } else {
                drawText(graphics, (new byte[][]{{15, 0, 19, 7, 0}})[0], boxX + 16, boxY + 4, 0, 0, 11);
            }
        }
        graphics.setColor(color);
    }

    private void drawParticles(Graphics graphics) {
        int color = graphics.getColor();
        int areaHeight = 102;
        int spare = 0;
        for (int p = 0; p < particles.length; p++) {
            // Particle layout: [0] x, [1] y relative to the play area top, [2] palette row, [4]
            // colour within that row.
            graphics.setColor(particleColors[particles[p][2]][particles[p][4]]);
            int py = particles[p][1] + 24;
            // A zero-length line plots a single pixel.
            graphics.drawLine(particles[p][0], py, particles[p][0], py);
        }
        graphics.setColor(color);
    }

    private void drawSmallText(Graphics graphics, byte[] text, int x, int y) {
        int penX = x;
        // -1 ends the text early. Otherwise the whole array is drawn.
        for (int c = 0; c < text.length && text[c] != -1; c++) {
            // Each glyph is cut from one font strip. The clip limits drawing to the glyph width,
            // and the image is shifted left by the glyph's strip position (masked to 0..255).
            graphics.setClip(penX, y, glyphMetrics[0][text[c]], 9);
            graphics.drawImage(fontImage, penX - (glyphMetrics[1][text[c]] & 0xff), y, 20);
            penX += glyphMetrics[0][text[c]] + 1;
        }
        // Restore the full clip so later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawPopup(Graphics graphics) {
        int top = screenHeight - popupHeight;
        int barX = 120;
        int arrowY = top + 8;
        int barHeight = 31;
        int spareA = 0;
        int spareB = 0;
        graphics.drawImage(popupImages[0], 0, top, 20);
        if (popupType == 1 || popupType == 4) {
            int line = scrollLine;
            // Precondition: scrollLine + visibleLines must not exceed the number of text lines.
            for (int row = 0; row < visibleLines; row++) {
                drawSmallText(graphics, popupTexts[0][line], 10, top + row * 10 + 8);
                line++;
            }
            // scroll bar when not all lines fit
            if (visibleLines < lineCount) {
                int color = graphics.getColor();
                graphics.setClip(barX, arrowY, 3, 3);
                graphics.drawImage(popupImages[1], barX, arrowY, 20);
                arrowY += 36;
                graphics.setClip(barX, arrowY, 3, 3);
                // The clip was set before the translate, so it stays at arrowY. Drawing 3 px
                // higher shows rows 3..5 of the same image, the second arrow glyph.
                graphics.translate(0, -3);
                graphics.drawImage(popupImages[1], barX, arrowY, 20);
                graphics.translate(0, 3);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                top += 12;
                graphics.setColor(5592405);
                graphics.fillRect(barX, top, 3, barHeight);
                graphics.setColor(14020848);
                // Fixed-point with 5 fraction bits keeps precision in integer math. With 4 visible
                // lines of 10 and a 31 px bar: 128/10 = 12, 12*31 = 372, 372>>5 = 11 px thumb.
                int thumbHeight = (visibleLines << 5) / lineCount * barHeight >> 5;
                // Thumb position uses the same scale. With scrollLine 6 of 10: 992/10 = 99, 99*6 =
                // 594, 594>>5 = 18 px down.
                int thumbY = (barHeight << 5) / lineCount * scrollLine >> 5;
                // Rounding down can leave a gap below the thumb at the last scroll position, so
                // pin the thumb to the bar bottom there. In the example, 18+11 = 29 < 31, so
                // thumbY becomes 20.
                if (scrollLine == popupTexts[popupTextIndex].length - visibleLines && thumbY + thumbHeight < barHeight) {
                    thumbY = barHeight - thumbHeight;
                }
                graphics.fillRect(barX, top + thumbY, 3, thumbHeight);
                graphics.setColor(color);
            }
        }
    }

    private void drawStatic(Graphics graphics) {
        int startX = 25;
        int startY = 144;
        int width = 29;
        int spareA = 30;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        int spareE = 0;
        int color = graphics.getColor();
        graphics.setColor(16777215);
        // two rows of random zigzag lines
        for (int row = 0; row < 2; row++) {
            int lineX = startX;
            int lineY = startY + row * 13;
            int covered = 0;
            int segment = 0;
            while (covered < width) {
                // abs of the remainder gives a step of 0..2 and a rise of 0..3. A 0 step draws
                // nothing forward, and the loop just tries again.
                int step = Math.abs(random.nextInt() % 3);
                int rise = Math.abs(random.nextInt() % 4);
                // Even segments rise and odd ones fall, giving the zigzag. Each pair returns to
                // lineY.
                if (segment % 2 == 0) {
                    rise = -rise;
                }
                // Steps are cut so no row runs past width 29 px from startX.
                if (covered + step >= width) {
                    step = width - covered;
                }
                graphics.drawLine(lineX, lineY, lineX + step, lineY + rise);
                int nextCovered = covered + step;
                int nextX = lineX + step;
                if (nextCovered >= width) {
                    break;
                }
                if (nextCovered + step >= width) {
                    step = width - nextCovered;
                }
                graphics.drawLine(nextX, lineY + rise, nextX + step, lineY);
                covered = nextCovered + step;
                lineX = nextX + step;
                segment++;
            }
        }
        graphics.setColor(color);
    }

    private void drawRadar(Graphics graphics) {
        int spareA = 0;
        int spareB = 0;
        int color = graphics.getColor();
        int cellColor = 0;
        int spareC = 0;
        int cellTotal = 63;
        int column = 0;
        int row = 0;
        int originX = 26;
        int originY = 140;
        // 9x7 cells around the current map view
        for (int n = 0; n < cellTotal; n++) {
            int cell = mapViewStart + column + row * mapWidth;
            // The player check comes first, so the player colour wins over anything else on that
            // cell.
            if (cell == playerCell) {
                cellColor = 16711680;
            } else if (cellTypes[cell] == -20) {
                if (entityTypes[cellEntities[cell]] == 24) {
                    cellColor = 7209388;
                } else {
                    cellColor = 255;
                }
            } else if (cellMarks[cell] == -2) {
                cellColor = 3355443;
            } else if (cellMarks[cell] == -15) {
                if (itemStates[cellEntities[cell]] > 2 && itemStates[cellEntities[cell]] <= 4) {
                    cellColor = 15921265;
                } else {
                    cellColor = 16777215;
                }
            } else if (cellTypes[cell] == -3) {
                if (entityKinds[cellEntities[cell]] == 13) {
                    cellColor = 16759296;
                } else if (entityKinds[cellEntities[cell]] == 14) {
                    cellColor = 229849;
                } else if (entityKinds[cellEntities[cell]] <= 5 || entityKinds[cellEntities[cell]] >= 16 && entityKinds[cellEntities[cell]] < 18) {
                    cellColor = 1412358;
                }
            } else if (cellTypes[cell] == -30) {
                cellColor = 229849;
            }
            // A colour of 0 means nothing to draw, so black cells are never filled. Resetting it
            // stops one cell's colour carrying into the next.
            if (cellColor != 0) {
                graphics.setColor(cellColor);
                graphics.fillRect(originX + column * 3, originY + row * 3, 3, 3);
                cellColor = 0;
            }
            if (++column == 9) {
                column = 0;
                row++;
            }
        }
        graphics.setColor(color);
    }

    public void paint(Graphics graphics) {
        int spare = 0;
        int color = graphics.getColor();
        try {
            // While loading, only the progress bar is painted. loadProgress[1] is a percentage.
            if (loadingMode == 1) {
                // loading bar
                if (menuScreen != 8 && menuScreen != -2) {
                    graphics.setColor(16777215);
                    graphics.drawRect(22, 140, loadProgress[0], 5);
                    graphics.setColor(16711680);
                    // 100% fills 85 px.
                    graphics.fillRect(24, 142, loadProgress[1] * 85 / 100, 2);
                } else {
                    graphics.setColor(8077575);
                    graphics.drawRect(14, 156, 103, 7);
                    graphics.setColor(16641634);
                    // 100% fills 50 px here.
                    graphics.fillRect(16, 158, loadProgress[1] >> 1, 4);
                }
            } else {
                if (screenMode == 0) {
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 0, 0, 20);
                    } else {
                        switch (menuScreen) {
                            case -4:
                            case -3:
                            case 3:
                                if (cacheState == 0) {
                                    switch (menuScreen) {
                                        case -4:
                                            drawMainMenu(graphics);
                                            break;
                                        case -3:
                                            drawLevelSummary(graphics);
                                            break;
                                        case 3:
                                            drawOptionsScreen(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // render once into the cache image, then reuse it
                                if (cacheState > 0) {
                                    switch (menuScreen) {
                                        case -4:
                                            drawMainMenu(cacheGraphics);
                                            break;
                                        case -3:
                                            drawLevelSummary(cacheGraphics);
                                            break;
                                        case 3:
                                            drawOptionsScreen(cacheGraphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    cacheState = -1;
                                    break;
                                }
                                graphics.drawImage(cacheImage, 0, 0, 20);
                                break;
                            case -2:
                                drawTitleScreen(graphics);
                                break;
                            case -1:
                                drawInfoScreen(graphics);
                                break;
                            case 2:
                                graphics.drawImage(frameImages[5], 0, 24, 20);
                                break;
                            default:
                                break;
                        }
                        if (menuScreen != -2) {
                            if (frameImages[0] != null) {
                                graphics.drawImage(frameImages[0], 0, 0, 20);
                                graphics.drawImage(frameImages[3], 0, screenHeight - footerHeight, 20);
                            }
                            // The side panels slide apart with slideOffset and are fully hidden
                            // from 66 on.
                            if (slideOffset < 66) {
                                graphics.drawImage(frameImages[1], -slideOffset, 24, 20);
                                graphics.drawImage(frameImages[2], 66 + slideOffset, 24, 20);
                            }
                            int iconY = screenHeight - (iconSizes[iconIndex][1] + 1);
                            // The icon rises with slideOffset until its full height shows.
                            if (slideOffset <= iconSizes[iconIndex][1]) {
                                iconY += iconSizes[iconIndex][1] - slideOffset;
                            }
                            graphics.drawRGB(iconPixels[iconIndex], 0, iconSizes[iconIndex][0], 1, iconY, iconSizes[iconIndex][0],
                                    iconSizes[iconIndex][1], true);
                        }
                    }
                } else if (screenMode >= 1) {
                    if (cacheState == 0) {
                        if (viewMode == 1) {
                            drawArenaBackground(graphics);
                            // Keeps the playfield drawing inside the 98 px strip between the top
                            // and bottom frames.
                            graphics.setClip(0, 25, screenWidth, 98);
                            // Half of the padded edge width. With edgeWidth 6: (4+6)>>1 = 5 px
                            // columns on each side.
                            int edge = (edgeWidth != 0 ? 4 + edgeWidth : 0) >> 1;
                            if (edgeWidth != 0) {
                                graphics.drawRGB(backgroundPixels, 0, 132, 0, 25 - verticalShift, edge, 98, true);
                                graphics.drawRGB(backgroundPixels, 132 - edge, 132, 132 - edge, 25 - verticalShift, edge, 97, true);
                            }
                            graphics.drawRGB(backgroundPixels, 0, 132, edge, 25 - verticalShift, 132 - (edge << 1), 98, true);
                            if (verticalShift == 4) {
                                if (edgeWidth != 0) {
                                    // The buffer is 132 px wide, so offset 12144 = 92*132 is the
                                    // start of row 92. These 5 rows fill the strip at y 117 when
                                    // the background is shifted up by 4.
                                    graphics.drawRGB(backgroundPixels, 12144, 132, 0, 117, edge, 5, true);
                                    // 12276 = 93*132 is the start of row 93, so subtracting edge
                                    // takes the last edge columns of row 92.
                                    graphics.drawRGB(backgroundPixels, 12276 - edge, 132, 132 - edge, 117, edge, 5, true);
                                }
                                graphics.drawRGB(backgroundPixels, 12144, 132, edge, 117, 132 - (edge << 1), 5, true);
                            }
                            if (showEffects) {
                                drawEffects(graphics);
                                drawMarkers(graphics);
                            }
                            drawActor(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            drawMap(graphics);
                            drawParticles(graphics);
                            drawMarkers(graphics);
                        }
                    } else if (cacheState > 0) {
                        if (viewMode == 1) {
                            drawArenaBackground(cacheGraphics);
                            cacheGraphics.drawRGB(backgroundPixels, 0, screenWidth, 0, 25, screenWidth, 98, true);
                            if (showEffects) {
                                drawEffects(cacheGraphics);
                            }
                            drawActor(cacheGraphics);
                        } else {
                            drawMap(cacheGraphics);
                            drawParticles(cacheGraphics);
                            drawMarkers(cacheGraphics);
                        }
                        cacheGraphics.setColor(0);
                        cacheGraphics.fillRect(0, 123, screenWidth, 2);
                        cacheState = -1;
                    } else {
                        graphics.drawImage(cacheImage, 0, 0, 20);
                    }
                    // A flash rectangle is drawn over the cached or direct scene for as long as
                    // flashTimer is positive.
                    if (flashTimer > 0) {
                        graphics.setColor(flashColor);
                        graphics.fillRect(flashRect[0][0], flashRect[1][0], screenWidth, flashRect[1][2] - flashRect[1][0]);
                    }
                    graphics.drawImage(frameImages[7], 0, 0, 20);
                    if (viewMode == 1) {
                        // The lower panel and radar are skipped while a popup covers 52 px or
                        // more.
                        if (popupHeight < 52) {
                            graphics.drawImage(frameImages[8], 0, screenHeight - 52, 20);
                            if (radarMode == 1) {
                                drawRadar(graphics);
                            } else {
                                drawStatic(graphics);
                            }
                        }
                        drawHud(graphics);
                    } else {
                        graphics.drawImage(frameImages[19], 0, screenHeight - 52, 20);
                        drawHud(graphics);
                        graphics.drawRGB(hudPixels[13 + effectFrame], 0, hudSpriteRects[effectFrame][0], hudSpriteRects[effectFrame][2],
                                hudSpriteRects[effectFrame][3], hudSpriteRects[effectFrame][0], hudSpriteRects[effectFrame][1], true);
                    }
                    int borderY = screenHeight - iconSizes[3][1];
                    graphics.drawRGB(iconPixels[7], 0, iconSizes[3][0], 0, borderY, iconSizes[3][0], iconSizes[3][1], true);
                    graphics.drawRGB(iconPixels[7], 0, iconSizes[3][0], screenWidth - iconSizes[3][0], borderY, iconSizes[3][0],
                            iconSizes[3][1], true);
                    if (popupType > 0) {
                        drawPopup(graphics);
                    }
                    if (dialogVisible) {
                        drawDialog(graphics);
                    }
                    if (messageTime != -1L) {
                        drawText(graphics, messageTexts[1], screenWidth - messageTexts[1].length * 6 >> 1, 54, 0, 0, 11);
                    }
                    if (endState == 2) {
                        graphics.setColor(flashColor);
                        graphics.fillRect(flashRect[0][0], flashRect[1][0], screenWidth, flashRect[1][2] - flashRect[1][0]);
                        // Centred on the length of resultTexts[1] whichever text is shown.
                        drawText(graphics, outcome == 1 ? resultTexts[1] : resultTexts[6],
                                (screenWidth - resultTexts[1].length * 6 >> 1) - 4, 54, 0, 0, 11);
                    }
                }
                // During a transition the panels close back in. The header starts moving up once
                // slideOffset passes 42 and the footer once it passes 27.
                if (screenMode != 0 && transitionState != -1 && transitionState != -11 && transitionState != -10) {
                    if (outcome == 0) {
                        graphics.drawImage(frameImages[1], -slideOffset, 24, 20);
                        graphics.drawImage(frameImages[2], 66 + slideOffset, 24, 20);
                    }
                    graphics.drawImage(frameImages[0], 0, slideOffset > 42 ? 42 - slideOffset : 0, 20);
                    graphics.drawImage(frameImages[3], 0, slideOffset > 27 ? screenHeight - (66 - slideOffset) : 137, 20);
                } else if (overlayVisible) {
                    drawOverlay(graphics);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        graphics.setColor(color);
    }
}
