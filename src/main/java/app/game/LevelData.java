package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data per slot. Entries are frames made of (image index, dx, dy) parts, and groups are
 * lists of entry indices with a bounding rect. entryFlags holds dx and entryOffsets holds dy.
 */
public class LevelData {
    private short groupCount;
    private short[] groupSizes;
    private short[][] groupData;
    private short entryCount;
    private short[] entrySizes;
    private byte[][] entryTiles;
    private byte[][] entryFlags;
    private byte[][] entryOffsets;
    public short boundsLeft;
    public short boundsTop;
    public short boundsRight;
    public short boundsBottom;
    public byte[] groupRectX;
    public byte[] groupRectY;
    public byte[] groupRectWidth;
    public byte[] groupRectHeight;
    private short levelId;
    /**
     * Indexed by slot 0..19. loadedFlags value 1 pins a slot, and levelIds maps each slot to the
     * sheet id read from its file.
     */
    private static LevelData[] cache = new LevelData[20];
    private static int[] loadedFlags = new int[20];
    private static int[] levelIds = new int[20];
    private SpriteSheet header;

    private LevelData() {
    }

    public final short getGroupCount() {
        return groupCount;
    }

    public final short getGroupSize(int groupIndex) {
        return groupSizes[groupIndex];
    }

    public final short getHeaderValue() {
        return header.imageCount;
    }

    public final void draw(Graphics g, int x, int y, int groupIndex, int stateIndex, int transform) {
        short entryIdx = groupData[groupIndex][stateIndex];
        short frameCount = entrySizes[entryIdx];

        for (int i = 0; i < frameCount; ++i) {
            // Masked to 0..255 so indices above 127 are not negative.
            int imageIndex = 255 & entryTiles[entryIdx][i];
            byte dx = entryFlags[entryIdx][i];
            byte dy = entryOffsets[entryIdx][i];
            header.drawFrame(g, x + dx, y + dy, imageIndex, transform);
        }
    }

    /**
     * Unmarks every slot not pinned with 1. Loads made before releaseUnused remark the slots they
     * need; the rest are then freed.
     */
    public static void clearUnused() {
        for (int i = 0; i < loadedFlags.length; ++i) {
            if (loadedFlags[i] != 1) {
                loadedFlags[i] = 0;
                levelIds[i] = -1;
            }
        }

        SpriteSheet.clearCacheMarks();
    }

    public static void releaseUnused() {
        for (int i = 0; i < loadedFlags.length; ++i) {
            if (loadedFlags[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }

        SpriteSheet.releaseUnused();
    }

    public static boolean isLoaded(int levelId) {
        return loadedFlags[levelId] == 1;
    }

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
            entryFlags[i] = null;
            entryOffsets[i] = null;
        }

        entryTiles = null;
        entryFlags = null;
        entryOffsets = null;
        entrySizes = null;
        groupSizes = null;
        header = null;
    }

    public static LevelData get(int levelId) {
        return cache[levelId];
    }

    /**
     * A flag of 1 is sticky: once set, it is never lowered.
     */
    public static void markLoaded(int levelId, int flag) {
        if (loadedFlags[levelId] != 1) {
            loadedFlags[levelId] = flag;
        }

    }

    /**
     * A cached slot is only remarked. Slot 5 always reads from the level1 folder whatever the
     * density. On any exception, or when its sheet fails to load, the slot stays empty and null
     * is returned, though levelIds may already be set.
     */
    public static LevelData load(int levelId, int flag) {
        if (cache[levelId] != null) {
            markLoaded(levelId, flag);
            levelIds[levelId] = cache[levelId].levelId;
            SpriteSheet.markCache(levelIds[levelId], flag);
            return cache[levelId];
        } else {
            LevelData data = new LevelData();

            try {
                String filePath = levelId == 5 ? "/res/level1/a.bin" : GameMIDlet.getLevelPath("/a.bin");
                InputStream is = GameUtil.openResourceAt(filePath, levelId);
                // first byte is not used
                GameUtil.readByte(is);
                data.levelId = (short) GameUtil.readByte(is);
                levelIds[levelId] = data.levelId;
                data.entryCount = GameUtil.readShort(is);
                data.entrySizes = new short[data.entryCount];
                data.entryTiles = new byte[data.entryCount][];
                data.entryFlags = new byte[data.entryCount][];
                data.entryOffsets = new byte[data.entryCount][];

                int group;
                for (group = 0; group < data.entryCount; ++group) {
                    data.entrySizes[group] = GameUtil.readShort(is);
                    data.entryTiles[group] = new byte[data.entrySizes[group]];
                    data.entryFlags[group] = new byte[data.entrySizes[group]];
                    data.entryOffsets[group] = new byte[data.entrySizes[group]];

                    for (int i = 0; i < data.entrySizes[group]; ++i) {
                        data.entryTiles[group][i] = GameUtil.readByte(is);
                        data.entryFlags[group][i] = GameUtil.readByte(is);
                        data.entryOffsets[group][i] = GameUtil.readByte(is);
                    }
                }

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
                        // Stored unsigned as 0..255.
                        data.groupData[group][i] = (short) GameUtil.readByte(is);
                        if (data.groupData[group][i] < 0) {
                            data.groupData[group][i] = (short) (data.groupData[group][i] + 256);
                        }
                    }
                }

                data.boundsLeft = GameUtil.readShort(is);
                data.boundsTop = GameUtil.readShort(is);
                data.boundsRight = GameUtil.readShort(is);
                data.boundsBottom = GameUtil.readShort(is);
                is.close();
                loadedFlags[levelId] = flag;
                levelIds[levelId] = data.levelId;
                data.header = SpriteSheet.loadSheet(data.levelId, flag);
                // The slot is cached only once its sheet has loaded, so a failed sheet is retried
                // on the next call.
                if (data.header == null) {
                    return null;
                }
                cache[levelId] = data;
                return data;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
