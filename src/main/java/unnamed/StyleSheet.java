package unnamed;

import java.util.Hashtable;

/**
 * Style rules for markup parsed on the phone. A rule is "selector, selector {property: value; ...}"
 * where a selector is a tag name or "*". Only the font properties change how text is drawn:
 * font-weight, font-style, text-decoration and font-size, folded into a font style
 * (bit 0 bold, bit 1 italic, bit 2 underline, bits 3-4 size: 0 small, 1 medium, 2 large).
 */
public final class StyleSheet {
	/**
	 * Selector to a table of property to value.
	 */
	private final Hashtable rules = new Hashtable();

	/**
	 * Selector and property ("p\nmargin") to the priority of the rule that set the value.
	 */
	private final Hashtable priorities = new Hashtable();

	/**
	 * Adds the rules of base first, when given, then those of css. A declaration replaces an
	 * earlier one for the same selector and property unless that one has a higher priority.
	 */
	public final void addRules(StyleSheet base, String css, int priority) {
		if (base != null) {
			for (java.util.Enumeration e = base.priorities.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				int split = key.indexOf('\n');
				String selector = key.substring(0, split);
				String property = key.substring(split + 1);
				put(selector, property, (String) ((Hashtable) base.rules.get(selector)).get(property), ((Integer) base.priorities.get(key)).intValue());
			}
		}
		int pos = 0;
		int open;
		while ((open = css.indexOf('{', pos)) != -1) {
			int close = css.indexOf('}', open);
			if (close == -1) {
				close = css.length();
			}
			String[] selectors = StringUtil.split(css.substring(pos, open), ",", true);
			String[] declarations = StringUtil.split(css.substring(open + 1, close), ";", true);
			for (int i = 0; i < selectors.length; i++) {
				String selector = selectors[i].trim().toLowerCase();
				if (selector.length() == 0) {
					continue;
				}
				for (int j = 0; j < declarations.length; j++) {
					int colon = declarations[j].indexOf(':');
					if (colon == -1) {
						continue;
					}
					put(selector, declarations[j].substring(0, colon).trim().toLowerCase(), declarations[j].substring(colon + 1).trim().toLowerCase(), priority);
				}
			}
			pos = close + 1;
		}
	}

	/**
	 * The font style of an element named tag inside text of font style parent: the "*" rule,
	 * then the rule of the tag.
	 */
	final int fontStyle(String tag, int parent) {
		return apply((Hashtable) this.rules.get(tag), apply((Hashtable) this.rules.get("*"), parent));
	}

	private static int apply(Hashtable rule, int style) {
		if (rule == null) {
			return style;
		}
		String value;
		if ((value = (String) rule.get("font-weight")) != null) {
			style = "bold".equals(value) || "bolder".equals(value) ? style | 1 : style & ~1;
		}
		if ((value = (String) rule.get("font-style")) != null) {
			style = "italic".equals(value) || "oblique".equals(value) ? style | 2 : style & ~2;
		}
		if ((value = (String) rule.get("text-decoration")) != null) {
			style = value.indexOf("underline") != -1 ? style | 4 : style & ~4;
		}
		if ((value = (String) rule.get("font-size")) != null) {
			int size = 1;
			if (value.endsWith("small")) {
				size = 0;
			}
			else if (value.endsWith("large")) {
				size = 2;
			}
			style = (style & ~0x18) | (size << 3);
		}
		return style;
	}

	private void put(String selector, String property, String value, int priority) {
		String key = selector + "\n" + property;
		Integer old = (Integer) this.priorities.get(key);
		if (old != null && old.intValue() > priority) {
			return;
		}
		Hashtable rule = (Hashtable) this.rules.get(selector);
		if (rule == null) {
			this.rules.put(selector, rule = new Hashtable());
		}
		rule.put(property, value);
		this.priorities.put(key, new Integer(priority));
	}
}
