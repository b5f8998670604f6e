/*
 * Loads a packed sprite bank from a little-endian byte array into parallel arrays: frames,
 * modules, subframes, parts, part links, palettes and encoded pixel data. It then turns frames
 * into MIDP images, one page per palette, and paints a subframe by walking its module list with
 * flip and rotate transform bits. The same object also serves as a bitmap font. Text calls map
 * each char through charMap to a subframe, measure it by running the painter in bounds-only mode
 * (collectMode 1), and advance by its width. Static fields (clipStart/clipEnd, minX..maxY,
 * textWidth/textHeight, lineBreaks, pixelBuffer) are scratch state shared by all instances, so
 * each call's results hold only until the next such call. load must run before images are cached
 * or anything is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A subframe (subCount, moduleStart, anchorData) names a run of module entries (partIndex,
 * moduleX, moduleY, moduleFlags), and each module names a frame (srcX, srcY, frameWidth,
 * frameHeight, pixel block). A part link (partCounts, partStart) names a run of parts, and each
 * part names a subframe with an offset and flip bits.
 */
public final class Sprite
{
	/**
	 * charMap copies this reference when an instance is constructed, so assigning it later does
	 * not change existing instances.
	 */
	static short[]			defaultCharMap;
	/**
	 * Maps a char code to a subframe index held in its low 8 bits (read with & 0xFF).
	 */
	private short[]			charMap			= defaultCharMap;
	/**
	 * The four metrics below are recomputed from frame 0 and module 0 by setCharMap; the setters
	 * override them.
	 */
	private int			lineGap;
	private int			spaceWidth;
	private int			charSpacing;
	private int			lineHeight;
	/**
	 * When true, drawStringInternal paints the '_' glyph under every space and every glyph.
	 */
	private boolean		underlineEnabled= false;
	/**
	 * When true, each glyph counts one extra pixel in measureString and wrapText (drawing does not
	 * add it).
	 */
	private boolean		kerningEnabled	= false;
	/**
	 * Receives {minX, minY, maxX, maxY} from computeBounds and is reused by every text call.
	 */
	private int[]		boundsBuffer	= new int[4];				// for caching bounds for painting text

	/**
	 * Layout returned by wrapText: entry 0 is the line count, then each line adds its end index
	 * followed by its width in pixels. Being static, it is overwritten by the next wrapText call,
	 * and 100 entries hold at most 49 lines.
	 */
	static short[]			lineBreaks		= new short[100];
	/**
	 * Results of measureString: widest line and total height in pixels.
	 */
	static int				textWidth, textHeight;
	/**
	 * With clipEnd, restricts measuring and drawing to chars [clipStart, clipEnd); -1 means the
	 * whole string.
	 */
	static int				clipStart		= -1;
	static int				clipEnd			= -1;
	/**
	 * Palette restored after a line is drawn, or when palette code 1 is followed by 0xFF.
	 */
	int						savedPalette;
	/**
	 * Filled only in collectMode 2, indexed by [collectPage][collectIndex].
	 */
	Object[][]				collectedObjects;
	short[][]				collectedX, collectedY, collectedW, collectedH;
	int[][]					collectedFlags;
	static int				collectIndex	= -1;
	static int				collectPage		= -1;
	/**
	 * 0 draws normally, 1 only widens minX..maxY in paintModule, and 2 records images through
	 * collectObject instead of drawing them.
	 */
	static int				collectMode		= 0;
	/**
	 * decodePixels returns this same array, so each decode overwrites the previous result for
	 * every sprite.
	 */
	static int[]			pixelBuffer;								// sprite : pixels
	// frames data
	int						frameCount;
	/**
	 * Per frame: top-left corner in the source image (used by createImages) and size, stored as
	 * shorts and read back unsigned.
	 */
	short[]					srcX, srcY, frameWidth, frameHeight;
	/**
	 * Per subframe: module count and index of its first module entry.
	 */
	byte[]					subCount;
	short[]					moduleStart;
	/**
	 * anchorData holds 4 bytes per subframe; partIndex holds the frame index for each module
	 * entry.
	 */
	byte[]					anchorData, partIndex;
	short[]					moduleX, moduleY;
	/**
	 * The low 4 bits are XORed into the transform; bit 16 marks an entry that countFrames expands
	 * into another subframe.
	 */
	byte[]					moduleFlags;
	byte[]					partCounts;
	short[]					partStart;
	/**
	 * Per part: subframe index, an extra byte, signed X/Y offsets and flip bits.
	 */
	byte[]					partIndexes, partExtra;
	short[]					partOffsetX, partOffsetY;
	byte[]					partFlip;
	byte[]					pixelData;
	/**
	 * pixelData concatenates every frame's encoded block; pixelOffset[i] is where frame i starts.
	 */
	short[]					pixelOffset;
	/**
	 * Transform used by paintFrameAt when the caller gives none.
	 */
	int						defaultTransform	= 0;
	int						palettes[][];								// palettes, each as an int[] array of ARGB
	int						paletteCount;
	int						paletteSize;
	private int				activePalette;
	/**
	 * Pixel encoding tag read from the data; decodeInto selects its decoder by this value.
	 */
	short					encoding;
	/**
	 * Set only for encoding 0x64F0: index bit mask and the shift that exposes the repeat count.
	 */
	int						encodingMask, encodingShift;
	boolean					debug;
	// cached images
	Image[][]				images;
	/**
	 * Maps the bit transform (bit 0 flip X, bit 1 flip Y, bit 2 rotate) to the MIDP Sprite
	 * transform constant given to drawRegion. For example, bit 0 alone gives 2 (TRANS_MIRROR) and
	 * bits 0 and 1 give 3 (TRANS_ROT180).
	 */
	static final int[]		transformTable	=
											{ 0, 2, 1, 3, 5, 7, 4, 6 };

	final void load(byte[] data, int offset)
	{
		// Reads a bank that starts at offset in data; the 6 header bytes are skipped inside
		// loadFromBytes.
		loadFromBytes(data, offset, 0xffffff, 1);
	}

