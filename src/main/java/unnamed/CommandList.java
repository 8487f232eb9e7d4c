package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit List that remembers the first command added to it.
 */
public final class CommandList extends List
{
	/** The default command. */
	public Command defaultCommand = null;

	/** A numeric indicating the type of this list. */
	public int listType = 0;
		
	/**
	 * The list type is always IMPLICIT.
	 */
	public CommandList(String title)
	{
		super(title, List.IMPLICIT);
		listType = List.IMPLICIT;
	}

	public final void addCommand(Command cmd)
	{
		super.addCommand(cmd);
		// Only the first command added becomes the default. Later additions leave it unchanged.
		if (defaultCommand == null) defaultCommand = cmd;
	}	
}
