package app.client.core.model;

/**
 * An entry of the classes list that the channel screen can select. The callers only pass it
 * around by type.
 */
public class ClassItem {
}
