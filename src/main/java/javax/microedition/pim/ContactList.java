/*
 * A contact list that creates, imports and removes contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

	Contact createContact();

	Contact importContact(Contact contact);

	void removeContact(Contact contact) throws PIMException;
}
