/*
 * Parses a packed little-endian sprite resource into tables of image frames, cells, composite
 * frames, animation records and palettes, then draws them with MIDP Graphics and also uses them as
 * a bitmap font. load must run first; setRegion decodes pixel data with a chosen palette into
 * cached Images, and drawTile falls back to decoding on every draw when no cached Image exists.
 * Drawing descends from drawAnimFrame through drawFrame and drawCell to drawTile, combining flip
 * bits by XOR and positions by addition at each level. Text methods treat composite frame 0 as the
 * glyph set and charMap as the char-to-glyph table, and share static state (segment bounds, forced
 * palette, measured size, decode buffer) that callers set and reset around each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds one loaded resource; the static fields below are shared by every instance.
 */
public final class Sprite {
	/**
	 * Cached Images indexed [palette][image frame], built by setRegion; a null row or entry makes
	 * drawTile decode the frame's pixels on each draw instead.
	 */
	public Image[][] frameImages;
	/**
	 * Start of each image frame's encoded block in pixelData, stored as a short and read with &
	 * 0xffff so offsets up to 65535 work.
	 */
	public short[] pixelOffsets;
	public byte[] pixelData;
	/**
	 * Encoding tag read by load and matched against the ENC_ constants in decodePixels; any other
	 * value decodes nothing.
	 */
	public short encoding;
	/**
	 * Used for ENC_PACKED_RLE only: the mask selecting the color index in each byte and the shift
	 * that leaves the repeat count.
	 */
	public int bitMask;
	public int bitShift;
	
	/**
	 * Color tables of ARGB ints, one row per palette with colorsPerPalette entries each.
	 */
	public int[][] palettes;
	public int paletteCount;
	public int colorsPerPalette;
	/**
	 * Palette used by decodePixels and by drawTile's cached Image lookup; setMode sets it, while
	 * setRegion and drawString switch it temporarily and restore it.
	 */
	public int paletteIndex;
	/**
	 * Set by load when any palette color is not fully opaque; passed as the alpha flag when
	 * drawTile builds an unflipped Image on the fly.
	 */
	public boolean hasAlpha;
	/**
	 * Little-endian header word: bit 0x8000 enables frameQuads, 0x2000 enables rgbaData, and
	 * 0x1000000 enables palettes, pixel data and all tile drawing.
	 */
	public int flags;
	
	/**
	 * Width and height of each image frame as unsigned bytes, so 0 to 255 pixels; a zero size
	 * makes drawTile and setRegion skip the frame.
	 */
	public byte[] frameWidths;
	public byte[] frameHeights;
	/**
	 * Four bytes per composite frame; getSegmentSize reads byte 2 and getHeight byte 3.
	 */
	public byte[] pieceData;
	/**
	 * Four signed bytes per composite frame, present only with flag 0x2000 and read by
	 * getFrameBounds.
	 */
	public byte[] rgbaData;
	public byte[] animRecords;
	/**
	 * Four bytes per cell: image frame index, signed dx, signed dy, and flip bits in the low 4
	 * bits. The text methods also use the dx of cell 0 (cellData[1]) as letter spacing and its dy
	 * (cellData[2]) as a baseline offset.
	 */
	public byte[] cellData;
	/**
	 * Index of the first cell of each composite frame; the number of cells is in frameCounts.
	 */
	public short[] frameOffsets;
	public byte[] frameCounts;
	/**
	 * Per sequence, the count byte returned by frameCount(int) and the index of its first
	 * animation record.
	 */
	public byte[] sequenceFrames;
	public short[] sequenceOffsets;
	/**
	 * Index of each composite frame's first quad in frameQuads, accumulated in load from per-frame
	 * quad counts.
	 */
	public byte[] frameStart;
	public byte[] frameQuads;
	/**
	 * Number of image frames, which is also the length of frameWidths, frameHeights, pixelOffsets
	 * and each frameImages row.
	 */
	public int frameCount;
	/**
	 * Extra pixels between text lines, added to the glyph height to step from one line to the
	 * next.
	 */
	public int lineGap;
	// Maps the sprite's 3-bit flip flags to MIDP drawRegion transforms
	public static final int[] transformTable = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
	/**
	 * Outputs of measureText: the widest line less its trailing spacing, and the total height of
	 * all measured lines.
	 */
	public static int maxLineWidth;
	public static int textHeight;
	/**
	 * Maps a char value to a glyph number, that is, a cell index within composite frame 0; chars
	 * above ' ' are looked up by their value, so the table must cover every such char drawn.
	 */
	public static byte[] charMap;
	public static boolean colorTagsEnabled = true;
	/**
	 * When not -1, drawString starts with this palette instead of the current one; drawLayout sets
	 * it per line from stored color bits when they are non-zero.
	 */
	public static int forcedPaletteIndex = -1;
	/**
	 * Char range [segmentStart, segmentEnd) that drawString and measureText work on; -1 means the
	 * start or the end of the whole text. drawLayout and drawTextBlock reset both to -1 when done.
	 */
	public static int segmentStart = -1;
	public static int segmentEnd = -1;
	/**
	 * Shared output of decodePixels: each call overwrites what the previous one wrote, so a caller
	 * must use the pixels before decoding again.
	 */
	public static int[] decodeBuffer = new int[0x1000];
	
