package unnamed;

/**
 * A WML task bound to an event of a card or an onevent element (ontimer, onenterforward,
 * onenterbackward, onpick). linkId is the page link that holds the task's target; kind 1 marks a
 * refresh task, whose setvars go to the session variables.
 */
public final class NavigationTask {
	public final String event;
	public int kind = 0;
	public int linkId = 0;

	public NavigationTask(String event) {
		this.event = event;
	}
}
