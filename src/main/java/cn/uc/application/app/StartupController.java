package cn.uc.application.app;

import unnamed.LoadingScreen;

/**
 * Start-up progress: the browser screen hands its start-up steps here as actions, and each one
 * becomes the status of the start-up screen (99 ends it and shows the browser screen).
 */
public final class StartupController {
	/** -1 makes the start-up refresh the pages at once. */
	public int startIndex = 0;
	public byte panelMode = 0;
	private final WebClient client;

	StartupController(WebClient client) {
		this.client = client;
	}

	public void handleAction(int action) {
		LoadingScreen screen = client.loadingScreen;
		if (screen != null) {
			screen.setStatus(action);
		}
	}
}
