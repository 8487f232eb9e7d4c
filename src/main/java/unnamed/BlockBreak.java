package unnamed;

import java.util.Vector;

/**
 * Attributes of a block or break that a page builder adds (WebPage.addBlock/addBreak): pairs of
 * attribute id and value, with the unit each value is given in.
 */
public final class BlockBreak
{
    private final Vector attributes = new Vector();

    /**
     * Sets attribute id to value; unit 9 gives thousandths of a pixel (gaps), 16 and 17 a colour
     * (16 the separator line, 17 the text), any other unit pixels.
     */
    public void set(int id, int value, byte unit)
    {
        int attr = id;
        if (unit == 16)
        {
            attr = 10;
        }
        else if (unit == 17)
        {
            attr = 1;
        }
        for (int i = 0; i < attributes.size(); i += 2)
        {
            if (((Integer)attributes.elementAt(i)).intValue() == attr)
            {
                attributes.setElementAt(new Integer(value), i + 1);
                return;
            }
        }
        attributes.addElement(new Integer(attr));
        attributes.addElement(new Integer(value));
    }

    /** Takes the font of the parser's current text state (style bits and size). */
    public void setState(DocumentState state)
    {
        if (state == null)
        {
            return;
        }
        set(11, state.style & 7, (byte)0);
        set(12, (state.style >> 3) & 3, (byte)0);
    }

    /** The attribute pairs as an int array of id, value. */
    int[] toArray()
    {
        int[] result = new int[attributes.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer)attributes.elementAt(i)).intValue();
        }
        return result;
    }
}
