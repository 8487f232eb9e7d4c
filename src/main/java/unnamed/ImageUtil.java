/*
 * Image helpers: a GIF header check on raw bytes, and a copy of an Image with one alpha value
 * applied to every pixel.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image Util
 */
public final class ImageUtil
{

	public static boolean isGif(byte[] data)
	{
		// True only for data that starts with GIF87a or GIF89a.
		if (data == null || data.length < 6)
			return false;
		return data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
				&& data[3] == '8' && (data[4] == '7' || data[4] == '9')
				&& data[5] == 'a';
	}

	public static Image withAlpha(int alpha, Image image)
	{
		Image result = image;
		try
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int iBuff = width * height;
			int[] bufferedPixels = new int[iBuff];
			try
			{
				image.getRGB(bufferedPixels, 0, width, 0, 0, width, height);
			}
			catch (Exception e)
			{
			}

			// Keeps each pixel's RGB and replaces the top byte: alpha 0x80 on 0xFF336699 gives
			// 0x80336699.
			for (int c = 0; c < iBuff; ++c)
			{
				// 替换每个像素的alpha通道
				bufferedPixels[c] = (alpha & 0xFF) << 24 | 0xFFFFFF
						& bufferedPixels[c];
			}
			result = null;
			result = Image.createRGBImage(bufferedPixels, width, height, true);
		}
		catch (Exception e)
		{
		}
		// The input image comes back if reading its size or allocating the pixel array fails; once
		// createRGBImage is reached, a failure there returns null.
		return result;
	}
}
