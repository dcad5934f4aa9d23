/*
 * Declares an interface with no methods, usable only as a type tag.
 */
package app.channel.model;

public interface ChatMarker
{
}
