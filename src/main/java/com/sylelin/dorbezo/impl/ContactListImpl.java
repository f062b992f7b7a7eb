package com.sylelin.dorbezo.impl;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * ContactList with no backing data: every method does nothing and returns null, false or 0.
 */
public class ContactListImpl implements ContactList {

	@Override
	public void addCategory(String paramString) throws PIMException {
	}

	@Override
	public void close() throws PIMException {
	}

	@Override
	public Contact createContact() {
		// Callers must handle null; no contact is ever created.
		return null;
	}

	@Override
	public void deleteCategory(String paramString, boolean paramBoolean)
			throws PIMException {

	}

	@Override
	public String getArrayElementLabel(int paramInt1, int paramInt2) {

		return null;
	}

	@Override
	public String getAttributeLabel(int paramInt) {

		return null;
	}

	@Override
	public String[] getCategories() throws PIMException {

		// Null rather than an empty array, so callers that loop over the result must check it
		// first.
		return null;
	}

	@Override
	public int getFieldDataType(int paramInt) {

		return 0;
	}

	@Override
	public String getFieldLabel(int paramInt) {

		return null;
	}

	@Override
	public String getName() {

		return null;
	}

	@Override
	public int[] getSupportedArrayElements(int paramInt) {

		return null;
	}

	@Override
	public int[] getSupportedAttributes(int paramInt) {

		return null;
	}

	@Override
	public int[] getSupportedFields() {

		return null;
	}

	@Override
	public Contact importContact(Contact paramContact) {

		return null;
	}

	@Override
	public boolean isCategory(String paramString) throws PIMException {

		return false;
	}

	@Override
	public boolean isSupportedArrayElement(int paramInt1, int paramInt2) {

		return false;
	}

	@Override
	public boolean isSupportedAttribute(int paramInt1, int paramInt2) {

		return false;
	}

	@Override
	public boolean isSupportedField(int paramInt) {

		return false;
	}

	@Override
	public Enumeration items() throws PIMException {

		// All item lookups return null, not an empty enumeration.
		return null;
	}

	@Override
	public Enumeration items(PIMItem paramPIMItem) throws PIMException {

		return null;
	}

	@Override
	public Enumeration items(String paramString) throws PIMException {

		return null;
	}

	@Override
	public Enumeration itemsByCategory(String paramString) throws PIMException {

		return null;
	}

	@Override
	public int maxCategories() {

		// Zero means no categories are supported.
		return 0;
	}

	@Override
	public int maxValues(int paramInt) {
		return 0;
	}

	@Override
	public void removeContact(Contact paramContact) throws PIMException {
	}

	@Override
	public void renameCategory(String paramString1, String paramString2)
			throws PIMException {

	}

	@Override
	public int stringArraySize(int paramInt) {

		return 0;
	}

}
