/*
 * Lists the commands a service accepts. Each label equals the constant's name and toString returns
 * it, so Command.describe prints e.g. ADDFILES.
 */
package cloud.dortavo;

public enum CommandType {
	COUNT			("COUNT"),
	COUNTFILES		("COUNTFILES"),
	CREATE			("CREATE"),
	ADDFILE			("ADDFILE"),
	ADDFILES		("ADDFILES"),
	DELETE			("DELETE"),
	GET				("GET"),
	LIST			("LIST"),
	LISTFILES		("LISTFILES"),
	NEXT			("NEXT"),
	PAUSE			("PAUSE"),
	PLAY			("PLAY"),
	PREV			("PREV"),
	RESUME			("RESUME"),
	RMFILE			("RMFILE"),
	RMFILES			("RMFILES"),
	SET				("SET"),
	SETFILE			("SETFILE"),
	START			("START"),
	STOP			("STOP");

	public final String label;

	CommandType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
