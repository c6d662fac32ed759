package javax.microedition.media;

/**
 * A control over some part of a Player's processing, found with {@link Player#getControl(String)}.
 */
public interface Control {
}
