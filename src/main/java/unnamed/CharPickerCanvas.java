/*
 * Runs a list screen for editing key bindings. The static items table pairs each label with a
 * default key and an assigned key value, and pressing a key while an item is selected swaps values
 * with the item that currently holds that key. A key value is the key code itself, or -(code +
 * 1000) when the key followed '#', and -1111 means unassigned. The static helpers let other code
 * translate between pressed keys, default keys, command ids from keyCodeMap and the characters
 * shown for a binding. Per-item wrapped line counts cached in lineCounts are read by paint,
 * scrolling and hit testing to place items, and the commands save the table, reset it, or reload
 * it through BrowseSettings.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Selection, scroll and pointer state belong to each instance, while the bindings table and
 * keyCodeMap are static and shared with every caller of the static helpers.
 */
public final class CharPickerCanvas extends Canvas implements CommandListener {
    private Display display;
    private BrowserScreen browserScreen;
    /**
     * Index into items; moveSelection wraps it at both ends.
     */
    private int selectedIndex = 0;
    /**
     * Pixel distance from the top of the list to the top of the screen.
     */
    private int scrollOffset = 0;
    private int fontStyle = 0;
    /**
     * Height of one wrapped text line: the font height plus one pixel.
     */
    private int rowHeight = 0;
    /**
     * Cached wrapped line count per item; every item height is lineCounts[i] * rowHeight.
     */
    private byte[] lineCounts;
    /**
     * Set by a '#' press so the next key is read as a '#' combination; keyPressed ignores it once
     * 50 seconds have passed since hashTime.
     */
    private boolean hashPending = false;
    private long hashTime;
    // Each entry is {label, short[]{default key, assigned value}}
    public static Object[] items = null;
    /**
     * Set by any drag event and cleared on release, so pointerReleased can tell a swipe from a
     * tap.
     */
    private boolean dragging = false;
    private int pointerStartY = 0;
    private Painter painter;
    // Pairs of {default key, command id}
    private static short[][] keyCodeMap = new short[][]{{48, 1}, {49, 102}, {51, 21}, {55, 12}, {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28}, {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5}, {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122}, {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33}, {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1019, 37}, {-1020, 61}, {-1021, 62}, {-1022, 31}, {-1023, 80}};

    public CharPickerCanvas(Display display, BrowserScreen browserScreen) {
        this.display = display;
        this.browserScreen = browserScreen;
        // The table and saved settings are set up only when items is still null, so later
        // instances reuse the static table with any edits made to it.
        if (CharPickerCanvas.items == null) {
            CharPickerCanvas.buildItems();
            BrowseSettings.load();
        }
        // fontStyle is taken from browserScreen.scrollOffset and decides the font and row height
        // used for both measuring and drawing.
        this.fontStyle = this.browserScreen.scrollOffset;
        this.rowHeight = AddressUtil.getFontHeight(this.fontStyle) + 1;
        this.setFullScreenMode(false);
        // Command types 4, 5 and 3 are Command.OK, HELP and CANCEL, and commandAction dispatches
        // on those types.
        this.addCommand(new Command(StringTable.getString(19), 4, 1));
        this.addCommand(new Command(StringTable.getString(317), 5, 1));
        this.addCommand(new Command(StringTable.getString(5), 3, 2));
        this.setCommandListener((CommandListener)this);
        // getItemHeight indexes lineCounts, so it has to be filled before the first paint or key
        // event.
        this.computeLineCounts();
    }

