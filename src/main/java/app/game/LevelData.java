/*
 * Loads and caches sprite frame data for up to 20 slots, each read from an a.bin resource and tied
 * to a SpriteSheet by a sheet id. load parses the file into entries and groups, and draw renders
 * one frame of a group by drawing each of its parts through the sheet. A flag per slot drives
 * cleanup: clearUnused resets every slot not flagged 1, then releaseUnused frees the data of slots
 * whose flag is 0 before doing the same in SpriteSheet. Callers are expected to re-mark the slots
 * they still need between those two calls.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data per slot. Entries are frames made of (image index, dx, dy) parts, and groups are
 * lists of entry indices with a bounding rect.
 */
public class LevelData {
    private short groupCount;
    private short[] groupSizes;
    private short[][] groupData;
    private short entryCount;
    private short[] entrySizes;
    private byte[][] entryTiles;
    private byte[][] entryDx;
    private byte[][] entryDy;
    public short boundsLeft;
    public short boundsTop;
    public short boundsRight;
    public short boundsBottom;
    public byte[] groupRectX;
    public byte[] groupRectY;
    public byte[] groupRectWidth;
    public byte[] groupRectHeight;
    /**
     * Read from the second byte of the file; load uses it to fetch the SpriteSheet and, on a cache
     * hit, to re-mark that sheet.
     */
    private short sheetId;
    /**
     * Indexed by slot 0..19. loadedFlags value 1 pins a slot, and sheetIds maps each slot to the
     * sheet id read from its file.
     */
    private static LevelData[] cache = new LevelData[20];
    private static int[] loadedFlags = new int[20];
    private static int[] sheetIds = new int[20];
    /**
     * Set only when SpriteSheet.loadSheet returns a sheet, and cleared by release.
     */
    private SpriteSheet sheet;

    private LevelData() {
    }

    public final short getGroupCount() {
        return groupCount;
    }

    public final short getGroupSize(int groupIndex) {
        return groupSizes[groupIndex];
    }

    public final short getImageCount() {
        return sheet.imageCount;
    }

    /**
     * Looks up the entry for frameIndex in the group and draws every part at (x + dx, y + dy). The
     * offsets are signed bytes, so they run from -128 to 127, while image indices are read
     * unsigned as 0..255. The image argument is passed through to drawFrame unchanged.
     */
    public final void draw(Graphics g, int x, int y, int groupIndex, int frameIndex, int image) {
        short entryIdx = groupData[groupIndex][frameIndex];
        short frameCount = entrySizes[entryIdx];

        for (int i = 0; i < frameCount; ++i) {
            int imageIndex = 255 & entryTiles[entryIdx][i];
            byte dx = entryDx[entryIdx][i];
            byte dy = entryDy[entryIdx][i];
            sheet.drawFrame(g, x + dx, y + dy, imageIndex, image);
        }
    }

    /**
     * Pinned slots (flag 1) keep their marks and every other slot is unmarked, so only slots
     * re-marked with a nonzero flag before the next releaseUnused keep their data.
     */
    public static void clearUnused() {
        for (int i = 0; i < loadedFlags.length; ++i) {
            if (loadedFlags[i] != 1) {
                loadedFlags[i] = 0;
                sheetIds[i] = -1;
            }
        }

        SpriteSheet.clearCacheMarks();
    }

