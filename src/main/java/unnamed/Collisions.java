/*
 * Integer hit-testing helpers: a letter-or-digit check and an axis-aligned rectangle overlap test,
 * with the point test reduced to a 1×1 rectangle.
 */
package unnamed;

/**
 * 简洁碰撞检测正交类
 */
public final class Collisions
{
	// 判断c是否为字母或数字
	public static boolean isAlphanumeric(char ch)
	{
		return (((ch >= 'A') && (ch <= 'Z'))
				|| ((ch >= 'a') && (ch <= 'z')) || ((ch >= '0') && (ch <= '9')));
	}

	// 点(x1,y1)是否落在矩形内
	public static boolean overlaps(int x1, int y1, int x2, int y2, int x3,
            int y3)
    {
        // x3 and y3 are the rectangle's width and height. Point (5,5) lies in (0,0,10,10); point
        // (10,5) does not.
        return rectOverlaps(x1, y1, 1, 1, x2, y2, x3, y3);
    }

	// 判断两个矩形是否重叠
	public static boolean rectOverlaps(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2)
    {
        // Strict comparisons mean rectangles that only share an edge don't overlap: (0,0,10,10)
        // and (10,0,5,5) fail on 10 < 10.
        if (x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2)
        {
            return true;
        }

        return false;
    }
}