    /**
     * Builds the default bindings. Digit keys and '*' keep their own codes, the next twelve
     * entries get '#' combinations (-1048 decodes through valueToChars as "#0", -1035 as "##"),
     * and the rest start unassigned at -1111.
     */
    public static void buildItems() {
        Vector vector = new Vector();
        vector.addElement((Object)new Object[]{StringTable.getString(377), new short[]{48, 48}});
        vector.addElement((Object)new Object[]{StringTable.getString(352), new short[]{49, 49}});
        vector.addElement((Object)new Object[]{StringTable.getString(378), new short[]{50, 50}});
        vector.addElement((Object)new Object[]{StringTable.getString(379), new short[]{51, 51}});
        vector.addElement((Object)new Object[]{StringTable.getString(380), new short[]{52, 52}});
        vector.addElement((Object)new Object[]{StringTable.getString(381), new short[]{53, 53}});
        vector.addElement((Object)new Object[]{StringTable.getString(382), new short[]{54, 54}});
        vector.addElement((Object)new Object[]{StringTable.getString(314), new short[]{55, 55}});
        vector.addElement((Object)new Object[]{StringTable.getString(383), new short[]{56, 56}});
        vector.addElement((Object)new Object[]{StringTable.getString(313), new short[]{57, 57}});
        vector.addElement((Object)new Object[]{StringTable.getString(161), new short[]{42, 42}});
        vector.addElement((Object)new Object[]{StringTable.getString(384), new short[]{-1001, -1048}});
        vector.addElement((Object)new Object[]{StringTable.getString(28), new short[]{-1002, -1049}});
        vector.addElement((Object)new Object[]{StringTable.getString(3), new short[]{-1003, -1050}});
        vector.addElement((Object)new Object[]{StringTable.getString(324), new short[]{-1004, -1051}});
        vector.addElement((Object)new Object[]{StringTable.getString(329), new short[]{-1005, -1052}});
        vector.addElement((Object)new Object[]{StringTable.getString(310), new short[]{-1006, -1053}});
        vector.addElement((Object)new Object[]{StringTable.getString(326), new short[]{-1007, -1054}});
        vector.addElement((Object)new Object[]{StringTable.getString(335), new short[]{-1008, -1055}});
        vector.addElement((Object)new Object[]{StringTable.getString(367), new short[]{-1009, -1056}});
        vector.addElement((Object)new Object[]{StringTable.getString(385), new short[]{-1010, -1057}});
        vector.addElement((Object)new Object[]{StringTable.getString(386), new short[]{-1011, -1042}});
        vector.addElement((Object)new Object[]{StringTable.getString(387), new short[]{-1012, -1035}});
        vector.addElement((Object)new Object[]{StringTable.getString(254), new short[]{-1013, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(576), new short[]{-1014, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(71), new short[]{-1015, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(339), new short[]{-1016, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(337), new short[]{-1017, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(388), new short[]{-1018, -1111}});
        // These two entries depend on the device, so the table length and every index after 28
        // vary, while indices 0 to 28 are always the same items.
        if (DeviceInfo.supportsMemoryRelease()) {
            vector.addElement((Object)new Object[]{StringTable.getString(389), new short[]{-1019, -1111}});
        }
        vector.addElement((Object)new Object[]{StringTable.getString(350), new short[]{-1020, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(390), new short[]{-1021, -1111}});
        vector.addElement((Object)new Object[]{StringTable.getString(361), new short[]{-1022, -1111}});
        if (DeviceInfo.totalMemory() >= 2097152) {
            vector.addElement((Object)new Object[]{StringTable.getString(457), new short[]{-1023, -1111}});
        }
        CharPickerCanvas.items = new Object[vector.size()];
        vector.copyInto(CharPickerCanvas.items);
        vector.removeAllElements();
    }

    /**
     * An empty or unbuilt table is never saved; otherwise BrowseSettings.save runs before the
     * client flushes its settings.
     */
    private static void persistItems() {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            BrowseSettings.save();
            WebClient.instance.flushSettings();
        }
    }

    /**
     * Discards every edit, restores the defaults and writes them out at once.
     */
    public static void refreshItems() {
        CharPickerCanvas.buildItems();
        CharPickerCanvas.persistItems();
    }

    /**
     * Out-of-range indices and an empty table both give -1111, the same as an unassigned item.
     */
    private static short getItemValue(int index) {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            if (index >= 0 && index <= CharPickerCanvas.items.length - 1) {
                return ((short[])((Object[])CharPickerCanvas.items[index])[1])[1];
            }
            return -1111;
        }
        return -1111;
    }

    /**
     * Out-of-range indices are ignored without error.
     */
    private static void setItemValue(short value, int index) {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            if (index >= 0 && index <= CharPickerCanvas.items.length - 1) {
                short[] keys = (short[])((Object[])CharPickerCanvas.items[index])[1];
                keys[1] = value;
            }
        }
    }

    /**
     * Index 22 lies in the part of the table that buildItems always creates, so it names the same
     * item on every device.
     */
    public static void setSpecialLabel(String label) {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            if (22 > CharPickerCanvas.items.length - 1) {
                return;
            }
            ((Object[])CharPickerCanvas.items[22])[0] = label;
        }
    }

    // -1111 means unassigned; negative values stand for '#' followed by a key
    private static char[] valueToChars(short value) {
        // Example: -1049 gives -(-1049 + 1000) = 49, so {'#', '1'}; 53 gives {'5'}.
        if (value == -1111) {
            return null;
        }
        if (value > 0) {
            return new char[]{(char)value};
        }
        return new char[]{'#', (char)(-(value + 1000))};
    }

    /**
     * Returns the label of the first item holding value, or null when no item holds it or the
     * table is empty.
     */
    public static String labelForValue(short value) {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            boolean found = false;
            int index = 0;
            while (index < CharPickerCanvas.items.length) {
                if (value == CharPickerCanvas.getItemValue(index)) {
                    found = true;
                    break;
                }
                ++index;
            }
            if (found) {
                return (String)((Object[])CharPickerCanvas.items[index])[0];
            }
            return null;
        }
        return null;
    }

    /**
     * Encodes the key the same way keyPressed does and returns the default key of the item bound
     * to it, or -9999 if none. With the default table, hashed 49 becomes -1049, which item 11
     * holds, so -1001 is returned.
     */
    public static short keyToValue(int keyCode, boolean hashed) {
        short value = hashed ? (short)(-keyCode - 1000) : (short)keyCode;
        int index = 0;
        boolean found = false;
        while (CharPickerCanvas.items != null && index < CharPickerCanvas.items.length) {
            if (CharPickerCanvas.getItemValue(index) == value) {
                found = true;
                break;
            }
            ++index;
        }
        if (found) {
            return CharPickerCanvas.getItemKey(index);
        }
        return -9999;
    }

    /**
     * Gives -9999 for a bad index or an empty table.
     */
    private static short getItemKey(int index) {
        if (CharPickerCanvas.items != null && CharPickerCanvas.items.length > 0) {
            if (index >= 0 && index <= CharPickerCanvas.items.length - 1) {
                return ((short[])((Object[])CharPickerCanvas.items[index])[1])[0];
            }
            return -9999;
        }
        return -9999;
    }

    /**
     * Returns the command id paired with keyCode in keyCodeMap, or -8888 if it is not listed; for
     * example 51 gives 21.
     */
    public static short mapKeyCode(int keyCode) {
        short command = -8888;
        int index = 0;
        while (index < keyCodeMap.length) {
            if (keyCode == keyCodeMap[index][0]) {
                command = keyCodeMap[index][1];
                break;
            }
            ++index;
        }
        return command;
    }

    /**
     * Goes from command id to default key through keyCodeMap, then to the item with that default
     * key, then to its assigned characters. Example: command 2 gives default key -1001, which is
     * item 11, whose default value -1048 gives {'#', '0'}. Returns null if any step finds nothing
     * or the binding is unassigned.
     */
    public static char[] charsForValue(short command) {
        short defaultKey = 0;
        boolean found = false;
        int index = 0;
        while (index < keyCodeMap.length) {
            if (command == keyCodeMap[index][1]) {
                found = true;
                defaultKey = keyCodeMap[index][0];
                break;
            }
            ++index;
        }
        if (!found) {
            return null;
        }
        short key = defaultKey;
        boolean itemFound = false;
        int itemIndex = 0;
        while (itemIndex < items.length) {
            if (CharPickerCanvas.getItemKey(itemIndex) == key) {
                itemFound = true;
                break;
            }
            ++itemIndex;
        }
        char[] chars;
        if (itemFound && (chars = CharPickerCanvas.valueToChars(CharPickerCanvas.getItemValue(itemIndex))) != null) {
            return chars;
        }
        return null;
    }

    protected final void paint(Graphics graphics) {
        if (CharPickerCanvas.items == null) {
            return;
        }
        // The painter is built from the first Graphics passed in and attached to each later one.
        if (this.painter == null) {
            this.painter = new Painter(graphics);
        } else {
            this.painter.paint(graphics);
        }
        this.painter.setColor(15660280);
        this.painter.fillRect(0, 0, this.getWidth(), this.getHeight());
        int itemY = 0;
        for (int index = 0; index < items.length; index++) {
            // Items below the screen are skipped, but items above it are still drawn off-screen;
            // itemY keeps adding every item height either way.
            if (itemY <= this.scrollOffset + this.getHeight()) {
                int x = 0;
                int y = itemY - this.scrollOffset;
                if (index == this.selectedIndex) {
                    this.painter.setColor(3105752);
                    // The highlight reaches one pixel above and below the item.
                    this.painter.fillRect(0, y - 1, this.getWidth(), this.getItemHeight(index) + 2);
                }
                char[] chars = CharPickerCanvas.valueToChars(((short[])((Object[])items[index])[1])[1]);
                String label = (String)((Object[])items[index])[0];
                x += 2;
                y++;
                int labelWidth = this.getLabelWidth();
                // One key box is drawn for a plain key or an unassigned item, and two half-width
                // boxes for a '#' combination. With a character width of 8, labelWidth is 24, so
                // one box is 21 wide and two boxes are (24 - 2) / 2 - 1 = 10 each.
                int keyCount = chars != null ? chars.length : 1;
                for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                    this.painter.setColor(2764863);
                    int boxWidth;
                    if (keyCount < 2) {
                        boxWidth = labelWidth - 3;
                    } else {
                        boxWidth = (labelWidth - 2) / 2 - 1;
                    }
                    // Two overlapping rectangles, one shorter and one narrower, make a box with
                    // notched corners.
                    this.painter.fillRect(x, y + 1, boxWidth, this.rowHeight - 4);
                    this.painter.fillRect(x + 1, y, boxWidth - 2, this.rowHeight - 2);
                    this.painter.setColor(16777215);
                    this.painter.setFont(AddressUtil.getFont(this.fontStyle));
                    if (chars == null) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the
                        // character over the box.
                        this.painter.drawString(" ", x + boxWidth / 2, y, 17);
                    } else {
                        this.painter.drawString(new String(chars, keyIndex, 1), x + boxWidth / 2, y, 17);
                    }
                    x += boxWidth + 1;
                }
                int textX = labelWidth + 5;
                if (index == this.selectedIndex) {
                    this.painter.setColor(16777215);
                } else {
                    this.painter.setColor(2764863);
                }
                // The drawn line count replaces the width estimate from computeLineCounts. A
                // change triggers another repaint so that item heights and positions are laid out
                // again, and this stops once the counts match.
                int lines = this.painter.drawWrappedText(label.toCharArray(), textX, y, this.getContentWidth(), this.getItemHeight(index));
                if (this.lineCounts[index] != lines) {
                    this.lineCounts[index] = (byte)lines;
                    this.repaint();
                }
            }
            itemY += this.getItemHeight(index);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK saves the table and then asks the browser screen to show string 575.
        if (command.getCommandType() == 4) {
            CharPickerCanvas.persistItems();
            this.browserScreen.showScreen(StringTable.getString(575), this.browserScreen);
            return;
        }
        // HELP resets every binding to the defaults and saves them.
        if (command.getCommandType() == 5) {
            CharPickerCanvas.buildItems();
            CharPickerCanvas.persistItems();
            this.repaint();
            return;
        }
        // CANCEL reloads the saved settings, so unsaved swaps are replaced, and returns to the
        // browser screen.
        if (command.getCommandType() == 3) {
            BrowseSettings.load();
            this.display.setCurrent((Displayable)this.browserScreen);
        }
    }