    public static void releaseUnused() {
        for (int i = 0; i < loadedFlags.length; ++i) {
            // Only a flag of exactly 0 frees a slot, so any nonzero flag set since clearUnused
            // keeps the data.
            if (loadedFlags[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }

        SpriteSheet.releaseUnused();
    }

    public static boolean isLoaded(int slot) {
        return loadedFlags[slot] == 1;
    }

    /**
     * Drops every array so it can be collected; draw and the getters on this object would fail
     * with null arrays afterwards.
     */
    public final void release() {
        groupRectX = null;
        groupRectY = null;
        groupRectWidth = null;
        groupRectHeight = null;

        for (int i = 0; i < groupData.length; ++i) {
            groupData[i] = null;
        }

        groupData = null;

        for (int i = 0; i < entryTiles.length; ++i) {
            entryTiles[i] = null;
            entryDx[i] = null;
            entryDy[i] = null;
        }

        entryTiles = null;
        entryDx = null;
        entryDy = null;
        entrySizes = null;
        groupSizes = null;
        sheet = null;
    }

    public static LevelData get(int slot) {
        return cache[slot];
    }

    /**
     * A slot already set to 1 stays pinned; any other value is overwritten, so marking with 2 and
     * then 3 leaves 3.
     */
    public static void markLoaded(int slot, int flag) {
        if (loadedFlags[slot] != 1) {
            loadedFlags[slot] = flag;
        }

    }

    /**
     * A cached slot is only remarked. Slot 5 always reads from the level1 folder whatever the
     * density. On any exception, or when its sheet fails to load, the slot stays empty and null
     * is returned, though sheetIds may already be set.
     */
    public static LevelData load(int slot, int flag) {
        // Cache hit: the slot and its sheet are re-marked with the new flag instead of the file
        // being read again.
        if (cache[slot] != null) {
            markLoaded(slot, flag);
            sheetIds[slot] = cache[slot].sheetId;
            SpriteSheet.markCache(sheetIds[slot], flag);
            return cache[slot];
        } else {
            LevelData data = new LevelData();

            try {
                String filePath = slot == 5 ? "/res/level1/a.bin" : GameMIDlet.getLevelPath("/a.bin");
                InputStream is = GameUtil.openResourceAt(filePath, slot);
                // first byte is not used
                GameUtil.readByte(is);
                data.sheetId = GameUtil.readByte(is);
                sheetIds[slot] = data.sheetId;
                // Entry section: a count, then for each entry a size and that many (image index,
                // dx, dy) byte triples.
                data.entryCount = GameUtil.readShort(is);
                data.entrySizes = new short[data.entryCount];
                data.entryTiles = new byte[data.entryCount][];
                data.entryDx = new byte[data.entryCount][];
                data.entryDy = new byte[data.entryCount][];

                int group;
                for (group = 0; group < data.entryCount; ++group) {
                    data.entrySizes[group] = GameUtil.readShort(is);
                    data.entryTiles[group] = new byte[data.entrySizes[group]];
                    data.entryDx[group] = new byte[data.entrySizes[group]];
                    data.entryDy[group] = new byte[data.entrySizes[group]];

                    for (int i = 0; i < data.entrySizes[group]; ++i) {
                        data.entryTiles[group][i] = GameUtil.readByte(is);
                        data.entryDx[group][i] = GameUtil.readByte(is);
                        data.entryDy[group][i] = GameUtil.readByte(is);
                    }
                }

                // Group section: a count, then for each group a rect of four bytes, a size and
                // that many one-byte entry indices.
                data.groupCount = GameUtil.readShort(is);
                data.groupRectX = new byte[data.groupCount];
                data.groupRectY = new byte[data.groupCount];
                data.groupRectWidth = new byte[data.groupCount];
                data.groupRectHeight = new byte[data.groupCount];
                data.groupSizes = new short[data.groupCount];
                data.groupData = new short[data.groupCount][];

                for (group = 0; group < data.groupCount; ++group) {
                    data.groupRectX[group] = GameUtil.readByte(is);
                    data.groupRectY[group] = GameUtil.readByte(is);
                    data.groupRectWidth[group] = GameUtil.readByte(is);
                    data.groupRectHeight[group] = GameUtil.readByte(is);
                    data.groupSizes[group] = GameUtil.readShort(is);
                    data.groupData[group] = new short[data.groupSizes[group]];

                    for (int i = 0; i < data.groupSizes[group]; ++i) {
                        // Indices are widened as unsigned, so a byte of -2 becomes 254, which
                        // keeps group references within entries 0..255.
                        data.groupData[group][i] = GameUtil.readByte(is);
                        if (data.groupData[group][i] < 0) {
                            data.groupData[group][i] = (short) (data.groupData[group][i] + 256);
                        }
                    }
                }

                // Overall bounds follow as four shorts in left, top, right, bottom order.
                data.boundsLeft = GameUtil.readShort(is);
                data.boundsTop = GameUtil.readShort(is);
                data.boundsRight = GameUtil.readShort(is);
                data.boundsBottom = GameUtil.readShort(is);
                is.close();
                // The flag is written here directly, without the pin check of markLoaded, and it
                // stays set even if loadSheet fails below.
                loadedFlags[slot] = flag;
                sheetIds[slot] = data.sheetId;
                data.sheet = SpriteSheet.loadSheet(data.sheetId, flag);
                // The slot is cached only once its sheet has loaded, so a failed sheet is retried
                // on the next call.
                if (data.sheet == null) {
                    return null;
                }
                cache[slot] = data;
                return data;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
