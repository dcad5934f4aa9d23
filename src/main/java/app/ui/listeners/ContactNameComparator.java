/*
 * Orders channel items with visible ones first, then starred before unstarred, then by lower-cased
 * channel key.
 */
package app.ui.listeners;

import java.util.Comparator;

import app.channel.model.ChannelItem;

public class ContactNameComparator implements Comparator<Object> {

	public ContactNameComparator(BaseActivity baseActivity) {
		// dummy constructor
	}

	public int compare(Object arg0, Object arg1)  {
        ChannelItem item1 = (ChannelItem)arg0;
        ChannelItem item2 = (ChannelItem)arg1;
        
    	if (item1.visible && !item2.visible) {
    		return -1;
    	} else if (!item1.visible && item2.visible) {
    		return 1;
    	} else if (item1.visible && item2.visible) {
    		if (item1.starred && !item2.starred) {
    			return -1;
    		} else if (!item1.starred && item2.starred) {
    			return 1;
    		}
    	} else {
	  		if (item1.starred && !item2.starred) {
	 			return -1;
			} else if (!item1.starred && item2.starred) {
				return 1;
			}
    	}
        
        // Example: two unstarred visible items "Zed" and "amy" compare "zed" with "amy", so "amy"
        // sorts first.
        return item1.channelKey.toLowerCase().compareTo(item2.channelKey.toLowerCase());
	}
}