    protected final void keyPressed(int keyCode) {
        BrowserScreen.getInstance().closePages();
        // The pending '#' is read before the timeout check, and a stale one older than 50000 ms is
        // dropped before it is used.
        boolean hashed = this.hashPending;
        if (System.currentTimeMillis() - this.hashTime > 50000L) {
            this.hashPending = false;
            hashed = false;
        }
        // '#' starts a two-key combination
        if (!this.hashPending && keyCode == 35) {
            this.hashPending = true;
            this.hashTime = System.currentTimeMillis();
            return;
        }
        // Any key other than a first '#' ends the combination. A second '#' is taken as the
        // combined key, encoded as -1035.
        this.hashPending = false;
        int action = keyCode;
        // Non-positive codes go through getGameAction. DOWN (6) and UP (1) move the selection,
        // LEFT (2) pages forward and RIGHT (5) pages back; any other game action does nothing.
        if (keyCode <= 0) {
            action = this.getGameAction(keyCode);
        }
        if (action == 6) {
            this.moveSelection(1);
        } else if (action == 1) {
            this.moveSelection(-1);
        } else if (action == 2) {
            this.scrollPage(-1);
        } else if (action == 5) {
            this.scrollPage(1);
        } else if (keyCode > 0) {
            if (hashed) {
                // Encodes the key like a stored value, so '#' then '1' (49) becomes -1049.
                keyCode = -keyCode - 1000;
            }
            boolean found = false;
            int index = 0;
            while (index < CharPickerCanvas.items.length) {
                if (CharPickerCanvas.getItemValue(index) == keyCode) {
                    found = true;
                    break;
                }
                ++index;
            }
            // Swap the assigned values of the matching item and the selected one
            if (found && index != this.selectedIndex) {
                // With the defaults, selecting item 0 (48) and pressing '5' finds item 5 (53),
                // after which item 0 holds 53 and item 5 holds 48. A key bound to no item changes
                // nothing, and swapping never duplicates a value.
                int other = index;
                int current = this.selectedIndex;
                if (other >= 0 && other <= CharPickerCanvas.items.length - 1 && current >= 0 && current <= CharPickerCanvas.items.length - 1 && other != current) {
                    short value = CharPickerCanvas.getItemValue(other);
                    CharPickerCanvas.setItemValue(CharPickerCanvas.getItemValue(current), other);
                    CharPickerCanvas.setItemValue(value, current);
                }
            }
        }
        // Keeps the selection on screen after every key, including the wraps done by
        // moveSelection.
        this.adjustScroll();
        this.repaint();
    }

