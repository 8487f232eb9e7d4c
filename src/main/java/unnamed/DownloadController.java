/*
 * Manages downloads: local downloads (kind 0) and entries mirrored from a server-side list (kind
 * 1) share the static tasks vector. That vector is saved to and loaded from a settings record,
 * started at most two at a time through CacheRequest objects, and drawn as a three-tab list by
 * renderPage, with paintTaskItem painting each row. Key actions arrive through handleAction and
 * handleKey, LCDUI dialogs come back through commandAction, and redraws run on WorkerThread
 * instances. Server commands wait in queuedTasks, are posted in compressed batches by workerLoop
 * and applied by parseResponse, with stateFlags bits shared by worker, painter and menus.
 * uploadPending posts queued files in boundary-framed chunks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import cn.uc.platform.NativeOpener;

/**
 * Acts as the download screen's controller and as the CommandListener for the TextBox and List
 * dialogs it opens, so commandAction must tell those dialogs apart by Command identity.
 */
public final class DownloadController extends BaseScreen implements CommandListener, ListPanel {
   /**
    * Holds every task of both kinds in display order. Local tasks use state -1 waiting to start, 0
    * running, 1 stopped, 2 finished and 3 failed to start; setTaskState moves finished tasks to
    * the front, and countFinished and setTaskState lock on this vector.
    */
   public static Vector tasks = new Vector();
   /**
    * Entries are String[2] {session, path} added by queueUpload; each uploadPending call walks the
    * entries present when it starts.
    */
   private Vector pendingUploads = new Vector();
   private WebPage currentPage = null;
   private CacheRequest worker = null;
   /**
    * Set to 1 by queueUpload when it is given a non-empty path; isUploading reports it.
    */
   private byte uploadActive = 0;
   /**
    * Built by buildBoundaryHeader at the start of uploadPending and set back to null at its end;
    * chunk sizes are computed from its length, so it must be set before any chunk is read.
    */
   private byte[] boundaryBytes = null;
   /**
    * Upper bound for one upload request body, counting the boundary bytes and the first chunk's
    * file-name header as well as file data.
    */
   public static int chunkSize = 1000;
   private Menu[] menus = null;
   /**
    * Carries a task from the dialog that was opened to commandAction; after a rename is confirmed
    * it holds Object[] {task, new name, old path} for applyRename.
    */
   private Object pendingArgs = null;
   /**
    * Which tab is open: 1 unfinished local tasks, 2 finished local tasks, 3 the remote list, 0
    * when setTab has collapsed every tab; buildMenus and the painters read it.
    */
   public static byte tabIndex = 1;
   /**
    * The tab that was open before the last setTab; renderPage focuses its header when every tab is
    * collapsed.
    */
   private byte previousTab = 0;
   /**
    * Cached by countFinished and read by paintSummaryRow, so the header counts are only as fresh
    * as the last countFinished call.
    */
   private static short finishedCount = 0;
   /**
    * The three commands share one label; commandAction compares by identity, so each must stay a
    * separate object.
    */
   private final Command selectCommand;
   private final Command selectAllCommand;
   private final Command renameCommand;
   public byte bufferMode = 0;
   /**
    * serverSn, uploadUrl and uploadHost are static and filled by the page constructor from
    * CacheRequest.serverInfo; uploadPending and queueUpload use whatever values were parsed last.
    */
   private static String serverSn = null;
   private static String uploadUrl = null;
   private static String uploadHost = null;
   /**
    * Incremented for each new task of either kind and saved by saveTasks as a short, so ids stay
    * distinct after loadTasks restores them.
    */
   private static int taskIdCounter = 0;
   public static String downloadDirectory = "/";
   public static String savedPageDirectory = "/";
   /**
    * Server commands waiting for workerLoop; the vector is also the monitor that workerLoop waits
    * on and that enqueueCommand and action 99 notify.
    */
   private Vector queuedTasks;
   /**
    * Remote add requests (command 2) not yet answered; parseResponse removes each one whose id
    * comes back in a result.
    */
   private Vector newTasks;
   /**
    * The remote list from the last reply; null until initQueues runs and again after workerLoop
    * exits, so code that reads it checks for null or runs only after initQueues.
    */
   private static Vector visibleTasks;
   /**
    * Bit 1 remote list available, bit 2 worker should run, bit 4 request in flight, bit 8 an
    * exchange succeeded, bit 16 exchanges are failing, bit 32 the low-speed hint has been shown.
    */
   private static byte stateFlags;
   private String folderName;
   private String resourceId;
   private String sessionToken;
   /**
    * Version sent with the next list query and replaced from each result that carries one.
    */
   private int listVersion;
   private String bannerTitle;
   private String bannerUrl;
   /**
    * The worker thread started by initQueues; a new one is started only when this is null or no
    * longer alive.
    */
   private Thread refreshThread;
   /**
    * The 10-second poll timer for the remote tab; null when not running, which startTimer checks
    * so only one timer runs.
    */
   private Timer refreshTimer;
   /**
    * Time of the last user action on remote tasks; checkTimeout stops polling a minute after it.
    */
   private long lastActionTime;

   /**
    * Parses server info and, when the page's focused element is not of type 14, passes itself to
    * page.handle; loading or busy pages are left alone.
    */
   public DownloadController(BrowserScreen screen, WebPage page) {
      super(screen, null);
      this.selectCommand = new Command(StringTable.getString(22), 4, 1);
      this.selectAllCommand = new Command(StringTable.getString(22), 4, 1);
      this.renameCommand = new Command(StringTable.getString(22), 4, 1);
      this.screen.getSettings();
      // The info is split on "|" and field 2 on ","; "x|s|h,p,u" gives serverSn "s", uploadHost
      // "h:p" and uploadUrl "u". Fewer fields throw ArrayIndexOutOfBoundsException from the
      // constructor.
      if(CacheRequest.serverInfo != null && CacheRequest.serverInfo.length() != 0) {
         String[] parts = StringUtil.split(CacheRequest.serverInfo, "|");
         serverSn = parts[1];
         String[] hostParts = StringUtil.split(parts[2], ",");
         String host = hostParts[0];
         String port = hostParts[1];
         uploadUrl = hostParts[2];
         uploadHost = host + ":" + port;
      }

      this.currentPage = page;
      if(this.currentPage != null && !this.currentPage.isLoading() && !this.currentPage.isBusy()) {
         int index = this.currentPage.selectedIndex;
         byte[] record;
         if((record = WebPage.getTokenBytes(this.currentPage.currentItem, index)) != null && record[0] != 14) {
            this.currentPage.handle(this);
         }
      }
   }

   public final boolean isUploading() {
      return this.uploadActive == 1;
   }

   /**
    * Sends every queued upload in sequence, each file cut into numbered chunks. The first chunk
    * carries a leading boundary and a file-name header; the last one ends with the boundary and
    * end=1. Each chunk goes through postChunk with up to three tries, and a failure or an inactive
    * worker ends that file.
    */
   public final void uploadPending(CacheRequest worker, WebPage page) {
      this.worker = worker;
      // Nothing is sent, and boundaryBytes stays unset, when the worker is already inactive.
      if(!this.worker.isActive()) {
         return;
      }

      // The count is read once, so uploads queued while this loop runs wait for the next call.
      int count = this.pendingUploads.size();
      this.boundaryBytes = buildBoundaryHeader();

      for(int index = 0; index < count && this.worker.isActive(); ++index) {
         String session = ((String[])this.pendingUploads.elementAt(index))[0];
         String path;
         // Entries queued with a null path are skipped.
         if((path = ((String[])this.pendingUploads.elementAt(index))[1]) != null) {
            boolean done = false;
            int sent = 0;
            int seq = 0;
            FileHandle file = null;
            InputStream in = null;
            ByteArrayInputStream photoIn = null;
            byte[] photo = null;
            String filePath = path;
            int headerLength = 0;
            StringBuffer status = new StringBuffer(StringTable.getString(85));
            long lastStatus = 0L;
            // Photo paths name an image held in page.images instead of a file on storage.
            boolean isPhoto = path.startsWith("photo://UC_Photo_");

            try {
               while(!done && this.worker.isActive()) {
                  // Room for file data in this request, keeping space for the closing boundary:
                  // with chunkSize 1000 and the 20-byte boundary, 980 bytes.
                  int space = chunkSize - this.boundaryBytes.length;
                  byte[] prefix = null;

                  try {
                     if(isPhoto) {
                        if(in == null) {
                           filePath = path.substring(8);
                           if(page != null && page.images != null) {
                              // The digits between the fixed prefix and ".png" are the image
                              // index; a path ending "_3.png" gives element 3 of page.images.
                              int photoIndex = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
                              photo = (byte[])page.images.elementAt(photoIndex);
                           }

                           // When no image is found, in stays null; the read inside readChunk then
                           // fails in its own catch, the chunk holds only the prefix, and the file
                           // is treated as done.
                           if(photo != null) {
                              photoIn = new ByteArrayInputStream(photo);
                              in = new DataInputStream(photoIn);
                           }
                        }
                     } else {
                        if(file == null) {
                           file = FileHandle.open(filePath, 3);
                        }

                        if(in == null) {
                           in = file.openInputStream();
                        }
                     }

                     // headerLength is 0 only before the first chunk of a file, so the header is
                     // built once per file.
                     if(headerLength == 0) {
                        // the first chunk carries the file name as a length-prefixed field block
                        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                        ByteArrayOutputStream fieldBuffer = new ByteArrayOutputStream();
                        // The field block is a count byte (1) followed by two writeUTF strings,
                        // "filename" and the name, each with a 2-byte length.
                        DataOutputStream fieldOut;
                        (fieldOut = new DataOutputStream(fieldBuffer)).writeByte(1);
                        fieldOut.writeUTF("filename");
                        fieldOut.writeUTF(fileName);
                        byte[] fields = fieldBuffer.toByteArray();
                        fieldOut.close();
                        fieldBuffer.close();
                        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
                        // The short written first counts itself: for "a.txt" the fields take
                        // 1+10+7 = 18 bytes, so the short is 20 and the header is 20 bytes.
                        DataOutputStream headerOut;
                        (headerOut = new DataOutputStream(headerBuffer)).writeShort(fields.length + 2);
                        headerOut.write(fields);
                        byte[] header = headerBuffer.toByteArray();
                        headerOut.close();
                        headerBuffer.close();
                        // The first chunk also carries the leading boundary and the header: 980 −
                        // 20 − 20 = 940 file bytes in the a.txt example.
                        space = space - header.length - this.boundaryBytes.length;
                        // prefix is non-null only for the first chunk, which lets the count below
                        // tell header bytes from file bytes.
                        headerLength = (prefix = Bytes.concat(this.boundaryBytes, header)).length;
                     }

                     if(!this.worker.isActive()) {
                        break;
                     }

                     byte[] chunk;
                     // readChunk never returns null, so this branch always runs; a chunk may still
                     // be only the prefix when the stream has ended.
                     if((chunk = readChunk(prefix, in, space)) != null) {
                        // only file data counts; the first request's prefix is not part of the file
                        sent += chunk.length - (prefix == null ? 0 : prefix.length);
                        // Once sent reaches the photo length or the file size, the chunk is the
                        // last one and gets the closing boundary.
                        if(isPhoto && (photo != null & sent < photo.length) || file != null && sent < file.size()) {
                           done = false;
                        } else {
                           done = true;
                           chunk = Bytes.concat(chunk, this.boundaryBytes);
                        }
                     }

                     // Sequence numbers start at 0 for each file and go up by one per chunk, so
                     // the server can order the parts.
                     int chunkSeq = seq++;
                     // Query: sn, session, the boundary marker, seq, then end=1 on the last chunk
                     // and end=0 otherwise.
                     StringBuffer url;
                     (url = new StringBuffer(40)).append(uploadUrl).append('?');
                     url.append("sn=").append(serverSn).append('&');
                     url.append("session=").append(session).append('&');
                     url.append("boundary=").append("-----Ajzlizbchdz").append('&');
                     url.append("seq=").append(chunkSeq).append('&');
                     if(done) {
                        url.append("end=1");
                     } else {
                        url.append("end=0");
                     }

                     String query = url.toString();
                     // each chunk is tried up to three times
                     if(!this.worker.isActive() || !this.postChunk(query, chunk) && this.worker.isActive() && !this.postChunk(query, chunk) && this.worker.isActive() && !this.postChunk(query, chunk) && this.worker.isActive() || !this.worker.isActive()) {
                        break;
                     }

                     // The total is read again so the [n/total] label counts uploads queued
                     // meanwhile.
                     int total = this.pendingUploads.size();
                     // Status updates are limited to one per second; the buffer is cut back to the
                     // base text before each rebuild.
                     if(System.currentTimeMillis() - lastStatus > 1000L) {
                        status.setLength(StringTable.getString(85).length());
                        if(total > 1) {
                           status.append('[').append(index + 1).append('/').append(total).append("] ");
                        }

                        // The total is the image length for photos and the file size otherwise.
                        status.append(AddressUtil.formatSize(sent)).append('/').append(AddressUtil.formatSize(isPhoto?photo.length:file.size()));
                        this.worker.setStatus(status.toString());
                        lastStatus = System.currentTimeMillis();
                     }
                  } catch (Exception e) {
                     break;
                  }

                  // Pauses between chunks of the same file.
                  DeviceInfo.pause();
               }
            } finally {
               ByteUtils.closeQuietly(in);
               ByteUtils.closeQuietly(photoIn);
               ByteUtils.closeQuietly(file);
            }
         }
      }

      // Cleared so the next call builds the boundary again.
      this.boundaryBytes = null;
      DeviceInfo.pause();
   }

