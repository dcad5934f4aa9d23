/*
 * A swipe-to-refresh listener whose refresh callback does nothing when triggered.
 */
package tv.ip.my.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
{

	@Override
	public void onRefresh()
	{
	}
}
