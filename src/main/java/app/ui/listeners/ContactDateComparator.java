/*
 * Orders channel items newest first by timestamp. Ties are broken by channel key, compared after
 * lower-casing both keys.
 */
package app.ui.listeners;

import java.util.Comparator;

import app.channel.model.ChannelItem;

public class ContactDateComparator implements Comparator<Object> {
		
	public ContactDateComparator(BaseActivity baseActivity) {
		// dummy constructor
	}

	public int compare(Object arg0, Object arg1) {
        ChannelItem item1 = (ChannelItem)arg0;
        ChannelItem item2 = (ChannelItem)arg1;
    	
    	if (item1.timestamp < item2.timestamp) {
    		return 1;
    	} else if (item1.timestamp > item2.timestamp) {
    		return -1;
    	} else {
            // Example: equal timestamps with keys "Bob" and "alice" compare "bob" with "alice", so
            // "alice" sorts first.
            return item1.channelKey.toLowerCase().compareTo(item2.channelKey.toLowerCase());
    	}		
	}
	
}