   /**
    * Posts one chunk and reports success only when the response header upload_rst equals "0". A
    * first response typed text/vnd.wap.wml causes one more POST within the same call; any other
    * result, or an exception, returns false after a single try.
    */
   private final boolean postChunk(String query, byte[] data) {
      boolean ok = false;
      HttpConnection connection = null;
      OutputStream out = null;
      boolean retry = true;
      boolean wmlSeen = false;

      while(retry && !ok) {
         try {
            retry = false;
            // A null connection means the chunk counts as not sent.
            if((connection = CacheRequest.openConnection("http://", uploadHost, query)) == null) {
               return ok;
            }

            connection.setRequestMethod("POST");
            (out = connection.openOutputStream()).write(data);
            // When the worker stops mid-send, the response is not read; the finally block still
            // closes connection and stream.
            if(!this.worker.isActive()) {
               return ok;
            }

            out.close();
            String contentType;
            if((contentType = connection.getHeaderField("Content-Type")) != null) {
               String lower = contentType.toLowerCase();
               // a WAP gateway page is answered once more
               if(!wmlSeen && lower.indexOf("text/vnd.wap.wml") >= 0) {
                  retry = true;
                  wmlSeen = true;
               }
            }

            // A missing header makes equals return false, so the chunk counts as failed.
            ok = "0".equals(connection.getHeaderField("upload_rst"));
         } catch (Throwable e) {
            // the attempt counts as failed
         } finally {
            AddressUtil.closeConnection(connection);
            connection = null;
            ByteUtils.closeQuietly(out);
            out = null;
         }
      }

      return ok;
   }

   /**
    * Builds CRLF, the 16-character boundary marker, CRLF: 20 bytes, the same framing before the
    * first and after the last chunk of a file.
    */
   private static byte[] buildBoundaryHeader() {
      ByteArrayOutputStream buffer;
      (buffer = new ByteArrayOutputStream()).write(13);
      buffer.write(10);

      try {
         buffer.write("-----Ajzlizbchdz".getBytes());
      } catch (IOException e) {
         // cannot happen for an in-memory stream
      }

      buffer.write(13);
      buffer.write(10);
      byte[] bytes = buffer.toByteArray();
      ByteUtils.closeQuietly(buffer);
      return bytes;
   }

   /**
    * Returns the prefix (if any) followed by at most limit bytes read from in. The read block
    * shrinks as the total nears limit, so the result never runs over; a limit of 0 returns only
    * the prefix.
    */
   private static byte[] readChunk(byte[] prefix, InputStream in, int limit) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      if(prefix != null) {
         buffer.write(prefix);
      }

      byte[] block = new byte[1024];
      int total = 0;
      // Blocks are 1024 bytes unless limit is smaller, in which case one block of exactly limit
      // bytes is used.
      if(1024 > limit) {
         block = new byte[limit];
      }

      try {
         int read;
         // With limit 940: a read of 500 leaves 440, so the block becomes 440 bytes. At exactly
         // 940 the block is empty, the read returns 0 and total < limit stops the loop without
         // losing data.
         while(-1 != (read = in.read(block)) && total < limit) {
            total += read;
            buffer.write(block, 0, read);
            if(total + block.length > limit) {
               block = new byte[limit - total];
            }
         }
      } catch (Exception e) {
         // returns what was read so far
      }

