package unnamed;

/**
 * The text state of a markup parser (TagHandler.state) that the page applies to what it adds
 * next (WebPage.setState): font style bits (bit0 bold, bit1 italic, bit2 underline, bits 3-4
 * size 0 small/1 medium/2 large), alignment (0 left, 1 centre, 2 right) and colour (-1 the
 * page's text colour).
 */
public final class DocumentState
{
    public int style;
    public int align;
    public int color = -1;
}
