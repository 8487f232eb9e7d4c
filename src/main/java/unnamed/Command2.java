/*
 * An lcdui Command that carries a numeric id. The id tells the browser's command handlers which
 * entry was chosen (600-608 URL list, 700 names, 800 phone number, 900 values); soft-key commands
 * of the tabs use -1 and are told apart by identity.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class Command2 extends Command {
	public int id;

	/**
	 * A screen command with priority 1.
	 */
	public Command2(String label, short id) {
		this(label, id, Command.SCREEN, 1);
	}

	public Command2(String label, short id, int type, int priority) {
		super(label, type, priority);
		this.id = id;
	}
}
