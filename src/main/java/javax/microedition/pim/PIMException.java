/*
 * Checked failure of PIM list operations; it carries no message.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
}
