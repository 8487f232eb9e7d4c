package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that can paint rotated through a back buffer and maps device key codes.
 */
public class BaseCanvas extends Canvas
{
	/**
	 * Created on the first paint. That first call only constructs the Painter and does not paint
	 * with it.
	 */
	private static Painter overlay      = null; 
	
	// Rotation settings
	public  static boolean rotated      = false;
	public  static boolean useSprite    = true;
	
	private static Image   buffer       = null;
	/**
	 * resolveTransform also assigns the field. Orientation 0 selects TRANS_ROT90, and any other
	 * value selects TRANS_ROT270.
	 */
	public         int     transform    = resolveTransform();
	
	private        int     canvasHeight = 0;
	private        int     canvasWidth  = 0;
	
	public         int     dirtyFlags   = 0;
	
	public BaseCanvas()
	{
	
		super();
	}

	private int resolveTransform()
	{
		transform = (BrowseSettings.orientation == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
		return transform;
	}
	
	public final void addDirty(int dirty)
	{
		dirtyFlags |= dirty;
	}
		
	public static void cancelRepeat()
	{
		if (repeatTimer != null)
		{
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}
    
	/**
	 * 1 = initial, 2 = missed release detected, 3 = repeat seen
	 */
	private byte keyState = 1;

	/** Last key down key code */
	private static int lastKeyCode = 0;
	
	private static Timer repeatTimer = null;

	/**
	 * 0 = none held, 1 = down issued, 2 = repeat issued
	 */
	private byte keyPhase = 0;

	protected void keyPressed(int keyCode)
	{		
		// Without reliable platform repeats, a second press while keyPhase is non-zero means a
		// release was missed. keyState 2 then stops the emulated repeat for this press.
		if ((DeviceInfo.hasBrokenKeyRepeat() ||
			DeviceInfo.hasNoKeyRepeat() ||
			hasRepeatEvents() == false) &&
			keyState == 1 && keyPhase != 0)
		{
			// Two key down events occurred in sequence without a key up -- one key wasn't initially
			// reported.
			keyState = 2;
			cancelRepeat();
			keyPhase = 0;
		}

		try
		{
		    // This is set before the handler runs, so the key counts as held even if onKeyDown
		    // throws.
		    keyPhase = 1;
			onKeyDown(mapKeyCode(keyCode)); 
		}
		catch (Exception ignore) {}

		if ((DeviceInfo.hasBrokenKeyRepeat() ||
            DeviceInfo.hasNoKeyRepeat() ||
            hasRepeatEvents() == false) &&
            keyState == 1)
        {
            // This is static, so it is shared by all canvases. forwardSoftKey replays it.
            lastKeyCode = keyCode;
            cancelRepeat();
            repeatTimer = new Timer();
            // The repeat task fires 800 ms after the press unless a release, a platform repeat or
            // the next press cancels it first.
            repeatTimer.schedule(new KeyRepeatTask(2, this), 800);
        }
	}

	public final void forwardSoftKey()
	{
		// Forward the held key.
		WebClient.browserScreen.onKeyHold(mapKeyCode(lastKeyCode));
	}
	
	protected void keyReleased(int keyCode)
	{
		try
		{
			if ((DeviceInfo.hasBrokenKeyRepeat() ||
	            DeviceInfo.hasNoKeyRepeat() ||
	            hasRepeatEvents() == false) &&
	            keyState == 2)
	        {
				// Only a release ends the missed-release state, so the next press can start the
				// timer again.
				keyState = 1;
	        }

			keyPhase = 0;
		    
			cancelRepeat();
			onKeyUp(mapKeyCode(keyCode)); 
		}
		catch (Exception ignore) {}
	}

	protected void keyRepeated(int keyCode)
	{
		try
		{
			// keyState goes back to 1 only from state 2, so once a platform repeat is seen this
			// canvas no longer starts the emulated timer.
			keyState = 3;
			keyPhase = 2;
			cancelRepeat();
			onKeyRepeat(mapKeyCode(keyCode));
		}
		catch (Exception ignore) {}
	}

	/**
	 * Called when a key is pressed based on the translated key code.
	 */
	protected void onKeyDown(int keyCode){}
	
	/**
	 * Called when a key is released based on the translated key code.
	 */
	protected void onKeyUp(int keyCode){}
	
	/**
	 * Called when a key is repeated based on the translated key code.
	 */
	protected void onKeyRepeat(int keyCode){}

	/**
	 * Returns width of canvas.
	 */
	public int getWidth()
	{
		if (rotated)
		{
			// When rotated, the logical width is the physical height, because the buffer has
			// transposed dimensions.
			return buffer == null ? super.getHeight() : buffer.getWidth();
		}
		else if (canvasWidth > 0)
		{
			// canvasWidth records the physical width seen when the buffer was last created.
			return canvasWidth;
		}
		else
		{
			return super.getWidth();
		}
	}
	
	/**
	 * Return height of canvas.
	 */
	public int getHeight()
	{
		if (rotated)
		{
			return buffer == null ? super.getWidth() : buffer.getHeight();
		}
		else if (canvasHeight > 0)
		{
			return canvasHeight;
		}
		else
		{
			return super.getHeight();
		}
	}
	
	
	
	/**
	 * Clears the backbuffer.
	 */
	public static void clearBuffer()
	{
		buffer = null;
	}

	/**
	 * Paints the overlay.
	 */
	private static void paintOverlay(Graphics g)
	{
		if (overlay == null)
		{
			overlay = new Painter(g);
		}
		else
		{
			overlay.paint(g);
		}
	}
	
	public void paint(Graphics g)
	{
		int height, width;

		if (rotated)
		{
			resolveTransform();
			
			// Verify that the backbuffer is the right size.
			if ((buffer != null) && ((canvasHeight != super.getHeight()) || (canvasWidth != super.getWidth())))
			{
				buffer = null;
			}
			
			if (buffer == null)
			{
				// Backbuffer needs to be (re)created at the right size.
				try
				{
					int bufferHeight = canvasHeight = super.getHeight();
					int bufferWidth  = canvasWidth  = super.getWidth();
								
					// Falls back to the clip size when the canvas reports a negative dimension.
					if (bufferWidth < 0) bufferWidth = g.getClipWidth();
					if (bufferHeight < 0) bufferHeight = g.getClipHeight();
				
					// For example, a 240x320 screen gets a 320x240 buffer. If creation fails,
					// buffer stays null and the block below disables rotation.
					buffer = Image.createImage(bufferHeight, bufferWidth); //buffer image with transposed dimensions as compared to
					//current dimensions		
																			 
				}
				catch (Exception ex) { }
			}

			try
			{
				Graphics bg = buffer.getGraphics();                               //get graphics object for buffer image
				paintOverlay(bg);
				
				width = buffer.getWidth();                                        //get buffer image width
				height = buffer.getHeight();                                      //get buffer image height
				bg.setClip(0, 0, width, height);                                  //set clip to whole buffer image
				
				// Give overlays a chance to paint.
				try
				{
					onOverlayPaint(overlay);
				}
				catch (Exception e) { }

				if(useSprite)
				{
					// height and width are the buffer's dimensions, so this clip covers the
					// physical screen.
					g.setClip(0, 0, height, width);                                   //set clip to transposed screen (if using sprite)
					Sprite s = new Sprite(buffer);                                    //define sprite with backbuffer
					s.setTransform(transform);                         //set transform
					s.defineReferencePixel(0, 0);                                     //set sprite ref-pixel (top-left corner)
					s.setPosition(0, 0);                                              //set sprite position (top-left corner)
					s.paint(g);                                                       //paint sprite to screen
				}
				else
				{
					g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				}
			}
			catch (Throwable t)
			{
				// Disable transformations.
				rotated = false;

				// Clear the backbuffer so that it isn't reused.
				buffer = null;
			}
		}
		else
		{	
			// Paint the overlay.
			paintOverlay(g);
			
			// Give the overlay a chance to paint.
			try
			{
				onOverlayPaint(overlay);
			}
			catch (Throwable t) { }
		}
		
		// Release the overlay's graphics.
		if (overlay != null) overlay.paint(null);

	}
	
	protected void onOverlayPaint(Painter painter){}
	
	/**
	 * Marks the default dirty bits and repaints the canvas.
	 */
	public final void requestRepaint()
	{
		// 62 is 0x3E, the bits 2, 4, 8, 16 and 32.
		requestRepaintFlags(62);
	}
	
	/**
	 * Adds <code>flags</code> to the dirty bits and repaints the canvas if any are set.
	 */
	public final void requestRepaintFlags(int flags)
	{
		addDirty(flags);
		repaintIfDirty();
	}
	
	/**
	 * Repaints the canvas if there are any dirty bits set.
	 */
	public final void repaintIfDirty()
	{
		if (dirtyFlags != 0)
		{
			// Tell the paint method what to do.
			dirtyFlags |= 0x40;
			repaint();
		}
	}

	/**
	 * Converts a point from the physical coordinate system to the logical coordinate system.
	 */
	private int[] transformPointer(int x, int y)
	{
		int[] result = new int[2];

		if (rotated)
		{
			// Transform coordinates to match logical screen.
			if (transform == Sprite.TRANS_ROT90)
			{
				// For example, with a physical width of 240, a touch at (40, 100) maps to (100,
				// 200).
				result[0] = y;
				result[1] = super.getWidth() - x;
			}
			else
			{
				result[0] = super.getHeight() - y;
				result[1] = x;
			}
		}
		else
		{
			result[0] = x;
			result[1] = y;
		}

		return result;
	}

	/**
	 * Synthesizes a pointer event.
	 */
	protected void pointerPressed(int x, int y)
	{
		int[] point = transformPointer(x, y);		
		onPointerDown(point[0], point[1]);
	}

	/**
	 * Synthesizes a pointer event.
	 */
	protected void pointerReleased(int x, int y)
	{
		int[] point = transformPointer(x, y);		
		onPointerUp(point[0], point[1]);
	}

	/**
	 * Synthesizes a pointer event.
	 */
	protected void pointerDragged(int x, int y)
	{
		int[] point = transformPointer(x, y);		
		onPointerMove(point[0], point[1]);
	}
	
	/**
	 * Called when a pointer event is triggered based on the translated coordinates.
	 */
	protected void onPointerDown(int x, int y){}

	/**
	 * Called when a pointer event is triggered based on the translated coordinates.
	 */
	protected void onPointerUp(int x, int y){}

	/**
	 * Called when a pointer event is triggered based on the translated coordinates.
	 */
	protected void onPointerMove(int x, int y){}


	/**
	 * Maps a key code to the common, player and game actions key spaces.
	 * @return The mapped key code.
	 */
	private int mapKeyCode(int keyCode)
	{
		// Is this a numeric key?
		if (isNumericKey(keyCode) == false)
		{
			// Use the key name to get the game action.
			String keyName;

	         try
	        {
				 // getKeyName can throw for codes it does not know. That case falls through to the
				 // raw code table.
				 keyName = getKeyName(keyCode);
	        }
		    catch (Exception ignore) { keyName = null; }

			if (keyName != null)
			{
				keyName = keyName.toLowerCase();
				
				int result = 0;

				// Check for selective key events.
		        if (!StringUtil.isEmpty(keyName) && keyName.equals("sk2(left)"))
		        {  
	        		result = -6;
		        }
		        else if (!StringUtil.isEmpty(keyName) && keyName.equals("sk1(right)"))
		        {  
	        		result = -7;
		        }
				// Check for soft key events.
				else if (!StringUtil.isEmpty(keyName) && keyName.indexOf("soft") != -1)
				{
					// A name ending in '1' or starting with "left" is the left soft key (-6),
					// unless the raw code is already -7.
					if ((keyName.charAt(keyName.length() - 1) == '1') || keyName.startsWith("left"))
					{
						result = ((keyCode == -7) ? -7 : -6);
					}
					else if ((keyName.charAt(keyName.length() - 1) == '2') || keyName.startsWith("right") || (keyName.charAt(keyName.length() - 1) == '4'))
					{
						result = ((keyCode == -6) ? -6 : -7);
					}
				}
				
				if (result == 0)
				{
					// Check for other common game keys.
					if (keyName.equals("clear"))
						result = -8;
					else if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") ||
					         keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start")||keyName.equals("enter"))
						result = 8;
				
					// Check for up arrow behaviour.
					else if (keyName.equals("up") || keyName.equals("navi-up") ||
							 keyName.equals("up arrow") || 
							 keyName.equals("\u2191"))
						result = 1;
					else if (keyName.equals("down") || keyName.equals("navi-down") || 
								  keyName.equals("down arrow") || 
						   keyName.equals("\u2193"))
						result = 6;
					else if (keyName.equals("left") || keyName.equals("navi-left") || 
							 keyName.equals("left arrow") || keyName.equals("sideup") || 
						   keyName.equals("\u2190"))
						result = 2;
					else if (keyName.equals("right") || keyName.equals("navi-right") || 
							 keyName.equals("right arrow") || keyName.equals("sidedown") ||
						   keyName.equals("\u2192"))
						result = 5;
					else
						result = -99999;
				}
				
				// -99999 marks "no name matched", so the raw code table below is tried.
				if (result != -99999) return result;
			}
			
		    // Alphanumeric keys.
		    if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90))
		        return keyCode;
		    // Device specific codes.
		    else if (keyCode == -11 && DeviceInfo.ignoresKeyCode11())
				return 0;
		    else if (keyCode == -11 && DeviceInfo.usesAltKeyCodes())
				return -11;
		    else if (keyCode == -22 && DeviceInfo.ignoresKeyCode22())
		    	return 0;
		    // Left soft key codes.
		    else if (keyCode == -6 || keyCode == -21 || 
		    	keyCode == 21 || keyCode == -202 || keyCode == 57345 || keyCode == 113 || keyCode == 65 || keyCode == 66)
		        return -6;
		    // Right soft key codes.
		    else if (keyCode == -7 || (keyCode == -22 && !DeviceInfo.usesAltKeyCodes()) || 
		    keyCode == 22 || keyCode == -203 || keyCode == 57346 || keyCode == 68 || keyCode == 67 || keyCode == 112 || keyCode == 106)
		        return -7;
		    // Select key codes.
		    else if ((keyCode == -5 || keyCode == -10 || (keyCode == -20 && !DeviceInfo.usesAltKeyCodes()) || keyCode == 20 || keyCode == 23
		    	|| keyCode == -14|| keyCode == -26||keyCode == -200)||keyCode== 13){
		           return 8;
		    	}
			// Clear key. Backspace on the keyboard maps to this as well.
			else if (keyCode == -8 || keyCode == 8)
				return -8;
			// Codes reported as -10000.
			else if (keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204)
				return -10000;
			// Unmapped key.
			else
			{
				// Need to check if it's a game action.
				int gameAction;
				
		        // The last resort is the game action. A code with no game action is returned as it
		        // is.
		        if ((gameAction = mapGameAction(keyCode)) != 0)
				{
					return gameAction;
				}
				else
					return keyCode;
			}
		}
		else
		{
			// No mapping necessary.
			return keyCode;
		}
	}

	/**
	 * Checks if <code>keyCode</code> maps to one of the numeric keys.
	 */
	public static boolean isNumericKey(int keyCode)
	{
		return ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || 
				keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND);
	}
	
	/**
	 * Returns <code>keyCode</code> itself for letters and some other keys, otherwise its game action,
	 * or 0 if there is none.
	 */
	private int mapGameAction(int keyCode)
	{
		// Alphanumeric keys.
		if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90) ||
			keyCode == -8 || keyCode == -11 ||
			// Exclamation and question marks.
			keyCode == 33 || keyCode == 63 ||
			// Plus, comma and hyphen.
			(keyCode >= 43 && keyCode <= 45))
			return keyCode;
		else
		{
			int result = 0;
			
			try
			{
				// getGameAction throws for invalid codes. That gives 0.
				result = getGameAction(keyCode);
			}
			catch (Exception ignore) {}
			
			return result;
		}
	}
}
