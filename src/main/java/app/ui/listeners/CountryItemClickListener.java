/*
 * Returns the tapped country to the country list activity, which finishes with that choice.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import tv.ip.my.activities.MyCountryListActivity;

public class CountryItemClickListener implements AdapterView.OnItemClickListener {
    public final MyCountryListActivity activity;

    public CountryItemClickListener(MyCountryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View convertView, int position, long id) {
        MyCountryListActivity a = this.activity;
        // The adapter row is looked up by position, so the activity's adapter must still be in the
        // same order as the list on screen.
        a.finishWithCountry(a.adapter.getItem(position));
    }
}
