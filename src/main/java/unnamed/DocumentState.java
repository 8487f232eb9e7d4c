package unnamed;

/**
 * The text state of a markup parser (TagHandler.state) that the page applies to what it adds
 * next (WebPage.setState, BlockBreak.setState): the font style bits (bit0 bold, bit1 italic,
 * bit2 underline, bits 3-4 size 0 small/1 medium/2 large).
 */
public final class DocumentState
{
    public int style;
}
