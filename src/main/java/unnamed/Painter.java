package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing wrapper over an lcdui Graphics, handed to every paint method. It keeps the font id next
 * to the font, an absolute origin (originX, originY), a clip stack (pushClip/popClip), a stack of
 * full states (save/restore: clip, origin, colour, font, stroke) and a stack of drawing passes
 * (begin/end: colour, font, origin, stroke).
 * <p>
 * Alignment codes used by the text methods: 1 left (or top), 2 centre, 3 right (or bottom).
 * A style word (setStyle) is a colour 0xRRGGBB; bit 24 set draws dotted lines.
 */
public class Painter
{
	/** Anchor for everything drawn from its top-left corner. */
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	public Graphics graphics;

	/** Absolute translation of graphics, as set by translate. */
	public int originX;
	public int originY;

	/** Font mode last given to setFont(int), as AddressUtil understands it (1 medium at first). */
	private byte fontId = 1;
	private Font font;

	/** Clip of the target at attach time, in absolute coordinates; reset returns to it. */
	private int baseX, baseY, baseWidth, baseHeight;

	/** Clip rectangles (absolute) saved by pushClip. */
	private final Vector clips = new Vector();
	/** Full states saved by save. */
	private final Vector states = new Vector();
	/** Drawing-pass states saved by begin. */
	private final Vector passes = new Vector();
	/** Clip in force before translate(x, y, width, height); flush puts it back. */
	private int[] blockClip;

	public Painter(Graphics g)
	{
		paint(g);
	}

	/**
	 * Attaches the painter to the Graphics of the current paint call, or releases it when g is
	 * null. The stacks of an earlier paint are dropped.
	 */
	public void paint(Graphics g)
	{
		graphics = g;
		clips.removeAllElements();
		states.removeAllElements();
		passes.removeAllElements();
		blockClip = null;
		if (g == null)
		{
			font = null;
			return;
		}
		originX = g.getTranslateX();
		originY = g.getTranslateY();
		baseX = g.getClipX() + originX;
		baseY = g.getClipY() + originY;
		baseWidth = g.getClipWidth();
		baseHeight = g.getClipHeight();
		font = g.getFont();
	}

	// ------------------------------------------------------------------ state

	private int[] currentClip()
	{
		return new int[] { graphics.getClipX() + graphics.getTranslateX(), graphics.getClipY() + graphics.getTranslateY(),
				graphics.getClipWidth(), graphics.getClipHeight() };
	}

	private void applyClip(int[] clip)
	{
		graphics.setClip(clip[0] - graphics.getTranslateX(), clip[1] - graphics.getTranslateY(), clip[2], clip[3]);
	}

	private Object[] snapshot(boolean withClip)
	{
		return new Object[] { withClip ? currentClip() : null,
				new int[] { originX, originY, graphics.getColor(), graphics.getStrokeStyle(), fontId }, font };
	}

	private void apply(Object[] state)
	{
		int[] values = (int[])state[1];
		translate(values[0], values[1]);
		if (state[0] != null)
		{
			applyClip((int[])state[0]);
		}
		graphics.setColor(values[2]);
		graphics.setStrokeStyle(values[3]);
		fontId = (byte)values[4];
		font = (Font)state[2];
		graphics.setFont(font);
	}

	/** Saves clip, origin, colour, font and stroke; restore puts them back. */
	public void save()
	{
		states.addElement(snapshot(true));
	}

	/** Restores the last saved state; with nothing saved the painter goes back to its reset state. */
	public void restore()
	{
		int n = states.size();
		if (n == 0)
		{
			reset();
			return;
		}
		Object[] state = (Object[])states.elementAt(n - 1);
		states.removeElementAt(n - 1);
		apply(state);
	}

	/** Starts a drawing pass: colour, font, origin and stroke are put back by end. */
	public void begin()
	{
		passes.addElement(snapshot(false));
	}

	public void end()
	{
		int n = passes.size();
		if (n == 0)
		{
			return;
		}
		Object[] state = (Object[])passes.elementAt(n - 1);
		passes.removeElementAt(n - 1);
		apply(state);
	}

	public void pushClip()
	{
		clips.addElement(currentClip());
	}

	public void popClip()
	{
		int n = clips.size();
		if (n == 0)
		{
			return;
		}
		int[] clip = (int[])clips.elementAt(n - 1);
		clips.removeElementAt(n - 1);
		applyClip(clip);
	}

	/**
	 * Back to the attach-time clip, black, the default (medium) font and solid lines. The origin is
	 * kept.
	 */
	public void reset()
	{
		graphics.setClip(baseX - graphics.getTranslateX(), baseY - graphics.getTranslateY(), baseWidth, baseHeight);
		graphics.setColor(0);
		graphics.setStrokeStyle(Graphics.SOLID);
		fontId = 1;
		font = Font.getDefaultFont();
		graphics.setFont(font);
	}

	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public void clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	/** Moves the origin to the absolute point (x, y). */
	public void translate(int x, int y)
	{
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
		originX = x;
		originY = y;
	}

