package app.ui.listeners;

/**
 * A page that plays web content (the YouTube player, the web tab): the screen's page reload listener
 * (BaseActivity.pageReloadListener), told to load its content again (reloadPage).
 */
public interface PlaybackCallbacks extends BaseActivity.PageReloadListener {
}