	/**
	 * Reads a 16-bit count, then four 16-bit fields (8 bytes) per frame, and returns the position
	 * after them. A count of 0 leaves the arrays untouched.
	 */
	private int readFrames(int pos, byte[] data)
	{

		// Low byte first: bytes 0x10 0x02 give 0x0210 = 528. The short cast turns counts of 0x8000
		// and above negative, which skips the loop.
		frameCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		if (frameCount > 0)
		{
			srcX = new short[frameCount];
			srcY = new short[frameCount];
			frameWidth = new short[frameCount];
			frameHeight = new short[frameCount];

			for (int i = 0; i < frameCount; i++)
			{
				srcX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				srcY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				frameWidth[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				frameHeight[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			}
		}
		return pos;
	}

	/**
	 * Reads 6 bytes per module: frame index, signed 16-bit X and Y offsets, and a flags byte.
	 */
	private int readModules(int pos, byte[] data)
	{
		short counter;
		counter = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		if (counter > 0)
		{
			partIndex = new byte[counter];
			moduleX = new short[counter];
			moduleY = new short[counter];
			moduleFlags = new byte[counter];

			for (int i = 0; i < counter; i++)
			{
				partIndex[i] = data[pos++];
				moduleX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				moduleY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				moduleFlags[i] = data[pos++];
			}
		}
		return pos;
	}

	/**
	 * Reads 4 bytes per subframe (module count, one skipped byte, 16-bit first-module index), then
	 * all anchor bytes as one block of 4 per subframe.
	 */
	private int readSubframes(int pos, byte[] data)
	{
		short counter;
		counter = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		if (counter > 0)
		{
			subCount = new byte[counter];
			moduleStart = new short[counter];

			for (int i = 0; i < counter; i++)
			{
				subCount[i] = data[pos++];
				// The byte after the count is skipped, so a subframe lists at most 255 modules.
				pos++;
				moduleStart[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			}

			anchorData = new byte[counter << 2];

			for (int i = 0; i < anchorData.length; i++)
			{
				anchorData[i] = data[pos++];
			}
		}
		return pos;
	}

	/**
	 * Reads 7 bytes per part: subframe index, extra byte, signed 16-bit X and Y offsets, flip
	 * byte.
	 */
	private int readParts(int pos, byte[] data)
	{
		short counter;
		counter = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		if (counter > 0)
		{
			partIndexes = new byte[counter];
			partExtra = new byte[counter];
			partOffsetX = new short[counter];
			partOffsetY = new short[counter];
			partFlip = new byte[counter];

			for (int i = 0; i < counter; i++)
			{
				partIndexes[i] = data[pos++];
				partExtra[i] = data[pos++];
				partOffsetX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				partOffsetY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				partFlip[i] = data[pos++];
			}
		}
		return pos;
	}

	/**
	 * Reads 4 bytes per link: part count, one skipped byte, 16-bit index of its first part.
	 */
	private int readPartLinks(int pos, byte[] data)
	{
		short counter;
		counter = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		if (counter > 0)
		{
			partCounts = new byte[counter];
			partStart = new short[counter];

			for (int i = 0; i < counter; i++)
			{
				partCounts[i] = data[pos++];
				pos++;
				partStart[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			}
		}
		return pos;
	}

	/**
	 * Sections are read in a fixed order, and each reader returns where the next one starts, so
	 * the calls cannot be reordered. Any exception, such as indexing past the end of data, is
	 * caught here and leaves the sprite with whatever was read so far.
	 */
	private void loadFromBytes(byte[] data, int offset, int colorFilter, int maxGraphics)
	{
		try
		{
			if (data == null)
			{
				return;
			}
			System.gc();

			// skip the 6 header bytes
			offset += 6;

			int dataPointer = readFrames(offset, data);

			dataPointer = readModules(dataPointer, data);

			dataPointer = readSubframes(dataPointer, data);

			dataPointer = readParts(dataPointer, data);

			dataPointer = readPartLinks(dataPointer, data);

			// Without frames, the palette and pixel sections are not read.
			if (frameCount <= 0)
			{
				System.gc();
				return;
			}
			readPalettes(dataPointer, data);

			System.gc();

		}
		catch (Exception e)
		{
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	final int getPartCount(int index)
	{
		// Counts are stored as signed bytes; the mask gives 0..255.
		return partCounts[index] & 0xFF;
	}

	private int getSubCount(int index)
	{
		return subCount[index] & 0xFF;
	}

	private int getFrameWidth(int index)
	{
		// Masked so sizes read as 0..65535.
		return frameWidth[index] & 0xFFFF;
	}

	private int getFrameHeight(int index)
	{
		return frameHeight[index] & 0xFFFF;
	}

	private int getPartOffsetX(int index)
	{
		// Left signed so parts and modules can sit left of or above their origin.
		return partOffsetX[index];
	}

	private int getPartOffsetY(int index)
	{
		return partOffsetY[index];
	}

	private int getModuleX(int index)
	{
		return moduleX[index];
	}

	private int getModuleY(int index)
	{
		return moduleY[index];
	}

	final int getAnchorX(int index)
	{
		// Each subframe owns 4 anchor bytes, and X is the third: subframe 3 reads byte 14 here and
		// byte 15 for Y.
		return anchorData[(index << 2) + 2] & 255;
	}

	final int getAnchorY(int index)
	{
		return anchorData[(index << 2) + 3] & 255;
	}

	// ---------------------------------------------------------------------
	private int getModuleIndex(int index, int submodule)
	{
		// The module entry is the subframe's first module plus submodule; its partIndex byte is a
		// frame index.
		return partIndex[moduleStart[index] + submodule] & 0xFF;
	}

	// ---------------------------------------------------------------------
	final int getModuleFlags(int index, int submodule)
	{
		// Returned unmasked, so a flag byte with bit 7 set comes back negative.
		return moduleFlags[moduleStart[index] + submodule];
	}

	// ---------------------------------------------------------------------
	final int getModuleOffsetX(int index, int submodule)
	{
		return getModuleX(moduleStart[index] + submodule);
	}

	// ---------------------------------------------------------------------
	final int getModuleOffsetY(int index, int submodule)
	{
		return getModuleY(moduleStart[index] + submodule);
	}

	// ---------------------------------------------------------------------
	static int				minX;
	static int				minY;
	static int				maxX;
	static int				maxY;

	/**
	 * Runs the normal paint path with collectMode 1 and a null Graphics, so paintModule only
	 * widens minX..maxY and draws nothing. bounds receives the box in the same coordinates as x
	 * and y. A subframe with no modules leaves MAX_VALUE/MIN_VALUE in bounds.
	 */
	final void computeBounds(int[] bounds, int frameNo, int x, int y, int transform)
	{
		// Extremes start inverted so the first module sets all four.
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;

		collectMode = 1;
		paintFrameWithFlags(null, frameNo, x, y, transform);
		collectMode = 0;

		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	/**
	 * Returns the page's ARGB int[] or null when page is outside both paletteCount and the
	 * allocated array.
	 */
	final Object getPalette(int page)
	{
		return page >= 0 && page < paletteCount && palettes != null && page < palettes.length ? palettes[page] : null;
	}

	/**
	 * Counts the modules of subframe index, replacing each one flagged with bit 16 by the count of
	 * the subframe named by its index byte, recursively. Example: 3 modules where one is flagged
	 * and names a 2-module subframe give 3 - 1 + 2 = 4.
	 */
	final int countFrames(int index)
	{
		int count = getSubCount(index);
		int total = count, nestedFrameIndex;

		for (int i = 0; i < count; i++)
		{
			nestedFrameIndex = moduleStart[index] + i;
			int flags = moduleFlags[nestedFrameIndex] & 0xFF;

			int value = partIndex[nestedFrameIndex] & 0xFF;

			if ((flags & 16) != 0)
			{
				total = total - 1 + countFrames(value);
			}
		}
		return total;
	}

	private int getPixelOffset(int index)
	{
		// Read unsigned, so offsets up to 65535 come back intact.
		return pixelOffset[index] & 0xFFFF;
	}

	// ---------------------------------------------------------------------
	final void paintFrame(Graphics g, int index, int part, int x, int y, int transform)
	{
		// part selects one entry within part link index's run, with no extra offset.
		paintPart(g, index, part, x, y, transform, 0, 0);
	}

	// ---------------------------------------------------------------------
	private void paintPart(Graphics g, int index, int part, int x, int y, int transform, int extraX, int extraY)
	{
		// Index of the part entry: the link's first part plus part.
		int partFrameIndex = partStart[index] + part;

		int frameIndex = partIndexes[partFrameIndex] & 0xFF;

		// The part offset is added when the matching flip bit is set and subtracted otherwise, and
		// the result is then taken off the position. An offset of +5 draws 5 pixels right
		// unflipped and 5 pixels left when flipped on X.
		int offsetX = (transform & 1) != 0 ? extraX + getPartOffsetX(partFrameIndex) : extraX - getPartOffsetX(partFrameIndex);
		int offsetY = (transform & 2) != 0 ? extraY + getPartOffsetY(partFrameIndex) : extraY - getPartOffsetY(partFrameIndex);

		// & binds tighter than ^, so the part's low 4 flip bits toggle the caller's. A part
		// flipped on X inside an X-flipped call draws unflipped.
		int t2 = transform ^ partFlip[partFrameIndex] & 0xF;

		paintSubframes(g, frameIndex, x - offsetX, y - offsetY, t2, offsetX, offsetY);
	}

	// ---------------------------------------------------------------------
	final void paintFrameAt(Graphics g, int index, int x, int y)
	{
		// Paints subframe index with defaultTransform.
		paintFrameWithFlags(g, index, x, y, defaultTransform);
	}

	// ---------------------------------------------------------------------
	final void paintFrameWithFlags(Graphics g, int index, int anchorX, int anchorY, int transform)
	{
		// The anchor point is the origin that the subframe's module offsets are measured from.
		paintSubframes(g, index, anchorX, anchorY, transform, 0, 0);
	}

	// ---------------------------------------------------------------------
	private void paintSubframes(Graphics g, int index, int x, int y, int transform, int extraX, int extraY)
	{
		// Modules paint in list order, so later ones draw over earlier ones.
		int moduleCount = subCount[index] & 0xFF;

		for (int submodule = 0; submodule < moduleCount; submodule++)
		{
			paintModuleAt(g, index, submodule, x, y, transform);
		}
	}

	// ---------------------------------------------------------------------
	private void paintModuleAt(Graphics g, int index, int submodule, int x, int y, int transform)
	{
		int tx;
		int ty;
		// Index of the module entry within the shared module arrays.
		int moduleNum = moduleStart[index] + submodule;

		int flags = moduleFlags[moduleNum] & 0xFF;

		int moduleFrameIndex = partIndex[moduleNum] & 0xFF;

		if ((transform & 4) != 0)
		{
			// rotated: the module offsets swap axes, and the quarter turn puts y on the left
			ty = (transform & 1) != 0 ? y - (getModuleX(moduleNum) + getFrameWidth(moduleFrameIndex)) : y + getModuleX(moduleNum);

			// Example for transform 4 with module X 4, Y 2 and a 10x6 frame: ty = y + 4 and tx = x
			// - (2 + 6) = x - 8.
			tx = (transform & 2) != 0 ? x + getModuleY(moduleNum) : x - (getModuleY(moduleNum) + getFrameHeight(moduleFrameIndex));
		}
		else
		{
			// A flip mirrors the module's box about the anchor: offset 4 with width 10 covers
			// [4,14) unflipped and [-14,-4) flipped.
			tx = (transform & 1) != 0 ? x - (getModuleX(moduleNum) + getFrameWidth(moduleFrameIndex)) : x + getModuleX(moduleNum);

			ty = (transform & 2) != 0 ? y - (getModuleY(moduleNum) + getFrameHeight(moduleFrameIndex)) : y + getModuleY(moduleNum);
		}
		// The module's low 4 flag bits are XORed into the transform; paintModule then uses only
		// the low 3 bits through transformTable.
		paintModule(g, moduleFrameIndex, tx, ty, transform ^ flags & 0xF);
	}

	/**
	 * Reads the palette header and colours, then the pixel encoding tag, then each frame's pixel
	 * block. It is reached only after loadFromBytes has seen frames.
	 */
	private int readPalettes(int pos, byte[] data)
	{
		// The data may end right after the part links; palettes and pixels are then left unset.
		if (pos >= data.length)
			return pos;
		// read palettes
		short magic, framePixelsSize;
		int pixelDataPointer;

		// Selects the colour format of every palette entry that follows.
		magic = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		//  --- PALETTES DATA ----------------

		paletteCount = data[pos++] & 0xFF;
		// A size byte of 0 means 256, so sizes cover 1..256 entries.
		paletteSize = data[pos++] & 0xFF;
		if (paletteSize == 0)
			paletteSize = 256;
		// Created only when absent, with room for 16 palettes.
		if (palettes == null)
			palettes = new int[16][];
		for (int pal = 0; pal < paletteCount; pal++)
		{

			palettes[pal] = new int[paletteSize];

			// 32 bits ARGB
			if (magic == (short) 0x8888)
				for (int i = 0; i < paletteSize; i++)
				{
					// Four bytes, low byte first, stored as ARGB.
					int rgb = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24));
					palettes[pal][i] = rgb;
				}
			else
			{
				// 16 bits ARGB 4444
				if (magic == 0x4444)
				{
					for (int i = 0; i < paletteSize; i++)
					{
						short rgb = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						// Each 4-bit channel is repeated into both nibbles of its byte: 0xF80C
						// gives 0xFF8800CC.
						palettes[pal][i] = ((rgb & 0xF000) << 16) | ((rgb & 0xF000) << 12) | ((rgb & 0x0F00) << 12) | ((rgb & 0x0F00) << 8) | ((rgb & 0xF0) << 8) | ((rgb & 0xF0) << 4) | ((rgb & 0xF) << 4) | (rgb & 0xF);
					}
				}
				// 16 bits ARGB 1555
				else if (magic == 0x5515)
				{
					for (int i = 0; i < paletteSize; i++)
					{
						short rgb = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						// Bit 15 set makes the colour opaque, clear makes it fully transparent.
						// Each 5-bit channel lands in the top of its byte, so red 31 becomes 0xF8.
						int alpha = (rgb & 0x8000) != 0x8000 ? 0x00000000 : 0xff000000;
						palettes[pal][i] = (alpha | ((rgb & 0x7C00) << 9) | ((rgb & 0x03E0) << 6) | ((rgb & 0x001F) << 3));
					}
				}
				else if (magic == 0x6505)
				{
					//16 bits RGB 565, magenta is transparent
					for (int i = 0; i < paletteSize; i++)
					{
						short rgb = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
						// Red and blue move up 3 bits and green 2 bits within their bytes: 0xFFFF
						// becomes 0xFFF8FCF8. With any other tag, palettes are created but stay
						// zero and no colour bytes are consumed.
						int alpha = (rgb & 0xFFFF) == 0xF81F ? 0x00000000 : 0xff000000;
						palettes[pal][i] = (alpha | ((rgb & 63488) << 8) | ((rgb & 2016) << 5) | ((rgb & 31) << 3));
					}
				}
			}
		}
		//------------FRAMES DATA-------
		encoding = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
		if (encoding == 0x64F0)
		{
			// mask covering the palette indexes, count bits above it
			int tempInt = paletteSize - 1;
			// Counts the bits needed for paletteSize - 1. With 16 entries: 4 shifts, so the mask
			// is 15 and the shift is 4, leaving the high 4 bits for the repeat count. With 256
			// entries the shift is 8, so no bits remain for a count.
			encodingMask = 1;
			encodingShift = 0;
			while (tempInt != 0)
			{
				tempInt >>= 1;
				encodingMask <<= 1;
				encodingShift++;
			}
			encodingMask--;
		}

		// The first pass sums the block sizes to allocate one array and record offsets; the second
		// pass copies the blocks.
		if (frameCount > 0)
		{
			pixelOffset = new short[frameCount];
			int totalSize = 0;
			pixelDataPointer = pos;
			for (int i = 0; i < frameCount; i++)
			{
				framePixelsSize = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				pixelOffset[i] = (short) totalSize;
				totalSize += framePixelsSize;
				pos += framePixelsSize;
			}
			// Rewinds to the first size field for the copy pass.
			pos = pixelDataPointer;
			pixelData = new byte[totalSize];
			for (int i = 0; i < frameCount; i++)
			{
				framePixelsSize = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				System.arraycopy(data, pos, pixelData, getPixelOffset(i), framePixelsSize);
				pos += framePixelsSize;
			}
		}
		return pos;
	}

	// ---------------------------------------------------------------------
	/**
	 * Cuts every frame out of the given image into the first image page.
	 */
	final void createImages(Image spriteImage)
	{

		// Replaces images with a single page. Each frame's rectangle (srcX, srcY, width, height)
		// is passed to Game.getImageRGB with the shared pixelBuffer, offset 0 and a scan length
		// equal to the frame width, so pixelBuffer must hold the largest frame.
		images = new Image[1][frameCount];
		for (int i = 0; i < frameCount; i++)
		{

			Game.getImageRGB(spriteImage, pixelBuffer, 0, frameWidth[i] & 0xffff, srcX[i] & 0xffff, srcY[i] & 0xffff, frameWidth[i] & 0xffff, frameHeight[i] & 0xffff);
			images[0][i] = Image.createRGBImage(pixelBuffer, frameWidth[i] & 0xffff, frameHeight[i] & 0xffff, true);

		}

	}

	// ---------------------------------------------------------------------
	final void cacheFrameImages(int page, int frame)
	{
		// Builds images on page only for the frames used by subframe frame's modules; first ==
		// last limits cacheRange to one frame per call.
		int moduleCount = getSubCount(frame);
		int module;
		for (int k = 0; k < moduleCount; k++)
		{
			module = getModuleIndex(frame, k);
			cacheRange(page, module, module, -1);
		}
	}

	// ---------------------------------------------------------------------
	final void cacheRange(int page, int first, int last, int sourcePage)
	{
		// Copies Image references from sourcePage when it is 0 or more, otherwise decodes with
		// page's palette. last == -1 means through the final frame. When images is first created
		// it has one row per palette.
		if (images == null)
			images = new Image[paletteCount][];
		if (frameCount == 0)
			return;
		if (last == -1)
			last = frameCount - 1;
		if (images[page] == null)
			images[page] = new Image[frameCount];
		if (sourcePage >= 0)
			for (int i = first; i <= last; i++)
				images[page][i] = images[sourcePage][i];
		else
		{
			// activePalette selects the palette used by decodePixels. It is pointed at the target
			// page while decoding, then restored.
			int tempActivePal = activePalette;
			int[] pix;
			activePalette = page;
			System.gc();
			for (int i = first; i <= last; i++)
			{
				int tw = getFrameWidth(i);
				int th = getFrameHeight(i);
				// Zero-size frames and frames without pixel data keep a null entry and are later
				// skipped by paintModule.
				if (tw > 0 && th > 0 && (pix = decodePixels(i, false)) != null)
					images[page][i] = Image.createRGBImage(pix, tw, th, true);
			}
			pix = null;
			System.gc();
			activePalette = tempActivePal;
		}
		System.gc();
	}

	// ---------------------------------------------------------------------
	final void releaseImage(int page, int frame)
	{
		// frame -1 drops the whole page; a page beyond the array is ignored.
		if (images != null && page < images.length)
		{
			if (frame == -1)
				images[page] = null;
			else if (images[page] != null)
				images[page][frame] = null;
		}
	}

	// ---------------------------------------------------------------------
	final void clearPixelData()
	{
		// Afterwards decodePixels returns null, so cacheRange can only copy pages and uncached
		// frames no longer decode.
		pixelData = null;
		pixelOffset = null;
		System.gc();
	}

	// ---------------------------------------------------------------------
	private void paintModule(Graphics g, int frameNumber, int x, int y, int transform)
	{
		if (debug)
			System.out.println("PaintModule(g_ " + frameNumber + ", " + x + ", " + y + ", 0x" + Integer.toHexString(transform) + ")");

		// Rotation swaps the drawn width and height.
		int w = (transform & 4) != 0 ? getFrameHeight(frameNumber) : getFrameWidth(frameNumber);
		int h = (transform & 4) != 0 ? getFrameWidth(frameNumber) : getFrameHeight(frameNumber);

		// only collecting the bounds
		if (collectMode == 1)
		{
			if (x < minX)
				minX = x;
			if (y < minY)
				minY = y;
			if (x + w > maxX)
				maxX = x + w;
			if (y + h > maxY)
				maxY = y + h;
			// Returns before the size and clip tests, so even zero-size modules widen the bounds.
			return;
		}
		if (w <= 0 || h <= 0)
			return;
		if (g != null)
		{
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			// simple culling
			if (x + w < cx || y + h < cy || x >= cx + cw || y >= cy + ch)
				return;
		}
		Image image = null;

		// The page follows activePalette, which palette codes in text can change mid-string.
		if (images != null && images[activePalette] != null)
			image = images[activePalette][frameNumber];
		// no cached image: decode only, nothing gets drawn
		if (image == null)
		{
			decodePixels(frameNumber, false);
			return;
		}

		int width = image.getWidth(), height = image.getHeight();
		// Draws only when collectObject returns true, which happens only in collectMode 0.
		if (collectObject(image, x, y, width, height, transformTable[transform & 7]))
			g.drawRegion(image, 0, 0, width, height, transformTable[transform & 7], x, y, 0);
	}

	// ---------------------------------------------------------------------
	final Object getPixels(int frameNumber, boolean rawIndexes)
	{
		// Returns the shared pixelBuffer as an Object, or null when no pixel data is held.
		return decodePixels(frameNumber, rawIndexes);
	}

	// ---------------------------------------------------------------------
	private int[] decodePixels(int frame, boolean rawIndexes)
	{
		if (pixelOffset == null)
			return null;
		if (pixelData == null)
			return null;
		// Decodes with whatever palette activePalette currently names.
		decodeInto(pixelData, getPixelOffset(frame), getFrameWidth(frame), getFrameHeight(frame), rawIndexes);
		return pixelBuffer;
	}

	// ---------------------------------------------------------------------
	private void decodeInto(byte[] data, int pointer, int sizeX, int sizeY, boolean rawIndexes)
	{
		// Fills pixelBuffer from index 0 with one frame, as ARGB from the active palette or as raw
		// indexes. The encoding tag picks the decoder, and an unknown tag leaves the buffer
		// unchanged.
		int ptr = 0;
		int pixelCount = sizeX * sizeY;
		if (pixelBuffer == null)
			pixelBuffer = new int[256];

		int t0, t1, t2, b0;
		int[] currentPalette = null;

		// Without palettes nothing is written, even when raw indexes were asked for.
		if (palettes == null)
			return;
		currentPalette = palettes[activePalette];

		// color index in the low bits, repeat count in the high bits
		if (encoding == 0x64F0)
		{
			b0 = 0;
			while (ptr < pixelCount)
			{
				b0 = (data[pointer++] & 0xFF);
				// When rawIndexes is true, the raw palette index is stored instead of an ARGB
				// colour. The same holds in every branch below.
				t0 = rawIndexes ? b0 & encodingMask : currentPalette[b0 & encodingMask];
				// The high bits hold the repeat count minus one. With shift 4, byte 0x35 writes
				// index 5 four times, because the loop runs for b0 = 3, 2, 1, 0.
				b0 = b0 >> encodingShift;
				while (b0--  >= 0)
				{
					pixelBuffer[ptr++] = t0;
				}

			}
		}
		else
		{
			// values above 127 start a run of the next index
			if (encoding == 0x27F1)
			{
				for (; ptr < pixelCount; )
				{
					// Bytes up to 127 are a single index. Byte 0x83 followed by 0x07 writes index
					// 7 three times.
					if (((t0 = data[pointer++] & 0xFF)) <= 127)
					{
						pixelBuffer[ptr++] = rawIndexes ? t0 : currentPalette[t0];
						continue;
					}
					t1 = (data[pointer++] & 0xFF);
					t1 = rawIndexes ? t1 : currentPalette[t1];
					for (int u = 0; u < t0 - 128; u++)
					{
						pixelBuffer[ptr++] = t1;
					}
				}
			}
			else
			{
				// values up to 127 repeat the next index, above 127 start a run of literal indexes
				if (encoding == 0x56F2)
				{
					// Example: 0x04 0x09 writes index 9 four times; 0x82 a b writes the two
					// indexes a and b.
					for (; ptr < pixelCount; )
					{
						t1 = (data[pointer++] & 0xFF);
						if ((t1) <= 127)
						{
							t0 = rawIndexes ? (data[pointer++] & 0xFF) : currentPalette[data[pointer++] & 0xFF];
							// A count of 0 writes nothing but still consumes the index byte.
							for (int u = 0; u < t1; u++)
							{
								pixelBuffer[ptr++] = t0;
							}
						}
						else
						{
							for (int u = 0; u < t1 - 128; u++)
							{
								t2 = (data[pointer++] & 0xFF);
								pixelBuffer[ptr++] = rawIndexes ? t2 : currentPalette[t2];
							}
						}
					}
				}
				else
				{
					// 4 bits per pixel
					if (encoding == 0x1600)
					{
						// Two pixels per byte, high nibble first.
						for (; ptr < pixelCount; )
						{
							b0 = (data[pointer++] & 0xFF);
							pixelBuffer[ptr++] = rawIndexes ? (b0 >> 4) & 0xF : currentPalette[(b0 >> 4) & 0xF];
							pixelBuffer[ptr++] = rawIndexes ? (b0) & 0xF : currentPalette[(b0) & 0xF];
						}
					}
					else
					{
						// 2 bits per pixel
						if (encoding == 0x0400)
						{
							// Four pixels per byte, most significant pair first.
							for (; ptr < pixelCount; )
							{
								b0 = (data[pointer++] & 0xFF);
								pixelBuffer[ptr++] = rawIndexes ? (b0 >> 6) & 0x3 : currentPalette[(b0 >> 6) & 0x3];
								pixelBuffer[ptr++] = rawIndexes ? (b0 >> 4) & 0x3 : currentPalette[(b0 >> 4) & 0x3];
								pixelBuffer[ptr++] = rawIndexes ? (b0 >> 2) & 0x3 : currentPalette[(b0 >> 2) & 0x3];
								pixelBuffer[ptr++] = rawIndexes ? b0 & 0x3 : currentPalette[b0 & 0x3];
							}
						}
						else
						{
							// 1 bit per pixel
							if (encoding == 0x0200)
							{
								// Eight pixels per byte, most significant bit first.
								for (; ptr < pixelCount; )
								{
									b0 = (data[pointer++] & 0xFF);
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 7) & 0x1 : currentPalette[(b0 >> 7) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 6) & 0x1 : currentPalette[(b0 >> 6) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 5) & 0x1 : currentPalette[(b0 >> 5) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 4) & 0x1 : currentPalette[(b0 >> 4) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 3) & 0x1 : currentPalette[(b0 >> 3) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 2) & 0x1 : currentPalette[(b0 >> 2) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? (b0 >> 1) & 0x1 : currentPalette[(b0 >> 1) & 0x1];
									pixelBuffer[ptr++] = rawIndexes ? b0 & 0x1 : currentPalette[b0 & 0x1];
								}
								System.out.println();
							}
							else
							{
								// 8 bits per pixel
								if (encoding == 0x5602)
								{
									while (ptr < pixelCount)
									{
										// One byte per pixel.
										pixelBuffer[ptr++] = rawIndexes ? (data[pointer++] & 0xFF) : currentPalette[data[pointer++] & 0xFF];
									}
								}
							}
						}
					}
				}
			}
		}
	}

	static int getTextWidth()
	{
		// Width from the most recent measureString or measureRange call.
		return textWidth;
	}

	// ---------------------------------------------------------------------
	final void setCharMap(short[] charMap)
	{
		// Recomputes all four metrics from frame 0 and module 0, discarding values given to the
		// setters, so the setters take effect only when called after this.
		this.charMap = charMap;
		computeLineGap();
		computeSpaceWidth();
		computeLineHeight();
		computeCharSpacing();
	}

	// ---------------------------------------------------------------------
	final int getLineGap()
	{
		return lineGap;
	}

	// ---------------------------------------------------------------------
	final void setLineGap(int lineGap)
	{
		this.lineGap = lineGap;
	}

	// ---------------------------------------------------------------------
	private void computeLineGap()
	{
		// Half of frame 0's height: a height of 12 gives a gap of 6.
		lineGap = getFrameHeight(0) >> 1;
	}

	// ---------------------------------------------------------------------
	final void setSpaceWidth(int spaceWidth)
	{
		this.spaceWidth = spaceWidth;
	}

	// ---------------------------------------------------------------------
	private void computeSpaceWidth()
	{
		// Width of frame 0.
		spaceWidth = getFrameWidth(0);
	}

	// ---------------------------------------------------------------------
	final void setCharSpacing(int charSpacing)
	{
		this.charSpacing = charSpacing;
	}

	// ---------------------------------------------------------------------
	private void computeCharSpacing()
	{
		// The X offset of module entry 0.
		charSpacing = getModuleX(0);
	}

	// ---------------------------------------------------------------------
	final int getLineHeight()
	{
		return lineHeight;
	}

	// ---------------------------------------------------------------------
	final void setLineHeight(int lineHeight)
	{
		this.lineHeight = lineHeight;
	}

	// ---------------------------------------------------------------------
	private void computeLineHeight()
	{
		// Height of frame 0.
		lineHeight = getFrameHeight(0);
	}

	// ---------------------------------------------------------------------
	final short[] wrapText(String text, int width)
	{
		// Breaks text into lines no wider than width pixels and returns the static lineBreaks in
		// the layout described at that field. Lines break after the last space seen, and '\n'
		// forces a break. Glyphs are measured as in measureString, except that each glyph's
		// charSpacing is kept.
		int length = text.length();
		short lineWidth = 0;
		int nLines = 1, m;
		int c, t;
		// True once the current line has a space to break at.
		boolean skip = false;
		// Width of the glyphs after the last space; it is taken off when the line breaks back to
		// that space.
		short lastSpaceWidth = 0;
		int lastSpace = 0;

		boolean kerning = kerningEnabled; // for performance
		int i;
		for (i = 0; i < length; i++)
		{
			c = text.charAt(i);
			if (c == ' ')
			{
				lineWidth += spaceWidth;
				lastSpace = i;
				skip = true;
				lastSpaceWidth = 0;
				// A space that overflows the line backs out the run of spaces before it, skips any
				// following spaces, and ends the line where the next word starts. Setting i to
				// lastSpace - 1 resumes the loop at that first non-space char.
				if (lineWidth > width)
				{
					skip = false;
					for (m = lastSpace; m >= 0 && text.charAt(m) == ' '; )
					{
						m--;
						lineWidth -= spaceWidth;
					}
					for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++)
						;
					i = lastSpace - 1;

					lineBreaks[nLines++] = (short) (i + 1);
					lineBreaks[nLines++] = (short) (lineWidth - lastSpaceWidth);
					lineWidth = 0;
				}
				continue;
			}
			if (c == '\n')
			{
				// The line ends at the '\n' itself; drawWrapped skips that char at the start of
				// the next line.
				lineBreaks[nLines++] = (short) i;
				lineBreaks[nLines++] = lineWidth;
				lineWidth = 0;
				lastSpaceWidth = 0;
				continue;
			}
			if (c < 32)
			{
				// Code 1 and the char after it take no width.
				if (c == 1)
				{
					i++;
					continue;
				}
				else
				{
					if (c == 2)
					{
						// the next char is a raw frame index
						i++;
						t = text.charAt(i);
					}
					else
					{
						continue;
					}
				}
			}
			else
			{
				// Lowercase letters are measured as uppercase, matching drawStringInternal.
				if (c >= 'a' && c <= 'z')
				{
					c += ('A' - 'a');
				}
				// 8482 (trademark) uses slot 164; 1025 and 1040..1071 map to slots 513 and
				// 528..559.
				if (c == 8482)
				{
					c = 164;
				}
				else
				{
					if (c == 1025 || (c >= 1040 && c <= 1071))
					{
						c = c - 1024 + 512;
					}
					else
					{
						if (c >= charMap.length)
						{
							c = '?';
						}
					}
				}
				// The low byte of the map entry is the glyph's subframe index.
				t = charMap[c] & 0xFF;
			}

			////////////////////////////////////////////////////////////
			c = t;
			computeBounds(boundsBuffer, c, 0, 0, 0);
			// Glyph width is maxX - minX of its bounds drawn at the origin, plus charSpacing, plus
			// 1 with kerning.
			t = boundsBuffer[2] - boundsBuffer[0];
			t += charSpacing;
			if (kerning)
			{
				t++;
			}
			lastSpaceWidth += t;
			lineWidth += t;
			if (lineWidth > width)
			{
				// Without a space on the line, an overlong word stays on it unbroken.
				if (skip)
				{
					skip = false;
					for (m = lastSpace; m >= 0 && text.charAt(m) == ' '; )
					{
						m--;
						lineWidth -= spaceWidth;
					}
					// Example with width 40, spaces 4 and glyphs 10: "AB CD" reaches 44 at D. One
					// space is backed out, leaving 40, and C and D (20) are removed, so the line
					// ends at index 3 with width 20, and i = 2 resumes at 'C'.
					lineBreaks[nLines++] = (short) (lastSpace + 1);
					lineBreaks[nLines++] = (short) (lineWidth - lastSpaceWidth);
					lineWidth = 0;
					i = lastSpace;
				}
			}
		}
		// The last line is added only if it has width.
		if (lineWidth != 0)
		{
			lineBreaks[nLines++] = (short) length;
			lineBreaks[nLines++] = lineWidth;
		}
		// nLines is 1 plus two per line, so halving gives the line count.
		lineBreaks[0] = (short) (nLines / 2);

		return lineBreaks;
	}

	final void drawWrapped(Graphics g, String text, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor)
	{
		// Line i ends at breaks[i*2+1] and starts where line i-1 ends; its width is
		// breaks[(i+1)*2]. lineCount -1 means every line.
		int nLines = breaks[0];
		int startX = x, startY = y;
		int baseline, spaceV;
		baseline = getLineHeight();
		if (lineCount == -1)
		{
			lineCount = nLines;
		}
		// lineCount is capped so that start plus count does not pass nLines.
		if ((firstLine + lineCount) > nLines)
		{
			lineCount = nLines - firstLine;
		}
		// Vertical distance from one line's top to the next.
		spaceV = getLineGap() + baseline;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// Moves the block up so its last line sits at y; VCENTER moves it half as far. The
			// product is taken before the shift: spaceV 18 with 3 lines moves up 18.
			startY -= spaceV * (lineCount - 1);
		}
		else
		{
			if ((anchor & Graphics.VCENTER) != 0)
			{
				startY -= spaceV * (lineCount - 1) >> 1;
			}
		}

		int i, stringLength;
		int lineX, lineY;
		int lineNo = 0;
		savedPalette = activePalette;
		for (i = firstLine; i < nLines && lineNo <= lineCount - 1; i++, lineNo++)
		{
			// Each line's range goes to drawStringInternal through clipStart/clipEnd.
			clipStart = (i > 0 ? breaks[(i - 1) * 2 + 1] : 0);
			clipEnd = breaks[i * 2 + 1];
			stringLength = text.length();
			// A line that follows a forced break starts on its '\n', which is skipped.
			if (clipStart < stringLength && text.charAt(clipStart) == '\n')
			{
				clipStart++;
			}
			lineX = startX;
			lineY = startY + lineNo * spaceV;
			// Each line is aligned horizontally by its own stored width and vertically by frame
			// 1's height.
			if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
			{
				if ((anchor & Graphics.RIGHT) != 0)
				{
					lineX -= breaks[(i + 1) * 2];
				}
				else
				{
					if ((anchor & Graphics.HCENTER) != 0)
					{
						lineX -= (breaks[(i + 1) * 2] >> 1);
					}
				}
				if ((anchor & Graphics.BOTTOM) != 0)
				{
					lineY -= (getFrameHeight(1));
				}
				else
				{
					if ((anchor & Graphics.VCENTER) != 0)
					{
						lineY -= (getFrameHeight(1) >> 1);
					}
				}
			}
			// Passes anchor 0 because alignment was applied above. Passing false keeps
			// activePalette as set by a previous line's palette codes, and the loop restores it
			// afterwards.
			drawStringInternal(g, text, lineX, lineY, 0, false);
		}
		clipStart = -1;
		clipEnd = -1;
		// Restores the palette that was active before the first line.
		activePalette = savedPalette;

	}

	// ---------------------------------------------------------------------

	final int measureRange(String text, int start, int end)
	{
		// Measures only [start, end) and returns textWidth, then clears the range so later calls
		// see the whole string.
		clipStart = start;
		clipEnd = end;
		measureString(text);
		clipStart = -1;
		clipEnd = -1;
		return textWidth;
	}

	// ---------------------------------------------------------------------
	final void measureString(String text)
	{
		// Sets textWidth to the widest line and textHeight to one line height plus gap and height
		// for each '\n', honouring clipStart/clipEnd. Each glyph adds its bounds width and
		// charSpacing. Glyphs 8 and 6 wide with spacing 1 total 16, and removing the trailing
		// spacing gives 15.
		textWidth = 0;
		textHeight = getLineHeight();

		int length = text.length(), i, t, c, lineWidth = 0;
		int start = (clipStart >= 0 ? clipStart : 0);
		int end = (clipEnd >= 0 ? clipEnd : length);
		boolean kerning = kerningEnabled; // for performance

		for (i = start; i < end; i++)
		{
			c = text.charAt(i);

			// Space, '\n', code 1 and code 2 are the only chars below 33 that are handled; the
			// rest add nothing.
			if (c > 32)
			{
				// Lowercase letters are measured as uppercase, matching drawStringInternal.
				if (c >= 'a' && c <= 'z')
				{
					c += ('A' - 'a');
				}
				if (c == 8482)
				{
					c = 164;
				}
				else
				{
					if (c == 1025 || (c >= 1040 && c <= 1071))
					{
						c = c - 1024 + 512;
					}
					else
					{
						if (c >= charMap.length)
						{
							c = '?';
						}
					}
				}

				t = charMap[c] & 0xFF;
			}
			else
			{
				if (c == ' ')
				{
					lineWidth += spaceWidth;
					continue;
				}
				else
				{
					if (c == 10)
					{
						if (lineWidth > textWidth)
						{
							textWidth = lineWidth;
						}
						lineWidth = 0;
						textHeight += getLineGap() + getLineHeight();
						continue;
					}
					else
					{
						if (c == 1)
						{
							i++;
							continue;
						}
						else
						{
							if (c == 2)
							{
								i++;
								t = text.charAt(i);
							}
							else
							{
								continue;
							}
						}
					}
				}
			}
			c = t;

			computeBounds(boundsBuffer, c, 0, 0, 0);
			t = boundsBuffer[2] - boundsBuffer[0];
			lineWidth += t;
			lineWidth += charSpacing;
			if (kerning)
			{
				lineWidth++;
			}
		}
		if (lineWidth > textWidth)
		{
			textWidth = lineWidth;
		}
		if (textWidth > 0)
		{
			// The spacing after the last glyph is removed once, and only when there was width.
			textWidth -= charSpacing;
		}
	}

	// ---------------------------------------------------------------------
	final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		// Draws the whole text and restores the palette afterwards, undoing any palette codes in
		// it.
		drawStringInternal(g, text, x, y, anchor, true);
	}

	/**
	 * Draws glyph by glyph from x,y within clipStart/clipEnd, advancing x by each glyph's bounds
	 * width plus charSpacing. Right, centre and bottom anchors are resolved by measuring the same
	 * range first. save decides whether the palette is captured here and restored at the end.
	 */
	private void drawStringInternal(Graphics g, String text, int x, int y, int anchor, boolean save)
	{
		int c, t;
		GameCanvas.profileStart("DrawString");

		// Subtracting module 0's Y offset places a glyph module carrying that offset exactly on y.
		y -= getModuleY(0);
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
		{
			// measureString honours the clip range, so a single line of a larger text is aligned
			// by its own width.
			measureString(text);
			if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= textWidth;
			}
			else
			{
				if ((anchor & Graphics.HCENTER) != 0)
				{
					x -= (textWidth >> 1);
				}
			}
			if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= (textHeight);
			}
			else
			{
				if ((anchor & Graphics.VCENTER) != 0)
				{
					y -= (textHeight >> 1);
				}
			}
		}
		int strlen = text.length();
		int initX = x;
		// save the active palette
		if (save)
		{
			savedPalette = activePalette;
		}
		int i, start = (clipStart >= 0 ? clipStart : 0);
		int end = (clipEnd >= 0 ? clipEnd : strlen);
		int j;
		for (i = start; i < end; i++)
		{
			c = text.charAt(i);
			if (c > 32)
			{
				// convert lower case letters to upper case to retrieve the font image
				if (c >= 'a' && c <= 'z')
				{
					c += ('A' - 'a');
				}

				// map the Cyrillic capitals and the trademark sign to their frames in the font file
				if (c == 8482)
				{
					c = 164;
				}
				else
				{
					if (c == 1025 || (c >= 1040 && c <= 1071))
					{
						c = c - 1024 + 512;
					}
					else
					{
						// if the char is not included in the font file then replace it with a question mark
						if (c >= charMap.length)
						{
							c = '?';
						}
					}
				}
				t = charMap[c] & 0xFF;
			}
			else
			{
				if (c == ' ')
				{
					if (underlineEnabled)
					{
						t = charMap['_'] & 0xFF;

						// compute the char bounds in pixels
						computeBounds(boundsBuffer, t, 0, 0, 0);

						// center the underline inside the space width
						j = boundsBuffer[2];
						// Centres the underline within the space width using its maxX: space 8
						// with maxX 4 shifts it 2 pixels right.
						j = (spaceWidth - j) >> 1;
						paintSubframes(g, t, x + j, y, 0, 0, 0);
					}
					x += spaceWidth;
					continue;
				}
				else
				{
					if (c == 10)
					{
						// A newline returns to the starting x and moves down one line height plus
						// gap.
						x = initX;
						y += getLineGap() + getLineHeight();
						continue;
					}
					else
					{
						if (c == 1)
						{
							// the next char selects the palette, 0xFF restores the saved one
							i++;
							// Values at or above paletteCount are ignored, except 0xFF, which
							// restores savedPalette. A 1 at the end of the text reads past the
							// string.
							if (text.charAt(i) < this.paletteCount)
								activePalette = text.charAt(i);
							// 0xFF is checked separately, so it restores savedPalette even when
							// paletteCount is below 255.
							if (text.charAt(i) == 0xFF)
								activePalette = savedPalette;
							continue;
						}
						else
						{
							if (c == 2)
							{
								i++;
								t = text.charAt(i);
							}
							else
							{
								continue;
							}
						}
					}
				}
			}

			c = t;
			// The underline is centred on spaceWidth, not on the glyph's width.
			if (underlineEnabled)
			{
				t = charMap['_'] & 0xFF;

				// compute the char bounds in pixels
				computeBounds(boundsBuffer, t, 0, 0, 0);

				// center the underline inside the space width
				j = boundsBuffer[2];
				j = (spaceWidth - j) >> 1;
				paintSubframes(g, t, x + j, y, 0, 0, 0);
			}
			paintSubframes(g, c, x, y, 0, 0, 0);
			// get the bounds of the frame containing the current char
			computeBounds(boundsBuffer, c, 0, 0, 0);
			// The glyph's width is measured from its bounds after it is painted.
			x += (boundsBuffer[2] - boundsBuffer[0]);
			x += charSpacing;

		}
		if (save)
		{
			activePalette = savedPalette;
		}

		GameCanvas.profileEnd();
	}

