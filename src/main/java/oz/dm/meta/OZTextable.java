package oz.dm.meta;

/**
 * A component whose element text is kept (queries, scripts, actions).
 */
public interface OZTextable {

	public void addChars(char[] ch, int start, int length);

	/** Called when the element ends: the collected text is complete. */
	public void completeText();

	public String GetText();
}