	/**
	 * Reads, from offset on: two skipped bytes, the flags word, image frame sizes, cells, optional
	 * quads, composite frames, animation records, sequences, and then, if flags has 0x1000000 and
	 * there are image frames, palettes and per-frame pixel blocks. Any exception, such as reading
	 * past the end of data, ends parsing silently with only the fields filled so far.
	 */
	public final void load(byte[] data, int offset) {
        try {
            offset++;
            offset++;
            flags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
            frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (frameCount > 0) {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameWidths[i] = data[offset++];
                    frameHeights[i] = data[offset++];
                }
            }
            // Cells are copied raw, four bytes each, in the layout described at cellData.
            int cellCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (cellCount > 0) {
                cellData = new byte[cellCount << 2];
                System.arraycopy(data, offset, cellData, 0, cellData.length);
                offset += cellData.length;
            }
            if ((flags & 0x8000) != 0) {
                short quadCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                frameQuads = new byte[quadCount << 2];
                for (int i = 0; i < quadCount; i++) {
                    frameQuads[i << 2] = data[offset++];
                    frameQuads[(i << 2) + 1] = data[offset++];
                    frameQuads[(i << 2) + 2] = data[offset++];
                    frameQuads[(i << 2) + 3] = data[offset++];
                }
            }
            int frameDataCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (frameDataCount > 0) {
                frameCounts = new byte[frameDataCount];
                frameOffsets = new short[frameDataCount];
                frameStart = new byte[frameDataCount];
                // Running total of per-frame quad counts, so each frame's start is the sum of the
                // counts before it. Example: counts 2, 3 and 1 give starts 0, 2 and 5.
                byte quadIndex = 0;
                for (int i = 0; i < frameDataCount; i++) {
                    frameCounts[i] = data[offset++];
                    // The second byte of each composite frame record is skipped.
                    offset++;
                    frameOffsets[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    if ((flags & 0x8000) != 0) {
                        frameStart[i] = quadIndex;
                        quadIndex = (byte) (quadIndex + (data[offset++] & 0xff));
                    }
                }
                // Piece records follow all the composite frame records as one block of four bytes
                // per frame.
                int pieceSize = frameDataCount << 2;
                pieceData = new byte[pieceSize];
                for (int i = 0; i < pieceSize; i++) {
                    pieceData[i] = data[offset++];
                }
                if ((flags & 0x2000) != 0) {
                    int rgbaSize = frameDataCount << 2;
                    rgbaData = new byte[rgbaSize];
                    for (int i = 0; i < rgbaSize; i++) {
                        rgbaData[i] = data[offset++];
                    }
                }
            }
            int animRecordCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (animRecordCount > 0) {
                // Each record is 5 bytes: a frame index, the value returned by getFrameDelay, a
                // signed x, a signed y, and flip bits in the low 4 bits.
                animRecords = new byte[animRecordCount * 5];
                System.arraycopy(data, offset, animRecords, 0, animRecords.length);
                offset += animRecords.length;
            }
            int sequenceCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (sequenceCount > 0) {
                sequenceFrames = new byte[sequenceCount];
                sequenceOffsets = new short[sequenceCount];
                for (int i = 0; i < sequenceCount; i++) {
                    sequenceFrames[i] = data[offset++];
                    // The second byte of each sequence record is skipped.
                    offset++;
                    sequenceOffsets[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
            }
            // Without image frames there is nothing to hold pixels, so palettes and pixel data are
            // not read.
            if (frameCount <= 0) return;
            if ((flags & 0x1000000) != 0) {
                short paletteType = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                paletteCount = data[offset++] & 0xff;
                colorsPerPalette = data[offset++] & 0xff;
                // Rows are allocated for 32 palettes whatever paletteCount is; only the first
                // paletteCount are filled, and a null row makes decodePixels return null.
                palettes = new int[32][];
                for (int i = 0; i < paletteCount; i++) {
                    palettes[i] = new int[colorsPerPalette];
                    // A palette type matching neither branch leaves the row allocated with all
                    // zeros, which read as fully transparent black.
                    if (paletteType == -30584) {
                        // 32-bit ARGB, little-endian
                        for (int j = 0; j < colorsPerPalette; j++) {
                            int blue = data[offset++] & 0xff;
                            int green = data[offset++] & 0xff;
                            int red = data[offset++] & 0xff;
                            int alpha = data[offset++] & 0xff;
                            int color = blue + (green << 8) + (red << 16) + (alpha << 24);
                            // A single color with alpha below 0xff marks the whole sprite, and
                            // drawTile then blends with alpha.
                            if ((color & 0xff000000) != 0xff000000) {
                                hasAlpha = true;
                            }
                            palettes[i][j] = color;
                        }
                    } else if (paletteType == 25861) {
                        // RGB565, with magenta as the transparent color
                        for (int j = 0; j < colorsPerPalette; j++) {
                            int rgb16 = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                            int alphaBit = 0xff000000;
                            if (rgb16 == 0xf81f) {
                                alphaBit = 0;
                                hasAlpha = true;
                            }
                            // Example: 0xF800 gives 0xFFF80000; red bits 15 to 11 move to 23 to
                            // 19, green 10 to 5 to 15 to 10, and blue 4 to 0 to 7 to 3, leaving
                            // the low bits of each channel zero.
                            int red = rgb16 & 0xf800;
                            int green = rgb16 & 0x7e0;
                            int blue = rgb16 & 0x1f;
                            palettes[i][j] = alphaBit | (red << 8) | (green << 5) | (blue << 3);
                        }
                    }
                }
                encoding = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if (encoding == ENC_PACKED_RLE) {
                    // Low bits hold the color index, high bits the repeat count
                    int temp = colorsPerPalette - 1;
                    bitMask = 1;
                    bitShift = 0;
                    // Counts the bits needed for the largest index, colorsPerPalette - 1. Example:
                    // 16 colors gives temp 15, four iterations, bitShift 4 and bitMask 16 - 1 =
                    // 15; 5 colors gives bitShift 3 and mask 7; one color gives mask 0, so every
                    // bit is repeat count.
                    while (temp != 0) {
                        temp >>= 1;
                        bitMask <<= 1;
                        bitShift++;
                    }
                    bitMask--;
                }
                if (frameCount > 0) {
                    pixelOffsets = new short[frameCount];
                    int totalSize = 0;
                    // First pass walks the size-prefixed blocks without copying, recording each
                    // frame's start and the total so pixelData is allocated once. Example: sizes
                    // 10 and 20 give offsets 0 and 10 and a total of 30.
                    int scanOffset = offset;
                    for (int i = 0; i < frameCount; i++) {
                        int size = (data[scanOffset++] & 0xff) + ((data[scanOffset++] & 0xff) << 8);
                        pixelOffsets[i] = (short) totalSize;
                        scanOffset += size;
                        totalSize += size;
                    }
                    pixelData = new byte[totalSize];
                    // Second pass reads the same size prefixes again from offset and copies each
                    // block into the slot the first pass reserved.
                    for (int i = 0; i < frameCount; i++) {
                        int size = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                        System.arraycopy(data, offset, pixelData, pixelOffsets[i] & 0xffff, size);
                        offset += size;
                    }
                }
            }
        } catch (Exception ex) {
        }
	}
	
	/**
	 * Rebuilds the image frame tables for newFrameCount frames, where new frame i takes old frame
	 * oldFrameIndices[i]; a negative index, or i at or beyond oldFrameIndices.length, leaves a
	 * null Image and a zero offset. Every new frame gets the size of old frame 0, and cells and
	 * composite frames are left unchanged. Needs newFrameCount of at least oldFrameIndices.length,
	 * a frameImages row for each palette, and pixelOffsets still present.
	 */
	public final void remapFrames(int newFrameCount, short[] oldFrameIndices) {
        int oldFrameCount = oldFrameIndices.length;
        byte[] newFrameWidths = new byte[newFrameCount];
        byte[] newFrameHeights = new byte[newFrameCount];
        for (int i = 0; i < newFrameCount; i++) {
            newFrameWidths[i] = frameWidths[0];
            newFrameHeights[i] = frameHeights[0];
        }
        frameWidths = newFrameWidths;
        frameHeights = newFrameHeights;
        for (int palette = 0; palette < paletteCount; palette++) {
            Image[] newImages = new Image[newFrameCount];
            for (int i = 0; i < oldFrameCount; i++) {
                if (oldFrameIndices[i] >= 0) {
                    newImages[i] = frameImages[palette][oldFrameIndices[i]];
                }
            }
            frameImages[palette] = newImages;
        }
        short[] newPixelOffsets = new short[newFrameCount];
        for (int i = 0; i < oldFrameCount; i++) {
            if (oldFrameIndices[i] >= 0) {
                newPixelOffsets[i] = pixelOffsets[oldFrameIndices[i]];
            }
        }
        pixelOffsets = newPixelOffsets;
        frameCount = newFrameCount;
	}
	
	/**
	 * Builds cached Images for image frames startFrame through endFrame (-1 meaning the last) in
	 * palette targetPalette. With sharedFrom of 0 or more the entries are copied by reference from
	 * that palette's row, which must already hold them; otherwise each frame is decoded in
	 * targetPalette.
	 */
	public final void setRegion(int targetPalette, int startFrame, int endFrame, int sharedFrom) {
        if (frameCount == 0) return;
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        // The outer table has paletteCount rows and is created before the palette check, so it
        // exists even for sprites without pixel data.
        if (frameImages == null) {
            frameImages = new Image[paletteCount][];
        }
        if ((flags & 0x1000000) == 0) return;
        if (frameImages[targetPalette] == null) {
            frameImages[targetPalette] = new Image[frameCount];
        }
        if (sharedFrom >= 0) {
            for (int i = startFrame; i <= endFrame; i++) {
                frameImages[targetPalette][i] = frameImages[sharedFrom][i];
            }
            return;
        }
        // decodePixels reads paletteIndex, so it is switched to the target for the loop and
        // restored afterwards.
        int savedPalette = paletteIndex;
        paletteIndex = targetPalette;
        for (int i = startFrame; i <= endFrame; i++) {
            int frameW = frameWidths[i] & 0xff;
            int frameH = frameHeights[i] & 0xff;
            if (frameW > 0 && frameH > 0) {
                int[] pixels = decodePixels(i);
                if (pixels != null) {
                    // The alpha flag for createRGBImage is set only if some pixel of this frame is
                    // not fully opaque, scanning just its width times height entries of the shared
                    // buffer.
                    boolean hasTransparentPixels = false;
                    int pixelCount = frameW * frameH;
                    for (int j = 0; j < pixelCount; j++) {
                        if ((pixels[j] & 0xff000000) != 0xff000000) {
                            hasTransparentPixels = true;
                            break;
                        }
                    }
                    frameImages[targetPalette][i] = Image.createRGBImage(pixels, frameW, frameH, hasTransparentPixels);
                }
            }
        }
        paletteIndex = savedPalette;
	}
	
	/**
	 * Drops encoded pixels, offsets and palettes once Images are cached. Afterwards decodePixels
	 * returns null, so setRegion can build no new Images and drawTile draws only cached ones.
	 */
	public final void prepare() {
        pixelData = null;
        pixelOffsets = null;
        palettes = null;
	}
	
	/**
	 * The table is kept so setRegion can refill it. Until then drawTile decodes on the fly if
	 * pixel data remains.
	 */
	public final void clearFrameImages(int palette) {
        if (frameImages == null || frameImages[palette] == null) return;
        for (int i = 0; i < frameCount; i++) {
            frameImages[palette][i] = null;
        }
	}
	
	/**
	 * Reads byte 1 of animation record animationIndex within sequence sequenceFrame, as an
	 * unsigned value from 0 to 255.
	 */
	public final int getFrameDelay(int sequenceFrame, int animationIndex) {
        int animOffset = (sequenceOffsets[sequenceFrame] + animationIndex) * 5;
        return animRecords[animOffset + 1] & 0xff;
	}
	
	/**
	 * Returns the unsigned count byte stored for a sequence in load.
	 */
	public final int frameCount(int sequenceFrame) {
        return sequenceFrames[sequenceFrame] & 0xff;
	}
	
	/**
	 * Number of cells in a composite frame; for composite frame 0 this is the number of glyphs
	 * layoutText accepts.
	 */
	private int getSequenceFrameCount(int frameIndex) {
        return frameCounts[frameIndex] & 0xff;
	}
	
	public final int getFrameWidth(int frameIndex) {
        return frameWidths[frameIndex] & 0xff;
	}
	
	public final int getFrameHeight(int frameIndex) {
        return frameHeights[frameIndex] & 0xff;
	}
	
	/**
	 * Unsigned byte 2 of the composite frame's four-byte piece record.
	 */
	public final int getSegmentSize(int pieceIndex) {
        return pieceData[(pieceIndex << 2) + 2] & 0xff;
	}
	
	public final int getHeight(int pieceIndex) {
        return pieceData[(pieceIndex << 2) + 3] & 0xff;
	}
	
	/**
	 * Signed dy of a cell, found by offsetting from the composite frame's first cell.
	 */
	public final int getCellDy(int sequenceFrame, int cellIndex) {
        int offset = ((frameOffsets[sequenceFrame] + cellIndex) << 2) + 2;
        return cellData[offset];
	}
	
	/**
	 * Returns the width of the image frame the cell points to, since cells store no size of their
	 * own.
	 */
	public final int getCellWidth(int sequenceFrame, int cellIndex) {
        int offset = (frameOffsets[sequenceFrame] + cellIndex) << 2;
        int pieceIndex = cellData[offset] & 0xff;
        return frameWidths[pieceIndex] & 0xff;
	}
	
	public final int getCellHeight(int sequenceFrame, int cellIndex) {
        int offset = (frameOffsets[sequenceFrame] + cellIndex) << 2;
        int pieceIndex = cellData[offset] & 0xff;
        return frameHeights[pieceIndex] & 0xff;
	}
	
	/**
	 * Copies the four signed bytes for index from rgbaData, which exists only when flags has
	 * 0x2000.
	 */
	public final void getFrameBounds(int[] result, int index) {
        int offset = index << 2;
        result[0] = rgbaData[offset++];
        result[1] = rgbaData[offset++];
        result[2] = rgbaData[offset++];
        result[3] = rgbaData[offset];
	}
	
	/**
	 * Copies quad quadIndex of a composite frame as four signed bytes; frameQuads exists only when
	 * flags has 0x8000.
	 */
	public final void readQuad(int[] destination, int sequenceFrame, int quadIndex) {
        int offset = (quadIndex + frameStart[sequenceFrame]) << 2;
        destination[0] = frameQuads[offset++];
        destination[1] = frameQuads[offset++];
        destination[2] = frameQuads[offset++];
        destination[3] = frameQuads[offset];
	}
	
	/**
	 * Quad count of a composite frame, taken as the gap to the next frame's start, or to the end
	 * of frameQuads for the last frame. Example: starts 0, 2 and 5 with 6 quads give lengths 2, 3
	 * and 1.
	 */
	public final int getFrameLength(int sequenceFrame) {
        byte startIndex = frameStart[sequenceFrame];
        if (sequenceFrame < frameStart.length - 1) {
            return frameStart[sequenceFrame + 1] - startIndex;
        }
        return (frameQuads.length >> 2) - startIndex;
	}
	
	/**
	 * Counts composite frames, not image frames; the frameCount field counts the latter.
	 */
	public final int getFrameCount() {
        return frameCounts.length;
	}
	
	public final Image getImage(int frameIndex, int palette) {
        return frameImages[palette][frameIndex];
	}
	
	/**
	 * Draws one animation record: its composite frame lands at x - originX + record dx and y -
	 * originY + record dy, with the record's flip bits XORed into flip. Example: x 100, originX 10
	 * and record dx 4 give offsetX 6 and a drawing x of 94.
	 */
	public final void drawAnimFrame(Graphics graphics, int sequenceFrame, int animationIndex, int x, int y, int flip, int originX, int originY) {
        int animOffset = (sequenceOffsets[sequenceFrame] + animationIndex) * 5;
        int frameIndex = animRecords[animOffset] & 0xff;
        int offsetX = originX - animRecords[animOffset + 2];
        int offsetY = originY - animRecords[animOffset + 3];
        // & binds tighter than ^, so only the record's low four bits are combined with flip.
        int combinedFlip = flip ^ animRecords[animOffset + 4] & 0xf;
        drawFrame(graphics, frameIndex, x - offsetX, y - offsetY, combinedFlip, offsetX, offsetY);
	}
	
	/**
	 * Draws every cell of composite frame frameIndex relative to x, y; the last two parameters are
	 * not read.
	 */
	public final void drawFrame(Graphics graphics, int frameIndex, int x, int y, int flip, int unusedX, int unusedY) {
        int pieceCount = (frameCounts[frameIndex] & 0xff);
        for (int i = 0; i < pieceCount; i++) {
            drawCell(graphics, frameIndex, i, x, y, flip);
        }
	}
	
	/**
	 * Cell flip bits are XORed into the caller's flip, so the same flip applied at two levels
	 * cancels; the signed dx and dy shift the tile relative to x, y.
	 */
	private void drawCell(Graphics graphics, int frameIndex, int pieceIndex, int x, int y, int flip) {
        int cellOffset = (frameOffsets[frameIndex] + pieceIndex) << 2;
        int cellFlip = cellData[cellOffset + 3] & 0xff;
        flip ^= (cellFlip & 0xf);
        drawTile(graphics, cellData[cellOffset] & 0xff, x + cellData[cellOffset + 1], y + cellData[cellOffset + 2], flip);
	}
	
	/**
	 * Draws image frame tileIndex with its top-left corner at x, y, using flip & 7 as an index
	 * into transformTable. Tiles wholly outside the clip rectangle are skipped early, and nothing
	 * is drawn unless flags has 0x1000000.
	 */
	public final void drawTile(Graphics graphics, int tileIndex, int x, int y, int flip) {
        int tileW = frameWidths[tileIndex] & 0xff;
        int tileH = frameHeights[tileIndex] & 0xff;
        if (tileW <= 0 || tileH <= 0) return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        if (x + tileW < clipX || y + tileH < clipY || x >= clipX + clipW || y >= clipY + clipH) return;
        Image image = null;
        int srcX, srcY;
        if ((flags & 0x1000000) != 0) {
            // A cached Image for the current palette is used when present; otherwise the frame is
            // decoded and wrapped in a new Image on each call.
            if (frameImages != null && frameImages[paletteIndex] != null) {
                image = frameImages[paletteIndex][tileIndex];
            }
            if (image == null) {
                int[] pixels = decodePixels(tileIndex);
                if (pixels == null) return;
                srcX = 0;
                srcY = 0;
                int drawW = tileW;
                int drawH = tileH;
                // Negative coordinates are trimmed by moving the source region instead. Example: x
                // -3 with width 10 gives srcX 3, drawW 7 and a drawing x of 0.
                if (x < 0) {
                    drawW += x;
                    srcX = -x;
                    x = 0;
                }
                if (y < 0) {
                    drawH += y;
                    srcY = -y;
                    y = 0;
                }
                if (drawW <= 0 || drawH <= 0) return;
                // The flipped path ignores that trimming: it draws the whole tile at x - srcX, the
                // original position, and always enables alpha.
                if (flip != 0) {
                    Image flipped = Image.createRGBImage(pixels, tileW, tileH, true);
                    graphics.drawRegion(flipped, 0, 0, tileW, tileH, transformTable[flip & 7], x - srcX, y - srcY, 0);
                    return;
                }
                graphics.drawRegion(Image.createRGBImage(pixels, tileW, tileH, hasAlpha), srcX, srcY, drawW, drawH, 0, x, y, 0);
                return;
            }
            graphics.drawRegion(image, 0, 0, tileW, tileH, transformTable[flip & 7], x, y, 0);
            return;
        }
	}
	
	/**
	 * Draws an 11 by 11 region of the cached Image for tileIndex in the current palette, with no
	 * size lookup or clip test; that Image must exist and be at least 11 pixels each way.
	 */
	public final void drawCachedTile(Graphics graphics, int tileIndex, int x, int y, int flip) {
        graphics.drawRegion(frameImages[paletteIndex][tileIndex], 0, 0, 11, 11, transformTable[flip & 7], x, y, 0);
	}
	
	/**
	 * Returns null once prepare has run or when the current palette slot is empty. Only
	 * the first width times height entries belong to this frame. An unrecognised encoding writes
	 * nothing and returns the buffer as it was.
	 */
	public final int[] decodePixels(int frameIndex) {
        if (pixelData == null || pixelOffsets == null) return null;
        int frameW = frameWidths[frameIndex] & 0xff;
        int frameH = frameHeights[frameIndex] & 0xff;
        byte[] data = pixelData;
        int dataPos = pixelOffsets[frameIndex] & 0xffff;
        int pixelPos = 0;
        int totalPixels = frameW * frameH;
        int[] result = decodeBuffer;
        int[] palette = palettes[paletteIndex];
        if (palette == null) return null;
        // Each byte holds a palette index in its low bitShift bits and a repeat count above them,
        // writing count plus one pixels because of the post-decrement test. Example with 16
        // colors: byte 0x35 writes color 5 four times.
        if (encoding == ENC_PACKED_RLE) {
            while (pixelPos < totalPixels) {
                int byteValue = data[dataPos++] & 0xff;
                int color = palette[byteValue & bitMask];
                for (int repeat = byteValue >> bitShift; repeat-- >= 0; result[pixelPos++] = color);
            }
        } else if (encoding == ENC_DIRECT_PALETTE) {
            // A byte over 127 starts a run whose count is byte - 128 and whose color index is the
            // next byte; smaller bytes are single indices. Example: 0x83 0x07 writes color 7 three
            // times.
            while (pixelPos < totalPixels) {
                int paletteIndex2 = data[dataPos++] & 0xff;
                if (paletteIndex2 > 127) {
                    int color = palette[data[dataPos++] & 0xff];
                    paletteIndex2 -= 128;
                    while (paletteIndex2-- > 0) {
                        result[pixelPos++] = color;
                    }
                } else {
                    result[pixelPos++] = palette[paletteIndex2];
                }
            }
        } else if (encoding == ENC_MIXED_RLE) {
            // Here the roles swap: a byte over 127 is followed by byte - 128 literal indices,
            // while a smaller byte is a count followed by one index to repeat. Example: 0x05 0x02
            // writes color 2 five times, and 0x82 0x01 0x04 writes colors 1 and 4.
            while (pixelPos < totalPixels) {
                int paletteIndex2 = data[dataPos++] & 0xff;
                if (paletteIndex2 > 127) {
                    paletteIndex2 -= 128;
                    while (paletteIndex2-- > 0) {
                        result[pixelPos++] = palette[data[dataPos++] & 0xff];
                    }
                } else {
                    int color = palette[data[dataPos++] & 0xff];
                    while (paletteIndex2-- > 0) {
                        result[pixelPos++] = color;
                    }
                }
            }
        } else if (encoding == ENC_4BPP_INDEXED) {
            // Two pixels per byte, high nibble first; an odd pixel count writes one entry past the
            // frame.
            while (pixelPos < totalPixels) {
                result[pixelPos++] = palette[(data[dataPos] >> 4) & 15];
                result[pixelPos++] = palette[data[dataPos] & 15];
                dataPos++;
            }
        } else if (encoding == ENC_2BPP_INDEXED) {
            // Four pixels per byte from the top two bits down, so counts not divisible by four
            // write up to three entries past the frame.
            while (pixelPos < totalPixels) {
                result[pixelPos++] = palette[(data[dataPos] >> 6) & 3];
                result[pixelPos++] = palette[(data[dataPos] >> 4) & 3];
                result[pixelPos++] = palette[(data[dataPos] >> 2) & 3];
                result[pixelPos++] = palette[data[dataPos] & 3];
                dataPos++;
            }
        }
        return decodeBuffer;
	}
	
	public final int getFontHeight() {
        return getFrameHeight(0);
	}
	
	/**
	 * Wraps text into lines no wider than maxWidth, breaking only at spaces, and returns the line
	 * table drawLayout reads. Each entry's first short holds the end index in its low 12 bits, so
	 * indexes must stay below 4096, with a color number above them. The table has 60 shorts, so at
	 * most 29 lines fit.
	 */
	public final short[] layoutText(String text, int maxWidth) {
        // result[0] holds the line count, followed by (end index | color << 12, width) pairs
        short[] result = new short[MAX_LINES * 2];
        int textLength = text.length();
        short currentLineWidth = 0;
        short resultIndex = 1;
        short lastSpacePos = 0;
        short widthSinceSpace = 0;
        int canBreak = 0;

        for (int i = 0; i < textLength; i++) {
            text.charAt(i);
        }
        
        // currentColor follows color tags as they are read; breakColor is its value at the last
        // space, which a word-wrap break stores.
        char currentColor = 0;
        char breakColor = 0;
        
        for (int pos = 0; pos < textLength; pos++) {
            char ch = text.charAt(pos);
            int charValue;
            if (ch == ' ') {
                // Space width is image frame 0's width plus the spacing in cellData[1].
                charValue = frameWidths[0] & 0xff;
                currentLineWidth += charValue + cellData[1];
                lastSpacePos = (short) pos;
                widthSinceSpace = 0;
                breakColor = currentColor;
                canBreak = 1;
                if (currentLineWidth <= maxWidth) continue;
                canBreak = 0;
                // Removes the width of the spaces ending at lastSpacePos, then moves lastSpacePos
                // to the last space of the run so the entry ends at the first non-space. Example:
                // in "ab  cd", overflowing at the space at index 2 removes that space's width,
                // skips index 3 and ends the entry at 4, where the next line starts.
                int spaceIndex = lastSpacePos;
                while (spaceIndex >= 0 && text.charAt(spaceIndex) == ' ') {
                    spaceIndex--;
                    charValue = frameWidths[0] & 0xff;
                    currentLineWidth -= charValue + cellData[1];
                }
                while (lastSpacePos < textLength && text.charAt(lastSpacePos) == ' ') {
                    lastSpacePos++;
                }
                lastSpacePos--;
                pos = lastSpacePos;
                result[resultIndex++] = (short) ((lastSpacePos + 1) | (currentColor << 12));
                result[resultIndex++] = currentLineWidth;
                currentLineWidth = 0;
            } else if (ch == '\n') {
                // A newline entry ends at the '\n' itself with no color bits, and drawLayout
                // skips that char at the next line's start.
                result[resultIndex++] = (short) pos;
                result[resultIndex++] = currentLineWidth;
                currentLineWidth = 0;
                widthSinceSpace = 0;
                // A newline resets the color, whereas a word-wrap break carries breakColor on to
                // the next line.
                currentColor = 0;
            } else {
                int actualChar;
                // Char 1 is a color tag whose next char becomes currentColor, char 2 makes the
                // next char a raw glyph number, and other control chars are skipped without width.
                if (ch < ' ') {
                    if (ch == 1) {
                        pos++;
                        currentColor = text.charAt(pos);
                        continue;
                    }
                    if (ch != 2) continue;
                    pos++;
                    actualChar = text.charAt(pos);
                } else {
                    actualChar = charMap[ch] & 0xff;
                }
                // Glyph numbers beyond the cells of composite frame 0, or whose cell points past
                // the last image frame, fall back to glyph 0.
                if (actualChar >= getSequenceFrameCount(0)) {
                    actualChar = 0;
                }
                int cellIndex = cellData[actualChar << 2] & 0xff;
                if (cellIndex >= frameCount) {
                    cellIndex = 0;
                    actualChar = 0;
                }
                // Advance is the image width minus the glyph cell's dx plus the spacing. Example:
                // width 6, dx 1 and spacing 1 give an advance of 6.
                charValue = (frameWidths[cellIndex] & 0xff) - cellData[(actualChar << 2) + 1] + cellData[1];
                widthSinceSpace = (short) (widthSinceSpace + charValue);
                currentLineWidth += charValue;
                // Breaks only if a space was seen since the last break, so a word wider than
                // maxWidth stays on its line. The stored width excludes the trailing spaces and
                // the current word, and pos returns to lastSpacePos so the word is measured again
                // on the next line.
                if (currentLineWidth > maxWidth && canBreak != 0) {
                    canBreak = 0;
                    int spaceIndex = lastSpacePos;
                    while (spaceIndex >= 0 && text.charAt(spaceIndex) == ' ') {
                        spaceIndex--;
                        charValue = frameWidths[0] & 0xff;
                        currentLineWidth -= charValue + cellData[1];
                    }
                    result[resultIndex++] = (short) ((lastSpacePos + 1) | (breakColor << 12));
                    result[resultIndex++] = (short) (currentLineWidth - widthSinceSpace);
                    currentLineWidth = 0;
                    pos = lastSpacePos;
                }
            }
        }
        
        // A trailing part with non-zero width becomes the last entry, ending at the text length;
        // text ending in a newline adds none.
        if (currentLineWidth != 0) {
            result[resultIndex++] = (short) (textLength | (currentColor << 12));
            result[resultIndex++] = currentLineWidth;
        }
        
        // resultIndex is 1 + 2 * lines, so shifting it right by one gives the line count.
        result[0] = (short) (resultIndex >> 1);
        return result;
	}
	
	/**
	 * Draws lines from a layoutText table starting at line startLine, at most maxLines of them (-1
	 * for all), one lineHeight apart. Alignment bits: 0x20 bottom and 2 vertical centre for the
	 * block and each line, 8 right and 1 horizontal centre per line using the stored width.
	 */
	public final void drawLayout(Graphics graphics, String text, short[] wrappedData, int x, int y, int startLine, int maxLines, int alignment) {
        int lineCount = wrappedData[0];
        int glyphHeight = frameHeights[0] & 0xff;
        if (maxLines == -1) {
            maxLines = lineCount + 1;
        }
        int lineHeight = lineGap + glyphHeight;
        // Example: 3 lines of glyph height 10 with lineGap 2 give lineHeight 12, so bottom
        // alignment lifts y by 24 and centring by 12.
        if ((alignment & 0x20) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((alignment & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        int lineIndex = 0;
        for (int i = startLine; i < lineCount && lineIndex <= maxLines - 1; i++, lineIndex++) {
            // A line starts where the previous entry ended, and a '\n' left at that start by a
            // newline entry is skipped.
            int start = 0;
            if (i > 0) {
                start = wrappedData[2 * (i - 1) + 1] & 0xfff;
            }
            segmentStart = start;
            segmentEnd = wrappedData[2 * i + 1] & 0xfff;
            if (segmentStart < text.length() && text.charAt(segmentStart) == '\n') {
                segmentStart++;
            }
            int lineX = x;
            int lineY = y + lineIndex * lineHeight;
            if ((alignment & 0x2b) != 0) {
                if ((alignment & 8) != 0) {
                    lineX -= wrappedData[2 * (i + 1)];
                } else if ((alignment & 1) != 0) {
                    lineX -= wrappedData[2 * (i + 1)] >> 1;
                }
                if ((alignment & 0x20) != 0) {
                    lineY -= glyphHeight;
                } else if ((alignment & 2) != 0) {
                    lineY -= glyphHeight >> 1;
                }
            }
            int originalPaletteIndex = paletteIndex;
            // Color bits stored with the previous line's end carry a wrapped line's color on;
            // drawString starts that line in this palette until a tag changes it.
            if (colorTagsEnabled && i > 0 && (wrappedData[2 * (i - 1) + 1] >> 12) != 0) {
                forcedPaletteIndex = wrappedData[2 * (i - 1) + 1] >> 12;
            }
            // The alignment has already been applied here, so 0 is passed. The segment statics
            // limit drawString to this line's range.
            drawString(graphics, text, lineX, lineY, 0);
            forcedPaletteIndex = -1;
            paletteIndex = originalPaletteIndex;
        }
        // Cleared so later drawString and measureText calls cover the whole text again.
        segmentEnd = -1;
        segmentStart = -1;
	}
	
	/**
	 * Measures the segment set by segmentStart and segmentEnd, or the whole text, into
	 * maxLineWidth and textHeight. Widths follow layoutText's advance rule without its glyph
	 * fallback, and each newline adds lineGap plus the glyph height. Example: glyphs of width 5
	 * and 6 with dx 0 and spacing 1 give 13, less one trailing spacing, so 12.
	 */
	public final void measureText(String text) {
        maxLineWidth = 0;
        textHeight = frameHeights[0] & 0xff;
        int currentLineWidth = 0;
        
        int start = 0;
        if (segmentStart >= 0) {
            start = segmentStart;
        }
        
        int end = text.length();
        if (segmentEnd >= 0) {
            end = segmentEnd;
        }
        
        for (int pos = start; pos < end; pos++) {
            char ch = text.charAt(pos);
            int charNumber;
            if (ch <= ' ') {
                if (ch == ' ') {
                    currentLineWidth += (frameWidths[0] & 0xff) + cellData[1];
                    continue;
                }
                if (ch == '\n') {
                    if (currentLineWidth > maxLineWidth) {
                        maxLineWidth = currentLineWidth;
                    }
                    currentLineWidth = 0;
                    textHeight = textHeight + lineGap + (frameHeights[0] & 0xff);
                    continue;
                }
                // A color tag skips its argument, since colors don't change width.
                if (ch == 1) {
                    pos++;
                    continue;
                }
                if (ch == 2) {
                    pos++;
                    charNumber = text.charAt(pos);
                } else {
                    continue;
                }
            } else {
                charNumber = charMap[ch] & 0xff;
            }
            int cellIndex = cellData[charNumber << 2] & 0xff;
            currentLineWidth += (frameWidths[cellIndex] & 0xff) - cellData[(charNumber << 2) + 1] + cellData[1];
        }
        
        if (currentLineWidth > maxLineWidth) {
            maxLineWidth = currentLineWidth;
        }
        
        // The spacing after the last char is taken off once from the widest line.
        if (maxLineWidth > 0) {
            maxLineWidth -= cellData[1];
        }
	}
	
	/**
	 * Draws the segment or the whole text from x, y with glyphs from composite frame 0. Any
	 * alignment bit in 0x2b makes it call measureText, which overwrites maxLineWidth and
	 * textHeight, then shift by the full or half size. Palette changes from forcedPaletteIndex and
	 * color tags last only for this call.
	 */
	public final void drawString(Graphics graphics, String text, int x, int y, int alignment) {
        // cellData[2], the dy of cell 0, is subtracted so that drawCell, which adds each glyph
        // cell's dy, places glyphs relative to that baseline.
        int lineY = y - cellData[2];
        int lineX = x;
        
        if ((alignment & 0x2b) != 0) {
            measureText(text);
            if ((alignment & 8) != 0) {
                lineX -= maxLineWidth;
            } else if ((alignment & 1) != 0) {
                lineX -= maxLineWidth >> 1;
            }
            if ((alignment & 0x20) != 0) {
                lineY -= textHeight;
            } else if ((alignment & 2) != 0) {
                lineY -= textHeight >> 1;
            }
        }
        
        int currentX = lineX;
        int currentY = lineY;
        int originalPaletteIndex = paletteIndex;
        
        if (forcedPaletteIndex != -1) {
            paletteIndex = forcedPaletteIndex;
        }
        
        int start = 0;
        if (segmentStart >= 0) {
            start = segmentStart;
        }
        
        int end = text.length();
        if (segmentEnd >= 0) {
            end = segmentEnd;
        }
        
        for (int pos = start; pos < end; pos++) {
            char ch = text.charAt(pos);
            int charNumber;
            if (ch <= ' ') {
                if (ch == ' ') {
                    currentX += (frameWidths[0] & 0xff) + cellData[1];
                    continue;
                }
                if (ch == '\n') {
                    currentX = lineX;
                    currentY = currentY + lineGap + (frameHeights[0] & 0xff);
                    continue;
                }
                if (ch == 1) {
                    // Color tag: the next char selects a palette, a space restores the original
                    pos++;
                    if (colorTagsEnabled) {
                        // A tag char below paletteCount selects that palette; a space restores the
                        // starting one, and other values leave it unchanged.
                        if (text.charAt(pos) < paletteCount) {
                            paletteIndex = text.charAt(pos);
                        }
                        if (text.charAt(pos) == ' ') {
                            paletteIndex = originalPaletteIndex;
                        }
                    }
                    continue;
                }
                if (ch == 2) {
                    pos++;
                    charNumber = text.charAt(pos);
                } else {
                    continue;
                }
            } else {
                charNumber = charMap[ch] & 0xff;
            }
            int cellIndex = cellData[charNumber << 2] & 0xff;
            // Composite frame 0 holds the font, so the glyph number is a cell index within it, and
            // the advance uses the tile that cell points to.
            drawCell(graphics, 0, charNumber, currentX, currentY, 0);
            currentX += (frameWidths[cellIndex] & 0xff) - cellData[(charNumber << 2) + 1] + cellData[1];
        }
        
        paletteIndex = originalPaletteIndex;
	}
	
	/**
	 * Draws text line by line, each line aligned on its own.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y, int alignment) {
        drawTextBlock(graphics, text, x, y, alignment, 0, text.length());
	}
	
	/**
	 * Splits [startIndex, endIndex) at newlines and draws each line with drawString, limited to
	 * that line by the segment statics. Horizontal alignment uses each line's own width, while
	 * bottom or centre alignment moves the block up by whole lineHeights. lineBreaks holds 100
	 * entries, so at most 98 newlines fit.
	 */
	private void drawTextBlock(Graphics graphics, String text, int x, int y, int alignment, int startIndex, int endIndex) {
        int[] lineBreaks = new int[MAX_LINE_BREAKS];
        int lineCount = splitLines(text, startIndex, endIndex, '\n', lineBreaks);
        int glyphHeight = frameHeights[0] & 0xff;
        int lineHeight = lineGap + glyphHeight;
        
        if ((alignment & 0x20) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((alignment & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        
        for (int i = 0; i < lineCount; i++) {
            // lineBreaks[i] is the index just before the line's first char: startIndex - 1 for the
            // first line, else the newline ending the previous one.
            segmentStart = lineBreaks[i] + 1;
            segmentEnd = lineBreaks[i + 1];
            drawString(graphics, text, x, y + i * lineHeight, alignment);
        }
        
        segmentEnd = -1;
        segmentStart = -1;
	}
	
	/**
	 * Indexes at or above paletteCount are ignored and keep the current palette.
	 */
	public final void setMode(int index) {
        if (index < paletteCount) {
            paletteIndex = index;
        }
	}
	
	/**
	 * Fills result with startIndex - 1, the index of each delimiter, then endIndex, and returns
	 * the number of pieces. Example: "ab\ncd" from 0 to 5 gives [-1, 2, 5] and returns 2.
	 */
	private static int splitLines(String text, int startIndex, int endIndex, char delimiter, int[] result) {
        int count = 0;
        result[0] = startIndex - 1;
        for (int i = startIndex; i < endIndex; i++) {
            if (text.charAt(i) == delimiter) {
                count++;
                result[count] = i;
            }
        }
        count++;
        result[count] = endIndex;
        return count;
	}
	
	private final void clearLineSpacing() {
        lineGap = 0;
	}
	
	/**
	 * lineGap starts at 0, so text lines sit exactly one glyph height apart until it is changed.
	 */
	public Sprite() {
        clearLineSpacing();
	}
	
	/**
	 * Encoding tags compared with the encoding field read in load.
	 */
	static final int ENC_PACKED_RLE = 0x64f0;
	static final int ENC_MIXED_RLE = 0x56f2;
	static final int ENC_DIRECT_PALETTE = 0x27f1;
	static final int ENC_4BPP_INDEXED = 0x1600;
	static final int ENC_2BPP_INDEXED = 0x400;
	/**
	 * layoutText's table is twice MAX_LINES shorts long; MAX_LINE_BREAKS sizes the split buffer in
	 * drawTextBlock.
	 */
	private static final int MAX_LINES = 30;
	private static final int MAX_LINE_BREAKS = 100;
}
