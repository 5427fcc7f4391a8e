/*
 * Holds a tile map and a cell grid loaded from m.bin, and draws them through an off-screen buffer
 * that wraps around. load reads the tile ids, the tile sheet image and the cell rows, then creates
 * the buffer; drawScrolling redraws into the buffer only the tile columns and rows that have come
 * into view since its last call, tracked by lastCol and lastRow, and blits up to four pieces of
 * the buffer to the screen. updateBuffer redraws a single tile in place when the map changes, and
 * reload restores tile ids and cells from the file. The buffer, its Graphics, the tile sheet and
 * the cell size are static, so every instance shares them.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 {
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    /**
     * Static, so the map loaded last decides it, and other classes such as PowerUp read it
     * directly.
     */
    public static int cellWidth;
    public static int cellHeight;
    public int mapCols;
    public int mapRows;
    /**
     * One array per cell row; element 0 holds the row type (0 empty, 1 raw, 2 run-length) and the
     * cells start at element 1.
     */
    private byte[][] cellRows;
    private int mapIndex;
    private int tileWidth;
    private int tileHeight;
    private static Image tileSheet;
    private int sheetCols;
    /**
     * Row-major tile indices, mapCols per row, read as unsigned by getTile.
     */
    private byte[] tileIds;
    /**
     * Map position of the view, which updateBuffer reads to find where a tile sits in the buffer.
     */
    int scrollX;
    int scrollY;
    private SpriteSheet renderer;
    /**
     * Map pixel range of the tile columns and rows already in the buffer; a lastCol below 0 makes
     * the next drawScrolling fill the whole buffer.
     */
    private int lastCol;
    private int lastRow;
    private int lastColEnd;
    private int lastRowEnd;
    /**
     * Wrap-around image caching the visible tiles; ensureBuffer creates it only while it is null,
     * and release leaves it allocated.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;

    /**
     * Tile and cell sizes used for drawing and for the buffer layout; at low density load sets
     * them to 8 whatever the file says.
     */
    private int drawTileWidth;
    private int drawTileHeight;
    private int drawCellWidth;
    private int drawCellHeight;

    public TileMap2(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
    }

    public void setRenderer(SpriteSheet sprites) {
        renderer = sprites;
    }

    public void resetCache() {
        lastCol = -1;
        lastRow = -1;
    }

    public int getMapPixelWidth() {
        return tileWidth * mapCols;
    }

    public int getMapPixelHeight() {
        return tileHeight * mapRows;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void draw(Graphics g) {
        drawScrolling(g, offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * Coordinates wrap modulo the map size, and ids are read unsigned; with 16-pixel tiles on a
     * 10-column map, x 170 lands in column 0, and a stored byte of -1 returns 255.
     */
    public int getTile(int pixelX, int pixelY) {
        int colX = pixelX % (tileWidth * mapCols);
        int colY = pixelY % (tileHeight * mapRows);
        int index = colX / tileWidth + mapCols * (colY / tileHeight);
        int tile = tileIds[index];
        if (tileIds[index] < 0) {
            tile += 256;
        }
        if (tile < 0) {
            System.out.println("error index");
        }
        return tile;
    }

    /**
     * Uses the same wrapped index as getTile; the value is cast to a byte, so -1 is stored as
     * 0xFF.
     */
    public void setTile(int pixelX, int pixelY, int value) {
        int colX = pixelX % (tileWidth * mapCols);
        int colY = pixelY % (tileHeight * mapRows);
        int row = colY / tileHeight;
        int index = colX / tileWidth + mapCols * row;
        tileIds[index] = (byte) value;
    }

    /**
     * Returns -1 outside the grid, 0 for any cell in an empty row, and otherwise the stored signed
     * byte. The column limit is the map width in cells, so 10 tiles of 16 pixels with 8-pixel
     * cells allow columns 0..19.
     */
    public int getCell(int pixelX, int pixelY) {
        int col = pixelX / cellWidth;
        int row = pixelY / cellHeight;
        if (row < 0) {
            return -1;
        } else if (row >= cellRows.length) {
            return -1;
        } else if (col < 0 || col >= tileWidth * mapCols / cellWidth) {
            return -1;
        } else {
            return cellRows[row][0] == 0 ? 0 : cellRows[row][col + 1];
        }
    }

    /**
     * Fails outside the grid and in empty rows, because those rows hold only their type byte and
     * have no room for cells.
     */
    public boolean setCell(int pixelX, int pixelY, int value) {
        int col = pixelX / cellWidth;
        int row = pixelY / cellHeight;
        if (row < 0) {
            return false;
        } else if (row >= cellRows.length) {
            return false;
        } else if (col < 0 || col >= tileWidth * mapCols / cellWidth) {
            return false;
        } else if (cellRows[row][0] == 0) {
            return false;
        } else {
            cellRows[row][col + 1] = (byte) value;
            return true;
        }
    }

    /**
     * Counts cells equal to 2, the same value for which drawTiles draws the renderer's last frame.
     */
    public int countCells() {
        int count = 0;

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                if (getCell(col * cellWidth, row * cellHeight) == 2) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Builds the buffer once, rounded up to whole tiles plus at least one spare tile: with
     * 16-pixel tiles a width of 176 gives 192, and so does 170 (160 + 32). resetCache then makes
     * the next draw fill it completely.
     */
    private void ensureBuffer(int pixelX, int pixelY) {
        if (buffer == null) {
            int bufWidth = 0;
            int bufHeight = 0;
            if (pixelX % drawTileWidth == 0) {
                bufWidth = pixelX + drawTileWidth;
            } else {
                bufWidth = pixelX - pixelX % drawTileWidth + 2 * drawTileWidth;
            }

            if (pixelY % drawTileHeight == 0) {
                bufHeight = viewHeight + drawTileHeight;
            } else {
                bufHeight = pixelY - pixelY % drawTileHeight + 2 * drawTileHeight;
            }

            buffer = Image.createImage(bufWidth, bufHeight);
            bufferGraphics = buffer.getGraphics();
            resetCache();
        }

    }

    /**
     * The start and end arguments are map pixels. bufWidth and bufHeight are the buffer's size,
     * and tiles are written at positions wrapped modulo that size.
     */
    protected void drawTiles(Graphics g, int startX, int startY, int endX, int endY, int bufWidth, int bufHeight) {
        // srcX and srcY are buffer positions, wrapped modulo the buffer size, so map y 200 in a
        // 192-high buffer lands at 8.
        int srcX = 0;
        int srcY = 0;
        srcY = startY % bufHeight;
        // The renderer's last frame is centred in the tile; a 16-pixel tile with a 10-pixel frame
        // gives an inset of 3.
        int frameIndex = renderer.getFrameCount() - 1;
        int frameWidth = (tileWidth - renderer.getRegionWidth(frameIndex)) / 2;
        int frameHeight = (tileHeight - renderer.getRegionHeight(frameIndex)) / 2;

        for (int row = startY; row <= endY; row += tileHeight) {
            // Each row restarts from startX wrapped into the buffer, and positions return to 0 at
            // the buffer edge, so with a buffer a whole number of tiles wide no tile straddles
            // that edge.
            srcX = startX % bufWidth;

            for (int col = startX; col <= endX; col += tileWidth) {
                int tile = getTile(col, row);
                if (tile != -1) {
                    int imgX = tile % sheetCols * tileWidth;
                    int imgY = tile / sheetCols * tileHeight;
                    // The clip limits drawing to one tile while the whole sheet is shifted
                    // under it.
                    g.setClip(srcX, srcY, tileWidth, tileHeight);
                    g.drawImage(tileSheet, srcX - imgX, srcY - imgY, Graphics.TOP | Graphics.LEFT);
                }

                int cell = getCell(col, row);
                // Marked cells get the renderer's last frame drawn over their tile.
                if (cell == 2) {
                    renderer.drawFrame(g, srcX + frameWidth, srcY + frameHeight, frameIndex, 0);
                }

                srcX += tileWidth;
                if (srcX >= bufWidth) {
                    srcX = 0;
                }
            }

            srcY += tileHeight;
            if (srcY >= bufHeight) {
                srcY = 0;
            }
        }

    }

    /**
     * Copies the buffer region (bufferX, bufferY, width, height) to (screenX, screenY) by clipping
     * to the target and drawing the whole buffer offset under the clip.
     */
    protected void blitBuffer(Graphics g, int bufferX, int bufferY, int width, int height, int screenX,
                              int screenY) {
        // the map is drawn 14 pixels below the top of the screen
        screenY += 14;
        g.setClip(screenX, screenY, width, height);
        g.drawImage(buffer, screenX - bufferX, screenY - bufferY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Brings the buffer up to date for the view at (mapX, mapY), then blits it. startX..endX and
     * startY..endY are the tile-aligned map pixels the buffer can hold: mapX 37 with 16-pixel
     * tiles and a 192-wide buffer gives startX 32 and endX 213 aligned down to 208.
     */
    protected void drawScrolling(Graphics g, int mapX, int mapY, int mapWidth, int mapHeight) {
        int buf_w = buffer.getWidth();
        int buf_h = buffer.getHeight();
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        int bufBeginX = 0;
        int bufBeginY = 0;
        int bufEndX = 0;
        int bufEndY = 0;
        bufferGraphics.setColor(16777215);

        startX = mapX - mapX % tileWidth;
        startY = mapY - mapY % tileHeight;
        endX = mapX + buf_w - tileWidth;
        endY = mapY + buf_h - tileHeight;

        endX = endX - endX % tileWidth;
        endY = endY - endY % tileHeight;

        // After resetCache the whole range is drawn and recorded, so the scroll checks below find
        // nothing to do.
        if (lastCol < 0) {
            drawTiles(bufferGraphics, startX, startY, endX, endY, buf_w, buf_h);
            lastCol = startX;
            lastRow = startY;
            lastColEnd = endX;
            lastRowEnd = endY;
        }

        // only redraw the columns and rows that scrolled into view
        if (lastCol != startX) {
            // Scrolling right draws from past the old end to the new end, so an old range of
            // 32..208 and a new one of 48..224 redraws only column 224; scrolling left draws from
            // the new start up to just before the old start.
            if (lastCol < startX) {
                bufBeginX = lastColEnd + tileWidth;
                bufEndX = endX;
            } else {
                bufBeginX = startX;
                bufEndX = lastCol - tileWidth;
            }

            drawTiles(bufferGraphics, bufBeginX, startY, bufEndX, endY, buf_w, buf_h);
            lastCol = startX;
            lastColEnd = endX;
        }

        // Rows are updated in the same way, across the whole new column range.
        if (lastRow != startY) {
            if (lastRow < startY) {
                bufBeginY = lastRowEnd + tileHeight;
                bufEndY = endY;
            } else {
                bufBeginY = startY;
                bufEndY = lastRow - tileHeight;
            }

            drawTiles(bufferGraphics, startX, bufBeginY, endX, bufEndY, buf_w, buf_h);
            lastRow = startY;
            lastRowEnd = endY;
        }

        // the buffer wraps around, so the view may take up to four blits
        bufBeginX = mapX % buf_w;
        bufBeginY = mapY % buf_h;
        bufEndX = (mapX + mapWidth) % buf_w;
        bufEndY = (mapY + mapHeight) % buf_h;
        // A wrapped end offset is smaller than the start, and the view is split at the buffer
        // edge: with a 192-wide buffer, mapX 100 and width 176, begin is 100 and end 84, so 92
        // pixels come from 100..191 and 84 pixels from 0..83.
        if (bufEndX > bufBeginX) {
            if (bufEndY > bufBeginY) {
                blitBuffer(g, bufBeginX, bufBeginY, mapWidth, mapHeight, 0, 0);
            } else {
                blitBuffer(g, bufBeginX, bufBeginY, mapWidth, mapHeight - bufEndY, 0, 0);
                blitBuffer(g, bufBeginX, 0, mapWidth, bufEndY, 0, mapHeight - bufEndY);
            }

        } else {
            if (bufEndY > bufBeginY) {
                blitBuffer(g, bufBeginX, bufBeginY, mapWidth - bufEndX, mapHeight, 0, 0);
                blitBuffer(g, 0, bufBeginY, bufEndX, mapHeight, mapWidth - bufEndX, 0);
            } else {
                blitBuffer(g, bufBeginX, bufBeginY, mapWidth - bufEndX, mapHeight - bufEndY, 0, 0);
                blitBuffer(g, bufBeginX, 0, mapWidth - bufEndX, bufEndY, 0, mapHeight - bufEndY);
                blitBuffer(g, 0, bufBeginY, bufEndX, mapHeight - bufEndY, mapWidth - bufEndX, 0);
                blitBuffer(g, 0, 0, bufEndX, bufEndY, mapWidth - bufEndX, mapHeight - bufEndY);
            }
        }

        g.setClip(0, 0, mapWidth, mapHeight);
    }

    /**
     * Redraws the tile at map pixel (pixelX, pixelY) directly in the buffer, so a change shows
     * without a full redraw. The pixel is mapped into the buffer using scrollX and scrollY as the
     * view position, split at the buffer edge as in drawScrolling. destroyed draws the renderer's
     * last frame over the tile, clearTile lowers the stored id by one and draws the new tile, and
     * otherwise the current tile is redrawn. The method has no other return than true.
     */
    public boolean updateBuffer(int pixelX, int pixelY, boolean destroyed, boolean clearTile) {
        int mapX = scrollX;
        int mapY = scrollY;
        int buf_w = buffer.getWidth();
        int buf_h = buffer.getHeight();
        int bufBeginX = mapX % buf_w;
        int bufBeginY = mapY % buf_h;
        int bufEndX = (mapX + viewWidth) % buf_w;
        int bufEndY = (mapY + viewHeight) % buf_h;
        int bufX = pixelX % buf_w;
        int bufY = pixelY % buf_h;
        int x = bufX - bufX % tileWidth;
        int y = bufY - bufY % tileHeight;
        if (bufEndX > bufBeginX) {
            if (bufEndY <= bufBeginY) {
                if (y < viewHeight - bufEndY) {
                    y += bufBeginY;
                } else {
                    y -= viewHeight - bufEndY;
                }
            }
        } else if (bufEndY > bufBeginY) {
            if (x < viewWidth - bufEndX) {
                x += bufBeginX;
            } else {
                x -= viewWidth - bufEndX;
            }
        } else {
            if (x < viewWidth - bufEndX) {
                x += bufBeginX;
            } else {
                x -= viewWidth - bufEndX;
            }

            if (y < viewHeight - bufEndY) {
                y += bufBeginY;
            } else {
                y -= viewHeight - bufEndY;
            }
        }

        if (destroyed) {
            int frameIndex = renderer.getFrameCount() - 1;
            int frameWidth = (tileWidth - renderer.getRegionWidth(frameIndex)) / 2;
            int frameHeight = (tileHeight - renderer.getRegionHeight(frameIndex)) / 2;
            renderer.drawFrame(bufferGraphics, x + frameWidth, y + frameHeight, frameIndex, 0);
        } else if (clearTile) {
            int tile = getTile(pixelX, pixelY);
            // A tile of 0 becomes -1, which is stored as 0xFF and is not drawn here.
            --tile;
            setTile(pixelX, pixelY, tile);
            if (tile != -1) {
                int imgX = tile % sheetCols * tileWidth;
                int imgY = tile / sheetCols * tileHeight;
                bufferGraphics.setClip(x, y, tileWidth, tileHeight);
                bufferGraphics.drawImage(tileSheet, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int tile = getTile(pixelX, pixelY);
            if (tile != -1) {
                int imgX = tile % sheetCols * tileWidth;
                int imgY = tile / sheetCols * tileHeight;
                bufferGraphics.setClip(x, y, tileWidth, tileHeight);
                bufferGraphics.drawImage(tileSheet, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
            }
        }

        return true;
    }

    /**
     * tileSheet is static, so clearing it here clears it for every instance, while the buffer
     * stays allocated.
     */
    public void release() {
        for (int i = 0; i < cellRows.length; ++i) {
            cellRows[i] = null;
        }

        cellRows = null;
        tileIds = null;
        tileSheet = null;
        renderer = null;
        System.gc();
    }

    /**
     * Forces 8-pixel tiles and cells at low density only, and leaves the sizes from load at other
     * densities; since cellWidth and cellHeight are static, every map sees the change.
     */
    public void setCellSize8() {
        switch (GameScreen.densityLevel) {
            case GameScreen.DENSITY_LOW:
                tileWidth = 8;
                tileHeight = 8;
                cellWidth = 8;
                cellHeight = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Reads a marker byte that must be 0, the sheet image index, the column and row counts as
     * shorts, the tile width and height, the tile ids, the cell size, and then one encoded record
     * per cell row. A nonzero marker returns before any field changes; any exception is caught,
     * and fields already set stay as they are.
     */
    public void load(int map) {
        try {
            InputStream is = GameUtil.openResourceAt("/res/common/m.bin", map);
            byte magic = GameUtil.readByte(is);
            if (magic != 0) {
                is.close();
                return;
            }

            mapIndex = map;
            byte imageIndex = GameUtil.readByte(is);
            mapCols = GameUtil.readShort(is);
            mapRows = GameUtil.readShort(is);
            tileWidth = GameUtil.readByte(is);
            tileHeight = GameUtil.readByte(is);
            tileIds = new byte[mapCols * mapRows];
            is.read(tileIds);
            // The sheet image comes from bpng.bin in the density folder, picked by the header's
            // image index.
            tileSheet = GameUtil.loadImage(GameMIDlet.getLevelPath("/bpng.bin"), imageIndex);
            cellWidth = GameUtil.readByte(is);
            cellHeight = GameUtil.readByte(is);

            drawTileWidth = tileWidth;
            drawTileHeight = tileHeight;
            drawCellWidth = cellWidth;
            drawCellHeight = cellHeight;
            switch (GameScreen.densityLevel) {
                default:
                case GameScreen.DENSITY_HIGH:
                case GameScreen.DENSITY_MEDIUM:
                    break;
                case GameScreen.DENSITY_LOW:
                    drawTileWidth = 8;
                    drawTileHeight = 8;
                    drawCellWidth = 8;
                    drawCellHeight = 8;
            }

            // Sheet columns use the draw tile width, so a 128-pixel-wide sheet at low density has
            // 16 columns.
            sheetCols = tileSheet.getWidth() / drawTileWidth;

            // Grid size in cells: 20 tiles of 16 pixels with 8-pixel cells give 40 cells per row.
            int rowTilesCount = drawTileWidth * mapCols / drawCellWidth;
            int colTilesCount = drawTileHeight * mapRows / drawCellHeight;
            cellRows = new byte[colTilesCount][];

            // row type 0: empty, 1: raw bytes, otherwise run-length encoded
            for (int row = 0; row < colTilesCount; ++row) {
                byte type = GameUtil.readByte(is);
                if (type == 0) {
                    cellRows[row] = new byte[1];
                    cellRows[row][0] = 0;
                } else if (type == 1) {
                    // Raw rows store one byte per cell after the type slot.
                    cellRows[row] = new byte[1 + rowTilesCount];
                    is.read(cellRows[row], 1, rowTilesCount);
                    cellRows[row][0] = 1;
                } else {
                    cellRows[row] = new byte[1 + rowTilesCount];
                    // Run count is unsigned, and each run is a value byte followed by an unsigned
                    // length byte. Cells past the total length of all runs stay 0.
                    int runCount = GameUtil.readByte(is);
                    if (runCount < 0) {
                        runCount += 256;
                    }

                    int filled = 0;

                    for (int run = 0; run < runCount; ++run) {
                        byte value = GameUtil.readByte(is);
                        int runLength = GameUtil.readByte(is) & 0xff;
                        for (int i = 0; i < runLength; ++i) {
                            cellRows[row][1 + filled] = value;
                            ++filled;
                        }
                    }

                    cellRows[row][0] = 2;
                }
            }

            is.close();
            // Creates the buffer only if none exists yet.
            ensureBuffer(viewWidth, viewHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Rereads the tile ids and cell rows of the last loaded map, undoing changes made by setTile,
     * setCell or updateBuffer, then forces a full buffer redraw. It depends on load having set
     * tileIds, the map size and the cell size.
     */
    public void reload() {
        try {
            InputStream is = GameUtil.openResourceAt("/res/common/m.bin", mapIndex);
            byte magic = GameUtil.readByte(is);
            if (magic != 0) {
                is.close();
                return;
            }

            for (int row = 0; row < cellRows.length; ++row) {
                cellRows[row] = null;
            }

            cellRows = null;
            // skip the header already read by load
            is.skip(7L);
            is.read(tileIds);
            // Skips the two cell-size bytes, so the sizes set by load or setCellSize8 are kept.
            is.skip(2L);

            // Unlike load, the grid size here uses the current tile and cell sizes rather than the
            // draw sizes.
            int rowTilesCount = tileWidth * mapCols / cellWidth;
            int colTilesCount = tileHeight * mapRows / cellHeight;
            cellRows = new byte[colTilesCount][];

            for (int row = 0; row < colTilesCount; ++row) {
                byte type = GameUtil.readByte(is);
                if (type == 0) {
                    cellRows[row] = new byte[1];
                    cellRows[row][0] = 0;
                } else if (type == 1) {
                    cellRows[row] = new byte[1 + rowTilesCount];
                    is.read(cellRows[row], 1, rowTilesCount);
                    cellRows[row][0] = 1;
                } else {
                    cellRows[row] = new byte[1 + rowTilesCount];
                    int runCount = GameUtil.readByte(is);
                    if (runCount < 0) {
                        runCount += 256;
                    }

                    int filled = 0;

                    for (int run = 0; run < runCount; ++run) {
                        byte value = GameUtil.readByte(is);
                        int runLength = GameUtil.readByte(is) & 0xff;
                        for (int i = 0; i < runLength; ++i) {
                            cellRows[row][1 + filled] = value;
                            ++filled;
                        }
                    }

                    cellRows[row][0] = 2;
                }
            }

            is.close();
            resetCache();
        } catch (Exception e) {
        }
    }
}