      return buffer.toByteArray();
   }

   /**
    * The full download screen. Its three popup menus match the task kinds: menus[0] for unfinished
    * local tasks, menus[1] for finished ones and menus[2] for remote ones, as chosen by
    * openSelected. The constructor then loads saved tasks into the shared vector.
    */
   public DownloadController(BrowserScreen screen, BrowseItem item) {
      super(screen, item);
      this.selectCommand = new Command(StringTable.getString(22), 4, 1);
      this.selectAllCommand = new Command(StringTable.getString(22), 4, 1);
      this.renameCommand = new Command(StringTable.getString(22), 4, 1);
      this.screen.getSettings();
      this.backCommand = new Command2(StringTable.getString(0), (short)-1);
      this.closeCommand = new Command2(StringTable.getString(547), (short)-1);
      // Builds the options menu for the current tabIndex; the popup menus below are separate
      // objects.
      this.buildMenus();
      this.menus = new Menu[3];
      this.menus[0] = new Menu(10, -122, this.screen);
      this.menus[1] = new Menu(10, -122, this.screen);
      this.menus[2] = new Menu(10, -122, this.screen);
      // The byte after each label is the action that handleKey receives when that entry is chosen.
      this.menus[0].add(StringTable.getString(548), (byte)10, null);
      this.menus[0].add(StringTable.getString(549), (byte)11, null);
      this.menus[0].add(StringTable.getString(550), (byte)32, null);
      this.menus[0].add(StringTable.getString(577), (byte)19, null);
      this.menus[0].add(StringTable.getString(551), (byte)13, null);
      // Entry 34 opens the file; the label depends on whether the device can open files natively.
      this.menus[1].add(DeviceInfo.supportsNativeOpen()?StringTable.getString(569):StringTable.getString(567), (byte)34, null);
      this.menus[1].add(StringTable.getString(503), (byte)3, null);
      this.menus[1].add(StringTable.getString(555), (byte)1, null);
      this.menus[1].add(StringTable.getString(551), (byte)13, null);
      this.menus[1].add(StringTable.getString(574), (byte)63, null);
      this.menus[2].add(StringTable.getString(343), (byte)4, null);
      this.menus[2].add(StringTable.getString(599), (byte)5, null);
      this.menus[2].add(StringTable.getString(596), (byte)20, null);
      this.menus[2].add(StringTable.getString(595), (byte)6, null);
      this.menus[2].add(StringTable.getString(597), (byte)-99, null);
      this.menus[2].add(StringTable.getString(551), (byte)13, null);
      item.setCommands(this.backCommand, this.closeCommand);
      // Replaces the shared list with the saved tasks; when no record exists the list is left as
      // it is.
      loadTasks(tasks);
   }

   /**
    * Sets up only the commands; no menus are built and no tasks are loaded, so it suits the upload
    * and save helpers but not the list screen.
    */
   public DownloadController(BrowserScreen screen) {
      super(screen, null);
      this.selectCommand = new Command(StringTable.getString(22), 4, 1);
      this.selectAllCommand = new Command(StringTable.getString(22), 4, 1);
      this.renameCommand = new Command(StringTable.getString(22), 4, 1);
      this.screen.getSettings();
   }

   /**
    * Reads the record written by saveTasks: a count byte, the id counter as a short, then per task
    * url, referer, cookie, suggested name, id, flags, state, file name, directory, bytes done and
    * total. A second section then gives each task's POST body. Field order must stay identical to
    * saveTasks.
    */
   private static void loadTasks(Vector list) {
      ByteArrayInputStream buffer = null;
      DataInputStream in = null;

      try {
         byte[] data;
         if((data = BrowseSettings.loadRecord()) != null) {
            buffer = new ByteArrayInputStream(data);
            in = new DataInputStream(buffer);
            // The list is cleared before parsing, so a record that fails midway leaves only the
            // tasks read before the failure.
            list.removeAllElements();
            // The count is a signed byte, matching the byte saveTasks writes.
            byte count = in.readByte();
            taskIdCounter = in.readShort();

            for(int i = 0; i < count; ++i) {
               ListItem task;
               (task = new ListItem((byte)0)).url = in.readUTF();
               task.referer = in.readUTF();
               task.cookie = in.readUTF();
               task.suggestedName = in.readUTF();
               task.taskId = in.readShort();
               task.flags = in.readByte();
               task.state = in.readByte();
               task.fileName = in.readUTF();
               task.directory = in.readUTF();
               task.bytesDone = in.readInt();
               task.totalBytes = in.readInt();
               list.addElement(task);
            }

            // Second section: one int length per task; only a positive length is followed by the
            // body bytes and a content-type string.
            for(int i = 0; i < count; ++i) {
               ListItem task = (ListItem)list.elementAt(i);
               int postLength;
               if((postLength = in.readInt()) > 0) {
                  task.postData = null;
                  task.postData = new byte[postLength];
                  in.read(task.postData);
                  task.contentType = in.readUTF();
               }
            }
         }
      } catch (Exception e) {
         return;
      } finally {
         ByteUtils.closeQuietly(in);
         ByteUtils.closeQuietly(buffer);
      }
   }

   /**
    * Writes the tasks vector in the layout loadTasks reads; remote entries (kind 1) are skipped.
    * Any exception abandons the save without touching the stored record.
    */
   public static final void saveTasks(Vector list, boolean flush) {
      ByteArrayOutputStream buffer = null;
      DataOutputStream out = null;

      try {
         if(list != null) {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            // The count byte is the list size minus the remote entries held in visibleTasks, which
            // equals the records written as long as the kind-1 entries in list are exactly those.
            int remoteCount = visibleTasks == null?0:visibleTasks.size();
            out.writeByte(list.size() - remoteCount);
            out.writeShort(taskIdCounter);

            for(int i = 0; i < list.size(); ++i) {
               ListItem task;
               if((task = (ListItem)list.elementAt(i)).kind != 1) {
                  out.writeUTF(StringUtil.orEmpty(task.url));
                  out.writeUTF(StringUtil.orEmpty(task.referer));
                  out.writeUTF(StringUtil.orEmpty(task.cookie));
                  out.writeUTF(StringUtil.orEmpty(task.suggestedName));
                  out.writeShort(task.taskId);
                  out.writeByte(task.flags);
                  // A running (0) or waiting (-1) task is saved as stopped (1), so nothing is
                  // restored as running.
                  out.writeByte(task.state <= 0?1:task.state);
                  out.writeUTF(StringUtil.orEmpty(task.fileName));
                  out.writeUTF(StringUtil.orEmpty(task.directory));
                  out.writeInt(task.bytesDone);
                  out.writeInt(task.totalBytes);
               }
            }

            for(int i = 0; i < list.size(); ++i) {
               ListItem task;
               if((task = (ListItem)list.elementAt(i)).kind != 1) {
                  // Bodies over 2048 bytes are saved as length 0 and lost; an empty body also
                  // writes 0 with no content type, which loadTasks expects since it reads one only
                  // after a positive length.
                  out.writeInt(task.postData != null && task.postData.length <= 2048?task.postData.length:0);
                  if(task.postData != null && task.postData.length > 0 && task.postData.length <= 2048) {
                     out.write(task.postData);
                     out.writeUTF(StringUtil.orEmpty(task.contentType));
                  }
               }
            }

            BrowseSettings.saveRecord(buffer.toByteArray(), flush);
         }
      } catch (Exception e) {
         return;
      } finally {
         ByteUtils.closeQuietly(out);
         ByteUtils.closeQuietly(buffer);
      }
   }

   public final void showPage(WebPage page) {
      this.renderPage(page, 1);
   }

   /**
    * Routes a key: an open menu or dialog takes it first; -7 and -6 run the right and left
    * commands; 8 and 53 act on the focused element; 49 opens the task menu; 51 leaves like the
    * close command. Keys not handled here go on to browseItem.
    */
   public final void handleAction(int key, int[] args) {
      if(this.browseItem.menu != null && this.browseItem.menu.state == 1) {
         this.browseItem.menu.handleKey(key);
         return;
      }

      if(this.browseItem.dialog != null && this.browseItem.dialog.state == 1) {
         this.browseItem.dialog.handleKey(key);
         return;
      }

      switch(key) {
      case -8:
         // With no task focused the popup closes; otherwise the key acts as action 13, delete.
         if(!this.hasSelection()) {
            this.screen.closePopup();
            BrowserScreen.getInstance().requestRepaintFlags(62);
            this.screen.requestRepaint();
            return;
         }

         this.handleKey((byte)13);
         return;
      case -7:
         this.onMenuSelected(this.browseItem.getRightCommand());
         return;
      case -6:
         this.onMenuSelected(this.browseItem.getLeftCommand());
         return;
      case 8:
      case 53:
         boolean handled = false;
         WebPage page = this.browseItem.getPage();
         byte[] record;
         if((record = this.currentPageData()) != null) {
            // Element types from renderPage: 55 a task row opens its menu, 56 a tab header toggles
            // that tab, 60 goes to the settings handler.
            switch(record[0]) {
            case 55:
               this.openSelected();
               handled = true;
               break;
            case 56:
               this.setTab(((byte[])this.resolveItem(this.currentPageData()))[0]);
               handled = true;
               break;
            // Type 60 leaves handled false, so the key also reaches browseItem.handleAction
            // afterwards.
            case 60:
               Object item = this.resolveItem(record);
               BrowserScreen.getInstance().getSettings().handleEvent(page, record, item);
               break;
            default:
               break;
            }
         }

         if(!handled) {
            break;
         }

         return;
      case 49:
         this.openSelected();
         return;
      case 51:
         this.screen.applyMode((byte)21);
         return;
      default:
         break;
      }

      this.browseItem.handleAction(key, args);
   }

   /**
    * Returns the focused element's token bytes; byte 0 is the element type given to
    * BrowseItem.addItem. Throws when the page has no focus index the token lookup accepts.
    */
   private byte[] currentPageData() {
      WebPage page;
      return WebPage.getTokenBytes((page = this.browseItem.getPage()).currentItem, page.selectedIndex);
   }

   /**
    * Looks up the data object stored with an element: callers cast it to int[] {taskId} for rows
    * and byte[] {tab} for headers, as renderPage passed them to addItem.
    */
   private Object resolveItem(byte[] record) {
      WebPage page = this.browseItem.getPage();
      int index = PageNode.readInt(record, WebPage.itemKey, 0);
      return page.items.elementAt(index);
   }

   /**
    * Opens the popup for the focused task: remote tasks get menus[2] only while the remote list is
    * available (bit 1), finished local tasks menus[1], other local tasks menus[0].
    */
   public final void openSelected() {
      ListItem task;
      if((task = this.currentTask()) != null) {
         WebPage page = this.browseItem.getPage();
         if(task.kind == 1) {
            if(BitFlags.isSet(stateFlags, 1)) {
               this.browseItem.openLink(page, -1, -1, this.menus[2]);
            }
         } else if(task.state == 2) {
            this.browseItem.openLink(page, -1, -1, this.menus[1]);
         } else {
            this.browseItem.openLink(page, -1, -1, this.menus[0]);
         }

         this.notifyChanged();
      }
   }

   /**
    * Counts finished local tasks under the tasks lock and caches the result for paintSummaryRow;
    * remote entries are not counted.
    */
   private static short countFinished() {
      short count = 0;

      synchronized(tasks) {
         for(int i = 0; i < tasks.size(); ++i) {
            ListItem task;
            if((task = (ListItem)tasks.elementAt(i)).state == 2 && task.kind == 0) {
               ++count;
            }
         }
      }

      finishedCount = count;
      return count;
   }

   /**
    * Builds the list page: for each of the tabs 1, 2 and 3 a separator and a header (type 56), and
    * under the open tab its rows (type 55). Focus goes to a restored row, the open tab's header,
    * or element 0. Any exception leaves the page as far as it was built.
    */
   private final void renderPage(WebPage page, int tab) {
      try {
         countFinished();
         tabIndex = (byte)tab;
         page.setUrl("ext:dws");
         page.addFlag(11);
         page.addFlag(9);
         page.addFlag(15);
         page.flags |= 8;
         page.setViewport(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
         page.setSize(BrowserScreen.screenWidth, BrowserScreen.viewHeight);
         page.setWidth(BrowserScreen.screenWidth, -1);
         page.layoutType = 1;
         page.beginBlock();
         PageNode[] elements = new PageNode[]{page.searchBuffer};
         int[] focus = new int[]{-1};
         int tabWidth = BrowserScreen.screenWidth - (page.margin << 1);
         // Header height is one and a half font lines: a 16-pixel font gives 24.
         int tabHeight = AddressUtil.getFontHeight(BrowserScreen.mode) + (AddressUtil.getFontHeight(BrowserScreen.mode) >> 1);
         byte[] tabs = new byte[]{1, 2, 3};

         for(int t = 0; t < tabs.length; ++t) {
            BlockBreak separator;
            (separator = new BlockBreak()).set(60, 115, (byte)16);
            page.addBlock(separator);
            BrowseItem.addItem(page, 56, tabWidth, tabHeight, new byte[]{tabs[t]});
            // Without a row to restore, focus goes to the open tab's header, or, when every tab is
            // collapsed (tab 0), to the header of the tab open before.
            if(this.restoreIndex == -1 && (tab == tabs[t] || tab == 0 && this.previousTab == tabs[t]) && focus[0] == -1) {
               focus[0] = page.searchBuffer.count - 1;
            }

            if(tab == tabs[t]) {
               byte current = tabs[t];
               if(tasks != null) {
                  // The remote tab without a list (bit 1 clear) shows only a notice with a link to
                  // the folder, and only when a folder name came from the server.
                  if(current == 3 && !BitFlags.isSet(stateFlags, 1)) {
                     if(StringUtil.isNotEmpty(this.folderName)) {
                        BlockBreak notice;
                        (notice = new BlockBreak()).set(0, BrowseSettings.colors[403], (byte)17);
                        page.addBlock(notice);
                        page.newLine();
                        page.writeText(StringTable.getString(600));
                        page.beginLink("ext:wo:" + this.folderName, null);
                        page.writeText(StringUtil.concat(StringTable.getString(601), "/", StringTable.getString(602)));
                        page.endLink();
                        page.writeText(StringTable.getString(604));
                        page.endSpan();
                     }
                  } else {
                     int size = tasks.size();
                     int itemWidth = BrowserScreen.screenWidth - (page.margin << 1);
                     int shown = 0;

                     for(int i = 0; i < size; ++i) {
                        ListItem task;
                        if((task = (ListItem)tasks.elementAt(i)) != null) {
                           // Tab 1 shows unfinished local tasks, tab 2 finished local tasks, tab 3
                           // remote entries.
                           if(task.kind == 0 && (current == 1 && task.state != 2 || current == 2 && task.state == 2) || task.kind == 1 && current == 3) {
                              // Finished rows are one and a half lines high, others two lines plus
                              // 4 pixels: with a 16-pixel font, 24 and 36.
                              int itemHeight = task.state == 2?(AddressUtil.getFontHeight(BrowserScreen.mode) * 3 + 1) / 2:(AddressUtil.getFontHeight(BrowserScreen.mode) << 1) + 4;
                              page.addStyle("vertical-align:middle; border-bottom: 1px solid #" + Integer.toHexString(BrowseSettings.colors[215]));
                              BrowseItem.addItem(page, 55, itemWidth, itemHeight, new int[]{task.taskId});
                              ++shown;
                           }

                           // restoreIndex is the element index focused before a rebuild; it
                           // applies when the element count reaches it.
                           if(this.restoreIndex != -1 && this.restoreIndex == page.searchBuffer.count - 1) {
                              focus[0] = this.restoreIndex;
                              this.restoreIndex = -1;
                           }
                        }
                     }

                     // A restore index beyond the rows now shown falls back to the last element
                     // added.
                     if(this.restoreIndex != -1 && focus[0] == -1 && shown > 0) {
                        focus[0] = page.searchBuffer.count - 1;
                     }

                     // A banner link from the server is appended below the remote list when both
                     // its title and URL are set.
                     if(current == 3 && StringUtil.isNotEmpty(this.bannerUrl) && StringUtil.isNotEmpty(this.bannerTitle)) {
                        page.newLine();
                        page.beginLink("ext:wo:" + this.bannerUrl, null);
                        page.writeText(this.bannerTitle);
                        page.endLink();
                     }
                  }
               }
            }
         }

         // Focus falls back to element 0 when unset, out of range, or on an element type WebPage
         // does not store.
         if(focus[0] == -1 || focus[0] >= page.searchBuffer.count || !WebPage.isStoredType(WebPage.getTokenBytes(page.searchBuffer, focus[0])[0])) {
            focus[0] = 0;
         }

         this.restoreIndex = -1;
         // The page is opened before finish and select, so focus is set only on the finished page.
         this.screen.getSettings().openPage(page, "lp_download", this.screen);
         page.finish();
         page.setTitle(StringTable.getString(337));
         page.select(elements[0], focus[0], 0);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Painter callback for the list's custom elements: type 55 paints a task row, 56 a tab header,
    * and 60 is handed to the settings painter. Rows are looked up by id on every paint, so a
    * removed task leaves its slot blank.
    */
   public static final void paintTaskItem(Painter painter, WebPage page, byte[] record, int[] bounds, Object data) {
      switch(record[0]) {
      case 55:
         painter.save();

         try {
            int x = bounds[0];
            int y = bounds[1];
            int width = bounds[2];
            // One pixel less than the bounds leaves the bottom line for the row's border style.
            int height = bounds[3] - 1;
            int textY = y + 2;
            int innerHeight;
            // Unfinished rows split into two halves (state and name on top, size and time below);
            // finished rows use the full inner height.
            int halfHeight = (innerHeight = height - 4) >> 1;
            ListItem task;
            if((task = findTaskById(((int[])data)[0])) != null) {
               int[] colors = BrowseSettings.colors;
               boolean finished = task.state == 2;
               String[] texts = new String[4];
               String stateText;
               if(task.kind == 0) {
                  // Local states: -1 waiting text, 0 the speed as "nK/S", 1 stopped text, 2 the
                  // total size, others a fallback text.
                  switch(task.state) {
                  case -1:
                     stateText = StringTable.getString(552);
                     break;
                  case 0:
                     stateText = new StringBuffer().append(task.speed).append("K/S").toString();
                     break;
                  case 1:
                     stateText = StringTable.getString(553);
                     break;
                  case 2:
                     stateText = AddressUtil.formatSize(task.totalBytes);
                     break;
                  default:
                     stateText = StringTable.getString(93);
                     break;
                  }
               } else if(task.kind == 1) {
                  // Remote states are the server's value plus 4; state 7 shows the progress byte
                  // from the task's payload, and a value of 2 chooses a fixed text instead of a
                  // number.
                  switch(task.state) {
                  case 4:
                     stateText = StringTable.getString(578);
                     break;
                  case 5:
                     stateText = new StringBuffer().append(StringTable.getString(579)).append("...").toString();
                     break;
                  case 6:
                     stateText = new StringBuffer().append(StringTable.getString(580)).append("...").toString();
                     break;
                  case 7:
                     byte progress;
                     stateText = (progress = ((byte[])((Object[])task.payload)[1])[3]) == 2?StringTable.getString(607):StringUtil.concat(StringTable.getString(581), "(", String.valueOf(progress), ")");
                     break;
                  case 8:
                     stateText = new StringBuffer().append(StringTable.getString(606)).append("...").toString();
                     break;
                  case 9:
                     stateText = new StringBuffer().append(StringTable.getString(582)).append("...").toString();
                     break;
                  case 11:
                     stateText = new StringBuffer().append(StringTable.getString(584)).append("...").toString();
                     break;
                  case 12:
                     stateText = new StringBuffer().append(StringTable.getString(585)).append("...").toString();
                     break;
                  case 13:
                     stateText = new StringBuffer().append(StringTable.getString(586)).append("...").toString();
                     break;
                  default:
                     stateText = StringTable.getString(583);
                     break;
                  }
               } else {
                  stateText = null;
               }

               texts[0] = stateText;
               String sizeText;
               if(task.kind == 0) {
                  if(task.state != 2) {
                     // Shows "done/total " or just "done " when the total is unknown; finished
                     // local rows show no size line.
                     sizeText = new StringBuffer().append(AddressUtil.formatSize(task.bytesDone)).append(task.totalBytes > 0?"/":"").append(task.totalBytes > 0?AddressUtil.formatSize(task.totalBytes):"").append(' ').toString();
                  } else {
                     sizeText = null;
                  }
               } else if(task.kind == 1) {
                  String total;
                  // A remote size of zero or less shows the placeholder text.
                  if(task.totalBytes <= 0) {
                     total = StringTable.getString(605);
                  } else {
                     total = AddressUtil.formatSize(task.totalBytes);
                  }

                  sizeText = new StringBuffer().append(total).append(" ").toString();
               } else {
                  sizeText = null;
               }

               texts[1] = sizeText;
               int eta = task.etaSeconds;
               String timeText;
               if(task.kind == 0) {
                  if(task.state == 0 && BrowserScreen.screenWidth >= 240 && task.totalBytes > 0) {
                     // Running local tasks with a known total show h:m:s on screens at least 240
                     // wide; eta 3725 gives "1:2:5", unpadded.
                     timeText = new StringBuffer().append(eta / 3600).append(':').append(eta / 60 % 60).append(':').append(eta % 3600 % 60).toString();
                  } else {
                     timeText = null;
                  }
               } else if(task.kind == 1) {
                  // For remote state 6 the parts from TimeUtil.split are checked in order: -1 in
                  // parts[0] shows the capped 99, over 99 shows parts[0], then the first of
                  // parts[1], parts[2], parts[3] in range picks the number and unit text.
                  if(task.state == 6) {
                     if(eta == 0) {
                        timeText = StringUtil.concat(StringTable.getString(605), " : ", StringTable.getString(605), " ");
                     } else {
                        int[] parts;
                        if((parts = TimeUtil.split(eta))[0] == -1) {
                           timeText = StringUtil.concat(StringTable.getString(588), "99", StringTable.getString(591));
                        } else if(parts[0] > 99) {
                           timeText = StringUtil.concat(StringTable.getString(588), String.valueOf(parts[0]), StringTable.getString(591));
                        } else if(parts[1] > 0 && parts[1] <= 59) {
                           timeText = StringUtil.concat(StringTable.getString(589), String.valueOf(parts[1]), StringTable.getString(591));
                        } else if(parts[2] > 0 && parts[2] <= 59) {
                           timeText = StringUtil.concat(StringTable.getString(589), String.valueOf(parts[2]), StringTable.getString(592));
                        } else if(parts[3] >= 0 && parts[3] <= 59) {
                           timeText = StringUtil.concat(StringTable.getString(589), String.valueOf(parts[3]), StringTable.getString(593));
                        } else {
                           timeText = null;
                        }
                     }
                  } else if(task.state == 4) {
                     if(task.getKind() == 0) {
                        timeText = new StringBuffer().append(StringTable.getString(587)).append(" ").toString();
                     } else if(task.getKind() == 1) {
                        int[] parts;
                        // The shown number rounds up from the next part: parts[0] = 2 with
                        // parts[1] = 5 gives 2 + (5+23)/24 = 3; with parts[0] at 0 the same is
                        // done with parts[1] and parts[2] over 60.
                        timeText = (parts = TimeUtil.split(((int[])((Object[])task.payload)[0])[0]))[0] > 0?StringUtil.concat(StringTable.getString(594), String.valueOf(parts[0] + (parts[1] + 23) / 24), StringTable.getString(590)):(parts[1] > 0?StringUtil.concat(StringTable.getString(594), String.valueOf(parts[1] + (parts[2] + 59) / 60), StringTable.getString(591)):StringUtil.concat(StringTable.getString(605), " : ", StringTable.getString(605), " "));
                     } else {
                        timeText = null;
                     }
                  } else {
                     timeText = null;
                  }
               } else {
                  timeText = null;
               }

               texts[2] = timeText;
               // Local rows show the file name, remote rows the suggested name.
               texts[3] = task.kind == 0?task.fileName:(task.kind == 1?task.suggestedName:null);
               long progressWidth = 0L;
               // Both counts are shifted right by 2 before dividing, and a total that shifts to 0
               // becomes 1: width 200, done 5000, total 20000 gives 200·1250/5000 = 50 pixels.
               if(!finished && task.totalBytes > 0) {
                  int done = task.bytesDone >> 2;
                  int total;
                  if((total = task.totalBytes >> 2) == 0) {
                     total = 1;
                  }

                  progressWidth = (long)width * done / total;
               }

               int background = colors[213];
               // The progress part is filled in colour 217 and the rest in the background colour;
               // finished rows fill the whole row with the background.
               if(!finished) {
                  painter.setColor(colors[217]);
                  painter.fillRect(x, y, (int)progressWidth, height);
               }

               painter.setColor(background);
               painter.fillRect(x + (int)progressWidth, y, width - (int)progressWidth, height);
               // Local icons follow the state: -1 gives icon 0, 0 gives 1, up to 3 giving 4;
               // remote rows use 65 or 66 by sub kind.
               int iconId = task.state + 1;
               if(task.kind == 1) {
                  iconId = task.getKind() == 0?65:66;
               }

               Image icon;
               if((icon = BrowseSettings.getIcon(iconId)) != null) {
                  int iconWidth = icon.getWidth() + 2;
                  // The icon is centred vertically unless taller than the row, and the text area
                  // then starts after it.
                  int iconY = icon.getHeight() > height?y:y + (height - icon.getHeight() >> 1);
                  painter.drawImage(icon, BrowserScreen.getInstance().getIcon(), x + 2, iconY, 20, true);
                  x += iconWidth;
                  width -= iconWidth;
               }

               // The name's width is reduced by the state text's width plus 12, and by 4 more
               // below, so the two texts do not overlap.
               int stateWidth = AddressUtil.stringWidth(painter.getFontId(), texts[0]);
               stateWidth += 12;
               // Remote rows colour the state text by group: 4; 6 and 8; 7 and 10; 11 and 13;
               // other states keep colour 219.
               int stateColor = colors[219];
               if(task.kind == 1) {
                  switch(task.state) {
                  case 4:
                     stateColor = colors[399];
                     break;
                  case 6:
                  case 8:
                     stateColor = colors[398];
                     break;
                  case 7:
                  case 10:
                     stateColor = colors[401];
                     break;
                  case 11:
                  case 13:
                     stateColor = colors[400];
                     break;
                  default:
                     break;
                  }
               }

               painter.setColor(stateColor);
               painter.drawString(texts[0], x, textY, width - 12, finished?innerHeight:halfHeight, 3, 2);
               painter.setColor(colors[219]);
               if(texts[3] != null) {
                  String name = texts[3];
                  int nameWidth = width - stateWidth - 4;
                  String tail = "";
                  // Names over five characters also pass "..." plus their last five characters to
                  // drawText: "holiday.3gp" gives "...y.3gp".
                  if(name.length() > 5) {
                     tail = StringUtil.concat("...", name.substring(name.length() - 5));
                  }

                  painter.drawText(name, x + 4, textY, nameWidth, finished?innerHeight:halfHeight, 1, 2, tail, true, 0);
               }

               if(!finished) {
                  // The lower line holds the size text, then the time text starting 4 pixels after
                  // the size text's width.
                  painter.drawString(texts[1], x + 4, y, width - 4, height, 1, 3);
                  if(StringUtil.isNotEmpty(texts[2])) {
                     int sizeWidth = AddressUtil.stringWidth(painter.getFontId(), texts[1]);
                     painter.drawString(texts[2], x + 4 + sizeWidth + 4, textY, width - sizeWidth - 11, innerHeight, 3, 3);
                  }
               }
            }
         } catch (Exception e) {
            return;
         } finally {
            painter.restore();
         }

         return;
      case 56:
         paintSummaryRow(painter, bounds, data);
         return;
      case 60:
         BrowserScreen.getInstance().getSettings().paint(painter, page, record, bounds, data);
         break;
      default:
         break;
      }
   }

   /**
    * Paints a tab header: bevel lines and gradient, then the tab's icon and title with a count.
    * tab must be 1 to 3, since icons, titles and counts are indexed by tab − 1. Exceptions end
    * painting quietly.
    */
   private static final void paintSummaryRow(Painter painter, int[] bounds, Object data) {
      try {
         int x = bounds[0];
         int y = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         byte tab = ((byte[])data)[0];
         int[] colors = BrowseSettings.colors;
         painter.setColor(colors[197]);
         painter.drawLine(x, y, x + width - 1, y);
         painter.fillGradient(colors, x, y + 1, width, height - 3, true, 198, 4);
         painter.setColor(colors[202]);
         painter.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
         painter.setColor(colors[203]);
         painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
         Image icon;
         int iconY = (icon = BrowseSettings.getIcon((new int[]{5, 6, 64})[tab - 1])).getHeight() > height?y:y + (height - icon.getHeight() >> 1);
         int iconX = x + 4;
         painter.drawImage(icon, BrowserScreen.getInstance().getIcon(), iconX, iconY, 20, true);
         String title = StringTable.getString((new int[]{560, 561, 577})[tab - 1]);
         int remoteCount = visibleTasks == null?0:visibleTasks.size();
         // With 7 tasks, 2 finished and 3 remote, the headers show [2], [2] and [3]; tab 1's count
         // is the remainder after the other two.
         int[] counts = new int[]{tasks.size() - finishedCount - remoteCount, finishedCount, remoteCount};
         String label = title + "[" + counts[tab - 1] + "]";
         int labelX = iconX + icon.getWidth() + 4;
         painter.setColor(colors[196]);
         painter.drawString(label, labelX, y, width - (labelX - x), height, 1, 2);
         Image arrow;
         // While the remote tab is open and a request is in flight (bit 4), icon 67 replaces the
         // arrow; otherwise 34 marks the open tab and 36 the others.
         if(tabIndex == 3 && tab == 3 && BitFlags.isSet(stateFlags, 4)) {
            arrow = BrowseSettings.getIcon(67);
         } else {
            arrow = BrowseSettings.getIcon(tabIndex != tab?36:34);
            // On the open remote tab, bit 16 (exchanges failing) adds a hint between the label and
            // the arrow.
            if(tabIndex == 3 && tab == 3 && BitFlags.isSet(stateFlags, 16)) {
               String hint = StringTable.getString(603) + "...";
               int hintX = labelX + AddressUtil.stringWidth(BrowserScreen.mode, label) + 4;
               painter.setColor(colors[397]);
               painter.drawString(hint, hintX, y, width - (hintX - x) - (arrow.getWidth() + 8), height, 3, 2);
            }
         }

         painter.drawImage(arrow, x + width - 4, y + (height >> 1), 10);
      } catch (Exception e) {
         return;
      } finally {
         painter.restore();
      }
   }

   /**
    * Linear search returning the first task with that id, or null when none matches.
    */
   private static final ListItem findTaskById(int taskId) {
      int size = tasks.size();

      for(int i = 0; i < size; ++i) {
         ListItem task;
         if((task = (ListItem)tasks.elementAt(i)).taskId == taskId) {
            return task;
         }
      }

      return null;
   }

   /**
    * Choosing the open tab collapses every tab (tabIndex 0); previousTab keeps the old one for
    * focus. The page is rebuilt on a worker thread.
    */
   private void setTab(int tab) {
      this.previousTab = tabIndex;
      tabIndex = tabIndex == tab?(byte)0:(byte)tab;
      this.startRefresh();
   }

   public final void onSwitchRequest(int request) {
      if(request == 2) {
         this.setTab(1);
      }
   }

   /**
    * Ends a download: releases its request and deletes the file when removeTask flagged the
    * request (bit 1). For a finished task of unknown size the file size becomes the total; the
    * file is closed, then the task is opened through action 74 or a notice is shown. The next
    * waiting task is scheduled even after an exception.
    */
   public final synchronized void completeTask(ListItem task) {
      try {
         CacheRequest.releaseTask(task);
         if(task != null && task.payload != null && BitFlags.isSet(((CacheRequest)task.payload).flags, 1)) {
            FileBrowser.deleteFile(task.directory + task.fileName);
         }

         if(task.payload != null) {
            task.payload = null;
         }

         if(task != null && task.totalBytes < 0 && task.state == 2 && task.fileHandle != null) {
            task.totalBytes = task.fileHandle.size();
         }

         if(task.fileHandle != null) {
            task.fileHandle.close();
            task.fileHandle = null;
         }

         if(task.state == 2) {
            // With native opening: open mode 2 opens every finished file, mode 0 only .uct and
            // .jar files. Without native opening only .uct files are opened.
            if(DeviceInfo.supportsNativeOpen() && (BrowseSettings.openMode == 2 || BrowseSettings.openMode == 0 && (this.isUctTask(task) || FileHandle.getExtension(task.fileName).equals(".jar"))) || !DeviceInfo.supportsNativeOpen() && this.isUctTask(task)) {
               this.screen.dispatchAction((byte)74, (byte)2, task);
            } else {
               this.screen.showAlert(StringTable.getString(529), false);
            }
         }
      } catch (Exception e) {
         // the next queued task is started regardless
      } finally {
         this.scheduleTasks(null);
      }

      // Finished tasks mark the screen busy and rebuild the list off this thread; yieldAndRefresh
      // clears the busy state afterwards.
      if(task.state == 2) {
         this.screen.setBusy(true);
         this.startRefresh();
      }
   }

   /**
    * Rebuilds the list on a new WorkerThread so the caller is not held up by page layout.
    */
   private final void startRefresh() {
      new WorkerThread(3, this).start();
   }

   public final void yieldAndRefresh() {
      Thread.yield();
      this.refreshTab(tabIndex);
      this.screen.setBusy(false);
   }

   /**
    * The synchronized methods of this object (this, renderTab, completeTask, scheduleTasks) never
    * rebuild the page at the same time.
    */
   private final synchronized void refreshTab(int tab) {
      this.renderTab(tab, true);
   }

   /**
    * Renders tab into a new page and swaps it in. Only tab 3 with requestList also queues a list
    * request; any other tab stops the poll timer. Menus are rebuilt because they depend on
    * tabIndex.
    */
   private final synchronized void renderTab(int tab, boolean requestList) {
      WebPage page;
      (page = WebPage.create()).setMode(1);
      if(tab == 3 && requestList) {
         this.ensureWorker();
      }

      if(tab != 3) {
         this.stopTimer();
      }

      this.renderPage(page, tab);
      this.buildMenus();
      this.browseItem.renderPage(page);
      this.browseItem.notifyChanged();
   }

   /**
    * The back command opens the options menu, the close command leaves through mode 21, and the
    * done button returns from the details page shown by action 1; other commands go to browseItem.
    */
   public final void onMenuSelected(Command2 command) {
      if(command == null) {
         return;
      }

      if(command == this.backCommand) {
         this.browseItem.menu.show(this.browseItem);
         this.browseItem.notifyChanged();
         return;
      }

      if(command == this.closeCommand) {
         this.screen.applyMode((byte)21);
         return;
      }

      if(command == this.screen.doneButton) {
         // leaving the details shows the list they were opened from again
         this.browseItem.clearPage();
         this.browseItem.setCommands(this.backCommand, this.closeCommand);
         this.browseItem.setMode((byte)-1);
         return;
      }

      this.browseItem.onCommand(command);
   }

   private boolean hasSelection() {
      return this.browseItem.getPage().selectedIndex != -1 && this.currentTask() != null;
   }

   /**
    * Null when nothing is focused or the focused element is not a task row (type 55); otherwise
    * the task whose id is stored with the row, which can be null if it was removed.
    */
   public final ListItem currentTask() {
      if(this.browseItem.getPage().selectedIndex == -1) {
         return null;
      }

      byte[] record = this.currentPageData();
      if(!this.isCurrentReady()) {
         return null;
      }

      return findTaskById(((int[])this.resolveItem(record))[0]);
   }

   /**
    * Runs menu actions by the byte given in buildMenus and the popup menus. Most actions need a
    * focused task; several assume currentTask is non-null and throw otherwise.
    */
   public final void handleKey(byte action) {
      switch(action) {
      // -99 opens a one-field form ("fn", up to 1024 characters) holding the remote task's
      // suggested name; updateFileName reads it back.
      case -99:
         WebPage form;
         (form = BrowserScreen.newCanvas()).setTitle(StringTable.getString(598));
         int fieldHeight = AddressUtil.getFontHeight(form.font);
         fieldHeight += 4;
         int fieldWidth = form.width - 6;
         byte[] fieldName = AddressUtil.toBytes("fn");
         form.addInput(0, fieldName, fieldName, AddressUtil.toBytes(this.currentTask().suggestedName), null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
         form.newLine();
         BrowserScreen.applyHeight(form);
         this.screen.getActivePage().showForm(form, null, null, StringTable.getString(22), (byte)-99, null, StringTable.getString(102), (byte)-1, null);
         return;
      // Action 1 shows a details page for a local task: URL and referer unless internal "ext:"
      // links, then path, bytes done and a flag text; the done button returns.
      case 1:
         ListItem selected;
         if((selected = this.currentTask()) != null) {
            if(selected.kind == 0) {
               ListItem task;
               if((task = this.currentTask()) != null) {
                  WebPage page;
                  (page = WebPage.create()).setMode(1);
                  page.setTitle(StringTable.getString(555));
                  page.beginBlock();
                  page.newLine();
                  String style = "background-color:#1874CD;";
                  page.addStyle(style);
                  if(task.url != null && !task.url.startsWith("ext:")) {
                     page.beginSpan();
                     page.writeChars("URL:".toCharArray());
                     page.endSpan();
                     page.writeText(task.url);
                  }

                  page.addStyle(style);
                  if(task.referer != null && !task.referer.startsWith("ext:")) {
                     page.beginSpan();
                     page.writeChars("REF".toCharArray());
                     page.endSpan();
                     page.writeText(task.referer);
                  }

                  page.addStyle(style);
                  page.beginSpan();
                  page.writeChars(StringUtil.concat(StringTable.getString(519), ":").toCharArray());
                  page.endSpan();
                  page.writeText(StringUtil.concat(task.directory, task.fileName));
                  page.addStyle(style);
                  page.beginSpan();
                  page.writeChars(StringUtil.concat(StringTable.getString(556), ":").toCharArray());
                  page.endSpan();
                  page.writeText(AddressUtil.formatSize(task.bytesDone));
                  page.addStyle(style);
                  page.beginSpan();
                  page.writeChars(StringUtil.concat(StringTable.getString(557), ":").toCharArray());
                  page.endSpan();
                  page.writeText(BitFlags.isSet(task.flags, 1)?StringTable.getString(135):StringTable.getString(136));
                  page.endSpan();
                  page.finish();
                  this.browseItem.showPage(page);
                  this.browseItem.setCommands(null, this.screen.doneButton);
               }

               return;
            }

            if(selected.kind == 1) {
               return;
            }
         }
         break;
      case 2:
         this.screen.applyMode((byte)44);
         return;
      // Renaming is offered only for finished tasks: the TextBox title is the directory and its
      // text the file name, with a length of at least 255 before the device limit.
      case 3:
         if(this.hasSelection()) {
            ListItem task;
            if((task = this.currentTask()) != null && task.state == 2) {
               String name;
               int length = (name = StringUtil.orEmpty(task.fileName)).length();
               int maxLength = DeviceInfo.getInstance().getMaxInputSize(Math.max(length, 255));
               TextBox box;
               (box = new TextBox(StringUtil.orEmpty(task.directory), name, maxLength, 0)).addCommand(this.renameCommand);
               box.addCommand(this.screen.clearCommand);
               box.addCommand(this.screen.cancelCommand);
               box.setCommandListener(this);
               // the task the box renames (the list may be drawn again, and lose its focus, meanwhile)
               this.pendingArgs = task;
               this.screen.display.setCurrent(box);
            }

            return;
         }
         break;
      // Re-adds the focused task as a new local download through an ext:add_dl/ URL built from its
      // url, referer, cookie and name.
      case 4:
         ListItem task = this.currentTask();
         this.screen.openUrl(BrowserScreen.joinParams("ext:add_dl/", new String[]{task.url, task.referer, task.cookie, task.suggestedName, null, null}));
         return;
      // Actions 5 and 6 queue server commands 4 and 5 for the focused remote task, shown as states
      // 13 and 12 until the reply.
      case 5:
         this.lastActionTime = System.currentTimeMillis();
         this.enqueueCommand(null, (byte)4, (byte)13);
         return;
      case 6:
         this.lastActionTime = System.currentTimeMillis();
         this.enqueueCommand(null, (byte)5, (byte)12);
         return;
      case 10:
         ListItem running;
         // a running download with a pending confirmation is left to the confirmation
         if(this.hasSelection() && ((running = this.currentTask()).state != 0 && running.state != -1 || running.payload == null || BitFlags.isSet(running.flags, 1) || !this.browseItem.confirm((byte)-122, (byte)10, null))) {
            this.stopSelectedTask();
            return;
         }
         break;
      // Stopped (1) or failed (3) tasks go back to waiting and scheduleTasks starts them if fewer
      // than two run.
      case 11:
         if(this.hasSelection()) {
            try {
               ListItem paused;
               if((paused = this.currentTask()) != null && paused.state == 1 || paused.state == 3) {
                  this.setTaskState(paused, (byte)-1);
                  this.scheduleTasks(paused);
               }

               return;
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }
         }
         break;
      // Only on the list page: remote tasks not in state 4 are deleted at once without asking
      // about files; other tasks open the delete-file choice.
      case 13:
         if("ext:dws".equals(this.browseItem.getPage().url) && this.hasSelection()) {
            ListItem target;
            if((target = this.currentTask()) != null) {
               if(target.kind == 1 && target.state != 4) {
                  this.applySelection(target, false);
                  return;
               }

               // the task the list deletes, as for the rename box
               this.pendingArgs = target;
               this.showSelectionList(this.selectCommand);
            }

            return;
         }
         break;
      // Action 14 asks once, then commandAction removes every finished task.
      case 14:
         this.showSelectionList(this.selectAllCommand);
         return;
      case 16:
         this.screen.applyMode((byte)106);
         return;
      case 17:
         this.resumeAll();
         return;
      case 18:
         this.stopAll();
         return;
      // A running or waiting task is stopped first, then its url, name, cookie and referer are
      // handed on through an ext:wo: link.
      case 19:
         ListItem shared;
         if((shared = this.currentTask()).state == -1 || shared.state == 0) {
            this.stopSelectedTask();
            this.screen.showToast(StringTable.getString(608));
         }

         String link = StringUtil.concat("ext:wo:", StringUtil.concat("ext:dl_by_netdisk:", shared.url, "|", shared.suggestedName, "|", shared.cookie), "|", shared.referer);
         this.screen.openUrl(link);
         return;
      // Queues a list request unless a server command is already waiting.
      case 20:
         this.ensureWorker();
         return;
      case 32:
         if(this.hasSelection()) {
            this.retryTask();
            return;
         }
         break;
      // Opens the source URL of a task that is neither running nor waiting; an empty URL does
      // nothing.
      case 33:
         if(this.hasSelection()) {
            ListItem source;
            if((source = this.currentTask()) != null && source.state != 0 && source.state != -1) {
               if(!StringUtil.isEmpty(source.url)) {
                  this.screen.openUrl(source.url);
               }

               return;
            }

            return;
         }
         break;
      case 34:
         this.openTask(this.currentTask());
         return;
      case 50:
         this.browseItem.setSize(8);
         return;
      case 61:
         this.setTab(2);
         return;
      case 62:
         this.setTab(1);
         return;
      // Posts the task's name and encoded URL to the server URL at index 3 and shows the reply in
      // page slot 3; failures are silent.
      case 63:
         try {
            ListItem resource = this.currentTask();
            String[] keys = new String[]{"resource_title", "resource_url", "x_back"};
            String[] values = new String[]{resource.fileName, Encoder.encode(resource.url), ""};
            Object[] request = PageLoader.load(NaviDataManager.serverUrls[3], 1, 0, "UTF-8", null, 0, 0, keys, values, null, null, null);
            WebPage target = PageLoader.loadPage(0);
            this.screen.insertPage((byte)3, target, (byte)4);
            Object[] binding = PageLoader.bind(this.screen.getActivePage(), 3, target);
            this.screen.dispatchRequest(request, binding);
            return;
         } catch (Exception e) {
            return;
         }
      // Action 99 clears bit 2 and wakes the worker, so workerLoop leaves its loop and clears the
      // remote state; the poll timer and popup are closed too.
      case 99:
         stateFlags &= ~2;
         if(this.queuedTasks != null) {
            synchronized(this.queuedTasks) {
               this.queuedTasks.notifyAll();
            }
         }

         this.refreshThread = null;
         this.stopTimer();
         this.screen.closePopup();
         if(this.screen.selectedIndex > 0 && this.screen.selectedIndex < this.screen.items.size()) {
            this.screen.activeIndex = this.screen.selectedIndex;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Handles the dialog commands: cancel returns to the screen, the delete list's checkbox (flag
    * 0) chooses whether files are deleted too, and the rename box passes its text on; anything
    * else goes to the screen.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.screen.cancelCommand) {
         this.screen.display.setCurrent(this.screen);
         this.screen.returnToScreen();
         return;
      }

      if(command == this.selectCommand) {
         List list = (List)displayable;
         boolean[] flags = new boolean[1];
         list.getSelectedFlags(flags);
         this.screen.display.setCurrent(this.screen);
         this.screen.returnToScreen();
         boolean deleteFile = flags[0];
         ListItem task;
         // pendingArgs holds the task focused when the list was opened, so a redraw meanwhile does
         // not change which task is removed.
         if((task = (ListItem)this.pendingArgs).kind == 0) {
            this.removeTask(task, deleteFile);
            this.startRefresh();
            return;
         }

         if(task.kind == 1) {
            this.applySelection(task, deleteFile);
         }

         return;
      }

      if(command == this.selectAllCommand) {
         List list = (List)displayable;
         boolean[] flags = new boolean[1];
         list.getSelectedFlags(flags);
         this.screen.display.setCurrent(this.screen);
         this.screen.returnToScreen();
         boolean deleteFiles = flags[0];

         // Walks backwards so removing an element does not skip the one after it; the record at
         // recordNames[4] is deleted afterwards.
         for(int i = tasks.size() - 1; i >= 0; --i) {
            ListItem task;
            if((task = (ListItem)tasks.elementAt(i)).state == 2) {
               this.removeTask(task, deleteFiles);
            }
         }

         BrowseSettings.deleteRecord(BrowseSettings.recordNames[4]);
         this.startRefresh();
         return;
      }

      if(command == this.renameCommand) {
         String name;
         // An empty name shows an error and leaves the box open.
         if(StringUtil.isEmpty(name = ((TextBox)displayable).getString())) {
            this.screen.showError();
            return;
         }

         ListItem task = (ListItem)this.pendingArgs;
         this.screen.returnToScreen();
         String path = task.directory + task.fileName;
         this.pendingArgs = new Object[]{task, name, path};
         // The file is renamed on a worker thread through applyRename, with pendingArgs set just
         // before.
         new WorkerThread(4, this).start();
         this.screen.display.setCurrent(this.screen);
         return;
      }

      this.screen.commandAction(command, displayable);
   }

   /**
    * Renames the file at the old path; the task's name changes and the list is redrawn only when
    * FileBrowser reports success.
    */
   public final void applyRename() {
      ListItem task = (ListItem)((Object[])this.pendingArgs)[0];
      String name = (String)((Object[])this.pendingArgs)[1];
      if(FileBrowser.renameFile((String)((Object[])this.pendingArgs)[2], name)) {
         task.fileName = name;
         this.startRefresh();
         return;
      }

      this.screen.showError();
   }

   /**
    * A MULTIPLE-choice List (type 2) with one entry, the option to delete the file too; command
    * decides what commandAction does with it.
    */
   private void showSelectionList(Command command) {
      List list;
      (list = new List(StringTable.getString(65), 2)).append(StringTable.getString(554), null);
      list.addCommand(command);
      list.addCommand(this.screen.cancelCommand);
      list.setCommandListener(this);
      this.screen.display.setCurrent(list);
   }

   /**
    * Removes a local task and, when asked, its file. The focused index is kept in restoreIndex so
    * the rebuilt list refocuses near it, and focus is cleared on the current page.
    */
   private void removeTask(ListItem task, boolean deleteFile) {
      if(task == null) {
         return;
      }

      if(deleteFile) {
         // For a running task, the file is left to completeTask by flagging its request. Otherwise
         // the file is deleted now.
         if(task.state == 0) {
            ((CacheRequest)task.payload).flags = 1;
         } else {
            FileBrowser.deleteFile(task.directory + task.fileName);
         }
      }

      // Saved before removal so renderPage refocuses the same position after the task is gone.
      this.restoreIndex = this.browseItem.getPage().selectedIndex;
      if(task.state == 0) {
         this.stopSelectedTask();
      }

      tasks.removeElement(task);
      this.browseItem.getPage().select(this.browseItem.getPage().searchBuffer, -1, 2);
   }

   /**
    * Restarts a stopped, finished or failed task from zero. It polls up to five times, 200 ms
    * apart (about one second), for the state to be 1, 2 or 3. A finished task is moved to the end
    * and tab 1 redrawn before it is scheduled.
    */
   private void retryTask() {
      try {
         ListItem task;
         if((task = this.currentTask()) == null || task.state == 0 || task.state == -1) {
            return;
         }

         int attempt = 0;
         while(attempt++ < 5) {
            if(task != null && (task.state == 1 || task.state == 2 || task.state == 3)) {
               task.bytesDone = 0;
               if(task.state == 2) {
                  this.setTaskState(task, (byte)-1);
                  tasks.removeElement(task);
                  tasks.addElement(task);
                  this.refreshTab(1);
               } else {
                  this.setTaskState(task, (byte)-1);
               }

               this.scheduleTasks(task);
               this.notifyChanged();
               return;
            }

            AddressUtil.sleep(200L);
         }
      } catch (Exception e) {
         return;
      }
   }

   private void stopSelectedTask() {
      this.stopTask(this.currentTask());
   }

   /**
    * A running task has its file closed and its request cancelled without changing state here; a
    * waiting task becomes stopped (1).
    */
   private void stopTask(ListItem task) {
      if(task != null) {
         if(task.state == 0) {
            try {
               if(task.fileHandle != null && !task.fileHandle.isClosed()) {
                  task.fileHandle.close();
                  task.fileHandle = null;
               }

               if(task.payload != null) {
                  ((CacheRequest)task.payload).cancel();
               }
            } catch (Exception e) {
               // the task is stopped anyway
            }
         }

         if(task.state == -1) {
            this.setTaskState(task, (byte)1);
         }
      }
   }

   private void stopAll() {
      for(int i = 0; i < tasks.size(); ++i) {
         this.stopTask((ListItem)tasks.elementAt(i));
      }

      this.notifyChanged();
   }

   /**
    * Resumes stopped and failed tasks one by one, 200 ms apart; the state is written directly, so
    * no redraw happens until the final notifyChanged.
    */
   private void resumeAll() {
      for(int i = 0; i < tasks.size(); ++i) {
         ListItem task;
         if((task = (ListItem)tasks.elementAt(i)).state == 1 || task.state == 3) {
            task.state = -1;
            this.scheduleTasks(task);
            AddressUtil.sleep(200L);
         }
      }

      this.notifyChanged();
   }

   /**
    * args: 0 url, 1 referer, 2 cookie, 3 name, 4 link marker, 5 method, 6 Base64 body, 7 headers.
    * Flags: 2 for a ":lnk" marker, 4 when the source is a SaveInfo, 8 for a POST with a body. The
    * task is only appended; persistAndRefresh saves and starts it.
    */
   public static void addTask(String[] args, String directory, Object source) {
      ListItem task;
      (task = new ListItem((byte)0)).taskId = ++taskIdCounter;
      task.url = StringUtil.orEmpty(args[0]);
      task.referer = StringUtil.orEmpty(args[1]);
      task.cookie = StringUtil.orEmpty(args[2]);
      task.suggestedName = StringUtil.orEmpty(args[3]);
      task.kind = 0;
      task.fileName = FileHandle.uniqueName(directory, task.suggestedName, true, false, task);
      if(task.fileHandle == null) {
         task.fileHandle = FileHandle.open(task.directory + task.fileName, 3);
      }

      // A new empty file is created and the progress reset; an existing file keeps its progress.
      if(!task.fileHandle.exists()) {
         task.fileHandle.create();
         task.bytesDone = 0;
      }

      task.fileHandle.close();
      task.fileHandle = null;
      task.directory = StringUtil.orEmpty(directory);
      if(args[4] != null && args[4].indexOf(":lnk") != -1) {
         task.flags |= 2;
      }

      if(source instanceof SaveInfo) {
         task.flags |= 4;
      }

      // A POST keeps its decoded body and the Content-Type from the headers: "Content-Type:
      // text/plain\r\nX: y" gives "text/plain", up to the CRLF or the end.
      if(StringUtil.isNotEmpty(args[5]) && StringUtil.equalsIgnoreCase(args[5], "post") && StringUtil.isNotEmpty(args[6])) {
         task.flags |= 8;
         task.postData = Base64Codec.decode(args[6].toCharArray());
         String headers;
         if(StringUtil.isNotEmpty(headers = args[7])) {
            String key = "content-type:";
            int start;
            if((start = headers.toLowerCase().indexOf(key)) != -1) {
               int end = headers.toLowerCase().indexOf("\r\n", start);
               task.contentType = headers.substring(key.length() + start, end > start?end:headers.length()).trim();
            }
         }
      }

      tasks.addElement(task);
   }

   /**
    * Saves the list, starts waiting tasks and redraws tab 1.
    */
   public final void persistAndRefresh() {
      saveTasks(tasks, true);
      this.scheduleTasks(null);
      this.refreshTab(1);
   }

   /**
    * Opens or creates the task's file and starts a CacheRequest for it; a task already running is
    * left alone. Exceptions reach scheduleTasks, which marks the task failed.
    */
   private void startDownload(ListItem task) {
      if(task.state == 0) {
         return;
      }

      if(task.fileHandle == null) {
         task.fileHandle = FileHandle.open(task.directory + task.fileName, 3);
      }

      if(!task.fileHandle.exists()) {
         task.fileHandle.create();
         task.bytesDone = 0;
      }

      CacheRequest request = new CacheRequest(this.screen, this.browseItem, this, task);
      task.payload = request;
      // running from here, so that a second scheduleTasks before the request's thread runs
      // neither starts it again nor counts it out of the two
      this.setTaskState(task, (byte)0);
      request.start();
   }

   /**
    * Copies a download's stream into out while updating speed, ETA and progress. It picks a buffer
    * size from a measured first read, keeps to the configured rate limit, and rethrows any failure
    * unchanged through sneakyThrow.
    */
   public final void copyStream(InputStream in, OutputStream out, ListItem task, CacheRequest request) {
      try {
         byte[] buffer = null;
         long probeStart = 0L;
         // a non-positive mode asks for a new buffer; 0 measures the speed first
         this.bufferMode = (byte)(-this.bufferMode);
         long windowStart = System.currentTimeMillis();
         int windowBytes = 0;
         long now = 0L;
         boolean pendingUpdate = true;

         while(true) {
            if(this.bufferMode <= 0 || buffer == null) {
               try {
                  // Mode 0 or -2 allocates 64 KiB and -3 allocates 128 KiB; the mode is then made
                  // positive so no reallocation happens on the next pass.
                  if(this.bufferMode != -2 && this.bufferMode != 0) {
                     if(this.bufferMode == -3) {
                        buffer = new byte[131072];
                        this.bufferMode = (byte)(-this.bufferMode);
                     }
                  } else {
                     buffer = new byte[65536];
                     this.bufferMode = (byte)(-this.bufferMode);
                  }
               } catch (Throwable e) {
                  // falls back to the small buffer
               }

               // Mode -1, or an allocation failure, falls back to 4 KiB in mode 1.
               if(buffer == null || this.bufferMode == -1) {
                  buffer = new byte[4096];
                  this.bufferMode = 1;
               }

               probeStart = System.currentTimeMillis();
            }

            int read;
            if((read = in.read(buffer)) == -1 || !request.isActive()) {
               break;
            }

            // The first read with mode 0 is timed in bytes per millisecond: 60000 bytes in 1000 ms
            // gives 60, between 33 and 65, so mode -2 and a 64 KiB buffer follow.
            if(this.bufferMode == 0) {
               probeStart = Math.max(System.currentTimeMillis() - probeStart, 1L);
               int rate;
               if((rate = (int)(read / probeStart)) < 33) {
                  this.bufferMode = -1;
               } else if(rate < 65) {
                  this.bufferMode = -2;
               } else {
                  this.bufferMode = -3;
               }
            }

            // the ext:fl: speed limit (bytes per second): waits until the bytes read so far are due
            long limit = DeviceInfo.getInstance().rateLimit;
            // With a 10000 B/s limit, 20000 bytes read before and 5000 now, these bytes are due
            // 2500 ms after lastSeen; at 2000 ms the thread sleeps 500 ms.
            long wait = limit > 0L ? task.lastSeen + (task.bytesRead + read) * 1000L / limit - System.currentTimeMillis() : 0L;
            if(wait > 0L) {
               Thread.sleep(wait);
            }

            out.write(buffer, 0, read);
            task.bytesDone += read;
            task.bytesRead += read;
            windowBytes += read;
            long elapsed;
            // Every window over 300 ms sets speed in bytes per millisecond (shown as K/S) and the
            // ETA in seconds: 1,000,000 bytes left at 50 gives 20.
            if((elapsed = (now = System.currentTimeMillis()) - windowStart) > 300L) {
               task.speed = windowBytes / (int)elapsed;
               windowStart += elapsed;
               windowBytes = 0;
               if(task.totalBytes > 0 && task.bytesDone > 0 && task.speed > 0) {
                  task.etaSeconds = (task.totalBytes - task.bytesDone) / (task.speed * 1000);
               }

               // The window speed is replaced by the average since lastSeen when it is lower, or
               // higher by more than twice the buffer size in KiB: 8 for a 4 KiB buffer.
               int average = (int)(task.bytesRead / (now - task.lastSeen));
               if(task.speed < average || task.speed > average + (buffer.length << 1 >> 10)) {
                  task.speed = average;
               }

               this.notifyChanged();
               pendingUpdate = false;
            }

            // A shown hint forces a final speed update after the loop.
            if(this.checkLowSpeed(task)) {
               pendingUpdate = true;
            }
         }

         // If no update happened since the last window, the speed is set to the overall average
         // before redrawing.
         if(pendingUpdate) {
            task.speed = (int)(task.bytesRead / (now - task.lastSeen));
            this.notifyChanged();
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Shows the hint for downloads of at least 10 MiB running at under 50 after 30 seconds; bit 32
    * allows it once per run and lowSpeedHints at most five times in all.
    */
   private boolean checkLowSpeed(ListItem task) {
      long elapsed = System.currentTimeMillis() - task.lastSeen;
      // hints once about slow large downloads after half a minute
      if(elapsed >= 30000L && !BitFlags.isSet(stateFlags, 32) && BrowseSettings.lowSpeedHints < 5 && task.totalBytes >= 10485760 && task.speed < 50) {
         stateFlags |= 0x20;
         ++BrowseSettings.lowSpeedHints;
         this.screen.showToast(StringTable.getString(609));
         BrowseSettings.save();
         return true;
      }

      return false;
   }

   public final void notifyChanged() {
      // Skipped while a download refresh runs. The revision bump makes the view redraw.
      if(!this.screen.refreshing && this.browseItem != null) {
         ++this.browseItem.getPage().revision;
         this.browseItem.notifyChanged();
         this.browseItem.flushView();
      }
   }

   /**
    * Rebuilds the options menu for the current tab: tab 0 holds general entries, 1 management with
    * submenus, 2 finished-task actions, 3 remote commands. Entry 99 is always added last.
    */
   private final void buildMenus() {
      if(this.menu == null) {
         this.menu = new Menu(10, -122, this.screen);
      } else {
         this.menu.clear();
      }

      switch(tabIndex) {
      case 0:
         this.menu.add(StringTable.getString(1), (byte)50, null);
         this.menu.add(StringTable.getString(559), (byte)16, null);
         this.menu.add(StringTable.getString(335), (byte)2, null);
         break;
      case 1:
         PageData manage = this.menu.add(StringTable.getString(337), (byte)0, null);
         this.menu.add(StringTable.getString(548), (byte)10, manage);
         this.menu.add(StringTable.getString(549), (byte)11, manage);
         PageData retry = this.menu.add(StringTable.getString(550), (byte)0, manage);
         this.menu.add(StringTable.getString(564), (byte)32, retry);
         this.menu.add(StringTable.getString(565), (byte)33, retry);
         this.menu.add(StringTable.getString(559), (byte)16, manage);
         this.menu.add(StringTable.getString(562), (byte)17, manage);
         this.menu.add(StringTable.getString(563), (byte)18, manage);
         this.menu.add(StringTable.getString(551), (byte)13, null);
         this.menu.add(StringTable.getString(335), (byte)2, null);
         this.menu.add(StringTable.getString(555), (byte)1, null);
         break;
      case 2:
         if(DeviceInfo.supportsNativeOpen()) {
            this.menu.add(StringTable.getString(569), (byte)34, null);
         } else {
            this.menu.add(StringTable.getString(567), (byte)34, null);
         }

         this.menu.add(StringTable.getString(503), (byte)3, null);
         this.menu.add(StringTable.getString(551), (byte)13, null);
         PageData redownload = this.menu.add(StringTable.getString(550), (byte)0, null);
         this.menu.add(StringTable.getString(564), (byte)32, redownload);
         this.menu.add(StringTable.getString(565), (byte)33, redownload);
         this.menu.add(StringTable.getString(555), (byte)1, null);
         this.menu.add(StringTable.getString(335), (byte)2, null);
         this.menu.add(StringTable.getString(14), (byte)14, null);
         break;
      case 3:
         this.menu.add(StringTable.getString(343), (byte)4, null);
         this.menu.add(StringTable.getString(599), (byte)5, null);
         this.menu.add(StringTable.getString(596), (byte)20, null);
         this.menu.add(StringTable.getString(595), (byte)6, null);
         this.menu.add(StringTable.getString(597), (byte)-99, null);
         this.menu.add(StringTable.getString(551), (byte)13, null);
         break;
      default:
         break;
      }

      this.menu.add(StringTable.getString(515), (byte)99, null);
   }

   /**
    * Reads the number after '/', as in a Content-Range value "bytes 0-99/1234", giving 1234. Null
    * gives 0; no slash, a trailing slash or a non-number gives -1.
    */
   public static long parseContentLength(String value) {
      if(value == null) {
         return 0L;
      }

      long length = -1L;

      try {
         int index;
         if((index = value.indexOf('/')) != -1 && index != value.length() - 1) {
            length = Long.parseLong(value.substring(index + 1, value.length()));
         }
      } catch (Exception e) {
         // stays -1
      }

      return length;
   }

   /**
    * Takes the text after "filename=" when the value also contains "attachment", dropping one
    * quote from each end: "attachment; filename=\"a.zip\"" gives a.zip. Empty input gives "", any
    * other mismatch null.
    */
   public static String extractFileName(String disposition) {
      if(StringUtil.isEmpty(disposition)) {
         return "";
      }

      String name = null;
      String lower;
      int index;
      if((lower = disposition.toLowerCase()).indexOf("attachment") != -1 && (index = lower.indexOf("filename=")) != -1) {
         String rest = disposition.substring(index + 9, disposition.length());
         StringBuffer buffer;
         if((buffer = new StringBuffer(rest.trim())).charAt(0) == '"' || buffer.charAt(0) == '\'') {
            buffer.deleteCharAt(0);
         }

         if(buffer.charAt(buffer.length() - 1) == '"' || buffer.charAt(buffer.length() - 1) == '\'') {
            buffer.deleteCharAt(buffer.length() - 1);
         }

         name = buffer.toString();
         buffer.setLength(0);
      }

      return name;
   }

   /**
    * Renames the task's file to a unique name in its directory, in up to two tries, creating the
    * file if the rename leaves none. A generated "unknow_file_" name stops without renaming; a
    * failed try deletes requested before the next one.
    */
   public static void renameFile(ListItem task, String name) {
      if(task != null && !task.fileName.equals(name)) {
         String requested = name;
         int attempt = 0;

         while(++attempt <= 2) {
            try {
               String unique;
               if((unique = FileHandle.uniqueName(task.directory, requested, false, true, null)).startsWith("unknow_file_")) {
                  return;
               }

               if(task.fileHandle == null) {
                  task.fileHandle = FileHandle.open(task.directory + task.fileName, 3);
               }

               task.fileHandle.rename(unique);

               task.fileName = unique;
               if(!task.fileHandle.exists()) {
                  task.fileHandle.create();
               }

               return;
            } catch (Exception e) {
               FileHandle.delete(requested);
            }
         }
      }
   }

   /**
    * True when any task is running (state 0), whatever its kind.
    */
   public static boolean hasPendingTask() {
      for(int i = 0; i < tasks.size(); ++i) {
         if(((ListItem)tasks.elementAt(i)).state == 0) {
            return true;
         }
      }

      return false;
   }

   public final String queueUpload(String path) {
      if(path != null && path.length() > 0) {
         this.uploadActive = 1;
      }

      String session = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(this.pendingUploads.size()).toString();
      String[] entry;
      (entry = new String[2])[0] = session;
      entry[1] = path;
      this.pendingUploads.addElement(entry);
      StringBuffer buffer;
      (buffer = new StringBuffer(20)).append("file|upload://");
      buffer.append(serverSn).append(':');
      buffer.append(session).append(':');
      buffer.append('0');
      return buffer.toString();
   }

   /**
    * Writes data to a new file; names starting with "/" are refused with an error, and an existing
    * file is left untouched with a notice.
    */
   public final void saveBytes(String directory, String name, byte[] data) {
      FileHandle file = null;
      OutputStream out = null;

      try {
         if(name.startsWith("/")) {
            throw new Exception(StringTable.getString(522));
         }

         if(!(file = FileHandle.open(directory + name, 3)).exists()) {
            file.create();
            (out = file.openOutputStream()).write(data);
            out.close();
            file.close();
            super.screen.showToast(StringTable.getString(72));
            super.screen.requestRepaint();
            return;
         }

         super.screen.showToast(StringTable.getString(523));
      } catch (Exception e) {
         super.screen.showError();
      } finally {
         ByteUtils.closeQuietly(out);
         ByteUtils.closeQuietly(file);
      }
   }

   /**
    * Writes the page through a PageOutputStream into a new file, finishing the stream before the
    * streams and file are closed; an existing file is not overwritten.
    */
   public final void saveData(String directory, String name, WebPage page) {
      FileHandle file = null;
      OutputStream out = null;
      DataOutputStream data = null;
      PageOutputStream sink = null;

      try {
         if(!(file = FileHandle.open(directory + name.trim(), 3)).exists()) {
            file.create();
            super.screen.requestRepaint();
            out = file.openOutputStream();
            sink = new PageOutputStream(out);
            data = new DataOutputStream(sink);
            page.writeTo(data);
            sink.finish();
            super.screen.showToast(StringTable.getString(545));
            return;
         }

         super.screen.showToast(StringTable.getString(523));
      } catch (Exception e) {
         super.screen.showError();
      } finally {
         ByteUtils.closeQuietly(data);
         ByteUtils.closeQuietly(sink);
         ByteUtils.closeQuietly(out);
         ByteUtils.closeQuietly(file);
      }
   }

   /**
    * Sets the state and redraws. A finished task moves to the front, and beyond 50 finished tasks
    * the last ones are dropped from the end: 51 finished drops the finished task nearest the end.
    */
   public final void setTaskState(ListItem task, byte state) {
      task.state = state;
      if(task.state == 2) {
         synchronized(tasks) {
            tasks.removeElement(task);
            tasks.insertElementAt(task, 0);
            int finished = countFinished();

            // keeps at most 50 finished downloads, dropping the oldest from the end of the list
            for(int i = tasks.size() - 1; finished > 50 && i >= 0; --i) {
               if(((ListItem)tasks.elementAt(i)).state == 2) {
                  tasks.removeElementAt(i);
                  --finished;
               }
            }
         }
      }

      this.notifyChanged();
   }

   /**
    * Starts waiting tasks while fewer than two run. A requested task is started only if it is
    * waiting; with none requested the first waiting tasks fill the free slots. A start that throws
    * marks its task 3.
    */
   private synchronized void scheduleTasks(ListItem requested) {
      int running = 0;
      int[] waiting = new int[2];

      for(int i = 0; i < 2; ++i) {
         waiting[i] = -1;
      }

      int waitingCount = 0;
      ListItem task = null;

      // at most two downloads run at once
      for(int i = 0; i < tasks.size(); ++i) {
         // Only the first two waiting indices are kept, enough for the two slots.
         if((task = (ListItem)tasks.elementAt(i)).state == 0) {
            ++running;
         } else if(task.state == -1 && waitingCount < 2) {
            waiting[waitingCount++] = i;
         }

         if(running >= 2) {
            return;
         }
      }

      if(requested != null) {
         if(requested.state == -1) {
            try {
               this.startDownload(requested);
               return;
            } catch (Exception e) {
               requested.state = 3;
               return;
            }
         }
      } else {
         // With one running and waiting tasks at 3 and 5, only index 3 starts; the state is
         // checked again since the list may have changed.
         for(int i = 0; i < 2 - running; ++i) {
            try {
               if(waiting[i] >= 0 && (task = (ListItem)tasks.elementAt(waiting[i])).state == -1) {
                  this.startDownload((ListItem)tasks.elementAt(waiting[i]));
               }
            } catch (Exception e) {
               task.state = 3;
            }

            task = null;
         }
      }
   }

   public static String fileNameOf(ListItem task) {
      if(task == null) {
         return "";
      }

      return task.fileName;
   }

   public final String currentFileName() {
      ListItem task;
      if((task = this.currentTask()) == null) {
         return "";
      }

      return task.fileName;
   }

   /**
    * With a null task the focused one is checked; no task gives false.
    */
   public final boolean isUctTask(ListItem task) {
      if(task == null) {
         task = this.currentTask();
      }

      if(task == null) {
         return false;
      }

      return isUctName(task.fileName);
   }

   private static boolean isUctName(String name) {
      if(name == null) {
         return false;
      }

      String extension;
      // The extension test ignores case, so ".UCT" matches too.
      if(StringUtil.isNotEmpty(extension = FileHandle.getExtension(name)) && extension.toLowerCase().equals(".uct")) {
         return true;
      }

      return false;
   }

   /**
    * Reads the whole file; any failure gives null, which openFile passes on to openUct.
    */
   public static byte[] readFileBytes(String path) {
      FileHandle file = null;
      InputStream in = null;

      try {
         return ByteUtils.readAll(in = (file = FileHandle.open(path, 3)).openInputStream(), -1, 2048);
      } catch (Exception e) {
         return null;
      } finally {
         ByteUtils.closeQuietly(in);
         ByteUtils.closeQuietly(file);
      }
   }

   public final void openTask(ListItem task) {
      if(task == null) {
         return;
      }

      this.openFile(task.directory + task.fileName, null);
   }

   /**
    * Action 74 from BrowserScreen: opens the finished task that completeTask posted.
    */
   public final void select(ListEntry entry) {
      this.openTask((ListItem)entry);
   }

   /**
    * Theme files (.uct) are applied across pages, saved pages (.uhtml, matched case-sensitively)
    * open in a new page after closing the file browser, and other files go to the native launcher
    * when the device has one.
    */
   public final void openFile(String path, FileBrowser browser) {
      if(StringUtil.isEmpty(path)) {
         return;
      }

      if(isUctName(path)) {
         int page;
         // openUct returns a negative value when nothing is to be applied.
         if(path != null && (page = BrowseSettings.openUct(readFileBytes(path), path)) >= 0) {
            this.screen.applyColorThemeAll(page);
         }

         return;
      }

      if(FileHandle.getExtension(path).equals(".uhtml")) {
         if(browser != null) {
            browser.closeBrowser();
         }

         this.screen.loadPageStream(path, WebPage.create(), this.screen.getActivePage());
         return;
      }

      if(DeviceInfo.supportsNativeOpen()) {
         if(DeviceInfo.usesPrimaryLauncher()) {
            NativeOpener.openDocument(path);
            return;
         }

         if(DeviceInfo.usesSecondaryLauncher()) {
            NativeOpener.launch(path);
         }
      }
   }

   /**
    * True only when the focused element is a task row (type 55).
    */
   public final boolean isCurrentReady() {
      byte[] record;
      if((record = this.currentPageData()) != null && record[0] == 55) {
         return true;
      }

      return false;
   }

   /**
    * Reports whether a local tab would show any task: 1 for unfinished, 2 for finished ones.
    */
   public static boolean hasTasksOfKind(int tab) {
      for(int i = 0; i < tasks.size(); ++i) {
         ListItem task;
         if((task = (ListItem)tasks.elementAt(i)) != null && tab == 1 && task.state != 2 || tab == 2 && task.state == 2) {
            return true;
         }
      }

      return false;
   }

   public static boolean isRunning() {
      return BitFlags.isSet(stateFlags, 1);
   }

   /**
    * Parses "ext:dwo_new:" data split on "|": 0 sub kind, 1 URL-encoded url, 2 name, 3 size, 4
    * cookie, 5 referer. The task goes into newTasks, visibleTasks and the front of tasks, and an
    * add command (2, state 9) is queued.
    */
   public final void addRemoteTask(String url) {
      this.initQueues();
      this.lastActionTime = System.currentTimeMillis();
      ListItem task;
      (task = new ListItem()).taskId = ++taskIdCounter;
      String[] parts = StringUtil.split(url.substring(url.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|", true);
      task.setKind(StringUtil.parseIntOr(parts[0], 0));
      task.url = decodeUrl(parts[1]);
      task.suggestedName = parts[2];
      task.totalBytes = StringUtil.parseIntOr(parts[3], 0);
      task.cookie = decodeUrl(parts[4]);
      task.referer = decodeUrl(parts[5]);
      task.kind = 1;
      this.newTasks.addElement(task);
      visibleTasks.addElement(task);
      tasks.insertElementAt(task, 0);
      this.enqueueCommand(task, (byte)2, (byte)9);
      // Sets the hint counter to its limit, so the low-speed hint is not shown again.
      BrowseSettings.lowSpeedHints = 5;
      BrowseSettings.save();
   }

   /**
    * Returns the input unchanged when decoding fails.
    */
   private static String decodeUrl(String value) {
      try {
         return Encoder.decode(value, "UTF-8");
      } catch (Exception e) {
         return value;
      }
   }

   /**
    * Writes the delete-file choice into the task's command bytes, then queues command 3 (state
    * 11); enqueueCommand gets null, so it targets the focused task.
    */
   private void applySelection(ListItem task, boolean deleteFile) {
      this.lastActionTime = System.currentTimeMillis();
      if(task == null) {
         return;
      }

      ((byte[])((Object[])task.payload)[1])[2] = (byte)(deleteFile?1:0);
      this.enqueueCommand(null, (byte)3, (byte)11);
   }

   /**
    * Queues a list request (command 1, state 5) only when the queue is empty, so repeated
    * refreshes do not stack up.
    */
   private void ensureWorker() {
      this.initQueues();
      if(this.queuedTasks.size() == 0) {
         ListItem task;
         (task = new ListItem()).taskId = ++taskIdCounter;
         this.enqueueCommand(task, (byte)1, (byte)5);
      }
   }

   /**
    * Writes the command into byte 0 of the task's command bytes (payload element 1), sets the
    * shown state and wakes the worker. initQueues must have run, since queuedTasks is locked.
    */
   private void enqueueCommand(ListItem task, byte command, byte state) {
      ListItem target;
      ((byte[])((Object[])(target = task == null?this.currentTask():task).payload)[1])[0] = command;
      target.state = state;
      synchronized(this.queuedTasks) {
         this.queuedTasks.addElement(target);
         this.queuedTasks.notifyAll();
      }
   }

   /**
    * Worker body: while bit 2 is set it waits for commands, posts up to 10 per request with up to
    * three attempts, and applies the reply. A batch failing three times is marked state 10 and
    * dropped. When bit 2 is cleared, remote state is reset and the method returns.
    */
   public final void workerLoop() {
      while(true) {
         if(BitFlags.isSet(stateFlags, 2)) {
            boolean stop = false;

            try {
               int size;
               synchronized(this.queuedTasks) {
                  if(this.queuedTasks.size() == 0) {
                     // Only an empty queue waits; enqueueCommand or action 99 wakes it.
                     this.queuedTasks.wait();
                  }

                  size = this.queuedTasks.size();
               }

               // Bit 2 is checked after waking so action 99 ends the loop without sending
               // anything.
               if(!BitFlags.isSet(stateFlags, 2)) {
                  stop = true;
               } else {
                  // Bit 4 with a redraw shows the busy icon on the remote header during the
                  // exchange.
                  stateFlags |= 4;
                  this.clearBusy();
                  byte attempts = 0;
                  HttpConnection connection = null;
                  OutputStream out = null;
                  CountingInputStream response = null;
                  DataInputStream in = null;
                  // Batches hold at most 10 commands; the rest wait for the next pass.
                  int count = size > 10?10:size;
                  byte[] body = this.buildRequestBody(count);

                  while(attempts < 3) {
                     boolean parsed = false;

                     try {
                        String[] server = Encoder.splitUrl(NaviDataManager.uclxServer);
                        (connection = CacheRequest.openConnection("http://", server[0], server[1])).setRequestMethod("POST");
                        connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                        (out = connection.openOutputStream()).write(body);
                        int responseCode = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        // Only status 200 with application/octet-stream is parsed; anything else
                        // counts as a failed attempt.
                        if(responseCode == 200 && "application/octet-stream".equals(contentType)) {
                           response = CacheRequest.openStream(connection, new int[1]);
                           in = new DataInputStream(response);
                           this.parseResponse(in);
                           parsed = true;
                        }
                     } catch (Exception e) {
                        // counted as a failed attempt
                     } finally {
                        ByteUtils.closeQuietly(response);
                        ByteUtils.closeQuietly(in);
                        ByteUtils.closeQuietly(out);
                        AddressUtil.closeConnection(connection);
                     }

                     if(parsed) {
                        break;
                     }

                     ++attempts;
                  }

                  // The batch sent is the first count entries, removed from the back so indices
                  // stay valid.
                  if(attempts >= 3) {
                     for(int i = count - 1; i >= 0; --i) {
                        ListItem task = (ListItem)this.queuedTasks.elementAt(i);
                        this.queuedTasks.removeElementAt(i);
                        task.state = 10;
                     }

                     // The session token is dropped, and bit 16 is set only when no exchange has
                     // ever succeeded (bit 8).
                     this.sessionToken = null;
                     if(!BitFlags.isSet(stateFlags, 8)) {
                        stateFlags |= 0x10;
                     }
                  } else {
                     // Success sets bit 8 and clears bit 16.
                     stateFlags = (byte)((stateFlags |= 8) & ~0x10);
                  }

                  int remaining;
                  if((remaining = this.queuedTasks.size()) > 0) {
                     for(int i = remaining - 1; i >= 0; --i) {
                        // Commands sent three times or more (buildRequestBody counts each send)
                        // are dropped.
                        if(((ListItem)this.queuedTasks.elementAt(i)).getRetries() >= 3) {
                           this.queuedTasks.removeElementAt(i);
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // retried on the next pass
            } finally {
               stateFlags &= ~4;
               this.clearBusy();
            }

            if(!stop) {
               continue;
            }
         }

         // Reached once bit 2 is clear: remote entries leave tasks and the queues are set to null,
         // so initQueues creates them again.
         removeDownloads(tasks);
         this.sessionToken = null;
         this.resourceId = null;
         this.bannerTitle = null;
         this.bannerUrl = null;
         visibleTasks = null;
         this.newTasks = null;
         this.queuedTasks = null;
         return;
      }
   }

   /**
    * Builds a 16-byte header (4-byte magic, version 2, a 1 byte, 10 zero bytes), followed by the
    * compressed node tree of the first count queued commands. Each command's retry count goes up
    * by one. Any failure returns null.
    */
   private byte[] buildRequestBody(int count) {
      try {
         ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
         DataOutputStream headerOut;
         (headerOut = new DataOutputStream(headerBuffer)).write(AddressUtil.toBytes("UCLX"));
         headerOut.writeByte(2);
         headerOut.writeByte(1);
         headerOut.write(new byte[10]);
         byte[] header = headerBuffer.toByteArray();
         ByteUtils.closeQuietly(headerBuffer);
         ByteUtils.closeQuietly(headerOut);
         ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
         DataOutputStream bodyOut = new DataOutputStream(bodyBuffer);
         PageData root = null;

         try {
            ListItem first = (ListItem)this.queuedTasks.elementAt(0);
            first.setRetries(first.getRetries() + 1);
            PageData record;
            // The first record is wrapped as the root; later ones are chained through next.
            root = NaviDataManager.wrapRequest(record = this.buildRecord(first));
            PageData last = record;

            for(int i = 1; i < count; ++i) {
               ListItem task = (ListItem)this.queuedTasks.elementAt(i);
               task.setRetries(task.getRetries() + 1);
               PageData next = this.buildRecord(task);
               last.next = next;
               last = next;
            }

            NodeCodec.write(bodyOut, root);
         } catch (IOException e) {
            // sends what was encoded
         } finally {
            AddressUtil.release(root);
         }

         byte[] compressed = Compressor.compress(bodyBuffer.toByteArray());
         ByteUtils.closeQuietly(bodyBuffer);
         ByteUtils.closeQuietly(bodyOut);
         return Bytes.concat(header, compressed);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Maps the task's type to a request: 1 list query with session, resource and version, 2 add, 3
    * delete with the delete-file byte, 4 start, 5 stop, 6 rename.
    */
   private PageData buildRecord(ListItem task) {
      if(task != null) {
         switch((byte)task.getType()) {
         case 1:
            return NaviDataManager.buildListQuery(String.valueOf(task.taskId), this.sessionToken, this.resourceId, this.listVersion);
         case 2:
            return NaviDataManager.buildAddRequest(String.valueOf(task.taskId), AddressUtil.toBytes(task.url), AddressUtil.toBytes(task.cookie), AddressUtil.toBytes(task.referer), AddressUtil.toBytes(task.suggestedName), task.totalBytes, task.getKind());
         case 3:
            return NaviDataManager.buildDeleteRequest(String.valueOf(task.taskId), task.getKey(), ((byte[])((Object[])task.payload)[1])[2]);
         case 4:
            return NaviDataManager.buildStartRequest(String.valueOf(task.taskId), task.getKey());
         case 5:
            return NaviDataManager.buildStopRequest(String.valueOf(task.taskId), task.getKey());
         case 6:
            return NaviDataManager.buildRenameRequest(String.valueOf(task.taskId), task.getKey(), AddressUtil.toBytes(task.suggestedName));
         default:
            break;
         }
      }

      return null;
   }

   /**
    * Applies a reply: after the 4-byte magic, a version byte and a byte that must be 1, 10 bytes
    * are skipped. Versions 1 and 2 then read the rest into memory and continue from a compressed
    * payload. Node 0 is the list, node 1 the chain of command results.
    */
   private void parseResponse(DataInputStream in) {
      ByteArrayOutputStream buffer = null;
      ByteArrayInputStream inflated = null;

      try {
         byte[] magic = new byte[4];
         in.read(magic);
         if(!new String(magic).toUpperCase().equals("UCLX")) {
            return;
         }

         byte version = in.readByte();
         if(in.readByte() != 1) {
            return;
         }

         in.skip(10L);
         if(version == 2 || version == 1) {
            buffer = new ByteArrayOutputStream();
            int value;
            while((value = in.read()) >= 0) {
               buffer.write(value);
            }

            byte[] data;
            int headerSize;
            // The payload stream starts at offset 8 when GzipUtil reports a 10-byte header,
            // otherwise at 2, and is that header size shorter than the data.
            int offset = (headerSize = GzipUtil.headerSize(data = buffer.toByteArray())) == 10?8:2;
            inflated = new ByteArrayInputStream(data, offset, data.length - headerSize);
            in = new DataInputStream(inflated);
         }

         PageData root = NaviDataManager.newDownloadReply();
         NodeCodec.read(in, root);
         PageData listNode;
         // A list with status 0 replaces visibleTasks when its first item is valid, or when the
         // item is -1 and no resource id came back.
         if((listNode = NodeCodec.child(root, 0)).status == 0) {
            this.resourceId = NaviDataManager.stringOr(NodeCodec.child(listNode, 1), null);
            PageData item;
            if((item = NodeCodec.child(listNode, 0)).status == 0 || item.status == -1 && StringUtil.isEmpty(this.resourceId)) {
               visibleTasks.removeAllElements();
            }

            for(; item != null && item.status == 0; item = item.next) {
               ListItem task;
               (task = new ListItem()).taskId = ++taskIdCounter;
               task.kind = 1;
               PageData keyNode;
               ListItem parsed;
               if((keyNode = NodeCodec.child(item, 0)) != null && keyNode.value != null) {
                  String key = (String)keyNode.value;
                  ((Object[])task.payload)[3] = key;
                  PageData stateNode = NodeCodec.child(item, 1);
                  // Remote states are the server's value plus 4, with 4 when it is missing.
                  task.state = stateNode != null && stateNode.value != null?(byte)(((Integer)stateNode.value).intValue() + 4):(byte)4;
                  PageData progressNode;
                  if((progressNode = NodeCodec.child(item, 2)) != null && progressNode.value != null) {
                     byte progress = ((Integer)progressNode.value).byteValue();
                     ((byte[])((Object[])task.payload)[1])[3] = progress;
                  }

                  String detail = parseString(NodeCodec.child(item, 3), null);
                  ((Object[])task.payload)[2] = detail;
                  task.url = parseString(NodeCodec.child(item, 4), null);
                  task.cookie = parseString(NodeCodec.child(item, 5), null);
                  task.referer = parseString(NodeCodec.child(item, 6), null);
                  task.suggestedName = parseString(NodeCodec.child(item, 7), null);
                  task.totalBytes = NaviDataManager.intOr(NodeCodec.child(item, 8), 0);
                  task.lastSeen = NaviDataManager.intOr(NodeCodec.child(item, 9), 0);
                  task.etaSeconds = NaviDataManager.intOr(NodeCodec.child(item, 10), 0);
                  task.setKind((byte)NaviDataManager.intOr(NodeCodec.child(item, 11), task.getKind()));
                  int expires = NaviDataManager.intOr(NodeCodec.child(item, 12), 0);
                  ((int[])((Object[])task.payload)[0])[0] = expires;
                  parsed = task;
               } else {
                  parsed = null;
               }

               if(parsed != null) {
                  visibleTasks.addElement(parsed);
               }
            }

            this.sessionToken = NaviDataManager.stringOr(NodeCodec.child(listNode, 3), null);
            PageData banner;
            if((banner = NodeCodec.child(listNode, 2)).status == 0) {
               this.bannerTitle = parseString(NodeCodec.child(banner, 0), this.bannerTitle);
               this.bannerUrl = parseString(NodeCodec.child(banner, 1), this.bannerUrl);
            } else if(StringUtil.isEmpty(this.sessionToken)) {
               this.bannerTitle = null;
               this.bannerUrl = null;
            }
         }

         // Result code 2 clears the remote list and bit 1 and keeps the folder name; any other
         // code sets bit 1. Codes 1 and 3 retry the command at most twice; other codes remove it
         // from the queue.
         for(PageData result = NodeCodec.child(root, 1); result != null && result.status == 0; result = result.next) {
            int code;
            if((code = ((Integer)NodeCodec.child(result, 1).value).intValue()) == 2) {
               removeDownloads(tasks);
               visibleTasks.removeAllElements();
               stateFlags &= ~1;
               this.folderName = parseString(NodeCodec.child(result, 3), this.folderName);
            } else {
               stateFlags |= 1;
            }

            String id = (String)NodeCodec.child(result, 2).value;
            if(code != 1 && code != 3) {
               removeById(this.queuedTasks, id);
            } else {
               ListItem queued;
               if((queued = findById(this.queuedTasks, id)) != null) {
                  if(queued.getRetries() >= 2) {
                     removeById(this.queuedTasks, id);
                  } else {
                     queued.setRetries(queued.getRetries() + 1);
                  }
               }
            }

            // Codes 4 to 7 each show their own toast.
            switch(code) {
            case 4:
               BrowserScreen.getInstance().showToast(StringTable.getString(610));
               break;
            case 5:
               BrowserScreen.getInstance().showToast(StringTable.getString(611));
               break;
            case 6:
               BrowserScreen.getInstance().showToast(StringTable.getString(612));
               break;
            case 7:
               BrowserScreen.getInstance().showToast(StringTable.getString(613));
               break;
            default:
               break;
            }

            removeById(this.newTasks, id);
            this.listVersion = NaviDataManager.intOr(NodeCodec.child(result, 4), this.listVersion);
         }

         // Unanswered adds that failed (state 10) are dropped; the others are kept at the top of
         // the list while it is available.
         int newCount;
         if((newCount = this.newTasks.size()) > 0) {
            for(int i = newCount - 1; i >= 0; --i) {
               ListItem task;
               if((task = (ListItem)this.newTasks.elementAt(i)).state == 10) {
                  this.newTasks.removeElementAt(i);
               } else if(BitFlags.isSet(stateFlags, 1) && visibleTasks.indexOf(task) < 0) {
                  visibleTasks.insertElementAt(task, 0);
               }
            }
         }

         // Queued commands other than adds copy their pending state onto the listed entry with the
         // same key, so rows show the command in progress.
         int queuedCount = this.queuedTasks.size();

         for(int i = 0; i < queuedCount; ++i) {
            ListItem queued;
            ListItem shown;
            if((queued = (ListItem)this.queuedTasks.elementAt(i)).getType() != 2 && (shown = findByName(visibleTasks, queued.getKey())) != null) {
               shown.state = queued.state;
            }
         }

         // With the list available, remote entries in tasks are replaced by visibleTasks. Polling
         // continues while any entry is in a state other than 4 or 7.
         if(BitFlags.isSet(stateFlags, 1)) {
            removeDownloads(tasks);
            int visibleCount = visibleTasks.size();
            boolean active = false;

            for(int i = 0; i < visibleCount; ++i) {
               ListItem task;
               if((task = (ListItem)visibleTasks.elementAt(i)).state != 4 && task.state != 7) {
                  active = true;
               }

               tasks.addElement(task);
            }

            if(active) {
               this.startTimer(true, true);
            } else {
               this.stopTimer();
            }
         }
      } catch (Exception e) {
         return;
      } finally {
         ByteUtils.closeQuietly(inflated);
         ByteUtils.closeQuietly(buffer);
      }
   }

   /**
    * Removes remote entries (kind 1) from the end backwards; null or empty lists are left alone.
    */
   private static void removeDownloads(Vector list) {
      int index;
      if(list != null && (index = list.size()) > 0) {
         --index;

         for(; index >= 0; --index) {
            if(((ListItem)list.elementAt(index)).kind == 1) {
               list.removeElementAt(index);
            }
         }
      }
   }

   /**
    * Node values are UTF-8 byte arrays; a missing node or value gives fallback.
    */
   private static String parseString(PageData node, String fallback) {
      if(node != null && node.value != null) {
         byte[] bytes = (byte[])node.value;
         return Utf8.decode(bytes, 0, bytes.length);
      }

      return fallback;
   }

   /**
    * Matches the server key; an empty key matches nothing.
    */
   private static ListItem findByName(Vector list, String key) {
      if(StringUtil.isEmpty(key)) {
         return null;
      }

      int size = list.size();

      for(int i = 0; i < size; ++i) {
         ListItem task = (ListItem)list.elementAt(i);
         if(key.equals(task.getKey())) {
            return task;
         }
      }

      return null;
   }

   /**
    * Matches the decimal form of taskId, as sent in buildRecord.
    */
   private static ListItem findById(Vector list, String id) {
      if(StringUtil.isEmpty(id)) {
         return null;
      }

      int size = list.size();

      for(int i = 0; i < size; ++i) {
         ListItem task = (ListItem)list.elementAt(i);
         if(id.equals(String.valueOf(task.taskId))) {
            return task;
         }
      }

      return null;
   }

   /**
    * Removes only the first match and reports whether one was found.
    */
   private static boolean removeById(Vector list, String id) {
      if(StringUtil.isEmpty(id)) {
         return false;
      }

      int size = list.size();

      for(int i = 0; i < size; ++i) {
         if(id.equals(String.valueOf(((ListItem)list.elementAt(i)).taskId))) {
            list.removeElementAt(i);
            return true;
         }
      }

      return false;
   }

   /**
    * Starts polling only on the open remote tab with a list available and no timer running.
    * Without force it starts only if an entry is in a state other than 4 or 7; delayed waits 10
    * seconds before the first tick.
    */
   public final void startTimer(boolean force, boolean delayed) {
      if(tabIndex == 3 && BitFlags.isSet(stateFlags, 1) && this.refreshTimer == null) {
         if(!force) {
            int size = visibleTasks.size();
            int i = 0;
            boolean active;

            while(true) {
               if(i >= size) {
                  active = false;
                  break;
               }

               ListItem task;
               if((task = (ListItem)visibleTasks.elementAt(i)).state != 4 && task.state != 7) {
                  active = true;
                  break;
               }

               ++i;
            }

            if(!active) {
               return;
            }
         }

         this.refreshTimer = new Timer();
         this.lastActionTime = System.currentTimeMillis();
         this.refreshTimer.schedule(new KeyRepeatTask(3, this), delayed?10000L:0L, 10000L);
      }
   }

   public final void stopTimer() {
      if(this.refreshTimer != null) {
         this.refreshTimer.cancel();
         this.refreshTimer = null;
      }
   }

   /**
    * Creates the three queues once and starts the worker when none is alive; bit 2 is set first so
    * the new thread's loop runs.
    */
   private void initQueues() {
      if(this.queuedTasks == null) {
         this.queuedTasks = new Vector();
         this.newTasks = new Vector();
         visibleTasks = new Vector();
      }

      if(this.refreshThread == null || !this.refreshThread.isAlive()) {
         stateFlags |= 2;
         this.refreshThread = new WorkerThread(23, this);
         this.refreshThread.start();
      }
   }

   /**
    * Stops polling after a minute without user action; while the save page is showing the check is
    * skipped, otherwise a list request is queued.
    */
   public final void checkTimeout() {
      try {
         // polling stops after a minute without user action
         if(System.currentTimeMillis() - this.lastActionTime >= 60000L) {
            this.stopTimer();
            return;
         }

         if("ext:dwsave".equals(this.screen.getActivePage().getPage().url)) {
            return;
         }

         this.ensureWorker();
      } catch (Exception e) {
         return;
      }
   }

   public final void refresh() {
      this.refreshTab(3);
   }

   /**
    * Reads the "fn" field from the rename form; the focused task takes the name and a rename
    * command (6, state 9) is queued.
    */
   public final void updateFileName() {
      WebPage form;
      if((form = this.screen.getActivePage().formPage) == null) {
         return;
      }

      String[][] values = form.getFormValues();

      for(int i = 0; i < values[0].length; ++i) {
         if("fn".equals(values[0][i])) {
            String name = values[1][i];
            this.lastActionTime = System.currentTimeMillis();
            this.currentTask().suggestedName = name;
            this.enqueueCommand(null, (byte)6, (byte)9);
            return;
         }
      }
   }

   /**
    * Redraws the remote tab without queueing another request, keeping focus on the focused row; a
    * focused header (type 56) is not restored.
    */
   private void clearBusy() {
      if(tabIndex == 3) {
         WebPage page;
         byte[] record;
         if((record = (page = this.browseItem.getPage()).getFocusedElement()) != null && record[0] != 56) {
            this.restoreIndex = page.selectedIndex;
         }

         this.renderTab(3, false);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased, so the original Throwable is thrown as is; the
      // RuntimeException return type only lets callers write throw sneakyThrow(e).
      throw (T)thrown;
   }
}
