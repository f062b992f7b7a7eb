/*
 * A PIM item held in a contact list; it adds nothing to PIMItem.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
