/*
 * Marker type for entries in a PIM list; it declares no methods.
 */
package javax.microedition.pim;

public interface PIMItem {
}
