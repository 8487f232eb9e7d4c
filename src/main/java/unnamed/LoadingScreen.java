/*
 * Canvas shown while the browser starts, and reused for the screens chosen by mode. The
 * constructor sets font metrics and commands, then starts a thread in run(), which repaints every
 * 300 ms (1000 ms in mode 2) until status reaches DONE and then leaves the screen or, in
 * MODE_ABOUT, adds commands. Other code reports progress through setStatus, resultCode,
 * resultType, hasUpdate and addProgress, and onOverlayPaint turns that state into a message,
 * logos, buttons and a five-dot animation. Keys, taps and commands go through isDone, isErrorState
 * and canStart to pick the same few actions.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * LoadingScreen - 加载/引导屏幕
 */
public final class LoadingScreen extends BaseCanvas implements Runnable, CommandListener
{
    /**
     * Its loadingDone flag is set when the worker thread ends.
     */
    private WebClient client = null;

    private Display display = null;

    private int screenWidth = 0;

    private int screenHeight = 0;

    /**
     * Forces the background and logos to be redrawn. showNotify and sizeChanged set it, and the
     * full redraw clears it.
     */
    private boolean repaintNeeded = true;

    /**
     * Progress code read by onOverlayPaint: 1–3, 20–23, 50, 51 and DONE have their own messages.
     * Only setStatus writes it, and the value freezes at DONE.
     */
    private int status = 0;

    /**
     * This field, leftTextEnd, rightTextStart and buttonTop are set by drawButton and used by
     * pointerPressed as button hit areas.
     */
    private short leftTextStart = 0;

    private short leftTextEnd = 0;

    private short rightTextStart = 0;

    private int buttonTop = 0;

    /**
     * Set when MODE_GPRS_HELP opens its page; performAction measures elapsed time from it.
     */
    private long startTime = 0;

    /**
     * Index 0–4 of the highlighted dot.
     */
    private int animFrame = 0;

    /**
     * performAction sets this to -1, which makes message string 171 replace the status text.
     */
    public byte resultCode = 0;

    /**
     * Result for MODE_ABOUT after DONE. A value of 0 makes run switch to the about page, and 1
     * makes isDone true and shows the done buttons. Other values keep this screen with back and
     * exit commands.
     */
    public byte resultType = -1;

    private Command backCommand;

    private Command exitCommand;

    private Command startCommand;

    /**
     * Enables the start action in canStart and picks the update prefix for messages in mode 0.
     */
    public boolean hasUpdate = false;

    /**
     * Mode 0 shows tips and runs first-time setup, and mode 2 draws a progress bar. The other
     * values match the MODE_ constants at the end of the class.
     */
    public byte mode = 0;

    /**
     * Guards the one-time page open in showNotify.
     */
    private boolean urlOpened = false;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 行高
    private int lineHeight = 0;

    /**
     * Logos load lazily and are dropped after each redraw on low-memory devices, so they reload on
     * the next full redraw.
     */
    private Image logoSmall = null;

    private Image logoLarge = null;

    private Image[] indicatorImages = null;

    /**
     * Layout from the last full redraw, reused on frames that skip it. bottomY is also the dot
     * row, or in mode 2 the text start.
     */
    private int contentTop = 0;

    private int bottomY = 0;

    private int contentHeight = 0;

    /**
     * Progress bar value from 0 to 100. It is advanced by addProgress, and by each paint once it
     * reaches 60.
     */
    private int percent = 0;

    /**
     * Lets the setup in onOverlayPaint run only on the first mode-0 paint.
     */
    private boolean firstPaint = true;

    // 随机提示语索引,-1表示未选择
    private byte tipIndex = -1;

    public LoadingScreen(WebClient client)
    {
        this(client, 0);
    }

