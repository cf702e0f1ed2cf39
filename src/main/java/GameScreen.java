/*
 * Builds PNG files in memory from raw image resources and keeps the decoded MIDP images in a cache
 * split into groups. encodePng takes imageWidth, imageHeight, paletteIndex and the pixel bytes at
 * a given offset in imageData. It writes an indexed or RGBA PNG back to the start of the same
 * buffer and leaves its length in pngSize. flipImage and transposeImage rebuild the pixels in
 * imageData from the pixelData copy and set transposed, which encodePng reads to choose which
 * dimension it writes as the width. All encoder state is static, so only one image can be built at
 * a time. loadImageGroup reads the palettes once and then fills a group's image slots, which
 * unloadImageGroup clears again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so the image cache and the encoder buffers are shared by all
 * instances of the screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    //  PNG encoder state
    /**
     * CRC-32 lookup table, built on first use
     */
    private static int[] crcTable;
    /**
     * Running CRC of the chunk being written
     */
    private static int crc;
    /**
     * Write position inside imageData while encoding
     */
    private static int pngLength;
    /**
     * Length of the last encoded PNG
     */
    private static int pngSize;
    /**
     * True when the current image is written as RGBA instead of indexed colour
     */
    private static boolean hasAlpha;
    /**
     * Chunk type tags passed to writeChunk, which writes the first four bytes of each and adds
     * them to the checksum.
     */
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    /**
     * RGB565 palettes, read from resource "p"
     */
    private static short[][] palettes;
    /**
     * Set only after every palette has been read; it stays false if reading failed, so the next
     * loadImageGroup call tries again.
     */
    private static boolean palettesLoaded = false;
    /**
     * Payload of the chunk being written
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Source pixel data and PNG output buffer
     */
    private static byte[] imageData = new byte[17431];
    /**
     * Palette of the current image; 255 means RGBA
     */
    private static int paletteIndex;
    /**
     * True when width and height of the current image are swapped
     */
    private static boolean transposed;
    /**
     * These keep the source pixels' own order, since transposeImage does not swap them; only the
     * transposed flag makes encodePng swap width and height.
     */
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Copy of the pixel data used by the flip and transpose transforms
     */
    private static byte[] pixelData = new byte[17431];
    /**
     * pixelData index i corresponds to imageData[dataStart + i], and its first four bytes hold the
     * stored width and height as two-byte pairs, which transposeImage swaps.
     */
    private static int dataStart;
    /**
     * Indexed the same way as imageKeys; a group owns the slots from resourceOffsets[group + 35]
     * up to the next group's start.
     */
    private static Image[] images = new Image[465];
    /**
     * Searched by findImageIndex, where the value 15 ends a group's key list.
     */
    private static int[] imageKeys = new int[465];
    /**
     * Offset of the pixel data relative to dataStart
     */
    private static int pixelOffset;
    private static int value1 = 0;
    private static int value2 = 0;
    private static byte[] byteTable1;
    private static Player player;
    private static int volume = 100;
    private static Object[] objects;
    private static boolean flag1 = false;
    /**
     * MIDP font constants: face 64 is proportional and style 1 is bold, with sizes 8, 0 and 16
     * meaning small, medium and large; smallPlainFont uses the system face and plain style.
     */
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int value3;
    private static int value4 = -1;
    private static int value5 = -1;
    private static Graphics graphics1 = null;
    private static int value6;
    private static int value7;
    private static int value8;
    private static int value9;
    private static int value10;
    private static int value11;
    private static int value12;
    private static int value13;
    private static boolean flag2;
    private static int value14;
    private static boolean flag3;
    private static int value15;
    private static int value16;
    private static int value17;
    private static int value18;
    private static int value19;
    private static int[] intTable1 = new int[4];
    private static byte[] byteTable2;
    private static byte[] byteTable3;
    /**
     * Index table into the resources; image groups start at entry 35
     */
    private static short[] resourceOffsets;
    private static int[] intTable2;
    private static boolean flag4;
    private static byte byteValue1;
    private static boolean flag5;
    private static int value20;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[281];
    private static int[] intTable3 = new int[20];
    private static boolean[] flagTable1 = new boolean[111];
    private static boolean[] flagTable2 = new boolean[20];
    private static int value21 = 0;
    private static boolean flag6;
    private static Graphics graphics2;
    private static boolean flag7 = false;
    private static boolean flag8;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean flag9;
    private static boolean flag10;
    private static boolean flag11;
    public static boolean flag12;
    private static boolean flag13;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int value22;
    private static Object lock = new Object();
    private static boolean flag14;
    private static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static boolean flag18;
    private static boolean flag19;
    private static int value23;
    private static String text1;
    private static int[] intTable4 = new int[9];
    private static int[] intTable5 = new int[9];
    private static int[] intTable6 = new int[30];
    private static int value24;
    private static int value25;
    private static int value26;
    private static int value27;
    private static int value28;
    private static int value29;
    private static int value30;
    private static int value31;
    private static int value32;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static int value37;
    private static int value38;
    private static int value39;
    private static int[] intTable7 = new int[250];
    private static String[] textTable1 = new String[250];
    private static String[] textTable2 = new String[250];
    private static boolean flag20;
    private static int value40;
    private static int value41;
    private static int value42;
    private static int value43;
    private static int value44;
    private static int value45;
    private static int value46;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static String text2;
    private static int[] intTable8;
    private static int[] intTable9;
    private static Random random;
    private static int value53;
    private static int value54;
    private static short[] shortTable1;
    private static short[] shortTable2;
    private static int value55;
    private static int[] intTable10;
    private static int[] intTable11;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static int value61;
    private static int value62;
    private static int value63;
    private static int value64;
    private static int value65;
    private static short[] shortTable3;
    private static int value66;
    private static int value67;
    private static int[] intTable12;
    private static int[] intTable13;
    private static int[] intTable14;
    private static int value68;
    private static int value69;
    private static int value70;
    private static int value71;
    private static int value72;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static int value79;
    private static int value80;
    private static int value81;
    private static int value82;
    private static boolean flag21;
    private static int value83;
    private static int value84;
    private static int value85;
    private static int value86;
    private static int value87;
    private static int value88;
    private static int value89;
    private static int value90;
    private static int value91;
    private static int[] intTable15;
    private static int[] intTable16;
    private static int value92;
    private static int value93;
    private static int value94;
    private static int[] intTable17;
    private static int value95;
    private static int value96;
    private static int value97;
    private static boolean flag22;
    private static int value98;
    private static int[] intTable18;
    private static int value99;
    private static boolean flag23;
    private static boolean flag24;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int value103;
    private static int value104;
    private static int value105;
    private static int value106;
    private static int value107;
    private static int value108;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int value114;
    private static int value115;
    private static short[] shortTable4;
    private static int value116;
    private static int value117;
    private static int value118;
    private static int value119;
    private static int value120;
    private static int value121;
    private static boolean flag25;
    private static int value122;
    private static int value123;
    private static int value124;
    private static int value125;
    private static int value126;
    private static int value127;
    private static short[] shortTable5;
    private static int value128;
    private static boolean flag26;
    private static int value129;
    private static boolean flag27;
    private static int value130;
    private static int value131;
    private static int[] intTable19;
    private static int value132;
    private static int value133;
    private static int value134;
    private static boolean[] flagTable3;
    private static int[] intTable20;
    private static int value135;
    private static int value136;
    private static int value137;
    private static int value138;
    private static int value139;
    private static boolean flag28;
    private static int value140;
    private static int value141;
    private static int value142;
    private static int value143;
    private static int value144;
    private static boolean flag29;
    private static boolean flag30;
    private static int value145;
    private static int value146;
    private static int value147;
    private static int value148;
    private static int value149;
    private static boolean flag31;
    private static boolean flag32;
    private static int value150;
    private static int value151;
    private static int value152;
    private static int value153;
    private static int value154;
    private static int value155;
    private static int value156;
    private static int value157;
    private static int value158;
    private static int value159;
    private static boolean flag33;
    private static int value160;
    private static boolean flag34;
    private static byte byteValue2;
    private static boolean flag35;
    private static int value161;
    private static boolean flag36;
    private static boolean flag37;
    private static boolean flag38;
    private static boolean flag39;
    private static int value162;
    private static int value163;
    private static int[] intTable21;
    private static int value164;
    private static int value165;
    private static boolean flag40;
    private static int[] intTable22;
    private static boolean flag41;
    private static int value166;
    private static int value167;
    private static int value168;
    private static int value169;
    private static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static int value175;
    private static int value176;
    private static int value177;
    private static int value178;
    private static int value179;
    private static boolean flag42;
    private static int value180;
    private static int value181;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    private static short shortValue1;
    private static int value186;
    private static int value187;
    private static int value188;
    private static int[] intTable23;
    private static boolean flag43;
    private static boolean flag44;
    private static int value189;
    private static int value190;
    private static int value191;
    private static int value192;
    private static int value193;
    private static int value194;
    private static boolean flag45;
    private static boolean flag46;
    private static boolean flag47;
    private static boolean flag48;
    private static boolean flag49;
    private static boolean flag50;
    private static boolean flag51;
    private static int value195;
    private static boolean flag52;
    private static boolean flag53;
    private static int value196;
    private static boolean flag54;
    private static int value197;
    private static int value198;

    /**
     * Adds the first length bytes of data to the running CRC-32.
     */
    private static void updateCrc(byte[] data, int length) {
        // The table is built on the first call only; each entry is the reflected CRC-32 remainder
        // of one byte value after eight shift steps.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Reflected polynomial, because bits are processed lowest first.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // One table lookup per byte; the caller sets crc to -1 before the first byte and
            // complements it after the last, as writeChunk does.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Stores value big-endian into chunkData at offset.
     */
    private static void putInt(int offset, int value) {
        // Most significant byte first, as PNG needs for lengths and dimensions; the arithmetic
        // shift on the top byte is harmless because the cast keeps only eight bits.
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    /**
     * Writes at pngLength and moves it forward with no bounds check, so the whole PNG must fit in
     * the 17431-byte imageData or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            imageData[pngLength++] = data[n];
        }
    }

    /**
     * Same big-endian order as putInt, but appended to the output at pngLength instead of written
     * into chunkData.
     */
    private static void appendInt(int value) {
        imageData[pngLength++] = (byte) (value >> 24);
        imageData[pngLength++] = (byte) (value >>> 16);
        imageData[pngLength++] = (byte) (value >>> 8);
        imageData[pngLength++] = (byte) value;
    }

    /**
     * Writes a PNG chunk of the given type with length bytes of chunkData as payload.
     */
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and payload but not the length field; starting at -1 and
        // complementing at the end gives the standard PNG chunk CRC.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        // The payload comes from chunkData, so length can be at most 4096.
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    /**
     * Encodes the raw pixels at offset in imageData as a PNG written to the start of
     * imageData, using stored (uncompressed) deflate blocks. Returns the offset after
     * the consumed pixel data.
     */
    private static int encodePng(int offset) {
        // Output restarts at byte 0 of imageData, the array the pixels are read from, so the read
        // offset must stay ahead of the growing write position.
        pngLength = 0;
        // Every PNG begins with its fixed eight-byte signature, written before the first chunk.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // When transposed is set, the stored height becomes the written width; for example, a 10
        // by 4 image after transposeImage is written 4 wide and 10 high.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // Bit depth 8; colour type 6 is RGBA and 3 is indexed; the compression, filter and
        // interlace bytes are all 0.
        chunkData[8] = 8;
        // The assignment also stores hasAlpha for later flipImage and transposeImage calls;
        // paletteIndex 255 selects RGBA.
        if (hasAlpha = palette == 255) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short color;
                // Each 5- or 6-bit channel is widened by repeating its high bits, so full
                // intensity stays full: red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255.
                int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[palette].length * 3 + 3);
            // The one-byte tRNS payload is chunkData[0], still the top byte of the width, which is
            // 0 for any width below 2^24, so palette entry 0 becomes fully transparent.
            writeChunk(trnsType, 1);
        }
        // Kept relative to dataStart so flipImage and transposeImage can find the same pixels in
        // pixelData.
        pixelOffset = offset - dataStart;
        // zlib header
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 starts at a = 1 and b = 0 and runs over every uncompressed byte, the filter
        // bytes included.
        int adlerA = 1;
        int adlerB = 0;
        // Units to emit are one filter byte plus one pixel per row; a 16 by 8 image gives 17 × 8 =
        // 136.
        int remaining = (width + 1) * height;
        int column = 0;
        // The do-while always writes at least one block, so an image with zero rows still ends
        // with an empty final block.
        do {
            int blockSize = remaining;
            // The caps keep header plus payload within chunkData's 4096 bytes: 5 + 4087 = 4092 for
            // indexed pixels, and 5 + 1015 × 4 = 4065 for RGBA, where one unit can take four
            // bytes.
            if (palette == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (palette == 255) {
                // Payload starts at chunkData[5], after the stored-block header; outPos counts
                // bytes while n counts units.
                int outPos = 0;
                int n = 0;
                while (n < blockSize) {
                    int value = 0;
                    // the first byte of every row is the filter type 0
                    if (column % (width + 1) != 0) {
                        int first = imageData[offset];
                        offset++;
                        int second = imageData[offset];
                        offset++;
                        int third = imageData[offset];
                        offset++;
                        int alpha = imageData[offset];
                        offset++;
                        // Java bytes are signed, so 256 is added to get 0..255 before each value
                        // enters the checksum.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (third < 0) {
                            third += 256;
                        }
                        if (second < 0) {
                            second += 256;
                        }
                        if (first < 0) {
                            first += 256;
                        }
                        // The first three source bytes come out in reverse order, and the fourth
                        // follows them as the last byte of the pixel.
                        chunkData[outPos + 5] = (byte) third;
                        int sumA = adlerA + third;
                        int sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) second;
                        sumA = adlerA + second;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) first;
                        sumA = adlerA + first;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        value = alpha;
                    }
                    column++;
                    chunkData[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                    n++;
                    outPos++;
                }
                // LEN must be the byte count, not the unit count; a filter byte plus three pixels
                // is 4 units but 13 bytes.
                blockSize = outPos;
            } else {
                // One byte per unit: a palette index, or 0 for each row's filter byte.
                for (int n = 0; n < blockSize; n++) {
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = imageData[offset];
                        offset++;
                    }
                    column++;
                    chunkData[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                }
            }
            // stored deflate block header: final flag, LEN and NLEN
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, unlike the PNG fields, and NLEN is its ones' complement; 4087
            // gives LEN bytes F7 0F and NLEN bytes 08 F0.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            // Subtraction binds tighter than >>>, so this shifts the complement itself.
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatType, blockSize + 5);
        } while (remaining > 0);
        // Adler-32 checksum of the zlib stream
        putInt(0, (adlerB << 16) + adlerA);
        // Adding adlerA cannot carry into the upper half, because it is always below 65521.
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngSize is the byte count to pass to Image.createImage, counted from index 0.
        pngSize = pngLength;
        // The offset now points just past the last pixel byte, which is offset + 4 × width ×
        // height for RGBA input.
        return offset;
    }

    /**
     * The middle argument is ignored; decoding always starts at index 0, where encodePng writes
     * its PNG.
     */
    private static Image createImage(byte[] data, int unused, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Copies pixelData back into imageData, mirrored horizontally and/or vertically.
     */
    private static void flipImage(boolean mirrorX, boolean mirrorY) {
        // Cleared so the next encodePng writes the stored width and height unswapped.
        transposed = false;
        int step = 1;
        int rowStep = 0;
        // Only the pixels from pixelOffset on are rewritten; hasAlpha, imageWidth, imageHeight and
        // pixelOffset must already describe this image.
        int target = dataStart + pixelOffset;
        int source = pixelOffset;
        // Mirroring X walks each target row backwards from its last pixel, so one row leaves the
        // target one width back and a rowStep of two widths reaches the end of the next row; width
        // 4 writes 3, 2, 1, 0, then -1 + 8 = 7.
        if (mirrorX) {
            step = -1;
            target += hasAlpha ? imageWidth - 1 << 2 : imageWidth - 1;
            if (!mirrorY) {
                rowStep = imageWidth << 1;
            }
        }
        // Mirroring Y starts at the last row and walks forwards, and minus two widths returns to
        // the start of the row above; with both flags, step -1 from the very last pixel and
        // rowStep 0 reverse the whole image.
        if (mirrorY) {
            target += hasAlpha ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1);
            if (!mirrorX) {
                rowStep = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                // Reading from the separate pixelData copy lets pixels land in any order without
                // overwriting ones not yet read.
                imageData[target] = pixelData[source];
                if (hasAlpha) {
                    imageData[target + 1] = pixelData[source + 1];
                    imageData[target + 2] = pixelData[source + 2];
                    imageData[target + 3] = pixelData[source + 3];
                    // An RGBA pixel is four bytes, so every step is scaled by 4 while the four
                    // bytes keep their order.
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowStep << 2 : rowStep;
        }
    }

    /**
     * Copies pixelData back into imageData with rows and columns swapped,
     * optionally mirrored.
     */
    private static void transposeImage(boolean mirrorX, boolean mirrorY) {
        // Makes encodePng write imageHeight as the width and imageWidth as the height.
        transposed = true;
        // swap the stored width and height
        imageData[dataStart] = pixelData[2];
        imageData[dataStart + 1] = pixelData[3];
        imageData[dataStart + 2] = pixelData[0];
        imageData[dataStart + 3] = pixelData[1];
        // Source pixel (r, c) goes to output row c, column r, in rows imageHeight long: step moves
        // down one output row per source column, and rowStep undoes the w × h advance and moves
        // one column right; with w = 3 and h = 2 the targets are 0, 2, 4, then 6 - 6 + 1 = 1, 3,
        // 5.
        int step = imageHeight;
        int rowStep = -imageWidth * imageHeight + 1;
        int target = dataStart + pixelOffset;
        int source = pixelOffset;
        // With both flags, the walk starts at the last pixel and runs backwards, sending (r, c) to
        // w·h − 1 − c·h − r; with w = 3 and h = 2 the targets are 5, 3, 1, then 4, 2, 0.
        if (mirrorX && mirrorY) {
            step = -imageHeight;
            rowStep = imageHeight * imageWidth - 1;
            target += hasAlpha ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1;
        } else if (mirrorX) {
            rowStep = -imageHeight * imageWidth - 1;
            target += hasAlpha ? imageHeight - 1 << 2 : imageHeight - 1;
        } else if (mirrorY) {
            rowStep = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += hasAlpha ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1);
        }
        // The loops follow the source shape, imageHeight rows of imageWidth pixels, whatever the
        // output shape.
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageData[target] = pixelData[source];
                if (hasAlpha) {
                    imageData[target + 1] = pixelData[source + 1];
                    imageData[target + 2] = pixelData[source + 2];
                    imageData[target + 3] = pixelData[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowStep << 2 : rowStep;
        }
    }

    /**
     * Returns the image index of the group, or the index after the entry with
     * the given key; the key list ends at the value 15.
     */
    private static int findImageIndex(int group, int key) {
        // The base index comes from entry group + 43 of resourceOffsets, whereas loading and
        // unloading use group + 35.
        int index = resourceOffsets[group + 43];
        // Key 0 skips the search and returns the base index.
        if (key != 0) {
            int current;
            // The index moves forward before the compare, so a match returns the slot after it;
            // with keys 5, 7, 15 from the base, key 7 returns base + 2, and a missing key 9 also
            // stops at the 15 and returns base + 2.
            while ((current = imageKeys[index]) != 15) {
                index++;
                if (current == key) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Uses the group's base image, which must already be loaded or a NullPointerException is
     * thrown.
     */
    private static int getImageHeight(int group) {
        int index = findImageIndex(group, 0);
        return images[index].getHeight();
    }

    /**
     * Same lookup and precondition as getImageHeight.
     */
    private static int getImageWidth(int group) {
        int index = findImageIndex(group, 0);
        return images[index].getWidth();
    }

    /**
     * Loads the palettes once and then all images of the group, unless they are loaded.
     */
    private static void loadImageGroup(int group) {
        // The range ends at the next group's start, entry group + 36.
        int index = resourceOffsets[group + 35];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // Counts and sizes are single bytes read as unsigned, giving 0..255.
                if ((count = resourceStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int palette = 0; palette < count; palette++) {
                    int size;
                    if ((size = resourceStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[palette] = new short[size];
                    // Entry 0 is not stored in the resource and stays 0; encodePng skips it too.
                    for (int entry = 1; entry < size; entry++) {
                        palettes[palette][entry] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // Only the group's first slot is checked, so the group counts as loaded once that image
        // exists.
        if (images[index] != null) {
            return;
        }
        try {
            // The resource name is "g" followed by the group number in decimal, for example g12.
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // The index moves by whatever nextImage returns, not by one.
            for (; index < resourceOffsets[35 + (group + 1)]; index = nextImage(index)) {
                loadImage(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears every slot from the group's start up to the next group's start, so the next
     * loadImageGroup finds images[start] null and reads the group again; the Image objects can
     * then be collected once nothing else refers to them.
     */
    private static void unloadImageGroup(int group) {
        for (int index = resourceOffsets[group + 35]; index < resourceOffsets[35 + (group + 1)]; index++) {
            images[index] = null;
        }
    }
}