	// ---------------------------------------------------------------------
	private static int splitLines(String text, int start, int end, char split, int[] breaks)
	{
		// breaks[0] is start - 1, so line k runs from breaks[k] + 1 to breaks[k+1]. For "ab\ncd"
		// over 0..5, breaks becomes {-1, 2, 5} and 2 is returned.
		int b = 0;
		breaks[0] = start - 1;

		for (int i = start; i < end; i++)
		{
			if (text.charAt(i) == split)
			{
				breaks[++b] = i;
			}
		}
		breaks[++b] = end;
		return b;
	}

	// ---------------------------------------------------------------------
	final void drawMultiline(Graphics g, String text, int x, int y, int anchor)
	{
		// Splits on '\n' and draws each line with the same anchor.
		drawLines(g, text, x, y, anchor, 0, text.length());
	}

	// ---------------------------------------------------------------------
	private void drawLines(Graphics g, String text, int x, int y, int anchor, int start, int end)
	{
		// A local array, separate from the static lineBreaks used by wrapText.
		int[] lineBreaks = new int[100];
		int lines = splitLines(text, start, end, '\n', lineBreaks);
		int spaceV = getLineGap() + getLineHeight();

		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= spaceV * (lines - 1);
		}
		else
		{
			if ((anchor & Graphics.VCENTER) != 0)
			{
				// The product is taken before the shift, so the block moves up by half its extra
				// lines.
				y -= spaceV * (lines - 1) >> 1;
			}
		}

