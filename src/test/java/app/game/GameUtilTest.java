package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Rules of GameUtil that need no device: the ranking insert and the little-endian reads.
 */
public class GameUtilTest {
    private static int[] ranking() {
        int[] table = new int[5];
        for (int i = 0; i < 5; i++) {
            table[i] = GameUtil.getValue(6, i);
        }
        return table;
    }

    @Test
    public void rankingKeepsTheFiveBestInOrder() {
        GameUtil.initRecords();
        GameUtil.setValue(6, 30);
        GameUtil.setValue(6, 50);
        GameUtil.setValue(6, 40);
        assertArrayEquals(new int[] {50, 40, 30, 0, 0}, ranking());
        // a tie goes below the equal score
        GameUtil.setValue(6, 40);
        GameUtil.setValue(6, 10);
        assertArrayEquals(new int[] {50, 40, 40, 30, 10}, ranking());
        // a full table drops its lowest score, and a score below all five is not entered
        GameUtil.setValue(6, 35);
        assertArrayEquals(new int[] {50, 40, 40, 35, 30}, ranking());
        GameUtil.setValue(6, 20);
        assertArrayEquals(new int[] {50, 40, 40, 35, 30}, ranking());
        // large scores survive the four-byte store
        GameUtil.setValue(6, 70000);
        assertEquals(70000, GameUtil.getValue(6, 0));
    }

    @Test
    public void readsAreLittleEndianWithASignedTopByte() throws Exception {
        InputStream in = new ByteArrayInputStream(new byte[] {0x34, 0x12, 0x00, (byte) 0x80, (byte) 0xFE});
        assertEquals(0x1234, GameUtil.readShort(in));
        assertEquals(-32768, GameUtil.readShort(in));
        assertEquals(-2, GameUtil.readByte(in));
        assertEquals(0xFFFF8000, GameUtil.bytesToInt(new byte[] {0x00, (byte) 0x80}, 0, 2));
        assertEquals(-1, GameUtil.bytesToInt(new byte[] {(byte) 0xFF}, 0, 1));
        assertEquals(0x000080FF, GameUtil.bytesToInt(new byte[] {9, (byte) 0xFF, (byte) 0x80, 0, 0}, 1, 4));
    }
}
