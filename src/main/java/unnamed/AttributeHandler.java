package unnamed;

public final class AttributeHandler extends TagHandler {
	public SaveInfo options = null;

	private String value = null;

	public AttributeHandler(WebPage page, CacheRequest request) {
		super(page, request, null, (byte[]) null);
	}

	public final void onStartTag(String name, int hash) {
		
	}
	
	/**
	 * Does nothing while value is null or empty. hash picks the options field, several codes store
	 * nothing, and options must be set before this runs.
	 */
	public final void onEndTag(String name, int hash) {
		if(StringUtil.isEmpty(this.value)) {
			return;
		}
		
		switch(hash) {
		case 3575610:
			options.version = value;
			break;
		case 3530753:
			options.size = StringUtil.parseIntOr(value, 0);
			break;
		case 3373707:
			options.title = value;
			break;
		case -1489574451:
			options.url = value;
			break;
		case -1817837480:
			break;
		case 103772132:
			break;
		case -820075192:
			options.vendor = value;
			break;
		case -431819192:
			options.host = value;
			break;
		case -1724546052:
			break;
		case 1945434625:
		}
	}

	public final void onText(String value) {
		this.value = value;
	}

	/**
	 * Clears value so a stale one is not applied after reuse.
	 */
	public final void reset() {
		super.reset();
		this.value = null;
	}
}