		for (int i = 0; i < lines; i++)
		{
			clipStart = lineBreaks[i] + 1;
			clipEnd = lineBreaks[i + 1];
			// Anchors are reapplied per line, so each line aligns on its own width and, for BOTTOM
			// or VCENTER, also shifts by its own height.
			drawStringInternal(g, text, x, y + i * spaceV, anchor, false);
		}
		clipStart = -1;
		clipEnd = -1;
	}

	// ---------------------------------------------------------------------
	final void setActivePalette(int activePal)
	{
		// Values at or above paletteCount are ignored and the current palette stays.
		if (activePal < paletteCount)
			this.activePalette = activePal;
	}

	//------------------------------------------
	final int getActivePalette()
	{
		return this.activePalette;
	}

	/**
	 * Tells paintModule whether to draw: true only in mode 0 with a non-null object. Mode 2
	 * instead stores the image, position, size and drawRegion transform at collectIndex of
	 * collectPage and advances the index.
	 */
	private boolean collectObject(Object object, int x, int y, int w, int h, int t)
	{
		if (null == object)
			return false;
		if (collectMode == 0)
			return true;
		if (collectMode == 2)
		{
			collectedObjects[collectPage][collectIndex] = object;
			collectedX[collectPage][collectIndex] = (short) x;
			collectedY[collectPage][collectIndex] = (short) y;
			collectedW[collectPage][collectIndex] = (short) w;
			collectedH[collectPage][collectIndex] = (short) h;
			collectedFlags[collectPage][collectIndex] = t;
			collectIndex++;
			return false;
		}
		return false;

	}

	/**
	 * All data arrives later through load; a new instance has no frames.
	 */
	Sprite()
	{
	}
}
