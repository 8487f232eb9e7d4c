package unnamed;

/**
 * The browser's own profile: the address users are pointed to when they recommend the browser.
 * It is the setting "profile-home" (MIDlet property, else System property).
 */
public final class Profile {

	private static final Profile instance = new Profile();

	private final String homeUrl;

	private Profile() {
		homeUrl = NaviDataManager.setting("profile-home", "http://wap.browser.example");
	}

	public static Profile getInstance() {
		return instance;
	}

	public final String getHomeUrl() {
		return homeUrl;
	}
}