	/**
	 * Starts a block at the absolute point (x, y) clipped to width by height from there; flush
	 * ends it and gives back the clip in force before.
	 */
	public void translate(int x, int y, int width, int height)
	{
		blockClip = currentClip();
		translate(x, y);
		graphics.setClip(0, 0, width, height);
	}

	public void flush()
	{
		if (blockClip != null)
		{
			applyClip(blockClip);
			blockClip = null;
		}
	}

	// ------------------------------------------------------------------ colour and font

	public void setColor(int color)
	{
		graphics.setColor(color);
	}

	/** Applies a style word: colour in the low 24 bits, dotted lines when bit 24 is set. */
	public void setStyle(int style)
	{
		graphics.setColor(style & 0xFFFFFF);
		graphics.setStrokeStyle((style & 0x1000000) != 0 ? Graphics.DOTTED : Graphics.SOLID);
	}

	/** Selects a font by its id (see AddressUtil.getFont). */
	public void setFont(int id)
	{
		fontId = (byte)id;
		setFont(AddressUtil.getFont(id));
	}

	public void setFont(Font f)
	{
		font = f;
		graphics.setFont(f);
	}

	/** Keeps face and size of the current font and changes its style bits (Font.STYLE_*). */
	public void setFontStyle(int style)
	{
		Font current = font == null ? Font.getDefaultFont() : font;
		setFont(Font.getFont(current.getFace(), style & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), current.getSize()));
	}

	public byte getFontId()
	{
		return fontId;
	}

	private Font font()
	{
		if (font == null)
		{
			font = graphics.getFont();
		}
		return font;
	}

	// ------------------------------------------------------------------ shapes

	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	/** Rectangle with corners rounded by arc (0 for square ones), filled or outlined. */
	public void drawBox(int x, int y, int width, int height, int arc, boolean fill)
	{
		if (fill)
		{
			graphics.fillRoundRect(x, y, width, height, arc, arc);
		}
		else
		{
			graphics.drawRoundRect(x, y, width, height, arc, arc);
		}
	}

	/**
	 * Fills the box top to bottom with count colours of colors from offset. smooth blends between
	 * neighbouring colours line by line; otherwise each colour takes an equal band. The colour in
	 * force before is kept.
	 */
	public void fillGradient(int[] colors, int x, int y, int width, int height, boolean smooth, int offset, int count)
	{
		if (height <= 0 || width <= 0 || count <= 0)
		{
			return;
		}
		int saved = graphics.getColor();
		if (count == 1)
		{
			graphics.setColor(colors[offset]);
			graphics.fillRect(x, y, width, height);
		}
		else if (smooth)
		{
			int steps = count - 1;
			for (int line = 0; line < height; line++)
			{
				// Position along the stops in 1/1024 units.
				int pos = height == 1 ? 0 : line * steps * 1024 / (height - 1);
				int stop = Math.min(pos >> 10, steps - 1);
				int frac = pos - (stop << 10);
				int from = colors[offset + stop];
				int to = colors[offset + stop + 1];
				graphics.setColor(mix(from, to, frac, 16) << 16 | mix(from, to, frac, 8) << 8 | mix(from, to, frac, 0));
				graphics.drawLine(x, y + line, x + width - 1, y + line);
			}
		}
		else
		{
			int top = y;
			for (int i = 0; i < count; i++)
			{
				int bottom = y + height * (i + 1) / count;
				graphics.setColor(colors[offset + i]);
				graphics.fillRect(x, top, width, bottom - top);
				top = bottom;
			}
		}
		graphics.setColor(saved);
	}

	private static int mix(int from, int to, int frac, int shift)
	{
		int a = (from >> shift) & 0xFF;
		int b = (to >> shift) & 0xFF;
		return a + ((b - a) * frac >> 10);
	}

	// ------------------------------------------------------------------ images

	public void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws image and, when dim is set and there is an overlay tile (the translucent tile that
	 * BrowserScreen.getIcon() gives in night mode), lays the tile over it to dim it.
	 */
	public void drawImage(Image image, Image overlay, int x, int y, int anchor, boolean dim)
	{
		graphics.drawImage(image, x, y, anchor);
		if (dim && overlay != null)
		{
			int left = x;
			int top = y;
			if ((anchor & Graphics.HCENTER) != 0)
			{
				left -= image.getWidth() / 2;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				left -= image.getWidth();
			}
			if ((anchor & Graphics.VCENTER) != 0)
			{
				top -= image.getHeight() / 2;
			}
			else if ((anchor & Graphics.BOTTOM) != 0)
			{
				top -= image.getHeight();
			}
			int w = Math.min(image.getWidth(), overlay.getWidth());
			int h = Math.min(image.getHeight(), overlay.getHeight());
			graphics.drawRegion(overlay, 0, 0, w, h, 0, left, top, TOP_LEFT);
		}
	}

	/**
	 * Tiles image over the box whose anchor point is (x, y). The tiles are clipped to the box; with
	 * keepClip the current clip still applies too, otherwise the box alone decides. The clip is
	 * restored afterwards.
	 */
	public void drawRegion(Image image, int x, int y, int width, int height, int anchor, boolean keepClip)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= width / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		int[] clip = currentClip();
		if (keepClip)
		{
			graphics.clipRect(x, y, width, height);
		}
		else
		{
			graphics.setClip(x, y, width, height);
		}
		int tileWidth = image.getWidth();
		int tileHeight = image.getHeight();
		for (int ty = y; ty < y + height; ty += tileHeight)
		{
			for (int tx = x; tx < x + width; tx += tileWidth)
			{
				graphics.drawImage(image, tx, ty, TOP_LEFT);
			}
		}
		applyClip(clip);
	}

	// ------------------------------------------------------------------ text

	public void drawChar(char c, int x, int y)
	{
		graphics.drawChar(c, x, y, TOP_LEFT);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y)
	{
		graphics.drawChars(data, offset, length, x, y, TOP_LEFT);
	}

	public void drawString(String text, int x, int y, int anchor)
	{
		graphics.drawString(text, x, y, anchor);
	}

	/** One line of text aligned in the box (alignment codes 1, 2, 3). */
	public void drawString(String text, int x, int y, int width, int height, int align, int valign)
	{
		if (text == null)
		{
			return;
		}
		Font f = font();
		graphics.drawString(text, align(x, width, f.stringWidth(text), align), align(y, height, f.getHeight(), valign), TOP_LEFT);
	}

	/** One line without a tail: see the full form. */
	public void drawText(String text, int x, int y, int width, int height, int align, int valign, boolean clip, int padding)
	{
		drawText(text, x, y, width, height, align, valign, null, clip, padding);
	}

	/**
	 * One line of text aligned in the box inset by padding on every side. Text wider than the
	 * inner width is cut and ends with tail (for example "..."); with clip the drawing is also
	 * clipped to the box.
	 */
	public void drawText(String text, int x, int y, int width, int height, int align, int valign, String tail, boolean clip,
			int padding)
	{
		if (text == null)
		{
			return;
		}
		Font f = font();
		x += padding;
		y += padding;
		width -= padding << 1;
		height -= padding << 1;
		if (tail != null && f.stringWidth(text) > width)
		{
			text = fit(f, text, width - f.stringWidth(tail)) + tail;
		}
		int[] saved = null;
		if (clip)
		{
			saved = currentClip();
			graphics.clipRect(x, y, width, height);
		}
		graphics.drawString(text, align(x, width, f.stringWidth(text), align), align(y, height, f.getHeight(), valign), TOP_LEFT);
		if (saved != null)
		{
			applyClip(saved);
		}
	}

	/**
	 * Wraps text (also at '\n') to the box width less padding on each side and draws the lines
	 * centred, lineGap pixels apart, with the block centred vertically in the box.
	 */
	public void drawText(char[] text, int x, int y, int width, int height, int lineGap, boolean clip, int padding)
	{
		Font f = font();
		x += padding;
		y += padding;
		width -= padding << 1;
		height -= padding << 1;
		Vector lines = AddressUtil.wrap(f, text, width);
		int count = lines.size() / 2;
		int step = f.getHeight() + lineGap;
		int top = y + (height - (count * step - lineGap)) / 2;
		int[] saved = null;
		if (clip)
		{
			saved = currentClip();
			graphics.clipRect(x, y, width, height);
		}
		for (int i = 0; i < count; i++)
		{
			int start = ((Integer)lines.elementAt(i * 2)).intValue();
			int end = ((Integer)lines.elementAt(i * 2 + 1)).intValue();
			int lineWidth = f.charsWidth(text, start, end - start);
			graphics.drawChars(text, start, end - start, x + (width - lineWidth) / 2, top + i * step, TOP_LEFT);
		}
		if (saved != null)
		{
			applyClip(saved);
		}
	}

	/**
	 * Wraps text to width and draws the lines left-aligned from (x, y), one font height apart;
	 * lines below the box are counted but not drawn.
	 *
	 * @return the number of lines the text needs
	 */
	public int drawWrappedText(char[] text, int x, int y, int width, int height)
	{
		Font f = font();
		Vector lines = AddressUtil.wrap(f, text, width);
		int count = lines.size() / 2;
		int lineHeight = f.getHeight();
		for (int i = 0; i < count && i * lineHeight < height; i++)
		{
			int start = ((Integer)lines.elementAt(i * 2)).intValue();
			int end = ((Integer)lines.elementAt(i * 2 + 1)).intValue();
			graphics.drawChars(text, start, end - start, x, y + i * lineHeight, TOP_LEFT);
		}
		return count;
	}

	/** Where a text of the size starts in the span from pos: mode 2 centred, 3 at the end, else at the start. */
	private static int align(int pos, int span, int size, int mode)
	{
		if (mode == 2)
		{
			return pos + (span - size) / 2;
		}
		if (mode == 3)
		{
			return pos + span - size;
		}
		return pos;
	}

	/** Longest head of text that fits in width. */
	private static String fit(Font f, String text, int width)
	{
		int n = text.length();
		while (n > 0 && f.substringWidth(text, 0, n) > width)
		{
			n--;
		}
		return text.substring(0, n);
	}
}
