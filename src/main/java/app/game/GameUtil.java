/*
 * Static helpers shared by the game: a random source, little-endian readers for packed resource
 * bundles, image and MIDI loading from an indexed bundle, drawing of outlined text, sprite-font
 * numbers, frames and soft-key labels, and storage of settings and high scores. Resources are
 * found through an index table at the head of the bundle, which openResourceAt and
 * loadResourceBytes both walk. Sound and record state live in static fields. initRecords must run
 * before initSounds, because the starting volume is read from the sound setting in records[1]. The
 * setters change only the in-memory arrays, and saveRecords writes them to the record store.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
	private static Random random;

	static {
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	private GameUtil() {
	}

	/**
	 * Negative draws are flipped to positive before the modulo, so the result lies in 0 to
	 * maxValue - 1; maxValue must not be zero. Integer.MIN_VALUE stays negative when flipped,
	 * so the sign bit is cleared too.
	 */
	public static int randomInt(int maxValue) {
		int randomValue = random.nextInt();

		if (randomValue < 0) {
			randomValue = -randomValue & 0x7fffffff;
		}

		return randomValue % maxValue;
	}

	/**
	 * Shared scratch buffers: every read through them reuses the same arrays, so their contents
	 * last only until the next read.
	 */
	private static byte[] byteBuf = new byte[1];
	private static byte[] shortBuf = new byte[2];
	private static byte[] intBuf = new byte[4];

	public static byte readByte(InputStream is) throws IOException {
		is.read(byteBuf);

		return byteBuf[0];
	}

	public static short readShort(InputStream is) throws IOException {
		is.read(shortBuf);

		// Little-endian: the second byte is the high byte and keeps its sign, so the bytes {0x34,
		// 0x12} give 0x1234.
		return (short) ((shortBuf[1] << 8) | (shortBuf[0] & 0xff));
	}

	/**
	 * Builds a little-endian value from count bytes starting at src[offset], walking from the last
	 * byte down. Only the most significant byte is sign-extended, so with count 2 the bytes {0xFF,
	 * 0xFF} give -1, while {0xFF, 0x00} give 255.
	 */
	public static int bytesToInt(byte[] src, int offset, int count) {
		int dst = 0;

		for (int i = count - 1; i >= 0; --i) {
			dst <<= 8;

			if (i == count - 1) {
				dst |= src[i + offset];
			} else {
				dst |= (src[i + offset] & 0xff);
			}
		}

		return dst;
	}

	public static Image loadImage(String strName, int nIndex) {
		byte[] imgBuffer = loadResourceBytes(strName, nIndex);
		Image image = Image.createImage(imgBuffer, 0, imgBuffer.length);
		imgBuffer = null;

		// The encoded bytes are dropped and a collection is requested, so the buffer can be
		// reclaimed once the image is decoded.
		System.gc();

		return image;
	}

	/**
	 * Returns the bundle stream positioned at entry nIndex, or null on any error. The bundle
	 * starts with a 4-byte entry count followed by that many 4-byte offsets. The whole table is
	 * read even after the wanted entry, so the skip is counted from the end of the table.
	 */
	static InputStream openResourceAt(String strFileName, int nIndex)
	{
		InputStream is = null;

		int nOffset = 0;
		int nIndexCount = 0;

		try {
			is = strFileName.getClass().getResourceAsStream(strFileName);

			//read count of resources
			is.read(intBuf);
			nIndexCount = bytesToInt(intBuf, 0, 4);

			for( int i = 0; i < nIndexCount; i++ )
			{
				is.read(intBuf);

				if( i == nIndex )
					nOffset = bytesToInt(intBuf, 0, 4);
			}

			is.skip(nOffset);

			return is;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Walks the table the same way as openResourceAt, but takes the entry's length as the next
	 * offset minus its own. For example, offsets 0, 120 and 300 give entry 1 a length of 180
	 * bytes. Returns a new array holding exactly those bytes and closes the stream, or returns
	 * null on any error.
	 */
	static byte[] loadResourceBytes(String strFileName, int nIndex)
	{
		InputStream is = null;

		int nOffset = 0;
		int nCount = 0;
		int nIndexCount = 0;

		try {
			is = strFileName.getClass().getResourceAsStream(strFileName);

			//read count of resources
			is.read(intBuf);
			nIndexCount = bytesToInt(intBuf, 0, 4);

			for( int i = 0; i < nIndexCount; i++ )
			{
				is.read(intBuf);

				if( i == nIndex )
					nOffset = bytesToInt(intBuf, 0, 4);
				else if( i == nIndex + 1 )
					nCount = bytesToInt(intBuf, 0, 4) - nOffset;
			}

			is.skip(nOffset);

			byte[] imgBuf = new byte[nCount];

			// readFully keeps reading until the buffer is full, whereas a single read may return
			// fewer bytes.
			new DataInputStream(is).readFully(imgBuf);
			is.close();

			return imgBuf;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Draws the text in color1 at all eight one-pixel neighbours, then in color2 at the centre,
	 * which leaves a one-pixel outline around the glyphs.
	 */
	public static void drawOutlinedString(Graphics g, String str, int x,
			int y, int anchor, int color1, int color2) {
		g.setColor(color1);

		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x + 1, y - 1, anchor);

		g.setColor(color2);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Draws num with sprite-font frames frameStart+0 to frameStart+9, one frame per digit, storing
	 * the digits least significant first. With a LEFT anchor, left is first advanced by the full
	 * width so that drawing can run leftwards from the right edge; otherwise left is taken as the
	 * right edge.
	 */
	public static int drawNumber(Graphics g, SpriteSheet font, int frameStart, int left, int top,
			int num, boolean bNoZero, int anchor) {
		int[] digits = { 0, 0, 0, 0, 0, 0, 0 };

		int digitCount = digits.length;
		int widthTotal = 0;
		int startLeft = left;
		int i = 0;

		num = Math.max(num, 0);

		// split number to digits
		for (i = 0; i < digitCount; i++) {
			digits[i] = num % 10;
			num /= 10;

			if ((anchor & Graphics.LEFT) != 0)
				left += font.getRegionWidth( frameStart + digits[i] );

			// When bNoZero is set, a one-digit number gets one more pass, which stores a leading
			// 0: num 7 leaves i at 1 with digits {7, 0}, drawn as 07.
			if (num == 0) {
				if( !bNoZero || i > 0)
					break;
			}
		}

		widthTotal = left;

		// draw
		if ((anchor & Graphics.BOTTOM) != 0)
			top -= font.getRegionHeight( frameStart + digits[0] );

		// Draws from the lowest digit leftwards, each digit one frame width left of the previous
		// one. For example, num 42 with 6-pixel frames, left 30 and no LEFT anchor draws 2 at x 24
		// and 4 at x 18. With a BOTTOM anchor, top has already been raised by the height of the
		// lowest digit's frame.
		for( int n = 0; n <= i; n++ )
		{
			left -= font.getRegionWidth( frameStart + digits[n] );
			font.drawFrame( g, left, top, frameStart + digits[n], 0 );
		}

		// Returns the right edge (start plus total width) for LEFT anchoring and the leftmost
		// drawn x otherwise, so a caller can place the next item beside the number.
		if ((anchor & Graphics.LEFT) != 0)
			return widthTotal;

		return left;
	}
	
	/**
	 * The clip stays set to this rectangle after the call, so later drawing is cut to it unless
	 * the caller resets it.
	 */
	public static void fillRectClipped(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	
	public static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		// The clip is one pixel wider and taller than width and height because drawRect covers
		// width+1 by height+1 pixels.
		g.setClip(x, y, width + 1, height + 1);
		
		g.setColor(0x3C8AFF);
		g.drawRect(x, y, width, height);
		g.setColor(0x3CFFEF);
		// Each step insets one pixel per side: the second outline spans x+1 to x+width-1, and the
		// fill then covers x+2 to x+width-2, exactly inside that outline.
		x++;y++;width -= 2;height -= 2;
		g.drawRect(x, y, width, height);
		g.setColor(0xC3DFFF);
		x++;y++;width -= 1;height -= 1;
		g.fillRect(x, y, width, height);
	}
	
	/**
	 * Fills the panel interior, draws each side as four parallel lines of different colours, and
	 * caps the corners with sheet frames 35 to 38 (top-left, top-right, bottom-left,
	 * bottom-right). The corner offsets for all four corners use frame 35's size, and the clip is
	 * restored to the full screen on return.
	 */
	public static void drawCorners(Graphics g, SpriteSheet sheet, int x, int y, int width, int height)
	{
		g.setColor(0xD6FAFC);

		g.setClip(x, y, width, height);
		
		g.fillRect(x + 4, y + 4, width - 7, height - 7);

		// distance of the border lines from the corners
		int size = 15;

		// Each row holds a colour followed by the start and end points of the top, bottom, left
		// and right lines. The rows run from 3 pixels inside the edge out to the edge itself, and
		// each line stops size pixels short of both corners.
		int[][] coords = new int[][] {
				{ 0x4F53FB, size, 3, width - size, 3, size, height - 4, width - size, height - 4, 3, size, 3, height - size, width - 4, size, width - 4, height - size },
				{ 0x00EAFF, size, 2, width - size, 2, size, height - 3, width - size, height - 3, 2, size, 2, height - size, width - 3, size, width - 3, height - size },
				{ 0xFFFFFF, size, 1, width - size, 1, size, height - 2, width - size, height - 2, 1, size, 1, height - size, width - 2, size, width - 2, height - size },
				{ 0x6AECF8, size, 0, width - size, 0, size, height - 1, width - size, height - 1, 0, size, 0, height - size, width - 1, size, width - 1, height - size }
		};

		for( int i = 0; i < 4; i++ )
		{
			g.setColor( coords[i][0] );
			
			//top
			g.drawLine(x + coords[i][1], y + coords[i][2], x + coords[i][3], y + coords[i][4]);			
			//bottom
			g.drawLine(x + coords[i][5], y + coords[i][6], x + coords[i][7], y + coords[i][8]);
			//left
			g.drawLine(x + coords[i][9], y + coords[i][10], x + coords[i][11], y + coords[i][12]);
			//right
			g.drawLine(x + coords[i][13], y + coords[i][14], x + coords[i][15], y + coords[i][16]);	
		}

		int cornerWidth = sheet.getRegionWidth(35);
		int cornerHeight = sheet.getRegionHeight(35);

		sheet.drawFrame(g, x, y, 35, 0 );
		sheet.drawFrame(g, x + width - cornerWidth, y, 36, 0);
		sheet.drawFrame(g, x, y + height - cornerHeight, 37, 0);
		sheet.drawFrame(g, x + width - cornerWidth, y + height - cornerHeight, 38, 0);
		
		g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
	}
	
	public static void clearScreen(Graphics g)
	{
		// Fills a 500 by 500 area at the origin with black and leaves the clip set to that area.
		GameUtil.fillRectClipped( g,0,0,500,500,0 );
	}

	public static void drawLabels(Graphics g, SpriteSheet sheet, String leftLabel,
			String rightLabel) {
		// Frame indices of the two label icons.
		int leftIcon = 1;
		int rightIcon = 2;

		// On the "moto" platform the two labels and their icons swap sides.
		if (GameScreen.platform.equals("moto")) {
			String temp = leftLabel;
			leftLabel = rightLabel;
			rightLabel = temp;
			leftIcon = 2;
			rightIcon = 1;
		}

		// Clears to black before drawing the labels.
		GameUtil.fillRectClipped(g, 0, 0, 500, 500, 0);

		int w = GameScreen.screenWidth;
		int h = GameScreen.screenHeight;

		// A label is drawn only when it is non-null. Its icon sits 2 pixels in from the bottom
		// corner, and the text, anchored at its bottom edge, starts 3 pixels past the icon.
		if (leftLabel != null) {
			sheet.drawFrame(g, 2, h - 2 - sheet.getRegionHeight(leftIcon), leftIcon, 0 );
			g.setClip(0, 0, w, h);
			drawOutlinedString( g, leftLabel, 2 + 3 + sheet.getRegionWidth(leftIcon), h - 2, Graphics.LEFT | Graphics.BOTTOM, 0x0837FF, 0x90FFFB );
		}

		if (rightLabel != null) {
			sheet.drawFrame(g, w - 2 - sheet.getRegionWidth( rightIcon ),
					h - 2 - sheet.getRegionHeight(rightIcon), rightIcon, 0 );
			g.setClip(0, 0, w, h);			
			drawOutlinedString( g, rightLabel, w - 2 - 3 - sheet.getRegionWidth( rightIcon ), h - 2, Graphics.RIGHT | Graphics.BOTTOM, 0x0837FF, 0x90FFFB );
		}
	}

	/**
	 * Holds one player per bundle entry; currentSound is the index of the sound last started, or
	 * -1 when there is none.
	 */
	private static Player[] players;
	private static int playerCount = 0;
	public static int currentSound = -1;

	public static void initSounds(int capacity) {
		players = new Player[capacity];
		playerCount = capacity;
		currentSound = -1;

		// The player level is the volume setting times 20, so the default setting of 4 from
		// initRecords gives 80.
		int volume = getSetting(0) * 20;

		for( int i = 0; i < capacity; i++ )
		{
			try {
				InputStream is = openResourceAt("/res/common/sound.bin", i);
				// Each player reads its own stream, positioned at entry i of the sound bundle.
				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].realize();

				setVolume(i, volume);
			} catch (Exception e) {
				// A sound that fails to load stays null and is skipped; the others still load.
				players[i] = null;
			}
		}
	}

	/**
	 * Only one sound at a time: a request while another is playing is ignored. A setting of 0
	 * means sound is off, and a sound that failed to load is not played.
	 */
	public static void playSound(int soundIndex, int loopCount) {
		try {
			if( getSetting(0) == 0 || players[soundIndex] == null)
				return;

			if (!isPlaying()) {
				players[soundIndex].setLoopCount(loopCount);

				// With prefetchCount 1, resources are acquired just before start and released
				// again in stopSound and releaseSound.
				if (GameScreen.prefetchCount == 1)
					players[soundIndex].prefetch();
				
				players[soundIndex].start();

				currentSound = soundIndex;
			}
		} catch (MediaException e) {
			// Any media failure rebuilds four new players and switches sound off by storing 0 as
			// the setting.
			players = null;
			initSounds(4);

			setByteSetting(0, (byte) 0);
		}
	}

	public static void stopSound() {
		try {
			if (isPlaying()) {
				players[currentSound].stop();

				if (GameScreen.prefetchCount == 1)
					players[currentSound].deallocate();
			}
		} catch (Exception e) {
			players = null;
			initSounds(4);

			setByteSetting(0, (byte) 0);

			e.printStackTrace();
		}
	}

	public static void releaseSound() {
		try {
			// Once the last sound is no longer playing, its resources are released (when
			// prefetchCount is 1) and currentSound returns to -1, so isPlaying reports false.
			if( currentSound >= 0 && players[currentSound].getState() != Player.STARTED )
			{
				if (GameScreen.prefetchCount == 1)
					players[currentSound].deallocate();

				currentSound = -1;
			}
		} catch (Exception e) {
			players = null;
			initSounds(4);

			setByteSetting(0, (byte) 0);
		}
	}

	public static void setVolume(int index, int level) {
		if (players[index] == null)
			return;

		// VolumeControl levels run from 0 to 100; a player without the control is left unchanged.
		VolumeControl c = (VolumeControl) players[index].getControl("VolumeControl");

		if (c != null) {
			c.setLevel(level);
		}
	}

	public static void setMasterVolume(int level) {
		// Covers the capacity given to the latest initSounds call; setVolume skips players that
		// are null.
		for (int i = 0; i < playerCount; i++) {
			setVolume(i, level);
		}
	}

	public static boolean isPlaying() {
		return currentSound >= 0 && players[currentSound].getState() == Player.STARTED;
	}

	// RECORDS
	// record 1 holds the sound setting, record 2 the game values and high scores
	private static byte[][] records;

	/**
	 * Sets the defaults. Indices 1 to 4 match record store IDs, and index 0 is unused. In
	 * records[2], byte 0 and byte 1 (default 4) are single values, bytes 2 to 5 hold one
	 * little-endian int, and bytes 6 to 25 hold five 4-byte high scores.
	 */
	public static void initRecords() {
		records = new byte[5][];
		records[1] = new byte[1];
		records[2] = new byte[26];
		records[1][0] = 4;
		records[2][1] = 4;
		records[3] = "536678".getBytes();
		records[4] = "MFABC".getBytes();
	}

	/**
	 * which is a bit mask: bit 0 selects record 1, bit 1 record 2, bit 2 record 3 and bit 3 record
	 * 4, so 3 loads the sound setting and the game values.
	 */
	public static void loadRecords(int which) {
		accessRecordStore(0, which);
	}

	public static void saveRecords(int which) {
		accessRecordStore(1, which);
	}

	/**
	 * Resets only record 2: the first six bytes return to their defaults, the high scores stay,
	 * and the result is written to the store.
	 */
	public static void resetRecords() {
		accessRecordStore(2, 2);
	}

	/**
	 * mode 0 loads, mode 1 saves and mode 2 resets; any exception ends the call silently.
	 */
	private static void accessRecordStore(int mode, int which) {
		try {
			if (mode == 2) {
				for (int i = 0; i < 6; i++)
					records[2][i] = 0;
				
				records[2][1] = 4;
				
				mode = 1;
			}

			// Record IDs 1 to 4 line up with the array indices because an empty store receives the
			// four records in that order, and record store IDs start at 1.
			RecordStore store = RecordStore.openRecordStore("PACMAN11", true);

			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			if (enumeration.hasNextElement()) {
				int count = enumeration.numRecords();

				for (int i = 0; i < count; i++) {
					int index = enumeration.nextRecordId();

					switch (mode) {
					case 0:
						if ((index == 1 && (which & 1) != 0)
								|| (index == 2 && (which & 2) != 0)
								|| (index == 3 && (which & 4) != 0)
								|| (index == 4 && (which & 8) != 0)) {
							GameUtil.records[index] = store.getRecord(index);
						}

						break;

					case 1:
						if ((index == 1 && (which & 1) != 0)
								|| (index == 2 && (which & 2) != 0)
								|| (index == 3 && (which & 4) != 0)
								|| (index == 4 && (which & 8) != 0)) {
							store.setRecord(index, GameUtil.records[index], 0, GameUtil.records[index].length);
						}

						break;
					}
				}
			} else {
				// An empty store receives the defaults whatever the mode, with records[2] zeroed
				// except for byte 1. On a first launch a load therefore writes the defaults
				// instead of reading.
				for (int i = 0; i < 26; i++)
					records[2][i] = 0;
				
				records[2][1] = 4;

				store.addRecord(records[1], 0, records[1].length);
				store.addRecord(records[2], 0, records[2].length);
				store.addRecord(records[3], 0, records[3].length);
				store.addRecord(records[4], 0, records[4].length);
			}

			enumeration.destroy();
			enumeration = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
		}
	}

	/**
	 * The sound setting is a signed byte from records[1]; any other index gives 0.
	 */
	public static int getSetting(int index) {
		switch (index) {
		case 0:
			return bytesToInt(records[1], 0, 1);
		default:
			return 0;
		}
	}

	/**
	 * Multi-byte values are little-endian. rank selects a high-score slot from 0 (best) to 4 at
	 * byte 6 + rank*4, so rank 2 reads bytes 14 to 17.
	 */
	public static final int getValue(int index, int rank) {
		switch (index) {
		case 0:
			return bytesToInt(records[2], 0, 1);
		case 1:
			return bytesToInt(records[2], 1, 1);
		case 2:
			return bytesToInt(records[2], 2, 4);
		case 6:
			return bytesToInt(records[2], 6 + rank * 4, 4);
		default:
			return 0;
		}
	}

	public static final void setByteSetting(int index, byte value) {
		switch (index) {
		case 0:
			records[1][0] = value;
			break;
		}
	}

	/**
	 * Only the in-memory copy changes, and saveRecords(2) stores it. Indices 0 and 1 keep only the
	 * low 8 bits.
	 */
	public static void setValue(int index, int value) {
		switch (index) {
		case 0:
			records[2][0] = (byte) value;
			break;
		case 1:
			records[2][1] = (byte) value;
			break;
		case 2:
			records[2][2] = (byte) (value & 0xff);
			records[2][3] = (byte) ((value >>> 8) & 0xff);
			records[2][4] = (byte) ((value >>> 16) & 0xff);
			records[2][5] = (byte) ((value >>> 24) & 0xff);
			break;
		case 6:
			int var = 0;

			// Keeps the table in descending order. The first slot holding a strictly smaller score
			// takes the new one, each displaced score moves down one slot, and the fifth is
			// dropped. For example, scores 500, 300, 100, 0, 0 with 200 become 500, 300, 200, 100,
			// 0, and a score equal to a stored one goes below it.
			for (int i = 0; i < 5; i++) {
				var = getValue(6, i);

				if (var < value) {
					// insert the new score and shift the lower ones down
					for (int j = i; j < 5; j++) {
						var = getValue(6, j);

						records[2][6 + j * 4] = (byte) (value & 0xff);
						records[2][6 + j * 4 + 1] = (byte) ((value >>> 8) & 0xff);
						records[2][6 + j * 4 + 2] = (byte) ((value >>> 16) & 0xff);
						records[2][6 + j * 4 + 3] = (byte) ((value >>> 24) & 0xff);

						value = var;
					}

					break;
				}
			}
			break;
		}
	}
}
