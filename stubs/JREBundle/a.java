package JREBundle;

/**
 * Stand-in for the class of the player's bundled runtime that DatabaseAdapter loads by the name
 * "JREBundle.a". Nothing calls it: its package, JREBundle, only names the Java Preferences node
 * that holds the MIDlets' record stores and the player's preferences.
 */
public class a {
}