    public LoadingScreen(WebClient webClient, int mode)
    {
        super();

        client = webClient;
        display = webClient.display;
        this.mode = (byte)mode;
        urlOpened = false;
        startCommand = new Command(StringTable.getString(102), 3, 0);
        // Full screen is used only without soft keys. Any failure while checking or switching is
        // ignored, and the default mode stays.
        try
        {
            if (!DeviceInfo.hasSoftKeys())
            {
                // 无软键设备使用全屏
                setFullScreenMode(true);
            }
        }
        catch (Throwable throwable)
        {
        }
        // Line height is font height plus 2. A font 9 px tall or less is replaced, for spacing
        // only, by the height of the large system font (size 16 is Font.SIZE_LARGE) plus 1.
        lineHeight = font.getHeight() + 2;
        if (font.getHeight() <= 9)
        {
            lineHeight = Font.getFont(0, 0, 16).getHeight() + 1;
        }
        AddressUtil.init();
        // Without soft keys, the start action comes from the key and pointer handlers instead.
        if (DeviceInfo.hasSoftKeys() && this.canStart())
        {
            addCommand(startCommand);
            setCommandListener(this);
        }
        // Started last, after every field above is set, because run() begins repainting and can
        // leave the screen.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Resets the browser's idle counter each time this screen appears.
     */
    protected final void showNotify()
    {
    	BrowserScreen.idleSeconds = 0;
        // In MODE_GPRS_HELP the portal page opens only the first time, which also starts the timer
        // that performAction checks.
        if (mode == MODE_GPRS_HELP && !urlOpened)
        {
            startTime = System.currentTimeMillis();
            BrowserScreen.getInstance().openUrlWithFlags("portal.example", 0, 0, BrowserScreen.getInstance().getActivePage(), 6);
            urlOpened = true;
        }
        else if (mode == MODE_ABOUT && !urlOpened)
        {
            // urlOpened stays false in mode 3, so every showNotify starts another WorkerThread.
            new WorkerThread(24, null).start();
        }

        // Makes the first frame after becoming visible redraw the background and logos.
        repaintNeeded = true;
    }

    public final void sizeChanged(int w, int h)
    {
        // Layout fields depend on the screen size, so the next paint recomputes them.
        repaintNeeded = true;
    }

    /**
     * Start runs performAction. Back opens the main screen with its help. Exit only shows the
     * browser screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (startCommand == command)
        {
            performAction();
        }
        else if (backCommand == command)
        {
            openMainScreen();
        }
        else if (exitCommand == command)
        {
            showBrowserScreen();
        }
    }

    public final void onKeyDown(int keyCode)
    {
        // Any key first closes the browser's pages.
        BrowserScreen.getInstance().closePages();

        // These codes act like the right-hand button, and -6 acts like the left one. Both follow
        // the same done, error, start order as pointerPressed.
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67
                || keyCode == 68 || keyCode == 106 || keyCode == -203 || keyCode == 112 || keyCode == 57346)
        {
            if (isDone())
            {
                showBrowserScreen();
            }
            else if (isErrorState())
            {
                WebClient.instance.notifyDestroyed();
            }
            else if (this.canStart())
            {
                this.performAction();
            }
        }
        else if (keyCode == -6)
        {
            if (isDone())
            {
                openMainScreen();
            }
            else if (isErrorState())
            {
                exitToPlatform();
            }
        }
    }

    /**
     * Both areas are tested independently, not as else-if. Before drawButton has run, buttonTop
     * and rightTextStart are 0, so any tap with x and y above 0 counts as the right button, while
     * the left test 0 < x < 0 matches nothing.
     */
    protected final void pointerPressed(int x, int y)
    {
        // 右侧按钮区域
        if (x > rightTextStart && y > buttonTop)
        {
            if (isDone())
            {
                showBrowserScreen();
            }
            else if (isErrorState())
            {
                WebClient.instance.notifyDestroyed();
            }
            else if (this.canStart())
            {
                this.performAction();
            }
        }
        // 左侧按钮区域
        if (leftTextStart < x && x < leftTextEnd && y > buttonTop)
        {
            if (isDone())
            {
                openMainScreen();
            }
            else if (isErrorState())
            {
                exitToPlatform();
            }
        }
    }

    private void showBrowserScreen()
    {
        display.setCurrent(BrowserScreen.getInstance());
    }

    /**
     * Unlike showBrowserScreen, this also sets naviStale to 1 and calls showLpHelp on the browser
     * screen.
     */
    private void openMainScreen()
    {
        BrowserScreen screen = BrowserScreen.getInstance();
        display.setCurrent(screen);
        screen.naviStale = 1;
        screen.showLpHelp();
    }

    private static void exitToPlatform()
    {
        try
        {
            // If platformRequest throws, notifyDestroyed is skipped and the app keeps running.
            WebClient.instance.platformRequest(NaviDataManager.buildGuideUrl());
            WebClient.instance.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    private void performAction()
    {
        long elapsed;
        BrowseItem browseItem;
        CacheRequest request;
        // Time since showNotify set startTime. Outside MODE_GPRS_HELP startTime stays 0, but this
        // value is only checked in that mode.
        elapsed = System.currentTimeMillis() - startTime;
        // serviceRepaints paints now, so the message for code -1 shows before the request work
        // below.
        this.resultCode = -1;
        this.serviceRepaints();
        browseItem = WebClient.browserScreen != null ? WebClient.browserScreen.getPendingData() : null;
        if (browseItem != null)
        {
            request = browseItem.primaryRequest;
            if (request != null)
            {
                this.setStatus(DONE);
            }
            else
            {
                request = browseItem.secondaryRequest;
            }

            // Only a request that is still pending is activated; any other is left alone.
            if (request != null && request.isPending())
            {
                request.setActive(true);

                // Rechecked after setActive: if the request is no longer pending and more than 8 s
                // have passed since the page opened, an alert shows.
                if (mode == MODE_GPRS_HELP && elapsed > 8000 && !request.isPending())
                {
                    BrowserScreen.getInstance().showAlert(StringTable.getString(450), true);
                }

                browseItem.setState(0);

                if (mode == MODE_GPRS_HELP)
                {
                    this.setStatus(DONE);
                }

                // After a primary request, setStatus(DONE) has already made status 99. So only a
                // secondary request can be started here, and only in mode 0 with status 0–50.
                boolean shouldStart = this.status < 51 && this.status >= 0 && mode == 0;

                if (shouldStart)
                {
                    try
                    {
                        request.start(false);
                    }
                    catch (Throwable e)
                    {
                        // A failed start ends the screen, because DONE lets run switch to the
                        // browser.
                        this.setStatus(DONE);
                    }
                }
            }
        }
    }

    // place: 1=右侧按钮, 0=左侧按钮
    private void drawButton(Painter graphics, String text, int barColor, byte place)
    {
        // The right button is right-aligned with a 2 px margin: screen width 176 and text width 40
        // give x 134. Only the left button records its right edge.
        short x;
        if (place == 1)
        {
            this.rightTextStart = x = (short)(this.screenWidth - this.font.stringWidth(text) - 2);
        }
        else
        {
            this.leftTextStart = x = 2;
        }

        short textX = x;

        if (place == 0)
        {
            this.leftTextEnd = (short)(leftTextStart + this.font.stringWidth(text));
        }

        // Both buttons share one bar, lineHeight + 2 px tall, at the bottom of the screen. Its top
        // also serves as the pointer threshold.
        int barHeight = this.lineHeight + 2;
        this.buttonTop = this.screenHeight - barHeight;

        // barColor -1 draws text only, with no background bar.
        if (barColor != -1)
        {
            graphics.setColor(barColor);
            graphics.fillRect(0, this.buttonTop, this.screenWidth, barHeight);
        }

        graphics.setFont(font);
        graphics.setColor(0x5BA0D2);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(text, textX, this.buttonTop, 20);
    }

    public final void onOverlayPaint(Painter graphics)
    {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        try
        {
            // 带进度条的页面
            if (mode == 2)
            {
                // The size was just read, so this redraw runs when repaintNeeded is set or the
                // device is not low on memory. Otherwise the earlier pixels and bottomY are
                // reused.
                if (this.screenWidth != this.getWidth() || this.screenHeight != this.getHeight() || repaintNeeded
                        || !DeviceInfo.isLowMemory())
                {
                    if (this.logoSmall == null)
                    {
                        // Screens 200 px or taller get image 30; shorter ones get 29.
                        this.logoSmall = this.screenHeight >= 200 ? AddressUtil.loadImage("30") : AddressUtil.loadImage("29");
                    }
                    graphics.setColor(0x05478A);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Centers the logo plus four text lines. Height 220, logo 60 and lineHeight 15
                    // give (220 − 120) / 2 = 50, so the logo is drawn at y 50 and bottomY becomes
                    // 110.
                    bottomY = (this.screenHeight - (this.logoSmall.getHeight() + (this.lineHeight << 2))) >> 1;

                    // Shift binds looser than minus, so x is (screen width − logo width) / 2,
                    // which centers the image. The same pattern centers the text lines.
                    graphics.drawImage(this.logoSmall, this.screenWidth - this.logoSmall.getWidth() >> 1, bottomY, 20);
                    bottomY += this.logoSmall.getHeight();

                    // 低内存设备释放图片
                    if (DeviceInfo.isLowMemory())
                    {
                        this.logoSmall = null;
                    }
                }
                // Text width leaves 20 px on each side, matching the bar outline drawn at x 20.
                int wId = this.screenWidth - 40;
                // 自动换行
                char[][] arrlpHelps = AddressUtil.wrapText(StringTable.getString(175), wId, this.font, -1);
                // Centers the wrapped lines plus three extra lines below bottomY, then moves them
                // 10 px up; y grows before each line is drawn. Continuing the example with 2
                // lines: (220 − 110 − 75) / 2 = 17, so y is 117 and the lines sit at 132 and 147.
                int y = bottomY + ((this.screenHeight - bottomY - this.lineHeight * (arrlpHelps.length + 3)) >> 1) - 10;
                graphics.setFont(this.font);
                graphics.setColor(0x5BA0D2);
                for (int i = 0; i < arrlpHelps.length; i++)
                {
                    // 每行居中
                    graphics.drawChars(arrlpHelps[i], 0, arrlpHelps[i].length, this.screenWidth - this.font.charsWidth(arrlpHelps[i], 0, arrlpHelps[i].length) >> 1, y += this.lineHeight);
                }
                graphics.setColor(0x878787);

                int barY;

                // The bar goes half a line below the text, unless that would reach the last line
                // of the screen; then it is clamped to screenHeight − lineHeight − 2. In the
                // example, 147 + 22 = 169 stays below 205.
                if ((barY = y + (this.lineHeight + (this.lineHeight >> 1))) < this.screenHeight - this.lineHeight)
                {
                }
                else
                {
                    barY = this.screenHeight - this.lineHeight - 2;
                }

                graphics.drawRect(20, barY, wId, this.lineHeight - 2);
                // 超过60%后每帧递增,最多到99%
                percent = this.percent != 100 && percent >= 60 ? Math.min(++percent, 99) : percent;
                // A percent of 100 is never incremented, so a finished bar stays full. The fill is
                // inset 2 px: wId 136 at 50% gives 136·50/100 − 3 = 65 px.
                graphics.setColor(0xE1760B);
                graphics.fillRect(22, barY + 2, wId * percent / 100 - 3, this.lineHeight - 5);
                graphics.setColor(0x878787);
                String percentText = new StringBuffer().append(percent).append("%").toString();
                int textWidth = this.font.stringWidth(percentText);
                // The percentage text is right-aligned 23 px from the screen edge, on the bar's
                // row.
                graphics.drawString(percentText, this.screenWidth - textWidth - 23, barY, textWidth, this.lineHeight, 2, 2);
                // Mode 2 ends here, with no message, buttons or dots.
                return;
            }
            // One-time setup on the first mode-0 paint when the device needs it; the browser
            // layout is recalculated afterwards.
            if (mode == 0 && this.firstPaint && DeviceInfo.isSetupNeeded())
            {
                AddressUtil.loadResources();
                AddressUtil.loadData();
                SetupHelper.run();
                this.firstPaint = false;
                BrowserScreen.getInstance().recalcLayout();
            }
            byte code;
            String message;
            // Copies the state once, so the whole message uses the same values even if setStatus
            // runs meanwhile.
            int status = this.status;
            code = this.resultCode;

            if (mode == 0 && !hasUpdate)
            {
                // 随机选择一条提示语
                if (this.tipIndex == -1)
                {
                    // Picked once and kept, so the tip stays the same across frames.
                    this.tipIndex = (byte)(Math.abs(new Random().nextInt()) % 4);
                }
                String[] tips = new String[]{StringTable.getString(192), StringTable.getString(193), StringTable.getString(194),
                        StringTable.getString(195)};
                message = tips[this.tipIndex];
            }
            else
            {
                if (mode == MODE_ERROR_HELP)
                {
                    message = StringTable.getString(453);
                }
                else if (this.mode == MODE_ABOUT)
                {
                    // Shows string 189 after DONE unless resultType is 0, and string 188
                    // otherwise.
                    if (status == DONE && this.resultType != 0)
                    {
                        message = StringTable.getString(189);
                    }
                    else
                    {
                        message = StringTable.getString(188);
                    }
                }
                else
                {
                    String prefix;
                    if (this.mode == 0)
                    {
                        // Only mode 0 gets a prefix, chosen by hasUpdate.
                        prefix = this.hasUpdate ? StringTable.getString(164) : StringTable.getString(173);
                    }
                    else
                    {
                        prefix = "";
                    }

                    // Code -1 from performAction overrides every status message.
                    if (code == -1)
                    {
                        message = StringTable.getString(171);
                    }
                    else
                    {
                        switch (status)
                        {
                            case 1:
                                message = new StringBuffer().append(prefix).append(StringTable.getString(165)).toString();
                                break;
                            case 2:
                                message = new StringBuffer().append(prefix).append(StringTable.getString(166)).toString();
                                break;
                            case 3:
                                message = new StringBuffer().append(prefix).append(StringTable.getString(167)).toString();
                                break;
                            // 重试次数为 status - 19
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                // Status 22, for example, shows 3 in the brackets.
                                message = new StringBuffer().append(prefix).append(StringTable.getString(172)).append("[").append(StringTable.getString(176)).append(status - 19).append(StringTable.getString(177)).append("]")
                                        .toString();
                                break;
                            case 50:
                                message = new StringBuffer().append(prefix).append(StringTable.getString(168)).toString();
                                break;
                            case 51:
                                message = new StringBuffer().append(prefix).append(StringTable.getString(169)).toString();
                                break;
                            case DONE:
                                message = new StringBuffer().append(prefix).append(this.mode == MODE_GPRS_HELP ? StringTable.getString(174)
                                        : StringTable.getString(170)).toString();
                                break;
                            // Unlisted codes, such as the initial 0, show only the prefix.
                            default:
                                message = prefix;
                        }
                    }
                }
            }
            char[][] lines;
            // wrapText may return null; the empty array keeps the layout below working through
            // Math.max(1, lines.length).
            if ((lines = AddressUtil.wrapText(message, this.screenWidth, this.font, -1)) == null)
            {
                lines = new char[0][0];
            }

            // 重绘背景与logo
            if (this.screenWidth != this.getWidth() || this.screenHeight != this.getHeight() || repaintNeeded
                    || !DeviceInfo.isLowMemory())
            {
                graphics.setColor(0x05478A);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                // Below 220 px height the small logo is still loaded but takes no space and isn't
                // drawn.
                boolean showSmallLogo = this.screenHeight >= 220;
                if (logoSmall == null)
                {
                    logoSmall = AddressUtil.loadImage("30");
                }
                if (logoLarge == null)
                {
                    logoLarge = AddressUtil.loadImage("29");
                }
                int smallHeight = showSmallLogo ? this.logoSmall.getHeight() : 0;

                int largeHeight = this.logoLarge.getHeight();

                // Content counts at least one text line plus 10 px. The gap that follows splits
                // the leftover height, after content and one button line, into sixths. Example:
                // height 320, logos 40 and 60, lineHeight 15 and 2 lines give a total of 140, so
                // gap = (320 − 140 − 15) / 6 = 27.
                int totalHeight = smallHeight + largeHeight + this.lineHeight * Math.max(1, lines.length) + 10;

                // 垂直间隔
                int gap = (this.screenHeight - totalHeight - this.lineHeight) / 6;

                // Continuing the example: logoY = 40 + 27 = 67. With a gap of 10 or less, only 2
                // px follow the 1.5 gaps.
                int logoY = gap * 3 / 2 + (gap > 10 ? gap : 2);

                if (showSmallLogo)
                {
                    graphics.drawImage(this.logoSmall, this.screenWidth - this.logoSmall.getWidth() >> 1, logoY, 20);
                }
                logoY += smallHeight + (gap >> 1);

                graphics.drawImage(this.logoLarge, this.screenWidth - this.logoLarge.getWidth() >> 1, logoY, 20);
                // Continuing the example: the large logo is drawn at 67 + 40 + 13 = 120, so
                // contentTop is 120 + 60 + 27 = 207.
                this.contentTop = logoY + (largeHeight + gap);
                this.contentHeight = this.lineHeight * Math.max(1, lines.length) + gap;

                // bottomY, the dot row, is fixed before the extra 10 px. The band cleared each
                // frame therefore covers the top 10 px of the dot row and erases the old
                // highlight. Continuing the example: contentHeight 57, bottomY 264, cleared band
                // 67 px.
                this.bottomY = this.contentTop + this.contentHeight;
                this.contentHeight += 10;

                // The start label is drawn only on full redraws, with no bar behind it.
                if (canStart())
                {
                    this.drawButton(graphics, StringTable.getString(102), -1, (byte)1);
                }

                if (DeviceInfo.isLowMemory())
                {
                    this.logoSmall = null;
                    this.logoLarge = null;
                }

                repaintNeeded = false;
            }
            // Done and error buttons are drawn every frame. The left one goes first because its
            // bar spans the full width and would cover the right label.
            if (isDone())
            {
                this.drawButton(graphics, StringTable.getString(190), 0x05478A, (byte)0);
                this.drawButton(graphics, StringTable.getString(5), -1, (byte)1);
            }
            else if (isErrorState())
            {
                this.drawButton(graphics, StringTable.getString(454), 0x05478A, (byte)0);
                this.drawButton(graphics, StringTable.getString(309), -1, (byte)1);
            }

            // 清除文字区域
            graphics.setColor(0x05478A);
            // Cleared every frame because the message can change while background redraws are
            // skipped.
            graphics.fillRect(0, this.contentTop, this.screenWidth, this.contentHeight);

            graphics.setFont(this.font);
            graphics.setColor(0x5BA0D2);

            int lineY = this.contentTop;
            for (int j = 0; j < lines.length; j++)
            {
                graphics.drawChars(lines[j], 0, lines[j].length, this.screenWidth - this.font.charsWidth(lines[j], 0, lines[j].length) >> 1, lineY);
                lineY += this.lineHeight;
            }

            // Dot images load once and are kept until releaseResources, even on low memory.
            if (indicatorImages == null)
            {
                indicatorImages = new Image[2];
                indicatorImages[0] = AddressUtil.loadImage("31");
                indicatorImages[1] = AddressUtil.loadImage("32");
            }
            // Five dots 15 px apart are centered in a 70 px span.
            int indicatorX = this.screenWidth - 70 >> 1;

            // 5个指示点,当前帧高亮
            for (int j = 0; j < 5; j++)
            {
                if (j == animFrame)
                {
                    graphics.drawImage(indicatorImages[1], indicatorX + j * 15, bottomY, 20);
                }
                else
                {
                    graphics.drawImage(indicatorImages[0], indicatorX + j * 15, bottomY, 20);
                }
            }

            // Cycles 0 to 4, one step per paint.
            this.animFrame = ++this.animFrame % 5;
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Once status is DONE (99) or higher, every later call is ignored, so DONE is final:
     * setStatus(20) after DONE changes nothing.
     */
    public final synchronized void setStatus(int newStatus)
    {
        if (status >= DONE)
        {
            return;
        }

        this.status = newStatus;

        requestRepaint();
    }

    public final void run()
    {
        // Mode 2 repaints once a second; the others every 300 ms.
        long delay = mode == 2 ? 1000 : 300;
        try
        {
            while (true)
            {
                Thread.sleep(delay);
                if (status == DONE)
                {
                    // In MODE_ABOUT, result 0 moves straight to the about page. Any other result
                    // keeps this screen, adds back and exit commands when there are soft keys,
                    // paints once and ends the thread.
                    if (mode == MODE_ABOUT)
                    {
                        if (resultType == 0)
                        {
                            display.setCurrent(WebClient.browserScreen);
                            BrowserScreen.getInstance().showAboutPage();
                            return;
                        }
                        if (DeviceInfo.hasSoftKeys())
                        {
                            backCommand = new Command(StringTable.getString(190), 4, 0);
                            this.addCommand(backCommand);
                            exitCommand = new Command(StringTable.getString(5), 3, 0);
                            this.addCommand(exitCommand);
                        }
                        serviceRepaints();
                        return;
                    }
                    // Other modes show the final frame and wait once more (1 s in MODE_GPRS_HELP).
                    // They then switch to the browser only if this screen is still the one shown.
                    requestRepaint();
                    if (mode == MODE_GPRS_HELP)
                    {
                        delay = 1000;
                    }
                    Thread.sleep(delay);
                    if (this.equals(display.getCurrent()))
                    {
                        display.setCurrent(WebClient.browserScreen);
                    }
                    return;
                }
                // Status is not DONE yet, so request another frame.
                requestRepaint();
            }
        }
        catch (Throwable e)
        {
            try
            {
                // On any failure, including an interrupted sleep, the browser screen is shown at
                // once if it exists.
                if (WebClient.browserScreen != null)
                {
                    display.setCurrent(WebClient.browserScreen);
                    return;
                }
                // With no main screen yet, waits 10 s and then shows whatever WebClient.browserScreen
                // holds.
                Thread.sleep(10000L);
                display.setCurrent(WebClient.browserScreen);
            }
            catch (Exception e1)
            {
                return;
            }
        }
        finally
        {
            // 加载结束,始终调用
            client.loadingDone = true;
            // Runs on every exit, including the returns above, so the font, start command and
            // images are dropped even when MODE_ABOUT keeps this screen displayed.
            this.releaseResources();
            // Clears the client's reference to this screen.
            WebClient.instance.loadingScreen = null;
        }
    }

    /**
     * Below 60 the amount is added. From there on it is treated as an absolute value that can only
     * raise percent. Example: 40 + 10 gives 50. From 40, an amount of 30 (sum 70) leaves 40, while
     * an amount of 80 sets 80.
     */
    public final void addProgress(int amount)
    {
        if (percent + amount < 60)
        {
            this.percent += amount;
        }
        else
        {
            if (percent <= amount)
            {
                percent = amount;
            }
        }
        // repaint followed by serviceRepaints draws the new value before returning.
        repaint();
        serviceRepaints();
    }

    private boolean canStart()
    {
        // True when hasUpdate is set, in MODE_GPRS_HELP, or in MODE_ABOUT with resultType other
        // than 1. Modes 0, 2 and 4 without an update give false.
        if (!hasUpdate
                && mode != MODE_GPRS_HELP
                && (mode != MODE_ABOUT || resultType == 1))
        {
            return false;
        }

        return true;
    }

    private boolean isDone()
    {
        // Done only in MODE_ABOUT after DONE with resultType 1, the state that draws the back and
        // exit buttons.
        if (mode == MODE_ABOUT && status == DONE && resultType == 1)
        {
            return true;
        }

        return false;
    }

    private boolean isErrorState()
    {
        // The error state depends only on the mode.
        if (mode == MODE_ERROR_HELP)
        {
            return true;
        }
        return false;
    }

    private void releaseResources()
    {
        // Called only from run's finally block.
        font = null;
        startCommand = null;
        indicatorImages = null;
        logoSmall = null;
        logoLarge = null;
    }

    /**
     * DONE, 99, is above every other status code that has a message, so setStatus's >= test
     * freezes it.
     */
    private static final int MODE_GPRS_HELP = 1;

    private static final int MODE_ABOUT = 3;

    private static final int DONE = 99;

    private static final int MODE_ERROR_HELP = 4;
}