    protected final void showNotify() {
        // Every time the canvas is shown, the browser's idle counter is reset.
        BrowserScreen.idleSeconds = 0;
    }

    /**
     * When any part of the selected item is off-screen, the view scrolls so the item's top sits at
     * the top of the screen, so an item taller than the screen always shows from its top.
     */
    private void adjustScroll() {
        int top = this.getItemOffset(this.selectedIndex, 16);
        int bottom = this.getItemOffset(this.selectedIndex, 32);
        if (top < this.scrollOffset || bottom > this.getHeight() + this.scrollOffset) {
            this.scrollOffset = top;
        }
    }

    protected final void pointerPressed(int x, int y) {
        BrowserScreen.getInstance().closePages();
        this.pointerStartY = y;
    }

    protected final void pointerDragged(int x, int y) {
        this.dragging = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A vertical swipe of more than 15 pixels turns a page: a downward swipe goes back a page
        // and an upward swipe goes forward.
        if (this.dragging && Math.abs(y - this.pointerStartY) > 15) {
            this.scrollPage(y - this.pointerStartY > 1 ? 1 : -1);
        } else {
            // A tap below the last item is ignored, and a negative hit index selects the last
            // item.
            int index = this.getItemIndexAt(y + this.scrollOffset);
            if (index > CharPickerCanvas.items.length - 1) {
                return;
            }
            if (index < 0) {
                index = CharPickerCanvas.items.length - 1;
            }
            this.selectedIndex = index;
            this.adjustScroll();
            this.repaint();
        }
        this.dragging = false;
    }

