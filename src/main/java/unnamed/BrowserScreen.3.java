/*
 * Routes touch, key and command events for a browser screen to a text selector, an input mode or
 * the active page item. Key handlers record the last key code, a state (0 released, 1 pressed, 2
 * repeating) and an event count through scrollTo, and presses go through sendAction. Commands from
 * secondary lcdui screens arrive in commandAction, which sends numbered Command2 menu commands to
 * handleMenuCommand. The history stack holds the screen to return to, so each push before showing
 * a sub-screen must be matched by a pop when that sub-screen closes. returnToScreen puts this
 * screen back and bumps the active page's revision.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BrowserScreen extends BaseScreen implements CommandListener {
   public static boolean browsingEnabled = false;
   public Display display = null;
   public byte pageState = -1;
   public static byte mode = -1;
   public static byte flags = 0;
   private boolean busy = false;
   public String title = Texts.getString(165);
   public byte[] data = null;
   public static WebPage currentPage2 = null;
   public static String lastUrl = "";
   private String pendingUrl = "";
   /**
    * Screens to return to: a handler pushes the current screen before showing a list or editor,
    * and the closing command pops it back.
    */
   public Stack history = new Stack<>();
   public Hashtable attributes = null;
   int dragStartX = 0;
   int dragStartY = 0;
   private boolean busy2 = false;
   public static boolean enabled = true;
   public static boolean loaded = false;
   private Command okCommand2;
   public Command2 bookmarkCommand;
   public Command2 bottomBar2;
   public Command okCommand;
   public Command cancelCommand;
   private Command cmdOk;
   private Command cmdSave;
   private Command bookmarkCommand2;
   private Command historyCommand;
   private Command saveCommand;
   public Command bookmarksCommand;
   public Command searchCommand;
   public Command backCommand;
   public Command backCommand2;
   public Command backCommand3;
   public Command cancelCommand2;
   public Command closeCommand;
   private Command cancelCommand3;
   private Command cmdHelp;
   private Command deleteAllCommand;
   public Command exitCommand;
   public Command backCommand4;
   private int keyCode = 0;
   /**
    * Last key state recorded by scrollTo: 0 after a release, 1 after a press, 2 while a key
    * repeats.
    */
   public byte idleCount = 0;
   /**
    * Incremented on every scrollTo call, whatever the state.
    */
   public int eventCount = 0;
   /**
    * Set to 1 by onKeyRepeat and reset to 0 by onKeyDown.
    */
   private byte keyPressed = 0;
   /**
    * While 1, the next key press or release only resets it to 0 and calls returnToStart(62).
    */
   public static byte drawState = 0;
   private static String cachedTitle;

   /**
    * Pointer phases go to the single TouchController instance as 0 for press, 1 for move and 2 for
    * release.
    */
   public final void onPointerDown(int x, int y) {
      TouchController.getInstance().handlePointer(0, x, y);
   }

   public final void onPointerUp(int x, int y) {
      TouchController.getInstance().handlePointer(2, x, y);
   }

   public final void onPointerMove(int x, int y) {
      TouchController.getInstance().handlePointer(1, x, y);
   }

   public final void reload() {
      this.buildMenu();
   }

   /**
    * True only after scrollTo has stored state 2, which only onKeyRepeat does.
    */
   private boolean isKeyHeld() {
      return this.idleCount == 2;
   }

   /**
    * Records the key code and its state and counts the event; nothing is scrolled here.
    */
   private void scrollTo(int code, int state) {
      this.keyCode = code;
      this.idleCount = (byte)state;
      ++this.eventCount;
   }

   public final void onKeyUp(int code) {
      // A release in draw state 1 is consumed: the state is cleared and the key is not passed on.
      if (drawState == 1) {
         drawState = 0;
         this.returnToStart(62);
      } else if (this.isModeThree()) {
         HelpView.getInstance().handleKey(code, 2);
      } else if (InputMode.forScreen(this).isActive()) {
         this.scrollTo(code, 0);
         InputMode.forScreen(this).handleKey(code, 0);
      } else {
         this.scrollTo(code, 0);
         // -11 is the only code whose release reaches the active page, with action 2 and a fresh
         // flags slot.
         if (code == -11) {
            this.getActivePage().handleInput(code, 2, new int[]{0});
         }
      }
   }

   public final void onKeyRepeat(int code) {
      try {
         int key = this.translateKey(code);
         // In mode three the repeat goes to StringUtil before any key filtering.
         if (this.isModeThree()) {
            HelpView.getInstance().handleKey(key, 2);
            return;
         }

         // Repeats of translated key 8 are always dropped. Outside an active input mode, 48, 53,
         // 55, 57 and 42 are also dropped, and on a legacy device so is every key except 1, 2, 5,
         // 6, 50, 52, 54 and 56.
         if (key == 8 || !InputMode.forScreen(this).isActive() && (key == 48 || key == 53 || key == 55 || key == 57 || key == 42
               || DeviceInfo.isLegacyDevice() && key != 1 && key != 6 && key != 2 && key != 5 && key != 50 && key != 52 && key != 54 && key != 56)) {
            return;
         }

         this.keyPressed = 1;
         // Only the first repeat, while the state is not yet 2, requests a repaint. Later repeats
         // only update the stored raw code and the counter.
         if (this.idleCount != 2) {
            this.scrollTo(code, 2);
            this.requestRepaint();
         } else {
            this.scrollTo(code, 2);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sends the translated key with action 1; any exception is dropped.
    */
   private void onKeyHold(int code) {
      try {
         this.sendAction(this.translateKey(code), 1);
      } catch (Exception e) {
      }

   }

   public final void onKeyDown(int code) {
      // Pages are closed before any other check, even for keys that are then ignored.
      this.closePages();
      // While isFlagged() holds, only codes -7 and -6 get through.
      if (this.isFlagged() && code != -7 && code != -6) {
         return;
      }

      if (drawState == 1) {
         drawState = 0;
         this.returnToStart(62);
      } else {
         try {
            this.keyPressed = 0;
            if (InputMode.forScreen(this).isActive()) {
               this.scrollTo(code, 1);
               InputMode.forScreen(this).handleKey(code, 1);
               return;
            }

            int key = this.translateKey(code);
            if (this.isModeThree()) {
               HelpView.getInstance().handleKey(key, 0);
               return;
            }

            // A press acts only when the recorded state is 0, as onKeyUp leaves it. Otherwise it
            // only records the translated key with state 1.
            if (this.idleCount != 0) {
               this.scrollTo(key, 1);
               return;
            }

            this.sendAction(key, 0);
         } catch (Exception e) {
         } catch (OutOfMemoryError e) {
            this.isAllowed(131072);
         }
      }

   }

   /**
    * Unlike onKeyDown, the code is sent untranslated, with action 0.
    */
   public final void dispatchKey2(int code) {
      this.sendAction(code, 0);
   }

   /**
    * params[0] is a flags word shared by the screen and the item. If TextSelector accepts the key,
    * nothing else runs. Otherwise handleCommand runs first unless the item's busyFlag is 1, and
    * bit 4 set there skips the item. If the item sets bit 4 during handleInput, the key goes back
    * to handleCommand afterwards, again only when busyFlag is not 1.
    */
   private void sendAction(int keyCode, int action) {
      int[] params = new int[]{0};
      BrowseItem item = this.getActivePage();
      if (this.isModeThree()) {
         // In mode three the item owned by StringUtil replaces the active page as the target.
         item = HelpView.getInstance().item;
      }

      if (!TextSelector.getInstance().handleCommand(item, action, keyCode)) {
         if (item.busyFlag != 1) {
            this.handleCommand(keyCode, params);
         }

         if (!BitFlags.isSet(params[0], 4)) {
            item.handleInput(keyCode, action, params);
            if (BitFlags.isSet(params[0], 4) && item.busyFlag != 1) {
               this.handleCommand(keyCode, params);
            }
         }
      }

   }

   /**
    * Ids 600 to 608 work on the URL list in AdTimer.urls, 700 on AdTimer.names, 800 on a phone
    * number and 900 on AdTimer.values; any other id does nothing.
    */
   private final void handleMenuCommand(Command2 menuCommand, Displayable screen) {
      switch(menuCommand.id) {
      case 600:
         int index;
         // With no selection the list closes by popping the screen beneath it.
         if ((index = ((List)screen).getSelectedIndex()) == -1) {
            this.display.setCurrent((Displayable)this.history.pop());
            return;
         }

         String entry = (String)AdTimer.urls.elementAt(index);
         // The screen that opened the list is popped here. When the entry does not fit, it is
         // pushed back so that it stays beneath the message screen.
         Displayable target = (Displayable)this.history.pop();

         try {
            if (target instanceof TextBox) {
               TextBox box;
               // The entry fits only if its length is at most maxSize minus the current size; e.g.
               // max 256 with 250 characters filled accepts at most 6 more.
               if (entry.length() > (box = (TextBox)target).getMaxSize() - box.size()) {
                  this.showScreen(Texts.getString(118), null);
                  this.history.push(box);
                  return;
               }

               try {
                  // If inserting at the caret throws, the entry is appended to the end instead.
                  box.insert(entry, box.getCaretPosition());
               } catch (Exception e) {
                  box.setString(box.getString() + entry);
               }
            } else if (target instanceof Form) {
               Form form = (Form)target;

               // Only the first TextField in the form receives the entry; the loop stops after it.
               for(int i = 0; i < form.size(); ++i) {
                  Item item;
                  if ((item = form.get(i)) instanceof TextField) {
                     TextField field;
                     if (entry.length() > (field = (TextField)item).getMaxSize() - field.size()) {
                        this.showScreen(Texts.getString(118), null);
                        this.history.push(form);
                        return;
                     }

                     try {
                        field.insert(entry, field.getCaretPosition());
                     } catch (Exception e) {
                        field.setString(field.getString() + entry);
                     }
                     break;
                  }
               }
            }
         } catch (Exception e) {
            // Any other failure calls showCredits and returns without showing the popped target.
            this.showCredits();
            return;
         }

         this.display.setCurrent(target);
         return;
      case 601:
         int removeIndex;
         // The vector and the visible list stay index-aligned by deleting the same position from
         // both.
         if ((removeIndex = ((List)screen).getSelectedIndex()) != -1) {
            AdTimer.urls.removeElementAt(removeIndex);
            ((List)screen).delete(removeIndex);
            return;
         }
         break;
      case 602:
         // Nothing happens on an empty vector. Otherwise the list is pushed so that
         // deleteAllCommand in commandAction can pop it.
         if (AdTimer.urls.isEmpty()) {
            return;
         }

         this.history.push((List)screen);
         AddressUtil.showMenu(this.display, Texts.getString(132), screen, 0, 0, this.deleteAllCommand);
         return;
      case 603:
         this.display.setCurrent((Displayable)this.history.pop());
         return;
      case 604:
         if ((index = ((List)screen).getSelectedIndex()) == -1) {
            this.showScreen(Texts.getString(68), null);
            return;
         }

         this.history.push(screen);
         String url = (String)AdTimer.urls.elementAt(index);
         // The editor capacity comes from getMaxInput of the URL length plus 512; a 40-character
         // URL asks for 552.
         int maxSize = DeviceInfo.getScreenInfo().getMaxInput(url.length() + 512);
         // The list position is kept in the title as "[n]" for case 605
         TextBox editor = new TextBox("[" + index + "]", url, maxSize, 0);
         editor.addCommand(new Command2(Texts.getString(22), (short)605));
         editor.addCommand(new Command2(Texts.getString(5), (short)606, 3, 3));
         editor.setCommandListener(this);
         this.display.setCurrent(editor);
         return;
      case 605:
         TextBox editBox = (TextBox)screen;
         String boxTitle = editBox.getTitle();
         String text = editBox.getString();
         // The position is read back from the title, so "[12]" yields 12.
         int position = Integer.parseInt(boxTitle.substring(1, boxTitle.length() - 1));
         // This pops the list that 604 pushed before opening the editor.
         List list = (List)this.history.pop();
         // Blank text deletes the entry. Otherwise the vector keeps the full text, while the list
         // row shows at most its first 100 characters.
         if (StringUtil.isBlank(text)) {
            AdTimer.urls.removeElementAt(position);
            list.delete(position);
         } else {
            AdTimer.urls.setElementAt(text, position);
            if (text.length() > 100) {
               text = text.substring(0, 100);
            }

            list.set(position, text, null);
         }

         this.display.setCurrent(list);
         return;
      case 606:
         // Cancelling the editor returns to the list without changing it.
         this.display.setCurrent((List)this.history.pop());
         return;
      case 607:
         this.pushClipboardEntry(((TextBox)screen).getString(), this);
         return;
      case 608:
         this.returnToScreen();
         return;
      case 700:
         int chosen;
         // The chosen name fills the TextBox that bookmarksCommand in commandAction pushed before
         // showing the name list.
         if (-1 != (chosen = ((List)screen).getSelectedIndex())) {
            String name = (String)AdTimer.names.elementAt(chosen);
            TextBox input = (TextBox)this.history.pop();
            input.setString(name);
            this.display.setCurrent(input);
            return;
         }
         break;
      case 800:
         String number;
         // A non-empty number is dialled through platformRequest with the tel: scheme; null or
         // empty input calls showCredits.
         if ((number = ((TextBox)screen).getString()) != null && number.length() != 0) {
            this.returnToScreen();
            this.platformRequest("tel:" + number);
         } else {
            this.showCredits();
         }

         return;
      case 900:
         int valueIndex;
         // The chosen value fills field 0 of the Form popped from the history stack; any failure
         // is dropped.
         if (-1 != (valueIndex = ((List)screen).getSelectedIndex())) {
            try {
               String value = (String)AdTimer.values.elementAt(valueIndex);
               Form valueForm;
               ((TextField)(valueForm = (Form)this.history.pop()).get(0)).setString(value);
               this.display.setCurrent(valueForm);
               return;
            } catch (Exception e) {
            }
         }
         break;
      default:
      }
   }

   public final void commandAction(Command command, Displayable screen) {
      try {
         // An unlabelled command of type 1 (Command.SCREEN) on a CommandList whose listType is not
         // 2 is replaced by that list's defaultCommand.
         if (command.getLabel().length() == 0 && command.getCommandType() == 1 && screen instanceof CommandList && ((CommandList)screen).listType != 2) {
            command = ((CommandList)screen).defaultCommand;
         }

         // Command2 commands are handled only by handleMenuCommand. If it throws, the screen is
         // restored and dispatch still falls through to the checks below.
         if (command instanceof Command2) {
            this.handleMenuCommand((Command2)command, screen);
            return;
         }
      } catch (Exception e) {
         this.returnToScreen();
      }

      try {
         BrowseItem activeItem = this.getActivePage();
         if (screen instanceof TextBox) {
            TextBox box;
            String text = (box = (TextBox)screen).getString();
            // Non-blank text is encoded into a new WebPage and inserted with arguments 2 and 0;
            // the screen returns either way, without the repaint below.
            if (command == this.okCommand2) {
               if (text != null && text.trim().length() > 0) {
                  WebPage page = WebPage.create();
                  this.setPageData(page, Encoder.encodeFields(text, null, null, null, null, null, null), (byte)1);
                  this.insertPage((byte)2, page, (byte)0);
               }

               this.returnToScreen();
               return;
            } else if (command == this.okCommand) {
               BrowseItem current;
               ((current = this.getActivePage()).busyFlag == 1 ? current.editor : activeItem.getPage()).setText(text.toCharArray());
               this.returnToScreen();
            } else if (command == this.cancelCommand) {
               // An active input mode takes the text with a single argument; an inactive one gets
               // an extra 0.
               if (InputMode.forScreen(this).isActive()) {
                  InputMode.forScreen(this).commit(text);
               } else {
                  InputMode.forScreen(this).commit(text, 0);
               }

               this.returnToScreen();
            } else if (command == this.cmdSave) {
               // pendingUrl keeps the typed text even when it fails validation. Message 156 is
               // shown when the text is invalid or loadUrl returns false.
               this.pendingUrl = text;
               boolean loadedUrl = false;
               if (StringUtil.isNotEmpty(text)) {
                  loadedUrl = this.getActivePage().loadUrl(text);
               }

               this.returnToScreen();
               if (!loadedUrl) {
                  WebClient.browserScreen.showToast(Texts.getString(156));
               }
            } else if (command != this.cancelCommand2 && command != this.closeCommand) {
               if (command == this.backCommand) {
                  box.setString("");
               } else if (command != this.backCommand2 && command != this.backCommand3) {
                  if (command == this.bookmarksCommand) {
                     this.history.push(this.display.getCurrent());
                     // With no stored names a message is shown instead of the list, and the
                     // TextBox stays pushed.
                     if (AdTimer.names.size() == 0) {
                        WebClient.browserScreen.showScreen(Texts.getString(76), null);
                     } else {
                        CommandList nameList = AdTimer.createList();
                        nameList.setSelectedIndex(0, true);
                        nameList.addCommand(new Command2(Texts.getString(22), (short)700, 4, 1));
                        nameList.addCommand(new Command2(Texts.getString(5), (short)603, 3, 4));
                        nameList.setCommandListener(this);
                        this.display.setCurrent(nameList);
                     }
                  } else if (command == this.searchCommand) {
                     this.pushClipboardEntry(box.getString(), null);
                  } else if (command == this.cancelCommand3) {
                     try {
                        int seconds;
                        // Auto-refresh interval must be between 30 and 999
                        if ((seconds = StringUtil.parseIntOr(text, 0)) >= 30 && seconds <= 999) {
                           AdTimer.refreshSeconds = (short)seconds;
                           WebPage page;
                           (page = this.getActivePage().getPage()).setContent(StringUtil.concat("t:arf", seconds + ";", page.referrer));
                           this.loadPage(page);
                           this.returnToScreen();
                        } else {
                           this.showScreen(Texts.getString(464), null);
                        }
                     } catch (Exception e) {
                     }
                  }
               } else {
                  this.history.push(this.display.getCurrent());
                  this.showAccessList(0);
               }
            } else {
               this.returnToScreen();
            }

            this.requestRepaint();
         } else {
            if (screen instanceof List) {
               if (command != this.cancelCommand2 && command != this.closeCommand) {
                  if (command == this.saveCommand) {
                     ((List)screen).getSelectedFlags(AdTimer.selectedFlags);
                     this.applyOptions(AdTimer.selectedFlags);
                  } else if (command == this.bookmarkCommand2) {
                     int zoomIndex = ((List)screen).getSelectedIndex();
                     String imageUrl;
                     if ((imageUrl = this.getActivePage().getPage().getUrl()) == null) {
                        this.showCredits();
                        this.returnToScreen();
                     } else {
                        // The list index maps to a zoom value: 0 gives 1, 1 gives 3 and 2 gives 5
                        // through 1 plus twice the index, 3 gives 999, and 4 or more gives 99.
                        if (zoomIndex == 3) {
                           zoomIndex = 999;
                        } else if (zoomIndex >= 4) {
                           zoomIndex = 99;
                        }

                        int zoom = zoomIndex != 99 && zoomIndex != 999 ? 1 + (zoomIndex << 1) : zoomIndex;
                        // The request carries command fullimg with the page URL and zoom and
                        // targets a new page of type 3.
                        Object[] params = PageLoader.buildParams(new String[]{"command", "url", "zoom"}, new String[]{"fullimg", imageUrl, String.valueOf(zoom)});
                        WebPage imagePage;
                        (imagePage = PageLoader.newPage(0)).setPageType(3);
                        this.dispatchRequest(params, PageLoader.buildRequest(this.getActivePage(), 3, imagePage));
                        this.returnToScreen();
                     }
                  } else if (command == this.historyCommand) {
                     this.openTextEditor(((List)screen).getSelectedIndex());
                  }
               } else {
                  // Cancel or close on a List clears the whole history stack, not one level,
                  // before restoring the screen.
                  if (this.history != null) {
                     this.history.removeAllElements();
                  }

                  this.returnToScreen();
               }

               this.requestRepaint();
            } else if (screen instanceof Form) {
               Form form = (Form)screen;
               TextField field;
               if (command != this.cmdHelp && command != this.cancelCommand2 && command != this.closeCommand) {
                  // Field 0 of the form must be a TextField. For cmdOk, item 1 must be a
                  // ChoiceGroup whose index is passed to selectItem.
                  field = (TextField)form.get(0);
                  if (command == this.cmdOk) {
                     ChoiceGroup group = (ChoiceGroup)form.get(1);
                     String query;
                     // The query is recorded in AdTimer.values before the form closes.
                     this.addRecent(query = field.getString(), AdTimer.values);
                     this.getSettings().selectItem(group.getSelectedIndex());
                     this.returnToScreen();
                     // Item 1 is removed from the form, so a later cmdOk on this same form needs
                     // it added back.
                     form.delete(1);
                     String searchUrl;
                     if ((searchUrl = this.getSettings().getSearchUrl()) != null) {
                        // %s in the search URL is replaced by the encoded query; nothing opens
                        // when getSearchUrl returns null.
                        this.openUrl(AddressUtil.replace(searchUrl, "%s", Encoder.encode(query)), 0, 9, this.insertPage((byte)0, null, (byte)4));
                     }
                  } else if (command == this.backCommand2) {
                     this.history.push(form);
                     this.showAccessList(0);
                  } else if (command == this.backCommand) {
                     field.setString("");
                  } else if (command == this.searchCommand) {
                     this.pushClipboardEntry(field.getString(), null);
                  } else if (command == this.bookmarksCommand) {
                     this.history.push(form);
                     this.showRecentUrls();
                  }
               } else {
                  this.returnToScreen();
               }
            } else if (command != this.cancelCommand2 && command != this.closeCommand) {
               // Delete-all empties AdTimer.urls, shows this screen and pops the URL list that id
               // 602 pushed.
               if (command == this.deleteAllCommand) {
                  AdTimer.urls.removeAllElements();
                  this.display.setCurrent(this);
                  this.history.pop();
               } else if (command == this.backCommand4 || command == this.exitCommand) {
                  // Back and exit pop exactly one level.
                  this.display.setCurrent((Displayable)this.history.pop());
               }
            } else {
               this.returnToScreen();
            }
         }
      } catch (Exception e) {
         // Any failure while handling a command falls back to this screen.
         this.returnToScreen();
      }

   }

   /**
    * Every return bumps the active page's revision by one; with no active item or page, only the
    * screen is switched.
    */
   public final void returnToScreen() {
      this.display.setCurrent(this);
      BrowseItem item;
      WebPage page;
      if ((item = this.getActivePage()) != null && (page = item.getPage()) != null) {
         ++page.revision;
      }

   }

   public final void applyMode(byte target) {
      // The target goes to dispatchAction with the fixed second argument -128 and no payload.
      this.dispatchAction(target, (byte)-128, null);
   }
}
