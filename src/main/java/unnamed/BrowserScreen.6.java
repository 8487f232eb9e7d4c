package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BrowserScreen extends BaseCanvas implements CommandListener
{
    public Display display = null;
    public Vector items = new Vector<>(4);
    public BrowseItem downloadItem = null;
    public byte modeId = -1;
    public static byte lastMode = -1;
    public int status = 0;
    public byte subMode;
    public static byte inputMode = 0;
    public static int frameCount = 0;
    public static int backgroundColor = 16777215;
    private boolean busy = false;
    public String defaultTitle = StringTable.getString(165);
    public Panel panel = null;
    public static WebPage sharedPage = null;
    public static String lastUrl = "";
    private String inputText = "";
    private boolean loaded = false;
    public Renderer renderer;
    private Command cmdOk;
    private Command cmdSubmit;
    public Command bookmarksCommand;
    public Command searchCommand;
    public Command backCommand;
    public Command backCommand2;
    public Command cmdEdit;
    private Command cmdHelp;
    private int pendingIndex = -2;
    public NaviDataManager inputHandler = null;
    private static String savedText;

    private final void showFavoriteForm() {
        Form form = new Form(StringTable.getString(55));
        // prefer the selected text, fall back to the active page's address
        String url = TextSelector.getInstance().takeSelectedText();
        if (StringUtil.isEmpty(url)) {
            url = this.getActivePage().getPage().getUrl();
        }
        String text = StringUtil.isEmpty(url) ? "" : url;
        if (text.length() > 1024) {
            text = text.substring(0, 1023);
        }
        form.append(new TextField("", text, 1024, TextField.ANY));
        form.addCommand(cmdOk);
        form.addCommand(backCommand2);
        form.addCommand(bookmarksCommand);
        form.addCommand(searchCommand);
        form.addCommand(backCommand);
        form.addCommand(cmdHelp);
        form.setCommandListener(this);
        try {
            if ((getSettings().sidebarList != null) && getSettings().sidebarList.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(StringTable.getString(94), ChoiceGroup.EXCLUSIVE);
                form.append(choiceGroup);
                int sidebarItemsSize = getSettings().sidebarList.size();
                int selected = 0;
                for (int k = 0; k < sidebarItemsSize; k++) {
                    Object[] wapInfo = (Object[]) getSettings().sidebarList.elementAt(k);
                    String str = (String) wapInfo[0];
                    choiceGroup.append(str, (Image) wapInfo[2]);
                    if (str.equals(getSettings().selectedId)) {
                        selected = k;
                    }
                }

                choiceGroup.setSelectedIndex(selected % sidebarItemsSize, true);
            }

        } catch (Exception e) {
        }
        this.display.setCurrent(form);
    }

    private final void showInputBox() {
        int maxSize = DeviceInfo.getInstance().getTextBoxMaxSize(512);
        TextBox box = new TextBox(StringTable.getString(340), inputText, maxSize, TextField.ANY);
        box.addCommand(cmdSubmit);
        box.addCommand(cmdEdit);
        box.addCommand(backCommand);
        box.addCommand(backCommand2);
        box.addCommand(searchCommand);
        box.setCommandListener(this);
        this.display.setCurrent(box);
    }

    private void toggleNightMode() {
        BrowseSettings.nightMode = !BrowseSettings.nightMode;
        String toggleLabel = StringTable.getString(BrowseSettings.nightMode ? 455 : 387);
        CharPickerCanvas.setSpecialLabel(toggleLabel);
        buildMenu();
        BrowseSettings.save();
        exitApp();
        clearImageCache();
        BrowseItem.reload();
        setMode((byte) 0, false);
        refreshView();
    }

    public final void openUrl(String url) {
        this.openUrlAt(url, 0);
    }

    public final void openUrlAt(String url, int mode) {
        this.openUrlInTab(url, mode, 0, this.getActivePage());
    }

    public final void openUrlInTab(String url, int mode, int historyMode, BrowseItem browseItem) {
        this.openUrlWithFlags(url, mode, historyMode, browseItem, 0);
    }

    public final void openUrlWithFlags(String url, int mode, int historyMode, BrowseItem browseItem, int standardPortMode) {
        this.dispatchRequest(PageLoader.loadPage(url, mode, standardPortMode),
                PageLoader.resolveItem(browseItem, historyMode, PageLoader.getMode(mode)));
    }

    public final void dispatchRequest(Object[] requestArgs, Object[] extraArgs) {
        this.setStateFlag(0x20000);
        CacheRequest request;
        do {
            if (this.handleInternalUrl(requestArgs, extraArgs)) {
                request = null;
                break;
            }

            String newUrl = (String) requestArgs[0];
            String cookies = (String) requestArgs[2];
            String referer = (String) requestArgs[3];
            String[] params = (String[]) requestArgs[5];
            String[] paramValues = (String[]) requestArgs[6];
            String[] headers = (String[]) requestArgs[7];
            String[] headerValues = (String[]) requestArgs[8];
            int[] actionInfo = (int[]) requestArgs[9];
            String postData = (String) requestArgs[10];

            int links = actionInfo[2];
            int actionCode = actionInfo[1];
            int formType = actionInfo[3];
            DownloadController dm = (DownloadController) requestArgs[11];

            int[] resultInfo = (int[]) extraArgs[2];
            BrowseItem browseItem = (BrowseItem) extraArgs[0];
            int results = resultInfo[0];
            WebPage currentPage = (WebPage) extraArgs[1];
            WebPage page = (WebPage) extraArgs[3];

            int requestCode = actionInfo[0] = PageLoader.resolveIndex(actionInfo[0], newUrl,
                    currentPage != null && currentPage.hasFormData(), (byte) links);

            page.formArgs = requestArgs;
            String[] dData = new String[3];
            dData[0] = postData;
            dData[1] = formType == -1 ? "" : formType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data";
            dData[2] = cookies;

            request = new CacheRequest(this, browseItem, page, newUrl, links, params, paramValues,
                    headers, headerValues, dData, requestCode,
                    currentPage, actionCode);

            request.extra = referer;
            request.lastResult = (byte) results;
            if (dm != null && dm.isUploading()) {
                request.attachment = dm;
            }

            if (request.isValidLinkType()) {
                browseItem.setStatus(0);
                browseItem.startRequest(request);
            } else {
                browseItem.pendingRequest = request;
            }
        } while (false);

        if (request != null) {
            request.start();
        }
    }

    public final boolean handleInternalUrl(Object[] requestArgs, Object[] extraArgs) {
        String newUrl = (String) requestArgs[0];
        String referer = (String) requestArgs[3];
        String[] headers = (String[]) requestArgs[5];
        int requestCode = ((int[]) requestArgs[9])[0];
        int handlerCode = ((int[]) requestArgs[9])[1];
        int results = ((int[]) extraArgs[2])[0];
        BrowseItem browseItem = (BrowseItem) extraArgs[0];
        WebPage currentPage = (WebPage) extraArgs[1];

        if (!Encoder.isPlainUrl(newUrl)) {
            return true;
        }

        if (this.handleTelUrl(newUrl)) {
            return true;
        }

        if (this.handleRtsp(newUrl)) {
            return true;
        }

        if (this.handleSmsUrl(newUrl)) {
            return true;
        }

        if ((handlerCode != 2) && this.tryOpenLocal(requestCode, newUrl, browseItem)) {
            return true;
        }

        if (newUrl != null && newUrl.startsWith("u:")) {
            String[] newHeaders = null;
            String[] newValues = null;

            if (newUrl.equals("u:bsc")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"favo"};
            } else if (newUrl.equals("u:bsd")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"downloadFavo"};
            } else if (newUrl.equals("u:bsu")) {
                String[] bookmarks = BookmarkPage.exportEntries();
                newHeaders = new String[bookmarks.length + 2];
                newValues = new String[bookmarks.length + 2];
                newHeaders[0] = "command";
                newValues[0] = "uploadFavo";
                newHeaders[1] = "protocol";
                newValues[1] = "20091212";
                newHeaders[2] = "favoData";
                newValues[2] = bookmarks[0];
                for (int k = 3; k <= bookmarks.length + 1; k++) {
                    newHeaders[k] = "favoData" + (k - 1);
                    newValues[k] = bookmarks[k - 2];
                }
            } else if (newUrl.equals("u:cc")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"delck"};
            }

            if (newHeaders != null && newValues != null) {
                requestArgs[5] = newHeaders;
                requestArgs[6] = newValues;
                requestArgs[0] = "";
                ((int[]) requestArgs[9])[0] = 0;
                this.dispatchRequest(requestArgs, extraArgs);
            }

            return true;
        }

        if (newUrl != null && newUrl.startsWith("ext:") && results != -2) {
            if ("ext:bmk".equals(newUrl)) {
                this.applyMode((byte) 4);
            } else if ("ext:shortcut_key".equals(newUrl)) {
                requestArgs[0] = "ext:lp:lp_help#key";
                this.dispatchRequest(requestArgs, extraArgs);
            } else if ("ext:friend".equals(newUrl)) {
                this.applyMode((byte) 10);
            } else if ("ext:sms".equals(newUrl)) {
                this.dispatchAction((byte) 43, (byte) -1, requestArgs);
            } else if ("ext:startpage".equals(newUrl)) {
                this.switchWindow();
            } else if ("ext:back".equals(newUrl)) {
                this.applyMode((byte) 12);
            } else if ("ext:upload_favo".equals(newUrl)) {
                requestArgs[0] = "u:bsu";
                this.dispatchRequest(requestArgs, extraArgs);
            } else if ("ext:dwsave".equals(newUrl)) {
                this.dispatchAction((byte) 103, (byte) -1, currentPage);
            } else if ("ext:ds".equals(newUrl)) {
                this.dispatchAction((byte) 105, (byte) -1, currentPage);
            } else if ("ext:pagesave".equals(newUrl)) {
                this.dispatchAction((byte) 108, (byte) -1, currentPage);
            } else if (newUrl.startsWith("ext:dwbywap:")) {
                String wapDwUrl = newUrl;
                wapDwUrl = StringUtil.split(wapDwUrl.substring(wapDwUrl.indexOf("||") + "||".length()), "||")[0];
                this.getActivePage().dispatchAction((byte) -98, (byte) -1, new String[]{wapDwUrl});
            } else if (newUrl.startsWith("ext:add_dl/")) {
                String[] parts = parseAddDownloadUrl(newUrl);
                this.handleCommand(browseItem, parts, (byte) 0);
            } else if (newUrl.startsWith("ext:uc_dw:")) {
                this.handleUcDownload(this.getActivePage(), newUrl);
            } else if (newUrl.startsWith("ext:uc_dw_batch:")) {
                this.handleBatchDownload(this.getActivePage(), newUrl);
            } else if (newUrl.equals("ext:refresh")) {
                this.openCurrentPage2();
            } else if (newUrl.equals("ext:close_window")) {
                this.closePage();
                this.refreshView();
            } else if (newUrl != null && newUrl.startsWith("ext:web_share")) {
                String shareUrl = newUrl.substring("ext:web_share".length());
                if (shareUrl.startsWith(":")) {
                    shareUrl = shareUrl.substring(1);
                }

                this.dispatchAction((byte) 31, (byte) -128, shareUrl);
            } else if (newUrl != null) {
                if (newUrl.startsWith("ext:a:")) {
                    requestArgs[0] = newUrl.substring("ext:a:".length());
                    ((int[]) requestArgs[9])[0] = 1;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:e:")) {
                    requestArgs[0] = newUrl.substring("ext:e:".length());
                    ((int[]) requestArgs[9])[0] = 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:as:") || newUrl.startsWith("ext:es:")) {
                    boolean isAs = newUrl.startsWith("ext:as:");
                    int traceLabelLength = isAs ? "ext:as:".length() : "ext:es:".length();
                    int labelEnd = newUrl.indexOf(':', traceLabelLength);
                    String traceLabel = newUrl.substring(traceLabelLength, labelEnd);
                    String payload = newUrl.substring(labelEnd + 1, newUrl.length());
                    CacheRequest.countEntry(traceLabel, 1);
                    requestArgs[0] = payload;
                    ((int[]) requestArgs[9])[0] = isAs ? 1 : 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:asb:")) {
                    int payloadStart = "ext:asb:".length();
                    ((int[]) requestArgs[9])[0] = 0;
                    requestArgs[0] = "t:asb:" + newUrl.substring(payloadStart);
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:lp:")) {
                    String extensionName = newUrl.substring("ext:lp:".length(), newUrl.length());
                    int anchorIdx = extensionName.indexOf(35);
                    if (anchorIdx != -1) {
                        extensionName = extensionName.substring(0, anchorIdx);
                    }
                    WebPage targetPage = null;
                    BrowseItem targetItem = browseItem == null ? this.getPendingData() : browseItem;
                    if (extensionName == null
                            || !("ext:lp:" + extensionName).equals(targetItem.getPage().address)
                            || anchorIdx <= 0) {
                        if ((targetPage = this.findExternalPage(extensionName)) == null) {
                            targetPage = this.buildLocalPage(extensionName);
                        }
                    }
                    if (targetPage != null) {
                        targetItem.setPage(targetPage);
                    }
                    if (anchorIdx > 0) {
                        ((int[]) requestArgs[9])[0] = 0;
                        ((int[]) extraArgs[2])[0] = -2;
                        this.dispatchRequest(requestArgs, extraArgs);
                    }
                    browseItem.refresh();
                    browseItem.setLastPage(targetPage);
                    this.refreshView();
                } else if (newUrl.startsWith("ext:cp:")) {
                    newUrl = newUrl.substring("ext:cp:".length(), newUrl.length());
                    if (StringUtil.isNotEmpty(newUrl)) {
                        pushClipboardEntry(newUrl, this);
                    }
                } else if (newUrl.startsWith("ext:sms")) {
                    newUrl = newUrl.substring(8);
                    String smsArgs[] = StringUtil.split(newUrl, "|");
                    String lastName = smsArgs.length > 0 && smsArgs[0] != null ? smsArgs[0] : "";
                    String firstName = smsArgs.length > 1 && smsArgs[1] != null ? smsArgs[1] : "";
                    String phoneNum = smsArgs.length > 2 && smsArgs[2] != null ? smsArgs[2] : "";
                    String contacts[] = new String[3];

                    contacts[1] = lastName;
                    contacts[0] = firstName;
                    contacts[2] = phoneNum;

                    this.dispatchAction((byte) 41, (byte) -128, contacts);
                } else if (newUrl.startsWith("ext:wo:")) {
                    newUrl = newUrl.substring(7);
                    this.insertNamedPage(newUrl);
                    this.refreshView();
                } else if (newUrl.startsWith("ext:check_network")) {
                    this.applyMode((byte) 39);
                } else if (newUrl.startsWith("ext:scan_addr_book:")) {
                    WebPage page = browseItem.getPage();
                    if (results == -1 || page == null || !NaviDataManager.isTrustedHost(page.address)) {
                        return true;
                    }
                    String nestedUrl = newUrl.substring(19, newUrl.length());
                    String params[] = Encoder.splitParams(nestedUrl);
                    if (StringUtil.isEmpty(nestedUrl) || (params[0].indexOf("vendor.example") == -1 && params[0].indexOf("vendor-web.example") == -1)) {
                        this.goTo(StringTable.getString(131));
                        return true;
                    }
                    requestArgs[0] = "t:addr:" + nestedUrl;
                    ((int[]) requestArgs[9])[0] = 1;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:settings")) {
                    if (NaviDataManager.isTrustedHost(browseItem.getPage().address)) {
                        int i = -1;
                        if ((i = newUrl.indexOf("/scan_before_dl")) != -1) {
                            if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.scanBeforeDl = false;
                                this.goTo(StringTable.getString(282));
                            }
                        } else if ((i = newUrl.indexOf("/pre_read_www")) != -1) {
                            if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.setPreReadWww(1);
                                this.goTo(StringTable.getString(288));
                            } else if (newUrl.indexOf("|true|", i) != -1) {
                                BrowseSettings.enablePreReadWww(1);
                                this.goTo(StringTable.getString(287));
                            }
                        } else if ((i = newUrl.indexOf("/recv_msg")) != -1) {
                            if (newUrl.indexOf("|true|", i) != -1) {
                                BrowseSettings.recvMsg = 1;
                            } else if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.recvMsg = 0;
                            }
                        }
                        BrowseSettings.save();
                    }
                } else if (newUrl.startsWith("ext:use_theme:")) {
                    newUrl = newUrl.substring("ext:use_theme:".length());
                    this.dispatchAction((byte) 15, (byte) -128, newUrl);
                } else if (newUrl.startsWith("ext:delete_theme:")) {
                    newUrl = newUrl.substring("ext:delete_theme:".length());
                    this.dispatchAction((byte) 16, (byte) -128, newUrl);
                } else if (newUrl.startsWith("ext:fl:")) {
                    int delim1 = "ext:fl:".length();
                    delim1 = newUrl.indexOf(':', delim1);
                    String speedStr = newUrl.substring("ext:fl:".length(), delim1);
                    int delim2 = newUrl.indexOf(':', delim1 + 1);
                    if (delim2 != -1 && !StringUtil.isEmpty(speedStr) && delim2 < newUrl.length() - 1) {
                        long bytesPerSecond = StringUtil.parseLong(speedStr) << 10;
                        DeviceInfo.getInstance().setLimit(bytesPerSecond, true);
                        String url = newUrl.substring(delim2 + 1, newUrl.length());
                        requestArgs[0] = url;
                        this.dispatchRequest(requestArgs, extraArgs);
                    }
                } else if (newUrl.startsWith("ext:cf:")) {
                    String params = newUrl.substring("ext:cf:".length());

                    String cfID = null;
                    String cancelSp = null;
                    String okSp = null;
                    String okUrl = null;
                    String cancelUrl = null;
                    String widgetUrl = null;
                    String exData = null;
                    String exHeader = null;

                    String[] split_ret = StringUtil.split(params, "ext:cf:");
                    if ((split_ret != null) && (split_ret.length > 0)) {
                        if (split_ret.length > 1) {
                            widgetUrl = split_ret[1];
                        }
                        split_ret = StringUtil.split(split_ret[0], "`");
                        if ((split_ret != null) && (split_ret.length > 0)) {
                            cfID = split_ret[0];
                            if ((split_ret.length > 1) && (split_ret[1] != null)) {
                                int delim = split_ret[1].indexOf(':');
                                if (delim != -1) {
                                    okSp = split_ret[1].substring(0, delim);
                                    okUrl = split_ret[1].substring(delim + 1);
                                }
                            }
                            if ((split_ret.length > 2) && (split_ret[2] != null)) {
                                int delim = split_ret[2].indexOf(':');
                                if (delim != -1) {
                                    cancelSp = split_ret[2].substring(0, delim);
                                    cancelUrl = split_ret[2].substring(delim + 1);
                                }
                            }
                            exData = split_ret.length > 3 ? split_ret[3] : null;
                            exHeader = split_ret.length > 4 ? split_ret[4] : null;
                        }
                    }

                    requestArgs[0] = StringUtil.isNotEmpty(okUrl) ? Encoder.encode(currentPage.url, okUrl) : widgetUrl;
                    Object cancelExtraArgs[] = new Object[requestArgs.length];
                    System.arraycopy(requestArgs, 0, cancelExtraArgs, 0, cancelExtraArgs.length);
                    cancelExtraArgs[0] = StringUtil.isNotEmpty(cancelUrl) ? Encoder.encode(currentPage.url, cancelUrl) : (exData == null ? null : widgetUrl);
                    browseItem.showConfirm(cfID, okSp, new Object[]{requestArgs, extraArgs, exData}, cancelSp, new Object[]{cancelExtraArgs, extraArgs, exHeader});
                } else if (newUrl.startsWith("ext:fresh_us_data")) {
                    if (NaviDataManager.isTrustedHost(browseItem.getPage().address)) {
                        this.getActivePage().dispatchAction((byte) -56, (byte) -1, (Object) null);
                    }
                } else if (newUrl.startsWith("ext:add_favorite")) {
                    this.showSettings();
                } else if (newUrl.startsWith("ext:dwo_new:")) {
                    this.showHomePage();
                    DownloadController dm = (DownloadController) this.downloadItem.downloadTask;
                    dm.addRemoteTask(newUrl);
                    dm.refreshNow();
                } else if (newUrl.startsWith("ext:dwlist_offline")) {
                    this.closePage();
                    this.showHomePage();
                    ((DownloadController) this.downloadItem.downloadTask).refreshNow();
                } else if (newUrl.startsWith("ext:dl_by_netdisk:")) {
                    this.downloadFromNetdisk(newUrl, browseItem);
                } else if (newUrl.startsWith("ext:app_is_id:")) {
                    newUrl = newUrl.substring(newUrl.indexOf("ext:app_is_id:") + "ext:app_is_id:".length(), newUrl.length());
                    if (newUrl.endsWith("|")) {
                        newUrl = newUrl.substring(0, newUrl.length() - 1);
                    }
                    requestArgs[0] = newUrl;
                    requestArgs[5] = new String[]{"as"};
                    requestArgs[6] = new String[]{AppStore.getInstance().getIdList()};
                    ((int[]) requestArgs[9])[0] = 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:app_dl_id:")) {
                    AppStore.getInstance().downloadById(newUrl);
                } else if (newUrl.equals("ext:flow_stat_share")) {
                    if (currentPage.mode == 1) {
                        this.inputHandler.shareTraffic();
                    }
                } else if (newUrl.equals("ext:flow_stat_clear_data")) {
                    if (currentPage.mode == 1) {
                        NaviDataManager.resetTraffic(true);
                    }
                } else if (newUrl.equals("ext:trafficstatpage")) {
                    NaviDataManager.showTrafficPage(false);
                }
            }

            return true;
        }

        // only plain requests without referer or parameters may jump to an anchor of the loaded page
        boolean hasReferer = newUrl != null && StringUtil.isNotEmpty(referer);
        if (headers == null
                && !hasReferer
                && results != -1
                && !browseItem.getPage().isDirect()
                && this.scrollToAnchor(newUrl, browseItem)) {
            return true;
        }

        return false;
    }

    public final boolean handleTelUrl(String newUrl) {
        boolean handled = false;
        int index = -1;
        if ((newUrl != null)
                && ((index = (index = newUrl.startsWith("tel:") ? "tel:".length() : index)) != -1 || (index = newUrl.startsWith("ext:tel/") ? "ext:tel/".length() : index) != -1 || (index = newUrl.startsWith("wtai://wp/mc;") ? "wtai://wp/mc;".length() : index) != -1)) {
            String phoneNum = newUrl.substring(index);
            NaviDataManager.telCount++;
            this.showTextInput(phoneNum);
            handled = true;
        }

        return handled;
    }

    private boolean handleRtsp(String newUrl) {
        if (!StringUtil.isEmpty(newUrl) && newUrl.startsWith("rtsp:")) {
            this.handlePlatformUrl(newUrl);
            return true;
        } else {
            return false;
        }
    }

    private boolean handleSmsUrl(String newUrl) {
        if (!StringUtil.isEmpty(newUrl) && (newUrl.startsWith("sms:") || newUrl.startsWith("smsto:"))) {
            boolean handled = false;
            if (StringUtil.isNotEmpty(newUrl)) {
                String phoneNum = "";
                String msg = "";
                int index0 = newUrl.indexOf(':');
                // ASCII or full-width comma
                int index1 = newUrl.indexOf(44);
                if (index1 == -1) {
                    index1 = newUrl.indexOf('\uff0c');
                }

                // ASCII or full-width question mark
                int index2 = newUrl.indexOf(63);
                if (index2 == -1) {
                    index2 = newUrl.indexOf('\uff1f');
                }

                if (index0 != -1) {
                    if (index1 != -1) {
                        if (index1 - 1 > index0) {
                            phoneNum = newUrl.substring(index0 + 1, index1);
                        }
                    } else if (index2 != -1 && index0 < index2) {
                        phoneNum = newUrl.substring(index0 + 1, index2);
                    } else if (newUrl.indexOf("body=") == -1) {
                        phoneNum = newUrl.substring(index0 + 1);
                    }
                }

                int index3 = -1;
                if ((index3 = newUrl.indexOf("body=")) != -1) {
                    msg = newUrl.substring(index3 + 5);
                }

                if (StringUtil.isNotEmpty(msg)) {
                    try {
                        msg = Encoder.encode(msg, "UTF-8");
                    } catch (Exception e) {
                    }
                }

                NaviDataManager.smsCount++;
                phoneNum = AddressUtil.normalize(phoneNum);
                this.share(phoneNum, msg, (String) null);
                handled = true;
            }

            return handled;
        } else {
            return false;
        }
    }

    private boolean tryOpenLocal(int resultCode, String newUrl, BrowseItem browseItem) {
        boolean handled = followLink(resultCode, newUrl, browseItem);
        if (handled) {
            CacheRequest.countEntry((new Encoder(newUrl)).encoded, 0);
        }
        return handled;
    }

    public final boolean showPage(WebPage loadedPage, BrowseItem targetItem) {
        loadedPage.setMode(0);
        targetItem.load(targetItem.pageList, loadedPage);

        if (loadedPage.history == null) {
            this.openRedirect(targetItem, loadedPage, false);
        }
        return true;
    }
}
