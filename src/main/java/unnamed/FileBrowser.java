/*
 * Shows the device file system as a list page inside the browser screen, in one of three modes: a
 * file manager (mode 0), a directory picker that hands back a folder (mode 1), and a file picker
 * that hands a file to the parent page (mode 2). Navigation always goes through enterDirectory,
 * then loadDirectoryAsync, which starts a WorkerThread with the page and path. loadDirectory fills
 * the page with kind-57 rows whose item data is an Object[]{name, name or path, flags byte pair}.
 * The selection helpers later read that array back through the focused item's byte block. Menu
 * choices arrive as handleKey action codes, and copy, rename and delete are started on
 * WorkerThread instances.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends BaseScreen {
	/**
	 * Created only in mode 0; they become the soft keys of the rename form built by action 24.
	 */
	private Command2 renameCommand=null,cancelCommand=null;
	/**
	 * Holds {typed new name, full path}, set by the rename command just before its worker starts
	 * and read back by renameSelected.
	 */
	private Object renameArgs=null;
	/**
	 * Copy source recorded by action 23; copySelectedFile later copies selectedPath into the
	 * current directory under selectedName.
	 */
	private String selectedPath=null,selectedName=null;
	/**
	 * Shared across instances: closeBrowser writes it, and a mode 0 browser with storageType 0
	 * starts from it.
	 */
	public static String lastDirectory="/";
	/**
	 * 0 manages files, 1 returns the current directory to the parent, 2 returns a chosen file to
	 * the parent page.
	 */
	private byte mode=0;
	/**
	 * 1 limits listings to folders and .uhtml files and starts in the saved-page directory; 0
	 * lists everything.
	 */
	private byte storageType=0;
	/**
	 * Shortcut folder rows shown only at the root listing, loaded once per instance.
	 */
	private Vector storageRoots;
	public FileBrowser(BrowserScreen wb,BrowseItem display,int mode,int storageType){
		super(wb,display);
		this.mode=(byte)mode;
		this.storageType=(byte)storageType;
		// Fallback start path; each mode below overrides it, except mode 0 with an unknown
		// storageType.
		currentPath="/";
		if (this.mode==0){
			if (this.storageType==0) currentPath=FileBrowser.lastDirectory;
			else if (this.storageType==1) currentPath=DownloadController.savedPageDirectory;
			selectCommand=new Command2(StringTable.getString(0),(short)-1);
			backCommand=new Command2(StringTable.getString(5),(short)-1);
			renameCommand=new Command2(StringTable.getString(22),(short)-1);
			cancelCommand=new Command2(StringTable.getString(102),(short)-1);
			final FileBrowser fileBrowser=this;
			final byte b=this.storageType;
			menu=new Menu(10,-121,fileBrowser.display);
			// The open entry appears only when the device can open files or saved pages are being
			// browsed.
			if (DeviceInfo.canOpenFiles() || b==1) fileBrowser.menu.addEntry(StringTable.getString(1),(byte)104,null);
			fileBrowser.menu.addEntry("安装皮肤",(byte)105,null);
			fileBrowser.menu.addEntry(StringTable.getString(500),(byte)21,null);
			fileBrowser.menu.addEntry(StringTable.getString(501),(byte)23,null);
			fileBrowser.menu.addEntry(StringTable.getString(503),(byte)24,null);
			fileBrowser.menu.addEntry(StringTable.getString(505),(byte)25,null);
			fileBrowser.menu.addEntry(StringTable.getString(502),(byte)3,null);
			fileBrowser.menu.addEntry(StringTable.getString(515),(byte)101,null);
			setCommands(selectCommand,backCommand);
		} else if (this.mode==1){
			if (this.storageType==0) currentPath=DownloadController.downloadDirectory;
			else if (this.storageType==1) currentPath=DownloadController.savedPageDirectory;
			selectCommand=new Command2(StringTable.getString(0),(short)-1);
			backCommand=new Command2(StringTable.getString(5),(short)-1);
			setMenu(1);
			setCommands(selectCommand,backCommand);
		} else if (this.mode==2){
			currentPath=DownloadController.downloadDirectory;
			selectCommand=new Command2(StringTable.getString(0),(short)-1);
			backCommand=new Command2(StringTable.getString(5),(short)-1);
			setMenu(2);
			setCommands(selectCommand,backCommand);
		}
		storageRoots=loadStorageRoots();
	}
	public final void setCommands(Command2 s,Command2 b){
		// At the root nothing can be selected, so the left soft key is left empty.
		if (isRoot()) browser.setSoftKeys(null,b);
		else browser.setSoftKeys(s,b);
	}
	public final void showPage(WebPage p){
		// Rebuilds the listing of whatever currentPath holds now.
		loadDirectoryAsync(p,currentPath);
	}
	private final boolean isRoot(){
		return "/".equals(currentPath);
	}
	private void loadDirectoryAsync(WebPage p,String a){
		// The page is shown at once and filled in later by the worker, so a blank page may appear
		// briefly.
		if (p==null) p=WebPage.create();
		final Object obj[]={this,p,a};
		new WorkerThread(20,obj).start();
		browser.showPage(p);
	}
	public final void loadDirectory(WebPage p,String a){
		String[] b=null;
		FileHandle fh=null;
		try {
			try{
				if (!"/".equals(a)) {
					try {
						// Mode 3 is passed to FileHandle.open here as at every file open in this
						// class.
						fh=FileHandle.open(a,3);
						if (fh!=null) b=fh.list();
					} catch (Exception c){
						display.showError();
						a="/";
					}
					// A directory that cannot be opened or listed falls back to the root listing
					// instead of failing.
					if (b == null) a = "/";
				}
				if ("/".equals(a)) {
					// A null path with -1 yields a handle whose listRoots gives the device roots.
					FileHandle s = FileHandle.open(null,-1);
					b=s!=null ? s.listRoots() : null;
				}
				// With neither a directory nor a root listing, a permission message is shown when
				// access was not granted, otherwise a generic error, and the browser closes.
				if (b == null) {
					if (!DeviceInfo.isAccessGranted())
						display.goTo(StringTable.getString(74)+StringTable.getString(525));
					else display.showError();
					closeBrowser(); return;
				}
				// currentPath takes the path actually listed, which is "/" after a fallback.
				currentPath=a;
				if (p==null) p=WebPage.create();
				p.setMode(1);

				p.setUrl("ext:fls");
				p.addFlag(10);
				p.addFlag(9);
				p.addFlag(15);
				p.flags|=8;
				p.setLayout(2);
				p.beginBody();
				p.beginBlock();
				// Row width is the last screen width minus the page margin on both sides, e.g. 240
				// - 2*5 = 230; row height is the font height plus 4.
				final int s=BrowserScreen.lastWidth-(p.margin<<1);
				final int l=AddressUtil.getFontHeight(BrowserScreen.mode);
				final int h=4+l;
				p.anchorIndex=0;
				// Below the root the first row is "...", whose flags {1,3} mark it as the parent
				// entry; at the root the storage shortcuts come first.
				if (!isRoot()) BrowseItem.addItem(p,57,s,h,new Object[]{"...","...",new byte[]{1,3}});
				else {
					for (int f = 0; f < storageRoots.size(); f++) {
						BrowseItem.addItem(p, 57, s, h, storageRoots.elementAt(f));
					}
				}
				if (storageType==1){
					// only directories and .uhtml files that lie directly in this directory
					for (int f=0;b!=null&&f<b.length;f++){
						final String g=b[f];final boolean t=!g.endsWith("/");
						if (t&&!g.endsWith(".uhtml")) continue;
						// Skips names holding a slash anywhere but at the end, so "a/b.uhtml" is
						// dropped while "a/" is kept as folder "a".
						if (g.indexOf('/',0)>=0&&g.indexOf('/',0)<g.length()-1) continue;
						// Folders lose their trailing slash for display; folders get flags {1,1}
						// and files {0,0}.
						final String w=t ? g : g.substring(0,g.length()-1);
						BrowseItem.addItem(p,57,s,h,new Object[]{w,w,new byte[]{t ? (byte)0 : (byte)1,t ? (byte)0 : (byte)1}});
					}
				} else {
					// first pass lists directories, second pass lists files
					for (int c=0; c<2; c++)
						for (int f=0;b!=null&&f<b.length;f++){
							final String g=b[f];final boolean t=!g.endsWith("/");
							// Pass 0 keeps only folders and pass 1 only files, so every folder is
							// listed before any file.
							if ((t && c==0)||(t==false && c==1)) continue;
							if (g.indexOf('/',0)>=0&&g.indexOf('/',0)<g.length()-1) continue;
							final String w=t ? g : g.substring(0,g.length()-1);
							BrowseItem.addItem(p,57,s,h,new Object[]{w,w,new byte[]{t ? (byte)0 : (byte)1,t ? (byte)0 : (byte)1}});
						}
				}
				p.finish();
				p.finish();
				p.layout(true,-1);
				setCommands(selectCommand,backCommand);
			}catch (Exception e){
				closeBrowser();
				// A security failure is recognised by its class name in the exception text and
				// gets the permission message instead of the generic error.
				if (e.toString().toLowerCase().indexOf("securityexception")!=-1){
					display.goTo(StringTable.getString(74)+StringTable.getString(525));
					return;
				}
				display.showError();
			}
		}finally{
			// Runs after the early returns too, so the page is repainted with a new revision and
			// the handle is closed on every path.
			p.revision++;
			browser.repaint();
			ByteUtils.closeQuietly(fh);
		}
	}
	public final void handleCommand(Command2 c){
		if (c == null) return;
		// The select key opens the menu rather than acting on the focused row.
		if (c==selectCommand){
			browser.menu.show(browser);
			browser.repaint();
		} else if (c==backCommand){ 
			// Back first closes an open menu; only with the menu closed does it go up a level, or
			// close the browser at the root.
			if (browser.menu!=null&&browser.menu.state == 1){
				browser.menu.close();
				browser.repaint();
				return;
			}
			if (!isRoot()) enterDirectory(null);
			else { closeBrowser(); display.requestRepaint(); 
			}
		} else if (c==cancelCommand){
			setCommands(selectCommand,backCommand);
			browser.openMenu((byte)-1);
		} else if (c==renameCommand){
			final WebPage p=browser.getCurrentPage();
			final String s[][]=p.getFormValues();
			// Accepted only from the page built by action 24, whose form lists field "n" then
			// hidden "h", with both values present.
			if (p.url.equals("ext:fls-rename")&&s!=null&&s[0][0]!=null&&s[0][0].equals("n")&&s[0][1]!=null&&s[0][1].equals("h")&&s[1][0]!=null&&s[1][1]!=null){
				// Despite the names, the first value is the typed name from field "n" and the
				// second is the full path from hidden field "h".
				final String old=s[1][0],n=s[1][1];
				final FileBrowser fileBrowser=this;
				fileBrowser.renameArgs=new String[]{old,n};
				new WorkerThread(6,fileBrowser).start();
			}
		} else if (c!=null&&browser!=null) browser.handleCommand(c);
	}
	public final void closeBrowser(){
		// Remembers where the user was, so the next file manager opens there.
		lastDirectory=currentPath;
		browser.closeScreen();
	}
	private boolean hasFocusedItem(){
		WebPage p=browser.getCurrentPage();
		if (p.currentItem!=null&&p.selectedIndex!=-1) return true;
		return false;
	}
	private String getSelectedPath(){
		// currentPath always ends in "/", so "/E:/Music/" plus "a.mp3" gives "/E:/Music/a.mp3".
		return new StringBuffer().append(currentPath).append(getSelectedName()).toString();
	}
	private String getSelectedName(){
		// Element 0 of a row's item array is its display name.
		return ((String)((Object[])lookupItem(getSelectedItemData()))[0]);
	}
	public final void handleKey(byte action){
		switch(action){
			// Directory picker confirm: the parent receives the current directory, which is also
			// stored as the download or saved-page directory.
			case(byte)100:
			{
				final FileBrowser self=this;
				if (self.mode==1){
					self.browser.parent.setValue(self.currentPath);
					self.closeBrowser();
					if (self.storageType==0) DownloadController.downloadDirectory=self.currentPath;
					else if (self.storageType==1) DownloadController.savedPageDirectory=self.currentPath;
				} 
				display.requestRepaint();
			}
			break;
			case(byte)101:
				closeBrowser();
				display.requestRepaint();
			break;
			case(byte)102:
			{
				if (!hasFocusedItem()) return;
				if (!canEdit()) return;
				if (!canRename()) return;
				final FileBrowser self=this;
				if (self.mode==2){
					if (self.display!=null){
						final WebPage p=self.browser.parent.getCurrentPage();
						final String title=p.getAllowedTypes();final int size=p.getMaxFileSize();
						final String file=self.getSelectedPath();
						// A limit of -1 means no size check; with a limit of 102400 and a
						// 204800-byte file, an alert shows the formatted limit. getFileSize
						// returns -1 when it cannot open the file, so such a file passes this
						// test.
						if (size!=-1&&size<getFileSize(file)){
							final String str[]={StringUtil.format(StringTable.getString(143),AddressUtil.formatSize(size))};
							self.browser.showAlert(str);
						} else if (StringUtil.isNotEmpty(title)&&StringUtil.indexOfFrom(title,FileHandle.getExtension(file).substring(1),0)==-1) self.browser.showAlert(new String[]{StringTable.getString(144)});
						else {
							// The accepted file goes to the parent page, and its folder becomes
							// the download directory for next time.
							p.setSelectedFile(file.toCharArray());
							DownloadController.downloadDirectory=self.currentPath;
							self.closeBrowser();
						}
					} else self.closeBrowser();
				}
				display.requestRepaint();
			}
			break;
			case(byte)103:
			{
				final FileBrowser self=this;
				// Clears the parent's field before closing, so no file stays chosen.
				if (display!=null) self.display.getActivePage().setValue("");
				self.closeBrowser();
			}
			break;
			case (byte)104: // open file
				openSelected();
			break;
			case (byte)105: // install skin
				loadFileContent();
			break;
			case(byte)1:
				// Forwarded as key code 8, which handleAction treats as opening the focused row.
				handleAction(8,new int[1]);
			break;
			case (byte)3:
				// Paste needs a source recorded earlier by action 23; without one, message 514 is
				// shown.
				if (!hasSelectedName()) display.goTo(StringTable.getString(514));
				else new WorkerThread(5,this).start();
			break;
			case(byte)21: {
				if(!hasFocusedItem())return;
				if(!canEdit()) return;
				// The delete worker is started only when browser.confirm returns false.
				if (!this.browser.confirm((byte)-121,action,null)) new WorkerThread(7,this).start();
				break;
			}
		  	case(byte)23: {
                final int attributes = getSelectedAttributes();
		        boolean i=false;
		    	if(attributes==-1) i=false;
		    	// Files, whose flags byte is 0, always pass this test and are recorded as copy
		    	// source.
		    	if(!BitFlags.isSet(attributes,1)) i=true;
				if(i) {
					selectedPath=getSelectedPath();
					selectedName=getSelectedName();
					display.goTo(StringTable.getString(513));
				} else display.showError(); 
			  	break;
		  	}
		  	case(byte)24: {
				if(!hasFocusedItem())return;
				if(!canEdit()) return;
				final FileBrowser self=this;
				final WebPage p=WebPage.create();
				try{
					// This URL is what handleCommand checks before accepting the rename command.
					p.setUrl(new StringBuffer().append("ext:fls").append("-rename").toString());
					p.setMode(1);
					p.beginBody();
					p.beginBlock();
					p.setTitle(StringTable.getString(503));
					p.addText(self.getSelectedPath().toCharArray());
					p.newLine();
					// The input starts with the current name; the hidden field carries the full
					// path, so the rename knows its source.
					p.addInput(0,"n",null,self.getSelectedName(),null,BrowserScreen.mode,4,512,-1,2,1,false);
					p.addHidden(AddressUtil.toBytes("h"),null,AddressUtil.toBytes(self.getSelectedPath()),0);
					p.layout(true,-1);
					p.endBlock();
					p.finish();
					self.browser.showPage(p);
					// Cancel later restores the select and back keys.
					self.browser.setSoftKeys(self.renameCommand,self.cancelCommand);
				}catch (Exception e){
					return;
				}finally{
					self.browser.repaint();
				}
			break;
		  	}
		  	case(byte)25: {
				if(!hasFocusedItem())return;
				if(!canEdit()) return;
				final FileBrowser self=this;
				final WebPage p=WebPage.create();
				p.setMode(1);
				FileHandle fh=null;
				try {
					p.setUrl(new StringBuffer().append("ext:fls").append("-attribute").toString());
					p.beginBody();
					p.beginBlock();
					p.setTitle(StringTable.getString(505));
					p.setStyle("background-color:#1874CD;");
					p.beginBlock();
					p.addText(StringUtil.format(StringTable.getString(512),":").toCharArray());
					p.endBlock();
					p.addText(self.getSelectedName().toCharArray());
					p.newLine();
					p.setStyle("background-color:#1874CD;");
					p.beginBlock();
					p.addText(StringUtil.format(StringTable.getString(506),":").toCharArray());
					p.endBlock();
					p.addText(self.currentPath.toCharArray());
					p.newLine();
					// The handle is opened only after the header rows are added; any failure here
					// drops the page without showing it, and finally closes the handle.
					fh = FileHandle.open(self.getSelectedPath(),3);
					// The size row is added only for files.
					if (!fh.isDirectory()){
						p.setStyle("background-color:#63B8FF;");
						p.beginBlock();
						p.addText(StringUtil.format(StringTable.getString(507),":").toCharArray());
						p.endBlock();
						p.addText(AddressUtil.formatSize(fh.fileSize()).toCharArray());
					}
					p.setStyle("width:100%");
					p.beginRow();
					p.addText(StringUtil.format(StringTable.getString(508),":").toCharArray());
					p.addText(DateUtil.format(-1,fh.lastModified()).toCharArray());
					p.setStyle("width:100%");
					p.beginRow();
					p.addText(StringUtil.format(StringTable.getString(509),":").toCharArray());
					// Each yes or no answer is string 135 or 136.
					p.addText((fh.canRead() ? StringTable.getString(135) : StringTable.getString(136)).toCharArray());
					p.newLine();
					p.addText(StringUtil.format(StringTable.getString(510),":").toCharArray());
					p.addText((fh.canWrite() ? StringTable.getString(135) : StringTable.getString(136)).toCharArray());
					p.newLine();
					p.addText(StringUtil.format(StringTable.getString(511),":").toCharArray());
					p.addText((fh.isHidden() ? StringTable.getString(135) : StringTable.getString(136)).toCharArray());
					p.newLine();
					p.endBlock();
					p.finish();
					self.browser.showPage(p);
					self.browser.setSoftKeys(null,self.cancelCommand);
				}catch (Exception err){
					return;
				}finally{
					ByteUtils.closeQuietly(fh);
					self.browser.repaint();
				}
			break;
		  	} 
		}
	}
	/**
	 * enterDirectory("") reloads the current directory so a copied file shows up, whatever the
	 * result.
	 */
	public final void copySelected(){
		if (copySelectedFile()){
			enterDirectory("");
			display.goTo(StringTable.getString(517));
		} else {
			enterDirectory(""); 
			display.showError();
		}
	}
	public final boolean hasSelectedName(){
		if (selectedName!=null&&selectedName.length()>0) return true;
		return false;
	}
	public static final void copyToStream(String curFile, OutputStream out, CacheRequest request,WebPage wp,int i,int count,int type) throws IOException{
		FileHandle fh=null;
		ByteArrayInputStream bis=null;
		InputStream in=null;int progress = 0;
		byte[] data=null;
		try{
			// Type 2 copies the shared EmbeddedData bytes, type 1 copies an image held by the
			// page, and any other type opens curFile from the file system.
			if (type==2){
				data=EmbeddedData.data;
				bis=new ByteArrayInputStream(data);
				in=new DataInputStream(bis);
			} else if (type==1){
				if (wp!=null&&wp.images!=null){
					// The number between the fixed photo prefix and ".png" is the index into
					// wp.images, e.g. prefix then "3.png" picks element 3.
					final int memID=Integer.parseInt(curFile.substring("photo://UC_Photo_".length(),curFile.indexOf(".png")));
					data=(byte[])wp.images.elementAt(memID);
				}
				if (data!=null){
					bis=new ByteArrayInputStream(data);
					in=new DataInputStream(bis);
				} 
			}else {
				fh = FileHandle.open(curFile, 3);
				// A directory gets no input stream, so nothing is written for it.
				if (fh.isDirectory()) ;
				else if (fh.exists()) in = fh.openInputStream();
			}
			if (in != null) {
				final int BUFFER_SIZE = 10240;
				byte[] buffer = new byte[BUFFER_SIZE];
				int chunk = 0;
                final StringBuffer messagebuf = new StringBuffer(StringTable.getString(85));
                // Total size comes from the file for file copies, and from the byte array
                // otherwise.
                final long fileSize=type!=1&&type!=2 ? fh.fileSize() : data.length;
				// Copying stops early once the request is no longer active. A failure is passed on
				// as an IOException, so the caller does not take a partial copy for a full one.
				while ((chunk = in.read(buffer)) != -1 && request.isActive()) {
					out.write(buffer, 0, chunk);
					progress += chunk;
                    // The message is cut back to the base text on each chunk. Copying 20480 of
                    // 51200 bytes as file 1 of 3 then appends " [1/3] " and both sizes formatted.
                    messagebuf.setLength(StringTable.getString(85).length());
                    if(count > 1)
                        messagebuf.append(" [").append(i + 1).append('/').append(count).append("] ");
                    messagebuf.append(AddressUtil.formatSize(progress)).append('/').append(AddressUtil.formatSize(fileSize));
					if (request.isActive())
                        request.setProgress(messagebuf.toString());
				}
				DeviceInfo.pause();
			}
		} catch (Throwable e) {
			// Every Throwable, including runtime errors, reaches the caller as an IOException
			// carrying its text.
			throw new IOException(e.toString());
		} finally {
			ByteUtils.closeQuietly(in);
			ByteUtils.closeQuietly(bis);
			// The embedded data is released after every copy, whatever its type, so a type 2 copy
			// can run only once per fill.
			EmbeddedData.data=null;
			ByteUtils.closeQuietly(fh); 
		}
	}
	private final boolean copySelectedFile(){
		// Fails when no source was recorded or when at the root, where files cannot be written.
		if (selectedName==null||selectedName.length()==0||isRoot()) return false;
		FileHandle dest=null,src=null;
		OutputStream out=null;
		InputStream in=null;
		try{
			dest=FileHandle.open(new StringBuffer().append(this.currentPath).append(this.selectedName).toString(),3);
			src=FileHandle.open(this.selectedPath,3);
			// A missing target is created before writing; an existing one is opened for output.
			if (!dest.exists()) dest.create();
			in=src.openInputStream();
			out=dest.openOutputStream();
			final byte[] b=new byte[1024];int r;
			while ((r=in.read(b,0,b.length))>0) out.write(b,0,r);
			in.close();
			out.close();
			return true;
		}catch (Exception e){
			return false;
		} finally{
			ByteUtils.closeQuietly(in);
			ByteUtils.closeQuietly(out);
			ByteUtils.closeQuietly(src);
			ByteUtils.closeQuietly(dest);
		}
	}
	public final void renameSelected(){
		final String s[]=(String[])renameArgs;
		// renameArgs holds {new name, path}, so the path is passed first as the rename source.
		if (renameFile(s[1],s[0])){ 
			enterDirectory(""); 
			display.showHelp2(); 
		}
		else{
			enterDirectory("");
			display.showError();
		}
	}
	public static boolean renameFile(String src,String dest){
		boolean result=false;
		FileHandle fconn = null;
		try{
			if (StringUtil.isNotEmpty(src)&&StringUtil.isNotEmpty(dest)){
				// Names longer than 200 characters are cut to 200.
				if(dest.length()>200) dest=dest.substring(0,200);
                fconn = FileHandle.open(src,3);
                fconn.rename(dest);
				result = true;
			}
		} catch(Exception e){ 
			result=false; 
		} finally{
			ByteUtils.closeQuietly(fconn);
		}
		return result;
	}
	public final void deleteSelected(){
		if (deleteFile(getSelectedPath())){
			enterDirectory("");
			display.showHelp2();
		} else {
			enterDirectory("");
			display.showError();
		}
	}
	public static boolean deleteFile(String selectedPath){
		// Reports success unless opening or deleting throws.
		boolean result=true;FileHandle fconn=null;
		try{
			fconn=FileHandle.open(selectedPath,3);
			fconn.delete();
		}catch (Exception e){
			result=false;
		} finally{
			ByteUtils.closeQuietly(fconn);
		}
		return result;
	}
	public final void handleAction(final int keyCode,final int[] args){
		// An open menu or popup takes every key before the list does.
		if (browser.menu!=null&&browser.menu.state==1) browser.menu.handleKey(keyCode);
		else if (browser.popup!=null&&browser.popup.state==1) browser.popup.handleKey(keyCode);
		else {
			switch (keyCode){
				// -7 and -6 act as the right and left soft keys, -8 starts delete, and 8 or 53
				// open the focused row.
				case(-7):
					handleCommand(browser.getRightCommand());
				return;
				case(-6):
					handleCommand(browser.getLeftCommand());
				return;
				case(-8): 
					handleKey((byte)21); 
					display.requestRepaint();
				return;
				case(8):
				case(53): 
					// Rows that are not file-list rows fall through to the browser's own key
					// handling.
					if (!openSelected()) break;
				return;
			}
			browser.handleAction(keyCode,args);
		}
	}
	public final boolean canEdit(){
		final int a=getSelectedAttributes();
		// -1 means nothing is focused; entries whose flags satisfy BitFlags.isSet(flags,2), such
		// as the "..." row, cannot be edited.
		if(a==-1) return false;
		if(BitFlags.isSet(a,2)) return false;
		return true;
	}
	public final boolean canRename(){
		final int a=getSelectedAttributes();
		// Entries whose flags satisfy BitFlags.isSet(flags,1) cannot be renamed or picked in mode
		// 2.
		if(a==-1) return false;
		if(BitFlags.isSet(a,1)) return false;
		return true;
	}
 	private final int getSelectedAttributes(){
		// Reads the flags byte of the focused item: 3 for "...", 1 for folders and storage roots,
		// 0 for files; -1 when no item is focused.
		final byte[] data=getSelectedItemData();
		if (data==null) return -1;
		return ((byte[])((Object[])lookupItem(data))[2])[1];
	} 
	private byte[] getSelectedItemData(){
		final WebPage p=browser.getCurrentPage();
		final PageNode data=p.currentItem;final int index=p.selectedIndex; 
		// Returns null when nothing is focused, the index is out of range, or the element is not
		// loaded yet.
		if (data==null||index<0||index>=data.count||!p.isLoaded(data,index)) return null;
		byte[] t=null;
		// An element is either the raw byte block or a PageNode whose token holds that block.
		if (data!=null&&index!=-1) t=(byte[])(data.elements[index] instanceof byte[] ? data.elements[index] : ((PageNode)data.elements[index]).token);
		return t;
	}
	private Object lookupItem(final byte[] data){
		final WebPage p=browser.getCurrentPage();
		// The item's byte block stores its index into page.items at WebPage.itemKey.
		final int index=PageNode.readInt(data,WebPage.itemKey,0);
		return p.items.elementAt(index);
	}
	private boolean openSelected(){
		byte[] itemData=getSelectedItemData();
		if (itemData==null) return true;
		// Only kind-57 rows, the ones added by loadDirectory, are handled; false hands the key
		// back to handleAction.
		if (itemData[0]!=57) return false;
		final Object[] lookup=(Object[])lookupItem(itemData);
		// Folders have kind 1; the "..." row goes up a level, other folders enter lookup[1], which
		// for storage roots is a path such as "Nand/picture/".
		if ((itemData=(byte[])lookup[2])[0]==1){
			if (BitFlags.isSet(itemData[1],2)) enterDirectory(null); // parent
			else enterDirectory((String)lookup[1]);
		} else if (itemData[0]==0) { 
			// A file is returned to the parent in the picker modes, or opened through
			// DownloadController in manager mode when allowed.
			if (mode==1) handleKey((byte)100);
			else if (mode==2) handleKey((byte)102);
			else if (mode==0&&(DeviceInfo.canOpenFiles()||storageType==1)){ 
				new DownloadController(display).openFile(getSelectedPath(),this);
			} 
		}
		return true;
	}
	/**
	 * null goes to the parent, "" reloads the current directory, and a name is appended with a
	 * trailing slash, e.g. "/" plus "E:" gives "/E:/".
	 */
	private void enterDirectory(String s){
		final StringBuffer buf=new StringBuffer(30);
		if (s==null){ //parent
			if (isRoot()) return;
			else buf.append(getParentPath(currentPath));
		} else {
			buf.append(currentPath).append(s); // s is the name of directory
			if (!"".equals(s)&&!s.endsWith("/")) buf.append('/');
		}
		loadDirectoryAsync(null,buf.toString());
	}
	private static String getParentPath(final String current){
		String result=current;
		// counts slashes from the end and, at the second one, holds its position
		int index=0;
		for (int i=current.length()-1; i>=0; i--) {
			if (current.charAt(i)=='/'){
				if (index==1){
					index=i;
					break;
				}
				index++;
			}
		}
		// "/E:/Music/" has its last slash at the end and its second-last at position 3, giving
		// "/E:/"; for "/E:/" the second-last slash is at position 0, giving "/".
		if (index>=0) result=result.substring(0,index+1);
		return result;
	}
	public static boolean drawItem(Painter p,WebPage page,int[] pos,Object item){
		final int x=pos[0],y=pos[1]+2,w=pos[2],h=pos[3];
        // Centres a 15-pixel icon in the row: with h = 20, iy = y + 2.
        final int iy=y+(h-15>>1);
        final Object[] i=(Object[])item;
        final String name=(String)i[0];
		final byte[] attr=(byte[])i[2];
		Image icon=null;
		if (attr[0]==1){
			if (BitFlags.isSet(attr[1],2)) icon=BrowseSettings.getImage(27); // moveup
			else icon=BrowseSettings.getImage(26); // folder
		} else if (attr[0]==0) icon=BrowseSettings.getImage(28); // file
		if (icon!=null) p.drawImage(icon,BrowserScreen.getInstance().getIcon(),x,iy,20,true);
        // Text starts 15 pixels right of x and is cut with "..." to fit the rest of the width.
        final int tx=x+13+2;
        p.setColor(BrowseSettings.colors[250]);
        p.setFont(page.font);
		p.drawText(name,tx,y,w-13-2,h,1,2,"...",true,0);
		return true;
	}
	/**
	 * Builds the picker menus: mode 1 offers actions 100 and 101, mode 2 offers 102, 103 and 101.
	 */
	private final void setMenu(int t){
		menu=new Menu(10,-121,display);
		if (t==1){ 
			menu.addEntry(StringTable.getString(22),(byte)100,null);
			menu.addEntry(StringTable.getString(515),(byte)101,null);
		} else if (t==2){
			menu.addEntry(StringTable.getString(516),(byte)102,null);
			menu.addEntry(StringTable.getString(537),(byte)103,null);
			menu.addEntry(StringTable.getString(515),(byte)101,null);
		}
	}
	private static Vector loadStorageRoots(){
		final Vector v=new Vector(5);
		final String sn[]=new String[5];
		final String sf[]=new String[5];
		if (DeviceInfo.hasFileConnection()){
			// Reads the standard file-connection system properties for five media folders, each
			// with a display name and a URL.
			sn[0]=AddressUtil.getProperty("fileconn.dir.graphics.name");
			sf[0]=AddressUtil.getProperty("fileconn.dir.graphics");
			sn[1]=AddressUtil.getProperty("fileconn.dir.music.name");
			sf[1]=AddressUtil.getProperty("fileconn.dir.music");
			sn[2]=AddressUtil.getProperty("fileconn.dir.tones.name");
			sf[2]=AddressUtil.getProperty("fileconn.dir.tones");
			sn[3]=AddressUtil.getProperty("fileconn.dir.photos.name");
			sf[3]=AddressUtil.getProperty("fileconn.dir.photos");
			sn[4]=AddressUtil.getProperty("fileconn.dir.videos.name");
			sf[4]=AddressUtil.getProperty("fileconn.dir.videos");
			final String fp="file://";
			try{
				final int[] sti={532,533,534,535,536};
				for (int f=0;f<sn.length;f++){sn[f]=getBaseName(sn[f]);
					// A name that is missing or starts with a character code of 256 or less is
					// replaced by the matching string-table entry, so only names starting with a
					// higher code are kept.
					if (sn[f]==null||(sn[f]!=null&&sn[f].charAt(0)<=256)) sn[f]=StringTable.getString(sti[f]);
				}
				final int start=fp.length();
				for (int f=0;f<sf.length;f++){
					if (sf[f]!=null&&sf[f].startsWith(fp)) sf[f]=sf[f].substring(start+1);
				}
			} catch (Exception e){
			}
		} else if (DeviceInfo.isNandStorage()){
			// Without file-connection support but with Nand storage, three fixed folders are
			// offered instead.
			sn[0]=StringTable.getString(532);
			sf[0]="Nand/picture/";
			sn[1]=StringTable.getString(533);
			sf[1]="Nand/music/";
			sn[2]=StringTable.getString(536);
			sf[2]="Nand/video/";
		} 
		for (int f=0;f<sn.length;f++){
			// Only slots with a folder path become rows, each with folder flags {1,1}.
			if (sf[f]!=null) v.addElement(new Object[]{sn[f],sf[f],new byte[]{1,1}});
		}return v;
	}
	private static String getBaseName(final String path){
		if (path!=null&&path.length()>1){
			String r=path;
			// "/E:/Images/" loses its trailing slash and keeps the part after the last slash,
			// giving "Images"; null or one-character paths are returned unchanged.
			try{if (r.endsWith("/")) r=r.substring(0,r.length()-1);
				int a=r.lastIndexOf('/');
				if (a>=0&&a<r.length()) r=r.substring(a+1);
			} catch (Exception e){
			}
			return r;
		}
		else return path;
	}
	private static long getFileSize(final String name){
		FileHandle fconn=null;
        try{
			fconn=FileHandle.open(name,3);
            return fconn.fileSize();
        }catch (Exception e){
        }finally{
			ByteUtils.closeQuietly(fconn);
        }
        // Returns -1 when the file cannot be opened or sized.
        return -1;
	}
	public void loadFileContent(){
		String file=getSelectedPath();
		byte[] content = null;
		FileConnection fc=null;
		InputStream in=null;
		try{
			fc=(FileConnection) Connector.open(new StringBuffer("file://").append(file).toString());
			in=fc.openInputStream();
			// The whole file is read into one array sized from fileSize.
			content=new byte[(int)fc.fileSize()];new DataInputStream(in).readFully(content);
		} catch(Exception e){
			// a file that cannot be read leaves the theme as it is
			display.showError();
			return;
		} finally{
			ByteUtils.closeQuietly(in);
			try{ if (fc!=null) fc.close(); } catch(Exception e){}
		}
		// Theme 5 is switched to theme 3 before installing, whatever the skin turns out to be.
		if (BrowseSettings.getTheme()==5) BrowseSettings.setTheme(3);
		final int theme= BrowseSettings.installSkin(content,file);
		// installSkin returns a negative value on failure, and only a non-negative theme is
		// applied.
		if (theme>=0) WebClient.instance.applyTheme(theme);
	}
}
