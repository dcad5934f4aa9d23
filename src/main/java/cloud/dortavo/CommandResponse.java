/*
 * Result given to error callbacks: a success flag defaulting to false, a message defaulting to
 * empty, and tagged items.
 */
package cloud.dortavo;

import java.util.ArrayList;
import java.util.List;

public class CommandResponse {
	
	public boolean 		success = false;
	public String 		message = "";
	public List<Item> 	items = new ArrayList<>();
	
	public static class Item {
	    public String tag;
	    public Object value;
	}
	
}
