/*
 * Keeps a browsing session across runs by saving it to, and reading it from, the record store
 * named by recordNames[21], and draws a full-screen message overlay. applyBrowsingSettings reads
 * two options from the active item's form and updates BrowseSettings. When saving is on, it writes
 * the active page's full state, or a list of the other open pages, into one record.
 * restoreBrowsingState reads that record back, rebuilding the active page and a generated list
 * page, and then deletes the store. The record holds a format byte 1, then a flag byte (0 means
 * page state follows), then a flag byte (0 means an entry list follows).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BrowserScreen extends BaseCanvas implements CommandListener {
   public static boolean browsingEnabled = false;

   public Display display = null;
   public Vector items = new Vector(4);

   public byte pageState = -1;
   public static byte mode = -1;
   public static byte imageMode = 0;
   public static byte flags = 0;
   public static int counter = 0;
   private boolean busy = false;
   public String title = StringTable.getString(165);
   private Menu menu = null;
   public static WebPage currentPage2 = null;
   private String pendingUrl = "";
   /**
    * Slot 19 caches the translucent icon built by getIcon.
    */
   public Image[] icons = new Image[21];
   int dragStartX = 0;
   private SaveInfo list = null;
   public short renderTime = 0;
   public static long lastInputTime = 0L;
   public PageData backMenuItem = null;
   public Command2 backItem = new Command2(StringTable.getString(0), (short)-1);
   public Command2 addressButton;
   public Command2 deleteItem;
   public Command2 copyItem;
   public Command2 bookmarkCommand;
   public Command2 bottomBar2;
   public Command backCommand;
   public Command cancelCommand2;
   /**
    * Only index 4 is read, as the tile level for the translucent overlay background.
    */
   private static int[] grayLevels = new int[]{0, 51, 102, 153, 204};
   private int scrollOffset2 = 0;
   public static int screenWidth = 0;
   public static int canvasHeight2 = 0;
   private static int halfHeight = 0;
   /**
    * The message overlay in drawMessage is painted only while this is 1.
    */
   public static byte drawState = 0;
   private static String storedText;

   private void applyBrowsingSettings() {
      WebPage settingsPage;
      // Nothing is applied or saved when the active item's title page is null.
      if ((settingsPage = this.getActivePage().title) == null) {
         return;
      }

      String[][] settings = settingsPage.settings.toArray();
      boolean saveBrowsing = false;
      boolean clearBrowsed = false;

      // Row 0 holds field names and row 1 the value at the same index; any non-empty value counts
      // as checked.
      for(int i = 0; i < settings[0].length; ++i) {
         if ("ext:sbh_save_browsing".equals(settings[0][i])) {
            saveBrowsing = !settings[1][i].equals("");
         }

         if ("ext:sbh_clear_browsed".equals(settings[0][i]) && !settings[1][i].equals("")) {
            clearBrowsingHistory();
            clearBrowsed = true;
         }
      }

      // Settings are persisted only when one of the two values differs from what BrowseSettings
      // already holds.
      if (saveBrowsing != BrowseSettings.saveBrowsing || clearBrowsed != BrowseSettings.clearBrowsed) {
         BrowseSettings.saveBrowsing = saveBrowsing;
         BrowseSettings.clearBrowsed = clearBrowsed;
         BrowseSettings.save();
      }

      if (BrowseSettings.saveBrowsing) {
         WebPage current = null;
         BrowseItem active = this.getActivePage();
         // current stays set only when the active item is open and its page's isEmpty() returns
         // true; otherwise only the list of other pages is saved.
         if (isOpen(active) && !(current = active.getPage()).isEmpty()) {
            current = null;
         }

         Vector pages = new Vector();

         for(int i = 0; i < this.items.size(); ++i) {
            BrowseItem item = (BrowseItem)this.items.elementAt(i);
            if (!item.equals(active) && isOpen(item)) {
               WebPage page = item.getPage();
               if (page.isEmpty()) {
                  pages.addElement(page);
               }
            }
         }

         // With no current page and no listed pages, no record is written.
         if (current != null || pages.size() > 0) {
            boolean outOfMemory = false;
            boolean tooLarge = false;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);

            try {
               // Format marker; restoreBrowsingState shows a toast instead of restoring when this
               // byte is not 1.
               dos.writeByte(1);
               if (current == null) {
                  dos.writeByte(1);
               } else {
                  dos.writeByte(0);

                  try {
                     this.updateWindows();
                     DeviceInfo.gc();
                     // Scroll position and time are appended only when writeState succeeds,
                     // matching the read side, which reads them only when readState succeeds.
                     if (current.writeState(dos)) {
                        dos.writeShort(current.scrollY);
                        dos.writeInt(current.savedTime);
                     }
                  } catch (OutOfMemoryError ex) {
                     outOfMemory = true;
                  }
               }

               if (!outOfMemory && current != null) {
                  int freeSpace = BrowseSettings.freeSpace();
                  int length = bytes.toByteArray().length;
                  // The state may be at most 40960 bytes and needs 51200 bytes spare beyond its
                  // own size; e.g. 30000 bytes with 70000 free fails because 70000 < 81200.
                  tooLarge = length > 40960 || freeSpace < length + 51200;
               }

               // The current page's state could not be stored: keep it only as an entry in the page list.
               if (outOfMemory || tooLarge) {
                  // Discards the partly written state and writes the header again with flag 1, so
                  // no page state follows. outOfMemory is only set when current is non-null, so a
                  // real page is added.
                  bytes.reset();
                  dos.writeByte(1);
                  dos.writeByte(1);
                  pages.addElement(current);
               }

               // Flag 1 means no entry list; flag 0 means a short count and the entries follow.
               if (pages.size() == 0) {
                  dos.writeByte(1);
               } else {
                  dos.writeByte(0);
                  Vector entries = buildEntries(pages);
                  writeEntries(dos, entries);
               }

               // IOException and OutOfMemoryError before this point are swallowed, so in that case
               // no record is written.
               BrowseSettings.writeRecord(BrowseSettings.recordNames[21], bytes.toByteArray());
            } catch (IOException ex) {
            } catch (OutOfMemoryError ex) {
            } finally {
               ByteUtils.closeQuietly(dos);
               ByteUtils.closeQuietly(bytes);
            }

         }
      }
   }

   private static boolean isOpen(BrowseItem item) {
      return !item.isClosed();
   }

   /**
    * Writes a short count, then kind byte, name UTF and url UTF per entry; readEntries must read
    * the same order.
    */
   private static void writeEntries(DataOutputStream out, Vector entries) throws IOException {
      int size = entries.size();
      out.writeShort(size);

      for(int i = 0; i < size; ++i) {
         PageData entry = (PageData)entries.elementAt(i);
         out.writeByte(entry.kind);
         out.writeUTF(entry.name);
         out.writeUTF(entry.url);
      }

   }

   /**
    * The entry name falls back to the URL when the title is blank; kind is the first int of
    * attrs[9].
    */
   private static Vector buildEntries(Vector pages) {
      Vector entries = new Vector();
      int size = pages.size();

      for(int i = 0; i < size; ++i) {
         WebPage page = (WebPage)pages.elementAt(i);
         PageData entry = new PageData();
         String pageTitle = page.getTitle();
         entry.kind = (byte)((int[])page.attrs[9])[0];
         entry.name = !StringUtil.isBlank(pageTitle) ? pageTitle : page.url;
         entry.url = page.url;
         entries.addElement(entry);
      }

      return entries;
   }

   /**
    * Returns null, not an empty Vector, when the stored count is zero or negative; callers must
    * check for null.
    */
   private static Vector readEntries(DataInputStream in) throws IOException {
      Vector entries = null;
      short count;
      if ((count = in.readShort()) > 0) {
         entries = new Vector();
      }

      for(int i = 0; i < count; ++i) {
         PageData entry;
         (entry = new PageData()).kind = in.readByte();
         entry.name = in.readUTF();
         entry.url = in.readUTF();
         entries.addElement(entry);
      }

      return entries;
   }

   private void restoreBrowsingState() {
      if (BrowseSettings.saveBrowsing) {
         byte[] data;
         if ((data = BrowseSettings.readRecord(BrowseSettings.recordNames[21])) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            BrowseItem item = this.getActivePage();

            try {
               if (in.readByte() == 1) {
                  // The new page is set on the item even when readState fails, and attach runs in
                  // both cases.
                  if (in.readByte() == 0) {
                     WebPage page = WebPage.newPage();
                     item.setPage(page);
                     if (page.readState(in)) {
                        page.reset();
                        this.addPage(item);
                        // Current and last values are both set from the record, so the restored
                        // position starts as unchanged.
                        page.scrollY = page.lastScrollY = in.readShort();
                        page.savedTime = page.lastSavedTime = in.readInt();
                     }

                     item.attach(this.backItem, null);
                  }

                  Vector entries;
                  // The generated page shows a header built from string table texts, then drawList
                  // renders the saved entries; it is inserted as a separate page.
                  if (in.readByte() == 0 && ((entries = readEntries(in)) != null && entries.size() > 0)) {
                     WebPage listPage;
                     (listPage = WebPage.newPage()).begin();
                     listPage.title(StringTable.getString(422));
                     listPage.openBox();
                     listPage.openDiv();
                     listPage.style("margin-bottom:2px;padding:4px;background-color:#e4eef9");
                     listPage.openDiv();
                     listPage.style("color:#212121;font-weight:bold");
                     listPage.text(StringTable.getString(423));
                     listPage.openSpan();
                     listPage.style("color:#616060");
                     listPage.text(StringTable.getString(424));
                     listPage.closeTag();
                     this.getSettings();
                     NaviDataManager.drawList(listPage, entries);
                     listPage.closeTag();
                     listPage.finish();
                     this.insertPage((byte)2, listPage, (byte)1);
                  }
               } else {
                  this.showToast(StringTable.getString(425));
               }
            } catch (Exception ex) {
            } catch (OutOfMemoryError ex) {
            } finally {
               ByteUtils.closeQuietly(in);
               ByteUtils.closeQuietly(bytes);
            }
         }

         // The store is deleted after every restore attempt, even a failed one, so a saved session
         // is offered at most once.
         deleteRecordStore();
      }
   }

   /**
    * Counts the records in the session store. A failed open or count leaves count at 0, which
    * deletes the store; any record switches the screen to mode -60.
    */
   public final void checkRecords() {
      if (BrowseSettings.saveBrowsing) {
         RecordStore store = null;
         int count = 0;

         try {
            if ((store = BrowseSettings.openStore(BrowseSettings.recordNames[21])) == null) {
               count = 0;
            } else {
               count = store.getNumRecords();
            }
         } catch (Exception ex) {
         }

         if (store != null) {
            BrowseSettings.closeStore(store);
         }

         if (count > 0) {
            this.applyMode((byte)-60);
         } else {
            deleteRecordStore();
         }

      }
   }

   private static void clearStore() {
      deleteRecordStore();
   }

   private static void deleteRecordStore() {
      try {
         BrowseSettings.deleteStore(BrowseSettings.recordNames[21]);
      } catch (Exception ex) {
      }
   }

   /**
    * Builds a 16x16 black image with alpha 140 once and caches it; returns null when
    * BrowseSettings or the device lacks support.
    */
   public final Image getIcon() {
      if (BrowseSettings.isSupported() && DeviceInfo.isTranslucent()) {
         if (this.icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.icons[19] = ImageUtil.withAlpha(140, image);
         }

         return this.icons[19];
      } else {
         return null;
      }
   }

   public final boolean isAvailable() {
      return InputMode.get(this).isActive();
   }

   public final InputMode getHelper() {
      return InputMode.get(this);
   }

   private void drawMessage(Painter painter) {
      if (drawState != 1) {
         return;
      }

      if (DeviceInfo.isTranslucent()) {
         // Translucent devices get a tiled overlay at gray level 204; others get a solid black
         // fill.
         this.drawTiledBackground(painter, 0, 0, screenWidth, canvasHeight2, grayLevels[4], false);
      } else {
         painter.setColor(0);
         painter.fillRect(0, 0, screenWidth, canvasHeight2);
      }

      int lineHeight = AddressUtil.lineHeight(mode);
      int half = canvasHeight2 / 2;
      // Wrapped line count is the ceiling of text width over screen width, times line height plus
      // 12 spacing; e.g. width 500 on a 240 screen gives (500+239)/240 = 3 lines, and with
      // lineHeight 14 that is 78.
      int blockHeight = (AddressUtil.textWidth(mode, StringTable.getString(447)) + screenWidth - 1) / screenWidth * (lineHeight + 12);
      painter.setStyle(1);
      painter.setColor(16777215);
      painter.graphics.drawLine(0, half - blockHeight / 2, screenWidth, half - blockHeight / 2);
      painter.graphics.drawLine(0, half + blockHeight / 2, screenWidth, half + blockHeight / 2);
      // The text fills the block, less one 12-pixel gap, centred on the middle line between the
      // two rules.
      painter.drawText(StringTable.getString(447).toCharArray(), 0, half - (blockHeight - 12) / 2, screenWidth, blockHeight - 12, 12, false, 1);

      String first = StringTable.getString(445);
      String second = StringTable.getString(446);
      String third = StringTable.getString(448);
      String fourth = StringTable.getString(449);

      // Short texts go on two lines in each half, long ones are wrapped over the screen width.
      if (AddressUtil.textWidth(mode, first) < screenWidth) {
         // Centres two lines in the upper half; e.g. canvasHeight2 320 gives half 160, and with
         // lineHeight 14 top is (160-28+12)/2 = 72.
         int top = (half - (lineHeight << 1) + 12) / 2;
         painter.drawText(StringUtil.concat(first, "\n", second).toCharArray(), 0, top, screenWidth, half, 12, false, 1);
         painter.drawText(StringUtil.concat(third, "\n", fourth).toCharArray(), 0, top + half, screenWidth, half, 12, false, 1);
         return;
      }

      // Uses the same ceiling division on the joined widths, minus the trailing 12-pixel gap, as
      // the wrapped height.
      int textHeight = (AddressUtil.textWidth(mode, first) + AddressUtil.textWidth(mode, second) + screenWidth - 1) / screenWidth * (lineHeight + 12) - 12;
      int top = (half - textHeight) / 2;
      painter.drawText(StringUtil.concat(first, second).toCharArray(), 0, top, screenWidth, textHeight, 12, false, 1);
      // The second pair reuses the same layout, shifted down by half the canvas height.
      painter.drawText(StringUtil.concat(third, fourth).toCharArray(), 0, top + half, screenWidth, textHeight, 12, false, 1);
   }

   public static boolean isModeThree() {
      return imageMode == 3;
   }

   public static boolean isFlagged() {
      return counter != 0;
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so callers need no checked exception
    * handling.
    */
   private static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
