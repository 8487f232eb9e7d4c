package unnamed;

/**
 * Measures of a laid-out page tree.
 */
public final class LayoutUtil
{
    private LayoutUtil()
    {
    }

    /** The right edge of the widest element of a laid-out node and its children. */
    public static int measure(PageNode node, WebPage page)
    {
        int right = 0;
        for (int i = 0; i < node.count; i++)
        {
            right = Math.max(right, node.xPositions[i] + node.widths[i]);
            if (node.elements[i] instanceof PageNode)
            {
                right = Math.max(right, measure((PageNode)node.elements[i], page));
            }
        }
        return right;
    }
}
