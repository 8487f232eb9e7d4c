/*
 * Converts the parser's callbacks for one WML deck into content, links, form controls and
 * navigation tasks on a WebPage, keeping only the card picked by load (or the first card when no
 * card id is given). Start and end tags arrive as a name plus a hash code and are dispatched in
 * two large switches. Most branches first check cardState, and some also check fallbackScope, so
 * markup outside the chosen card is mostly skipped. The parse tracks one open link id, one open
 * select and option, one anchor and one task, and each end tag clears what its start tag set.
 * After parsing, load turns the collected entry and timer tasks into the page's redirect.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class WmlTagHandler extends TagHandler {
    /**
     * -1 while outside the chosen card; the card start tag sets 1 when its id matches cardName (or
     * cardName is null), and the card end tag sets it back to -1.
     */
    private int cardState = -1;
    /**
     * Counts option start tags in the open select; when the select has only an iname, the count
     * becomes the option's value, and the select end tag resets it to 0.
     */
    private int optionCount = 0;
    /**
     * True between the anchor start and end tags; onText then stores the text as anchorName
     * instead of adding it to the page.
     */
    private boolean inAnchor = false;
    private String anchorName = null;
    /**
     * Id returned by page.addLink for the element now being built; 0 means no open link, and
     * several branches skip their work when it is -1.
     */
    private int linkId = 0;
    /**
     * Card id passed to load; null selects the first card, because the card start tag then matches
     * any id.
     */
    private String cardName = null;
    /**
     * Non-null only between the start and end of the grouping tag that creates it; several tags
     * test it so that they also work outside the chosen card.
     */
    private Object fallbackScope = null;
    /**
     * Task opened by the task start tag and consumed by its end tag, either as a select option's
     * task or as a card task in pendingTasks.
     */
    private NavigationTask currentTask = null;
    /**
     * Name-to-value map filled by putVariable from inputs and selects of the chosen card.
     */
    private Hashtable variables = null;
    /**
     * Maps each select's iname to its decoded ivalue, or to an empty string when ivalue is
     * missing.
     */
    private Hashtable formDefaults = null;
    /**
     * Tasks collected by addTask for the chosen card; load scans them to pick the page's redirect.
     */
    public Vector pendingTasks = null;
    private boolean inSelect = false;
    private String selectName = null;
    /**
     * Decoded value attribute of the open select; an option whose value equals it is marked
     * selected in a single-choice select.
     */
    private String selectedValue = null;
    private String inputName = null;
    private String inputValue = null;
    private boolean multipleSelect = false;
    private Vector options = null;
    /**
     * True from an option start tag inside a select until that option's end tag adds the option to
     * options; it also sends a task inside the option to selectedTask.
     */
    private boolean optionSelected = false;
    private String optionValue = null;
    private String optionText = null;
    /**
     * Last decoded text run inside the select; the option end tag uses it as the label and, when
     * the option has no value, as the value.
     */
    private String optionLabel = null;
    /**
     * Task declared inside the current option, stored with the option entry and then cleared.
     */
    private NavigationTask selectedTask = null;
    /**
     * Set by the do-style start tag and cleared by its end tag; while set, setvar tags are
     * accepted outside the chosen card, and the end tag adds a wml:do attribute.
     */
    private boolean doPending = false;
    private String doLabel = null;
    /**
     * Number of text runs a paragraph may hold before the paragraph end tag forces a block break;
     * it stays unbounded until a card start tag computes it.
     */
    private int pageSize = Integer.MAX_VALUE;
    /**
     * One single-element counter per open paragraph-style block, counting text runs added by
     * onText; flushPage resets the top counter.
     */
    private Stack paragraphStack = null;
    /**
     * Shared by all instances and built by the first constructor; load applies it together with
     * styleTokens.
     */
    private static StyleSheet defaultStyle = null;
    private static int[] styleTokens = {
        117846, 3347973, -1321546630, 110364485, 3198432, 3152, -905767035, 2009099354
    };
    private static int[] styleKeys = { 3046160, 112 };
    /**
     * Timer delay taken from the timer tag's value divided by 10, or -1 when no valid timer was
     * seen; load reads it to choose the ontimer redirect.
     */
    public long timerDelay = -1L;
    /**
     * Counts UCAD comments seen in this parse, capped by NaviDataManager.csiMaxAd; the count rises
     * even when a comment is then rejected.
     */
    private byte ucadRequests;

    public WmlTagHandler(final WebPage page, final CacheRequest cacheRequest, final DocumentState documentState, final ParserSettings parserSettings) {
        super(page, cacheRequest, documentState, parserSettings);
        this.ucadRequests = 0;
        // The static sheet is built only when absent, so later handlers reuse the rules parsed the
        // first time.
        if (WmlTagHandler.defaultStyle == null) {
            WmlTagHandler.defaultStyle = new StyleSheet();
            final StringBuffer sb;
            (sb = new StringBuffer()).append("*{line-height:1.2}");
            sb.append("p {margin: 5px 0px}");
            sb.append("strong, b {font-weight:bold}");
            sb.append("u {text-decoration:underline}");
            sb.append("input,select,textarea {margin:2px 1px}");
            (WmlTagHandler.defaultStyle = new StyleSheet()).addRules(null, sb.toString(), 0);
        }
    }

    // Tags are dispatched by the hash code of their name.
    public final void onStartTag(final String s, final int n) {
        String attribute2;
        String attribute3;
        String attribute4;
        switch (n) {
            // Opens a do-style element: it needs attributes and must be inside the chosen card or
            // a fallback scope; the label falls back to the type, so type "refresh" with no label
            // gives the label "refresh".
            case 3211: {
                if (this.getAttributeCount() <= 0) {
                    break;
                }
                if (this.cardState == -1 && this.fallbackScope == null) {
                    break;
                }
                attribute2 = this.getAttribute("type");
                attribute3 = null;
                if (this.hasAttribute("label")) {
                    attribute3 = this.getAttribute("label");
                }
                if (attribute3 == null) {
                    attribute3 = attribute2;
                }
                this.doPending = true;
                this.doLabel = attribute3;
                // A refresh type gets an "ext:refresh" link and any other type gets a bare "ext:"
                // link; setvar, postfield and back tags inside then attach to this linkId.
                this.linkId = this.page.addLink(AddressUtil.toBytes("ext:" + ("refresh".equals(attribute2) ? "refresh" : "")), 0, 0, null, null);
                break;
            }
            // Reads a timer value only inside the chosen card; a missing or non-numeric value
            // leaves timerDelay unchanged.
            case 110364485: {
                if (this.cardState == -1) {
                    break;
                }
                if (!StringUtil.isEmpty(attribute2 = this.getAttribute("value"))) {
                    try {
                        // Integer division, so a value of 50 gives 5 and a value of 9 gives 0.
                        this.timerDelay = Long.parseLong(attribute2) / 10;
                        break;
                    }
                    catch (NumberFormatException ex) {
                        break;
                    }
                }
                break;
            }
            case 3046160: {
                // Card start: slot 0 holds the ontimer task, slot 1 onenterforward and slot 2
                // onenterbackward; each target is resolved against the page's base host and path
                // before a link is registered for it.
                final NavigationTask[] array = new NavigationTask[3];
                final String attribute5 = this.getAttribute("ontimer");
                if (StringUtil.isNotEmpty(attribute5)) {
                    (array[0] = new NavigationTask("ontimer")).linkId = this.page.addLink(AddressUtil.toBytes(UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute5)), 0, 0, AddressUtil.toBytes(this.settings.charset()), null);
                }
                attribute3 = this.getAttribute("onenterforward");
                if (StringUtil.isNotEmpty(attribute3)) {
                    (array[1] = new NavigationTask("onenterforward")).linkId = this.page.addLink(AddressUtil.toBytes(UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute3)), 0, -1, AddressUtil.toBytes(this.settings.charset()), null);
                }
                final String attribute6 = this.getAttribute("onenterbackward");
                if (StringUtil.isNotEmpty(attribute6)) {
                    (array[2] = new NavigationTask("onenterbackward")).linkId = this.page.addLink(AddressUtil.toBytes(UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute6)), 0, -1, AddressUtil.toBytes(this.settings.charset()), null);
                }
                final String attribute7 = this.getAttribute("id");
                attribute2 = this.getAttribute("title");
                // cardState must be set before the loop below, because addTask drops tasks while
                // cardState is -1, so the links of a card that does not match get registered but
                // its tasks are not kept.
                if (this.cardName == null || this.cardName.equals(attribute7)) {
                    this.cardState = 1;
                }
                // Runs for every card start tag, matching or not, so the title follows the last
                // card start tag seen.
                this.page.setTitle(attribute2);
                for (int n2 = 0; n2 < array.length; ++n2) {
                    final NavigationTask navigator;
                    if ((navigator = array[n2]) != null) {
                        this.addTask(navigator);
                    }
                    // Clears each slot after use; the array is local, so this only drops the
                    // references early.
                    array[n2] = null;
                }
                // pageSize is twice the number of characters that fit across the view: a view
                // width of 240 with a character width of 6 gives 40, shifted to 80.
                final int charWidth = AddressUtil.charWidth(this.page.pageType);
                this.pageSize = this.page.viewWidth / charWidth;
                this.pageSize <<= 1;
                break;
            }
            // Image: needs a non-empty src, which is resolved on the base host and then made
            // absolute against the base path; the alt text is decoded and used as the image's
            // text.
            case 104387: {
                if (this.cardState == -1) {
                    break;
                }
                if (this.getAttributeCount() <= 0) {
                    break;
                }
                if (StringUtil.isEmpty(attribute2 = this.getAttribute("src"))) {
                    break;
                }
                final String resolve2 = UrlResolver.resolveOnHost(this.page.baseHost, attribute2);
                final String absolute = UrlResolver.absolute(this.page.basePath, resolve2);
                attribute3 = PageLoader.decode(this.getAttribute("alt"), 1, 0);
                int value;
                // Three placements: inside the open link id, inside a pending anchor link from the
                // link start tag, or wrapped in its own "img" link so that the image is always
                // inside a link.
                if (this.linkId != 0) {
                    final byte[] array2 = new byte[1];
                    this.page.setState(this.state);
                    value = this.page.addImage(this.linkId, array2, null, AddressUtil.toBytes(absolute), AddressUtil.toBytes(attribute3), false);
                }
                else if (this.pendingLink != null) {
                    this.page.setState(this.state);
                    value = this.page.addImageRef(AddressUtil.toBytes(absolute), AddressUtil.toBytes(attribute3), null);
                }
                else {
                    this.page.beginLink("img", null);
                    this.page.setState(this.state);
                    value = this.page.addImageRef(AddressUtil.toBytes(absolute), AddressUtil.toBytes(attribute3), null);
                    this.page.endLink();
                }
                // Asks the host to fetch the image; the {1, index} pair tells the callback which
                // page image slot the fetched data belongs to.
                this.host.submit(new Object[] { new int[] { 1, value }, resolve2 }, this, true);
                break;
            }
            // Text input, only inside the chosen card and only when it has attributes; maxlength
            // falls back to 0 when it does not parse.
            case 100358090: {
                if (this.cardState == -1) {
                    break;
                }
                if (this.getAttributeCount() <= 0) {
                    break;
                }
                boolean disabled = false;
                int maxLength = 0;
                int inputMode = 0;
                final String name = this.getAttribute("name");
                String value = this.getAttribute("value");
                final String type = this.getAttribute("type");
                if ("true".equals(this.getAttribute("disabled"))) {
                    disabled = true;
                }
                if (StringUtil.isNotEmpty(this.getAttribute("maxlength"))) {
                    maxLength = StringUtil.parseIntOr(this.getAttribute("maxlength"), 0);
                }
                final String format = this.getAttribute("format");
                // A format containing an upper-case N switches to input mode 2 on devices without
                // a full keyboard; a password type then overrides this with mode 3.
                if (!Device.hasFullKeyboard() && StringUtil.isNotEmpty(format) && format.indexOf(78) != -1) {
                    inputMode = 2;
                }
                final String decoded;
                // Value order: the decoded value attribute, or the session variable of the same
                // name when that is empty, and a saved field value for this page replaces either.
                if (StringUtil.isNotEmpty(decoded = PageLoader.decode(value, 1, 0))) {
                    value = decoded;
                }
                if (StringUtil.isEmpty(value)) {
                    value = StringUtil.orEmpty((String) WebPage.sessionVars.get(name));
                }
                if ("password".equals(type)) {
                    inputMode = 3;
                }
                // The page key is computed from the URL only once and then reused to look up saved
                // field values.
                if (this.page.pageKey == 0) {
                    this.page.pageKey = PageLoader.pageKey(this.page.url);
                }
                final String saved;
                if (StringUtil.isNotEmpty(saved = PageLoader.savedFieldValue(this.page.pageKey, name))) {
                    value = saved;
                }
                this.page.setState(this.state);
                this.page.addInput(this.linkId, name, null, value, null, this.page.pageType, 1, maxLength, -1, 1, inputMode, disabled);
                // Records the final shown value, so variables matches what the field displays.
                this.putVariable(name, value);
                break;
            }
            // Paragraph end: outside an anchor emitAnchor does nothing, so the check here only
            // avoids the call when linkId is -1.
            case 3152: {
                if (this.cardState == -1) {
                    break;
                }
                if (this.linkId != -1) {
                    this.emitAnchor();
                }
                this.page.endParagraph();
                // When the paragraph has reached pageSize text runs, the open block is closed and
                // a block break starts a fresh counter, which splits long text into pieces.
                if (this.doWrap()) {
                    this.page.endBlock();
                    this.flushPage();
                }
                break;
            }
            // Paragraph start: it is not limited to the chosen card, and it pushes a new counter
            // that the matching end tag pops after closing two blocks.
            case 112: {
                this.page.setState(this.state);
                this.page.beginCard();
                if (this.paragraphStack == null) {
                    this.paragraphStack = new Stack();
                }
                this.paragraphStack.push(new int[] { 0 });
                // flushPage also zeroes the counter just pushed, so the new paragraph starts with
                // a count of 0.
                this.flushPage();
                break;
            }
            // Link start: needs a non-empty href inside the chosen card; pendingLink stays set
            // until the end tag, so images inside are placed in this link.
            case 97: {
                if (this.cardState == -1) {
                    break;
                }
                if (StringUtil.isEmpty(attribute2 = this.getAttribute("href"))) {
                    break;
                }
                final String resolve3 = UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute2);
                this.page.beginLink(resolve3, this.getAttribute("confirm"));
                this.pendingLink = this.page.currentLink();
                break;
            }
            // Form target: allowed inside the chosen card, a fallback scope or an anchor, and it
            // needs attributes; the href is resolved against the base host and path.
            case 3304: {
                if (this.cardState == -1 && this.fallbackScope == null && !this.inAnchor) {
                    break;
                }
                if (this.getAttributeCount() <= 0) {
                    break;
                }
                attribute2 = this.getAttribute("href");
                final String resolve4 = UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute2);
                attribute3 = this.getAttribute("method");
                if (StringUtil.isEmpty(attribute4 = this.getAttribute("accept-charset"))) {
                    attribute4 = this.settings.charset();
                }
                // Only a method of "post" in any letter case gives the post flag 1; a missing or
                // other method gives 0.
                final boolean b = attribute3 != null && "post".equals(attribute3.toLowerCase());
                final byte[] action = AddressUtil.toBytes(resolve4);
                final byte[] charset = AddressUtil.toBytes(attribute4);
                AddressUtil.toBytes(null);
                // The target attaches to the open linkId, so an href here gives a task, do or
                // anchor its destination.
                this.page.setTarget(action, (byte)(b ? 1 : 0), charset, this.linkId);
                break;
            }
            // Name and value pair for the current link; the value is decoded in mode 2, unlike the
            // mode 1 used for other attributes.
            case 2009099354: {
                if (this.getAttributeCount() <= 0) {
                    break;
                }
                if (this.cardState == -1) {
                    if (this.fallbackScope == null) {
                        break;
                    }
                }
                attribute2 = this.getAttribute("name");
                attribute3 = PageLoader.decode(this.getAttribute("value"), 2, 0);
                if (this.linkId != -1) {
                    this.page.setVar(this.linkId, AddressUtil.toBytes(attribute2), AddressUtil.toBytes(attribute3));
                    break;
                }
                break;
            }
            // This tag closes the page's group on its start tag, and its end tag does nothing.
            case 3338: {
                this.page.setState(this.state);
                this.page.endGroup();
                break;
            }
            case -905767035: {
                this.startSetvar();
                break;
            }
            // Tags accepted but with no effect on the page.
            case -891980137: {
                break;
            }
            case -906021636: {
                this.startSelect();
                break;
            }
            // Option start: onpick becomes the option's task URL (optionText) and the value is
            // decoded; the counter rises for every option, selected or not.
            case -1010136971: {
                if (this.cardState == -1) {
                    break;
                }
                String s2 = "";
                attribute3 = null;
                if (StringUtil.isNotEmpty(attribute2 = this.getAttribute("onpick"))) {
                    s2 = UrlResolver.resolve(this.page.baseHost, this.page.basePath, attribute2);
                }
                if (this.hasAttribute("value")) {
                    attribute3 = this.getAttribute("value");
                    attribute3 = PageLoader.decode(attribute3, 1, 0);
                }
                ++this.optionCount;
                // With no select name but an iname, the option's value becomes its 1-based
                // position, so the third option gets "3" whatever its value attribute says.
                if (StringUtil.isEmpty(this.selectName) && StringUtil.isNotEmpty(this.inputName)) {
                    attribute3 = String.valueOf(this.optionCount);
                }
                // Options outside a select still rise the counter but are not recorded for the
                // options list.
                if (this.inSelect) {
                    this.optionSelected = true;
                    this.optionValue = attribute3;
                    this.optionText = s2;
                }
                break;
            }
            // Task start: needs a type inside the chosen card; the task gets a fresh "ext:" link
            // that its href, setvar and postfield tags then fill in.
            case -1320208357: {
                if (this.cardState == -1) {
                    break;
                }
                if ((attribute2 = this.getAttribute("type")) == null || attribute2.length() == 0) {
                    break;
                }
                this.linkId = this.page.addLink(AddressUtil.toBytes("ext:"), 0, 0, null, null);
                this.currentTask = new NavigationTask(attribute2);
                break;
            }
            case 3449395: {
                this.emitBackLink();
                break;
            }
            // Kind 1 makes later setvar tags in this task write session variables instead of link
            // variables.
            case 1085444827: {
                if ((this.cardState != -1 || this.fallbackScope != null) && this.currentTask != null) {
                    this.currentTask.kind = 1;
                }
                break;
            }
            case 3198432: {
                break;
            }
            case 98: {
                break;
            }
            // Opens a fallback scope; the end tag closes a page group and clears it.
            case -1321546630: {
                this.fallbackScope = new Object();
                break;
            }
            // Anchor start: the anchor gets its own "ext:" link, and its text becomes anchorName.
            case -1413299531: {
                if (this.cardState == -1) {
                    break;
                }
                this.inAnchor = true;
                this.linkId = this.page.addLink(AddressUtil.toBytes("ext:"), 0, 0, null, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes what onStartTag opened, for the tags that need it; tags with empty cases need no
     * closing work.
     */
    public final void onEndTag(final String s, final int n) {
        switch (n) {
            // Only the chosen card resets cardState, so later cards are skipped, and needsReload
            // is raised.
            case 3046160: {
                if (this.cardState != -1) {
                    this.cardState = -1;
                    this.needsReload = true;
                    break;
                }
                break;
            }
            // Two blocks are closed to match the card and block opened at paragraph start, then
            // the counter for this paragraph is dropped.
            case 112: {
                this.page.endBlock();
                this.page.endBlock();
                if (this.paragraphStack != null && !this.paragraphStack.empty()) {
                    this.paragraphStack.pop();
                    break;
                }
                break;
            }
            case 3338: {
                break;
            }
            case -905767035: {
                break;
            }
            // Select end: the link is closed and the chosen values are kept in the session
            // variables so a later input or select of the same name can reuse them.
            case -906021636: {
                if (this.cardState != -1) {
                    this.page.closeLink(this.linkId);
                    if (StringUtil.isNotEmpty(this.inputName) && StringUtil.isNotEmpty(this.inputValue)) {
                        WebPage.sessionVars.put(this.inputName, this.inputValue);
                    }
                    if (StringUtil.isNotEmpty(this.selectName) && StringUtil.isNotEmpty(this.selectedValue)) {
                        WebPage.sessionVars.put(this.selectName, this.selectedValue);
                    }
                    this.optionSelected = false;
                    this.inSelect = false;
                    this.options = null;
                    this.selectName = null;
                    this.selectedValue = null;
                    this.inputName = null;
                    this.inputValue = null;
                    this.optionCount = 0;
                }
                break;
            }
            // Option end: a missing label becomes an empty string so the bytes passed to the page
            // are never built from null.
            case -1010136971: {
                if (this.cardState != -1) {
                    if (this.optionLabel == null) {
                        this.optionLabel = "";
                    }
                    boolean b = false;
                    if (this.optionSelected) {
                        // size counts options already added, so size + 1 is this option's 1-based
                        // position among recorded options.
                        final int size = this.options.size();
                        // Example: with ivalue "2", the second recorded option sees size 1,
                        // matches "2", is marked selected, and fills selectedValue when the select
                        // had no value.
                        if (!this.multipleSelect && this.optionValue != null && this.optionValue.equals(this.selectedValue)) {
                            b = true;
                        }
                        else if (Integer.toString(size + 1).equals(this.inputValue)) {
                            b = true;
                            if (StringUtil.isEmpty(this.selectedValue)) {
                                this.selectedValue = this.optionValue;
                            }
                        }
                        // An option with no value uses its label as the value.
                        if (this.optionValue == null) {
                            this.optionValue = this.optionLabel;
                        }
                        // Entry order is label, value bytes, onpick URL, and the task declared
                        // inside the option.
                        this.options.addElement(new Object[] { this.optionLabel, AddressUtil.toBytes(this.optionValue), this.optionText, this.selectedTask });
                        this.optionSelected = false;
                    }
                    // Every option inside the chosen card is given to the page, with b telling the
                    // page whether it starts selected.
                    this.page.addOption(this.linkId, AddressUtil.toBytes(this.optionLabel), AddressUtil.toBytes(this.optionValue), AddressUtil.toBytes(this.optionText), b);
                    this.optionLabel = null;
                    this.optionValue = null;
                    this.optionText = null;
                    this.selectedTask = null;
                }
                break;
            }
            case 100358090: {
                break;
            }
            case 3304: {
                break;
            }
            case 3152: {
                break;
            }
            case 97: {
                if (this.cardState != -1) {
                    this.page.endLink();
                    this.pendingLink = null;
                }
                break;
            }
            case 98: {
                break;
            }
            case 104387: {
                break;
            }
            case 3198432: {
                break;
            }
            // Task end: inside an option the task becomes the option's task; otherwise it needs an
            // open link, which it takes over before linkId is reset and the task joins
            // pendingTasks.
            case -1320208357: {
                if (this.cardState != -1 && this.currentTask != null) {
                    if (this.optionSelected) {
                        this.currentTask.linkId = this.linkId;
                        this.selectedTask = this.currentTask;
                    }
                    else if (this.linkId != 0) {
                        this.currentTask.linkId = this.linkId;
                        this.linkId = 0;
                        this.addTask(this.currentTask);
                    }
                    this.currentTask = null;
                    break;
                }
                break;
            }
            case 3449395: {
                break;
            }
            case -1321546630: {
                this.page.endGroup();
                this.fallbackScope = null;
                break;
            }
            case -891980137: {
                break;
            }
            case 2009099354: {
                break;
            }
            // Do end: the do's label is added as a wml:do attribute of its link, then the link is
            // released so later tags do not attach to it.
            case 3211: {
                if (this.cardState != -1 || this.fallbackScope != null) {
                    if (this.doPending) {
                        this.page.addAttribute(this.linkId, "wml:do", this.doLabel, this.page.pageType);
                    }
                    this.doPending = false;
                    this.linkId = 0;
                    break;
                }
                break;
            }
            // Anchor end: the collected text becomes the link's anchor attribute and the link is
            // released.
            case -1413299531: {
                if (this.cardState != -1 && this.inAnchor) {
                    this.emitAnchor();
                    this.inAnchor = false;
                    this.linkId = 0;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back navigation: the target is the previous page's referrer when that is a relative address,
     * and "ext:back" otherwise.
     */
    private final void emitBackLink() {
        if (this.cardState == -1 && this.fallbackScope == null) {
            return;
        }
        String referrer = null;
        if (this.host != null && this.host.previousPage != null && this.host.previousPage.referrer != null && !UrlResolver.isAbsolute(this.host.previousPage.referrer)) {
            referrer = this.host.previousPage.referrer;
        }
        final String target = StringUtil.isNotEmpty(referrer) ? referrer : "ext:back";
        // The target is only set while a task, anchor or do owns linkId; elsewhere a back tag has
        // no effect.
        if (this.currentTask != null || this.inAnchor || this.doPending) {
            this.page.setTarget(AddressUtil.toBytes(target), 0, null, this.linkId);
        }
    }

    // True once the current paragraph holds at least pageSize text runs.
    private final boolean doWrap() {
        return this.paragraphStack != null && !this.paragraphStack.empty() && ((int[]) this.paragraphStack.peek())[0] >= this.pageSize;
    }

    /**
     * Opens a select inside the chosen card, resets the option list and records the names and
     * decoded defaults that option and end tags compare against.
     */
    private final void startSelect() {
        if (this.cardState == -1) {
            return;
        }
        this.inSelect = true;
        final String attribute = this.getAttribute("name");
        final String attribute2 = this.getAttribute("value");
        final String attribute3 = this.getAttribute("iname");
        final String attribute4 = this.getAttribute("ivalue");
        boolean multipleSelect = false;
        final String attribute5;
        if ((attribute5 = this.getAttribute("multiple")) != null && "true".equals(attribute5.toLowerCase())) {
            multipleSelect = true;
        }
        final String decode = PageLoader.decode(attribute2, 1, 0);
        final String decode2 = PageLoader.decode(attribute4, 1, 0);
        // Local name used for variables and the page control: name, else iname, else an empty
        // string.
        String selectName = "";
        if (attribute != null) {
            selectName = attribute;
        }
        else if (attribute3 != null) {
            selectName = attribute3;
        }
        // The name attribute alone: a select without one gives its options their index values.
        this.selectName = attribute;
        this.selectedValue = decode;
        this.inputName = attribute3;
        this.inputValue = decode2;
        this.multipleSelect = multipleSelect;
        // The list from an earlier select that was not closed is emptied before a new one replaces
        // it.
        if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
        }
        this.options = new Vector();
        this.putVariable(selectName, "");
        // The iname default is kept only when iname is non-empty; an absent ivalue is stored as
        // "".
        if (StringUtil.isNotEmpty(attribute3)) {
            String s = "";
            if (decode2 != null && decode2.length() != 0) {
                s = decode2;
            }
            final String s2 = attribute3;
            if (this.cardState != -1) {
                if (this.formDefaults == null) {
                    this.formDefaults = new Hashtable();
                }
                this.formDefaults.put(s2, s);
            }
        }
        this.page.setState(this.state);
        // A name attribute that is present but empty also falls back to iname for the page
        // control.
        String s3 = selectName;
        if (StringUtil.isEmpty(selectName) && StringUtil.isNotEmpty(this.inputName)) {
            s3 = this.inputName;
        }
        this.page.addSelect(this.linkId, s3, this.page.pageType, this.multipleSelect);
    }

    /**
     * Setvar: needs attributes and works inside the chosen card, a fallback scope or an open do;
     * the value is decoded when decoding gives a non-empty result, else the raw value is kept.
     */
    private final void startSetvar() {
        if (this.getAttributeCount() <= 0) {
            return;
        }
        if (this.cardState == -1) {
            if (this.fallbackScope == null) {
                if (!this.doPending) {
                    return;
                }
            }
        }
        final String attribute = this.getAttribute("name");
        final String attribute2 = this.getAttribute("value");
        String value = attribute2;
        final String decode;
        if (StringUtil.isNotEmpty(decode = PageLoader.decode(attribute2, 1, 0))) {
            value = decode;
        }

        // Inside a kind 1 task the pair goes to the session variables at once; elsewhere it is
        // attached to the open link and applied when that link is used.
        if (this.currentTask != null && this.currentTask.kind == 1) {
            WebPage.sessionVars.put(attribute, value);
        }
        else {
            if (this.linkId != -1) {
                this.page.setVar(this.linkId, AddressUtil.toBytes(attribute), AddressUtil.toBytes(value));
            }
        }
    }

    /**
     * Adds the collected anchor text to the anchor's link only inside an anchor and only once,
     * because anchorName is cleared after use.
     */
    private void emitAnchor() {
        if (!this.inAnchor) {
            return;
        }
        if (StringUtil.isNotEmpty(this.anchorName)) {
            this.page.addAttribute(this.linkId, "wml:anchor", this.anchorName, this.page.pageType);
            this.anchorName = null;
        }
    }

    /**
     * Drops tasks outside the chosen card and creates the list on first use.
     */
    private void addTask(final NavigationTask navigationTask) {
        if (this.cardState == -1) {
            return;
        }
        if (this.pendingTasks == null) {
            this.pendingTasks = new Vector();
        }
        this.pendingTasks.addElement(navigationTask);
    }

    /**
     * Same rule as addTask: only variables of the chosen card are stored.
     */
    private void putVariable(final String s, final String s2) {
        if (this.cardState == -1) {
            return;
        }
        if (this.variables == null) {
            this.variables = new Hashtable();
        }
        this.variables.put(s, s2);
    }

    /**
     * Closes the open block with a block break in the current state and resets the top paragraph
     * counter, so doWrap counts from 0 again.
     */
    private void flushPage() {
        final BlockBreak blockBreak;
        (blockBreak = new BlockBreak()).setState(this.state);
        this.page.addBlock(blockBreak);
        this.page.endBlock();

        if (this.paragraphStack != null && !this.paragraphStack.empty()) {
            ((int[]) this.paragraphStack.peek())[0] = 0;
        }
    }

    /**
     * Text outside the chosen card or empty text is dropped; other text is decoded before use.
     */
    public final void onText(final String s) {
        if (this.cardState == -1) {
            return;
        }
        if (StringUtil.isEmpty(s)) {
            return;
        }
        String s2 = s;
        s2 = PageLoader.decode(s2, 1, 0);
        // Inside a select each text run replaces the previous one, so an option's label is its
        // last text run.
        if (this.inSelect) {
            this.optionLabel = s2;
        }
        else if (this.inAnchor) {
            this.anchorName = s2;
        }
        else {
            this.page.setState(this.state);
            this.page.addText(s2.toCharArray());
            // Counts text runs, not characters, toward pageSize.
            if (this.paragraphStack != null && !this.paragraphStack.empty()) {
                final int[] array;
                ++(array = (int[]) this.paragraphStack.peek())[0];
            }
            this.appendText(s2);
        }
    }

    /**
     * Handles two comment forms: UCAD requests, sent to the host one at a time, and ExtraProxy
     * hints, sent without waiting.
     */
    public final void onComment(final String s) {
        // Short-circuit order means the counter rises only for UCAD comments when a CSI prefix is
        // set.
        if (s.startsWith("UCAD[") && StringUtil.isNotEmpty(NaviDataManager.csiPrefix) && this.ucadRequests++ < NaviDataManager.csiMaxAd) {
            // Comments shorter than 7 characters are dropped, though they have already been
            // counted.
            if (s.length() < 7) {
                return;
            }
            int n = 0;
            String s2 = null;
            String substring = null;
            try {
                // Takes the text between "UCAD[" and the last character, then splits on ";" into
                // key=value parts; keys are compared in lower case, so "V=1;AD=x" works too.
                final String[] split = StringUtil.split(s.substring("UCAD[".length(), s.length() - 1).trim(), ";", true);
                int i = 0;
                while (i < split.length) {
                    int index;
                    if ((index = split[i].indexOf(61)) != -1) {
                        if ("v".equals(split[i].substring(0, index).toLowerCase())) {
                            s2 = split[i].substring(index + 1, split[i].length());
                        }
                        if ("ad".equals(split[i].substring(0, index).toLowerCase())) {
                            substring = split[i].substring(index + 1, split[i].length());
                        }
                    }
                    ++i;
                }
                // Only version "1" is sent: "UCAD[v=1;ad=x]" yields the request "1;x", and any
                // parse error leaves n at 0 so nothing is sent.
                if ("1".equals(s2)) {
                    n = 1;
                }
            }
            catch (Exception ex) {}
            if (n != 0) {
                try {
                    final String string = s2 + ";" + substring;
                    // The parser thread waits on this handler after submitting, so parsing stops
                    // until something calls notify on it; an interrupt or other exception simply
                    // resumes parsing.
                    synchronized (this) {
                        this.host.submit(new Object[] { new int[] { 3 }, string }, this, true);
                        this.wait();
                    }
                }
                catch (Exception ex2) {}
            }
        }
        else if (StringUtil.containsMarker(s, "ExtraProxy")) {
            try {
                final int start = StringUtil.indexOfFrom(s, "\"", 0) + 1;
                final int end = StringUtil.indexOfFrom(s, "\"", start);
                final String substring2 = s.substring(start, end);
                final int urlsStart = StringUtil.indexOfFrom(s, "urls=\"", end) + 6;
                final String substring3 = s.substring(urlsStart, StringUtil.indexOfFrom(s, "\"", urlsStart + 1));
                if (StringUtil.isNotEmpty(substring2) && StringUtil.isNotEmpty(substring3)) {
                    this.host.submit(CacheRequest.pack(new String[] { UrlResolver.resolveOnHost(this.page.baseHost, substring2), substring3 }), this, false);
                }
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Clears all per-document state so the handler can parse another deck; the host is dropped
     * too, so load will not stop a previous fetch after a reset.
     */
    public final void reset() {
        super.reset();
        if (this.variables != null) {
            this.variables.clear();
        }
        this.variables = null;
        if (this.formDefaults != null) {
            this.formDefaults.clear();
        }
        if (this.paragraphStack != null) {
            this.paragraphStack.removeAllElements();
            this.paragraphStack = null;
        }
        this.formDefaults = null;
        this.pendingTasks = null;
        this.currentTask = null;
        this.fallbackScope = null;
        this.selectedValue = null;
        this.selectName = null;
        this.inputValue = null;
        this.inputName = null;
        this.optionValue = null;
        this.optionLabel = null;
        this.optionText = null;
        this.host = null;
        this.cardName = null;
        this.doLabel = null;
        this.anchorName = null;
        this.timerDelay = -1L;
        this.cardState = -1;
        this.linkId = 0;
        this.inSelect = false;
        this.inAnchor = false;
        this.doPending = false;
        this.optionSelected = false;
    }

    /**
     * Picks the card to keep, prepares the page and its card font rule, parses the stream, and
     * then turns the collected tasks into the page's redirect.
     */
    public final void load(final InputStream inputStream, final String cardName) {
        this.cardName = cardName;
        // With a host the old page content is cleared and the page reattached before parsing;
        // without one the body is only begun.
        if (this.host != null) {
            this.host.stop();
            this.page.clearPage();
            this.page.beginBody();
            BrowseItem.attachPage(this.page);
        }
        else {
            this.page.beginBody();
        }
        if (this.host != null) {
            this.page.setDefaults(this.host.defaults);
        }
        final StringBuffer sb;
        (sb = new StringBuffer()).append("card {font-size:");
        final int size;
        // A default font size of 16 maps to large, 0 to medium, and any other size to small.
        if ((size = AddressUtil.getFont(AddressUtil.defaultFontStyle()).getSize()) == 16) {
            sb.append("large");
        }
        else if (size == 0) {
            sb.append("medium");
        }
        else {
            sb.append("small");
        }
        sb.append("}");
        // styleIds must be set before parsing so the shared rules apply to the tags they name.
        this.addStyle(WmlTagHandler.defaultStyle, WmlTagHandler.styleTokens, sb.toString());
        this.styleIds = WmlTagHandler.styleKeys;
        this.load(inputStream);
        // attachPage laid out the emptied page; the card is laid out anew when it is shown
        // (BrowserScreen.finishLoad lays out only a page without a layout).
        this.page.resetLayout(true);
        // The card's onenterforward task, or its ontimer task once a timer gave the delay, is the
        // page's redirect, which BrowserScreen.openRedirect follows when the page is shown (the
        // timer's after its delay, in seconds).
        for (int i = 0; this.pendingTasks != null && i < this.pendingTasks.size(); i++) {
            final NavigationTask task = (NavigationTask) this.pendingTasks.elementAt(i);
            // && binds tighter than ||, so an onenterforward task always sets the redirect and
            // replaces an earlier ontimer one, while an ontimer task needs a timer value and no
            // redirect yet; a timer of 5 gives a delay of 5, onenterforward gives 0.
            if ("onenterforward".equals(task.event) || "ontimer".equals(task.event) && this.timerDelay >= 0 && this.page.redirectTag == null) {
                this.page.redirectTag = WebPage.withInt(new byte[] { WebPage.T_LINK, 0 }, WebPage.K_LINK, task.linkId);
                this.page.redirectInfo = new Object[] { new Integer("ontimer".equals(task.event) ? (int) this.timerDelay : 0), null };
            }
        }
    }
}
