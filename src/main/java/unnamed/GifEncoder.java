/*
 * Encodes an array of ARGB pixels as a single-image GIF89a stream on an OutputStream. encode first
 * tries an exact palette built from the image's own colours. With more than 256 colours it calls
 * buildPalette, which keeps the most frequent 4-bit-per-channel colours and Floyd–Steinberg
 * dithers the image into them through a 32-level RGB lookup cube filled by fillColorCache. encode
 * then writes the header, palette, optional transparency extension and image descriptor, and
 * writeLzw compresses the index bytes into sub-blocks through writeCode and flushBlock. The LZW
 * tables, bit buffer and cube are instance fields that later calls reuse, while the static aborted
 * flag lets checkAbort stop the quantising loops with an exception.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

public final class GifEncoder {
	/**
	 * Shared by every instance. Once set, the next checkAbort call in buildPalette or
	 * fillColorCache throws, and encode passes that exception on to its caller; the constructor
	 * clears the flag.
	 */
	public static volatile boolean aborted = false;
	public static int encodeCount = 0;

	/**
	 * Index of the byte of blockBuffer that is being filled.
	 */
	private int blockLength = 0;
	/**
	 * Bits still free in the current byte: 8 means the byte is untouched, 0 means it is full.
	 */
	private int bitPos = 8;
	private byte[] blockBuffer = null;

	private ByteUtils header;

	private int colorBits = 8;
	private int[] palette;

	/**
	 * bitMasks[n] keeps the low n bits of a value.
	 */
	private int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255 };
	private int codeSize;
	private int clearCode;
	private int endCode;
	private int nextCode;
	/**
	 * The LZW dictionary as a trie: prefixCodes[c] is the first code that extends c by one pixel,
	 * nextLinks chains further extensions of the same prefix, and suffixes holds the pixel each
	 * code appends. Zero means none, which works because assigned codes start above endCode.
	 */
	private int[] prefixCodes = null;
	private int[] nextLinks = null;
	private int[] suffixes = null;

	private int cubeBits;
	private int cubeShift;
	private int cubeSize;
	private int cubeVolume;
	/**
	 * Maps each 5-bit-per-channel RGB cell to a palette index.
	 */
	private byte[] cubeIndex;

	public GifEncoder() {
		aborted = false;
		encodeCount = 0;

		// 4097 slots cover codes 0 to 4096, since code 4096 is assigned just before a 12-bit table
		// is reset.
		this.prefixCodes = new int[4097];
		this.nextLinks = new int[4097];
		this.suffixes = new int[4097];
		this.blockBuffer = new byte[256];
	}

	public final void encode(int[] data, int w, int h, OutputStream out) {
		try {
			this.header = new ByteUtils();

			this.header.gifVersion[0] = '8';
			this.header.gifVersion[1] = '9';
			this.header.gifVersion[2] = 'a';
			this.header.logicalWidth = (short) w;
			this.header.logicalHeight = (short) h;
			this.header.backgroundIndex = 0;

			boolean hasTransparency = false;
			// data is read as row-major pixels, so any value beyond index w*h-1 puts pixels[p] out
			// of range.
			byte[] pixels = new byte[w * h];
			this.palette = new int[256];

			// exact palette while the image has no more than 256 distinct colors
			int[] paletteResult = new int[2];
			int[] usageCounts = new int[256];
			Hashtable<Integer, ColorIndex> colorTable = new Hashtable<>(1023);
			int distinctColors = 0;
			int bits = 1;
			int transparentIndex = -1;
			boolean tooManyColors = false;
			for (int p = 0; p < data.length; p++) {
				int argb = data[p];
				ColorIndex entry = colorTable.get(argb);
				if (entry != null) {
					usageCounts[entry.index]++;
					pixels[p] = (byte) entry.index;
				} else {
					// A 257th distinct colour ends the exact pass. The value 24 only needs to
					// exceed 8 so that buildPalette rewrites both pixels and palette.
					if (distinctColors > 255) {
						paletteResult[0] = 24;
						tooManyColors = true;
						break;
					}
					colorTable.put(argb, new ColorIndex(distinctColors));
					pixels[p] = (byte) distinctColors;
					this.palette[distinctColors] = 0xff000000 | argb;
					// Colours with alpha below 128 all map to the first such colour's index, at every
					// pixel. That entry was stored as opaque, and the control extension marks it
					// transparent.
					if (argb >>> 24 < 128) {
						if (transparentIndex < 0) {
							transparentIndex = distinctColors;
						}
						pixels[p] = (byte) transparentIndex;
						colorTable.put(argb, new ColorIndex(transparentIndex));
					}
					distinctColors++;
				}
			}

			if (!tooManyColors) {
				// Finds the smallest bit count whose palette holds every colour, at least 1: 5
				// colours give 3 bits, or 8 entries.
				while (1 << bits < distinctColors) {
					++bits;
				}
				paletteResult[0] = bits;
				paletteResult[1] = transparentIndex;
			}

			if (paletteResult[0] > 8) {
				paletteResult = this.buildPalette(data, w, h, 8, pixels, this.palette);
			}

			this.colorBits = paletteResult[0];
			transparentIndex = paletteResult[1];
			if (this.colorBits > 8) {
				this.colorBits = 8;
			}

			int paletteColorCount = 1 << this.colorBits;
			// Puts colorBits-1 in the low bits of the packed byte, so 8 bits gives 7, which
			// matches the 1 << 8 = 256 entries writePalette sends.
			this.header.packedFields |= this.colorBits - 1 | this.colorBits - 1;
			if (transparentIndex >= 0) {
				hasTransparency = true;
				// The transparent index also serves as the background index, and the control
				// extension reads it back from here.
				this.header.backgroundIndex = (byte) transparentIndex;
			}

			byte[] headerBytes = new byte[13];
			headerBytes[0] = this.header.signature[0];
			headerBytes[1] = this.header.signature[1];
			headerBytes[2] = this.header.signature[2];
			headerBytes[3] = this.header.gifVersion[0];
			headerBytes[4] = this.header.gifVersion[1];
			headerBytes[5] = this.header.gifVersion[2];
			// Width and height go out as little-endian 16-bit values; byte 12 is a pixel aspect
			// ratio of 0.
			headerBytes[6] = (byte) this.header.logicalWidth;
			headerBytes[7] = (byte) (this.header.logicalWidth >> 8);
			headerBytes[8] = (byte) this.header.logicalHeight;
			headerBytes[9] = (byte) (this.header.logicalHeight >> 8);
			headerBytes[10] = (byte) this.header.packedFields;
			headerBytes[11] = this.header.backgroundIndex;
			headerBytes[12] = 0;
			out.write(headerBytes, 0, 13);
			this.writePalette(out, paletteColorCount);
			if (hasTransparency) {
				// graphic control extension with the transparent color index
				byte[] controlBytes = new byte[8];
				// Graphic control extension: introducer 0x21, label 0xF9, 4 data bytes, flags 1
				// for a transparent index, zero delay, then the index and a block terminator.
				controlBytes[0] = 33;
				controlBytes[1] = -7;
				controlBytes[2] = 4;
				controlBytes[3] = 1;
				controlBytes[4] = 0;
				controlBytes[5] = 0;
				controlBytes[6] = this.header.backgroundIndex;
				controlBytes[7] = 0;
				out.write(controlBytes, 0, 8);
			}

			// image descriptor
			byte[] descriptorBytes = new byte[10];
			// 0x2C starts the image descriptor, with a position of 0,0 and a final packed byte of
			// 0, meaning no local colour table and no interlacing.
			descriptorBytes[0] = 44;
			descriptorBytes[1] = 0;
			descriptorBytes[2] = 0;
			descriptorBytes[3] = 0;
			descriptorBytes[4] = 0;
			descriptorBytes[5] = (byte) w;
			descriptorBytes[6] = (byte) (w >> 8);
			descriptorBytes[7] = (byte) h;
			descriptorBytes[8] = (byte) (h >> 8);
			descriptorBytes[9] = 0;
			out.write(descriptorBytes, 0, 10);
			this.writeLzw(pixels, out);
			// A zero-length sub-block ends the image data, and 59 (0x3B) is the GIF trailer.
			out.write(0);
			out.write(59);
		} catch (Throwable t) {
			// Rethrows the original exception, for example an IOException from out, unwrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns {bits, transparentIndex} in the same form as the exact pass, fills palette and
	 * overwrites pixels with dithered indices. Pixels with alpha below 128 all get the one
	 * transparent index and take no part in error diffusion.
	 */
	private int[] buildPalette(int[] data, int w, int h, int colorBits, byte[] pixels, int[] palette) {
		int requestedColors = 1 << colorBits;
		int[] counts = new int[4096];
		int[] colorKeys = new int[4096];
		int[] result = new int[2];
		int totalColors = 1;
		int transparentColor = -1;
		int transparentIndex = -1;

		// histogram over colors reduced to 4 bits per channel
		for (int p = 0; p < data.length; ++p) {
			checkAbort();
			int argb = data[p];
			if (argb >>> 24 < 128 && transparentColor < 0) {
				transparentColor = data[p];
			}

			// Keeps the top nibble of each channel, with red in bits 0–3, green in bits 4–7 and
			// blue in bits 8–11; 0xFF12AB34 gives key 0x3A1.
			int red = (argb & 15728640) >>> 20;
			int green = (argb & '\uf000') >>> 8;
			int blue = (argb & 240) << 4;
			++counts[red | green | blue];
		}

		int distinctColors = 0;
		for (int key = 0; key < 4096; ++key) {
			if (counts[key] != 0) {
				counts[distinctColors] = counts[key];
				colorKeys[distinctColors++] = key;
			}
		}

		// shell sort, most frequent colors first
		for (int gap = distinctColors / 2; gap > 0; gap /= 2) {
			for (int i = gap; i < distinctColors; ++i) {
				checkAbort();
				int count = counts[i];
				int key = colorKeys[i];
				int j;

				// The sort runs in descending order of count, so the first requestedColors keys
				// are the commonest.
				for (j = i; j >= gap && count >= counts[j - gap]; j -= gap) {
					counts[j] = counts[j - gap];
					colorKeys[j] = colorKeys[j - gap];
				}

				counts[j] = count;
				colorKeys[j] = key;
			}
		}

		int[] paletteOrder = new int[requestedColors];
		// Rebuilds each colour from its key with zero low nibbles, so key 0x3A1 gives 0xFF10A030.
		// If there are fewer keys than slots, the rest read key 0 and become black.
		for (int i = 0; i < requestedColors; ++i) {
			checkAbort();
			int blue = (colorKeys[i] & 3840) >>> 4;
			int green = colorKeys[i] & 240;
			palette[i] = (255) << 24 | (colorKeys[i] & 15) << 4 << 16 | green << 8 | blue;
			paletteOrder[i] = i;
		}

		// Reserves one palette slot for transparency and counts it toward the bit size.
		if (transparentColor >= 0) {
			--requestedColors;
			++distinctColors;
		}

		while (1 << totalColors < distinctColors) {
			++totalColors;
		}

		if (transparentColor >= 0) {
			// With 10 opaque keys plus transparency, distinctColors is 11, totalColors is 4, and
			// the transparent slot is 15; above 8 bits it is slot 255.
			transparentIndex = totalColors <= colorBits ? (1 << totalColors) - 1 : requestedColors;
			palette[transparentIndex] = transparentColor;
		}

		if (transparentColor >= 0) {
			--distinctColors;
		}

		// Only these first entries go into the cube, and the transparent slot always lies at or
		// beyond this count, so no opaque pixel can map to it.
		int paletteColorCount = distinctColors < requestedColors ? distinctColors : requestedColors;

		// error diffusion rows, seeded with small random noise
		int pixelIndex = 0;
		// Slot x+1 holds column x; the spare slot at each end lets the below-left and right
		// spreads skip bounds checks.
		int[] errRed = new int[w + 2];
		int[] errGreen = new int[w + 2];
		int[] errBlue = new int[w + 2];
		int[] nextErrRed = new int[w + 2];
		int[] nextErrGreen = new int[w + 2];
		int[] nextErrBlue = new int[w + 2];

		Random ran = new Random();
		for (int i=0; i<w+2; i++) {
			// The first row starts with random errors of -1, 0 or 1 per channel.
			errRed[i] = ran.nextInt(3) - 1;
			errGreen[i] = ran.nextInt(3) - 1;
			errBlue[i] = ran.nextInt(3) - 1;
		}

		// 32 levels per channel, so a cell spans 8 values and the cube has 32768 cells.
		this.cubeBits = 5;
		this.cubeShift = 8 - this.cubeBits;
		this.cubeSize = 1 << this.cubeBits;
		this.cubeVolume = this.cubeSize * this.cubeSize * this.cubeSize;
		this.cubeIndex = new byte[this.cubeVolume];
		this.fillColorCache(paletteColorCount, palette);

		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				checkAbort();
				if (data[pixelIndex] >>> 24 < 128) {
					pixels[pixelIndex] = (byte) transparentIndex;
				} else {
					int r = (data[pixelIndex] >>> 16 & 255) + errRed[x + 1];
					if (r > 255) {
						r = 255;
					} else if (r < 0) {
						r = 0;
					}

					int g = (data[pixelIndex] >>> 8 & 255) + errGreen[x + 1];
					if (g > 255) {
						g = 255;
					} else if (g < 0) {
						g = 0;
					}

					int b = (data[pixelIndex] & 255) + errBlue[x + 1];
					if (b > 255) {
						b = 255;
					} else if (b < 0) {
						b = 0;
					}

					// Drops 3 bits per channel and packs r, g and b as 5-bit fields: (200,100,50)
					// gives 25*1024 + 12*32 + 6 = 25990.
					int colorIndex = this.cubeIndex[(r >> this.cubeShift << (this.cubeBits << 1)) | g >> this.cubeShift << this.cubeBits | b >> this.cubeShift] & 255;
					pixels[pixelIndex] = (byte) colorIndex;
					int diffRed = r - (palette[colorIndex] >> 16 & 255);
					// Errors are clamped to ±8 per channel, which limits how far they can spread.
					if (diffRed > 8) {
						diffRed = 8;
					} else if (diffRed < -8) {
						diffRed = -8;
					}

					int diffGreen = g - (palette[colorIndex] >> 8 & 255);
					if (diffGreen > 8) {
						diffGreen = 8;
					} else if (diffGreen < -8) {
						diffGreen = -8;
					}

					int diffBlue = b - (palette[colorIndex] & 255);
					if (diffBlue > 8) {
						diffBlue = 8;
					} else if (diffBlue < -8) {
						diffBlue = -8;
					}

					// Weights are 7/16 right, 3/16 below-left, 5/16 below and 1/16 below-right,
					// with an arithmetic shift: an error of 8 spreads 3, 1, 2 and 0, while an
					// error of -8 spreads -4, -2, -3 and -1.
					errRed[x + 2] += diffRed * 7 >> 4;
					nextErrRed[x] += diffRed * 3 >> 4;
					nextErrRed[x + 1] += diffRed * 5 >> 4;
					nextErrRed[x + 2] += diffRed * 1 >> 4;
					errGreen[x + 2] += diffGreen * 7 >> 4;
					nextErrGreen[x] += diffGreen * 3 >> 4;
					nextErrGreen[x + 1] += diffGreen * 5 >> 4;
					nextErrGreen[x + 2] += diffGreen * 1 >> 4;
					errBlue[x + 2] += diffBlue * 7 >> 4;
					nextErrBlue[x] += diffBlue * 3 >> 4;
					nextErrBlue[x + 1] += diffBlue * 5 >> 4;
					nextErrBlue[x + 2] += diffBlue * 1 >> 4;
				}

				++pixelIndex;
			}

			// The row that gathered errors for the next line becomes the current row, and the old
			// current row is reused.
			int[] swap = errRed;
			errRed = nextErrRed;
			nextErrRed = swap;
			swap = errGreen;
			errGreen = nextErrGreen;
			nextErrGreen = swap;
			swap = errBlue;
			errBlue = nextErrBlue;
			nextErrBlue = swap;

			// Zeroes the new next row for red, then copies those zeros into green and blue.
			for (int i = nextErrRed.length; --i >= 0; nextErrRed[i] = 0) {
				;
			}

			System.arraycopy(nextErrRed, 0, nextErrGreen, 0, w + 2);
			System.arraycopy(nextErrRed, 0, nextErrBlue, 0, w + 2);
		}

		result[0] = totalColors;
		result[1] = transparentIndex;
		return result;
	}

	private void writeLzw(byte[] pixels, OutputStream out) throws IOException {
		int index = 0;
		int pixelCount = pixels.length;
		// A 1-bit palette still starts LZW at code size 2; the palette size written in the header
		// stays 1 bit.
		this.colorBits = this.colorBits == 1 ? 2 : this.colorBits;
		out.write(this.colorBits);
		this.initLzw(this.colorBits);
		// The first code starts an empty byte, also after an image this encoder wrote before.
		this.bitPos = 8;
		this.writeCode(this.clearCode, out);
		// Needs at least one pixel, so an empty image throws here.
		int prefix = pixels[index++] & 255;

		while (index < pixelCount) {
			int pixel = pixels[index++] & 255;
			int savedPrefix;
			// Walks the first-child link, then the sibling chain, looking for prefix+pixel; on a
			// hit the string grows without output.
			if ((savedPrefix = this.prefixCodes[prefix]) > 0) {
				if (this.suffixes[savedPrefix] == pixel) {
					prefix = savedPrefix;
				} else {
					boolean found = false;

					while (this.nextLinks[savedPrefix] > 0) {
						savedPrefix = this.nextLinks[savedPrefix];
						if (this.suffixes[savedPrefix] == pixel) {
							found = true;
							break;
						}
					}

					if (found) {
						prefix = savedPrefix;
					} else {
						// On a miss the new code is linked as the last sibling, the current prefix
						// is emitted, and the pixel starts a new string.
						this.nextLinks[savedPrefix] = this.nextCode;
						this.suffixes[this.nextCode] = pixel;
						this.writeCode(prefix, out);
						prefix = pixel;
						++this.nextCode;
						// Widens codes once nextCode passes 1 << codeSize. At 12 bits it emits a
						// clear code and resets the tables instead, so codes never exceed 4096.
						if (this.nextCode > 1 << this.codeSize) {
							if (this.codeSize == 12) {
								this.writeCode(this.clearCode, out);
								this.initLzw(this.colorBits);
							} else {
								++this.codeSize;
							}
						}
					}
				}
			} else {
				this.prefixCodes[prefix] = this.nextCode;
				this.suffixes[this.nextCode] = pixel;
				this.writeCode(prefix, out);
				prefix = pixel;
				++this.nextCode;
				if (this.nextCode > 1 << this.codeSize) {
					if (this.codeSize == 12) {
						this.writeCode(this.clearCode, out);
						this.initLzw(this.colorBits);
					} else {
						++this.codeSize;
					}
				}
			}
		}

		// Emits the pending string, then the end code, before the last partial block goes out.
		this.writeCode(prefix, out);
		this.writeCode(this.endCode, out);
		// The +1 includes the byte that is still being filled; blockLength stays below 255, so the
		// length fits in a byte.
		this.flushBlock(out, this.blockLength + 1);
	}

	private void writePalette(OutputStream out, int paletteSize) throws IOException {
		int offset = 0;
		byte[] paletteBytes = new byte[paletteSize * 3];

		// Writes only the RGB bytes and drops alpha.
		for (int i = 0; i < paletteSize; ++i) {
			paletteBytes[offset++] = (byte) (this.palette[i] >> 16);
			paletteBytes[offset++] = (byte) (this.palette[i] >> 8);
			paletteBytes[offset++] = (byte) this.palette[i];
		}

		out.write(paletteBytes, 0, paletteSize * 3);
	}

	private void initLzw(int colorBits) {
		for (int i = 0; i < 4097; ++i) {
			this.prefixCodes[i] = 0;
			this.nextLinks[i] = 0;
		}

		// For 8 bits: the clear code is 256, the end code 257, the first new code 258, and codes
		// are 9 bits wide.
		this.clearCode = 1 << colorBits;
		this.endCode = this.clearCode + 1;
		this.codeSize = colorBits + 1;
		this.nextCode = this.endCode + 1;
	}

	private void writeCode(int code, OutputStream out) throws IOException {
		int bits = this.codeSize;
		// Packs codes LSB-first. The low bitPos bits go above the bits already in the byte, then
		// whole bytes follow; a 9-bit code into an empty byte fills it and leaves 1 bit in the
		// next byte, so bitPos becomes 7.
		this.blockBuffer[this.blockLength] |= (code & this.bitMasks[this.bitPos]) << 8 - this.bitPos;
		int remainingCode = code >> this.bitPos;

		int remainingBits;
		for (remainingBits = bits - this.bitPos; remainingBits > 0; remainingBits -= 8) {
			// A full 255-byte sub-block is sent as soon as the next byte would go past it.
			if (++this.blockLength >= 255) {
				this.flushBlock(out, 255);
			}

			this.blockBuffer[this.blockLength] |= remainingCode & this.bitMasks[8];
			remainingCode >>= 8;
		}

		// remainingBits ends at 0 or below, so its negation is the number of bits still free in
		// the last byte.
		this.bitPos = -remainingBits;
	}

	private void flushBlock(OutputStream out, int length) throws IOException {
		out.write(length);
		out.write(this.blockBuffer, 0, length);
		this.blockLength = 0;

		// Cleared because writeCode ORs new bits into the buffer.
		for (int i = 0; i < 255; ++i) {
			this.blockBuffer[i] = 0;
		}

	}

	// maps every cell of the reduced RGB cube to the nearest palette entry
	private void fillColorCache(int colorCount, int[] palette) {
		// For 3 shift bits: cells are 8 wide, cellArea is 64, and step is 128.
		int cellSize = 1 << this.cubeShift;
		int cellArea = 1 << this.cubeShift + this.cubeShift;
		int step = cellArea + cellArea;
		int cell = 0;
		int[] distances = new int[this.cubeVolume];

		for (cell = this.cubeVolume; --cell >= 0; distances[cell] = Integer.MAX_VALUE) {
			;
		}

		for (int colorIndex = 0; colorIndex < colorCount; ++colorIndex) {
			int red = palette[colorIndex] >> 16 & 255;
			int green = palette[colorIndex] >> 8 & 255;
			int blue = palette[colorIndex] & 255;
			// Starts from the squared distance between the first cell's centre (4,4,4) and the
			// colour. Moving one cell along blue adds 128 - 16*blue, so black goes from 48 to 176.
			int diffRed = (cellSize >> 1) - red;
			int diffGreen = (cellSize >> 1) - green;
			int diffBlue = (cellSize >> 1) - blue;
			int distRed = diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue;
			int incRed = step - (red << this.cubeShift + 1);
			int incGreen = step - (green << this.cubeShift + 1);
			int incBlue = step - (blue << this.cubeShift + 1);
			int position = 0;

			for (int i = 0; i < this.cubeSize; ++i) {
				int distGreen = distRed;

				for (int j = 0; j < this.cubeSize; ++j) {
					int distBlue = distGreen;

					for (int k = 0; k < this.cubeSize; ++k) {
						checkAbort();
						// Strict comparison keeps the earlier palette entry on a tie.
						if (distBlue < distances[position]) {
							distances[position] = distBlue;
							this.cubeIndex[position] = (byte) colorIndex;
						}

						distBlue += incBlue;
						incBlue += step;
						++position;
					}

					distGreen += incGreen;
					incGreen += step;
				}

				distRed += incRed;
				incRed += step;
			}
		}

	}

	private static void checkAbort() {
		try {
			if (aborted) {
				// Aborts with an exception whose message comes from this string.
				throw new Exception("强制中断Gif编码");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets checked exceptions leave methods that do not declare them.
		throw (T) thrown;
	}

}