    /**
     * Moves one item with wraparound: stepping up from 0 goes to the last item, and stepping past
     * the last goes to 0.
     */
    private void moveSelection(int direction) {
        if (direction == -1) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = CharPickerCanvas.items.length - 1;
                return;
            }
        } else if (direction == 1 && ++this.selectedIndex > CharPickerCanvas.items.length - 1) {
            this.selectedIndex = 0;
        }
    }

    private void scrollPage(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        // Direction -1 looks one screen height below the current offset and +1 one screen height
        // above it.
        boolean forward = direction == -1;
        int target = forward ? this.scrollOffset + this.getHeight() : this.scrollOffset - this.getHeight();
        int index;
        // Past the end, the selection wraps to item 0. Before the top, it jumps to 0, or from item
        // 0 to the first item of the last page: with a screen height of 100 and a list bottom of
        // 350, 350 / 100 * 100 = 300, and the item holding y 300 is chosen.
        if ((index = this.getItemIndexAt(target)) < this.lineCounts.length) {
            if (index < 0) {
                if (this.selectedIndex == 0) {
                    int bottom = this.getItemOffset(this.lineCounts.length - 1, 32);
                    index = this.getItemIndexAt(bottom / this.getHeight() * this.getHeight());
                } else {
                    index = 0;
                }
            }
        } else {
            index = 0;
        }
        this.selectedIndex = index;
        this.adjustScroll();
        this.repaint();
    }

    /**
     * Estimates each label's line count by ceiling division of its text width by the content
     * width; a width of 250 over 100 gives (250 + 99) / 100 = 3. paint corrects these estimates
     * later.
     */
    private void computeLineCounts() {
        if (CharPickerCanvas.items == null || CharPickerCanvas.items.length == 0) {
            this.lineCounts = new byte[0];
            return;
        }
        this.lineCounts = new byte[CharPickerCanvas.items.length];
        int contentWidth = this.getContentWidth();
        int index = 0;
        while (index < items.length) {
            String label = (String)((Object[])items[index])[0];
            int textWidth = AddressUtil.stringWidth(this.fontStyle, label);
            int lines = (textWidth + contentWidth - 1) / contentWidth;
            this.lineCounts[index] = (byte)lines;
            ++index;
        }
    }

    private int getLabelWidth() {
        // The key column is three character widths wide.
        return AddressUtil.charWidth(this.fontStyle) * 3;
    }

    private int getContentWidth() {
        // The label area is what remains after the key column and a 5-pixel gap.
        return this.getWidth() - this.getLabelWidth() - 5;
    }

    private int getItemHeight(int index) {
        return this.lineCounts[index] * this.rowHeight;
    }

    // edge 16 gives the top of the item, 32 its bottom
    private int getItemOffset(int index, int edge) {
        // Example with rowHeight 14 and lineCounts {1, 2, 1}: edge 16 for index 1 gives 14, and
        // edge 32 gives 14 + 28 = 42.
        if (edge == 32) {
            ++index;
        }
        int offset = 0;
        int i = 0;
        while (i < this.lineCounts.length && i < index) {
            offset += this.getItemHeight(i);
            ++i;
        }
        return offset;
    }

    private int getItemIndexAt(int y) {
        // Returns the first item whose bottom is at or below y, so a shared boundary belongs to
        // the upper item. With heights 14, 28 and 14, y 14 gives 0 and y 20 gives 1, beyond 56 the
        // result is 3 (the item count), and a negative y gives -1.
        int result = y < 0 ? -1 : 0;
        int bottom = 0;
        int index = 0;
        while (index < this.lineCounts.length) {
            bottom += this.getItemHeight(index);
            if (y <= bottom) {
                return result;
            }
            ++index;
            ++result;
        }
        return result;
    }

    static {
        StringTable.getString(48);
        // Leaves items null, so the first CharPickerCanvas constructed calls buildItems and
        // BrowseSettings.load.
        items = null;
    }
}
