/*
 * Implements the PIM ContactList interface with no content: every method does nothing or returns
 * null, 0 or false, and none of them throws. Code using it sees a list with no contacts,
 * categories, fields or name, and must check for null before using any returned array, enumeration
 * or contact.
 */
package com.sylelin.dorbezo.impl;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public class ContactListImpl implements ContactList {

	@Override
	public void addCategory(String category) throws PIMException {
	}

	@Override
	public void close() throws PIMException {
	}

	/**
	 * No contact is created, so callers get null rather than an exception.
	 */
	@Override
	public Contact createContact() {
		return null;
	}

	@Override
	public void deleteCategory(String category, boolean deleteUnassignedItems)
			throws PIMException {

	}

	@Override
	public String getArrayElementLabel(int stringArrayField, int arrayElement) {

		return null;
	}

	@Override
	public String getAttributeLabel(int attribute) {

		return null;
	}

	@Override
	public String[] getCategories() throws PIMException {

		return null;
	}

	/**
	 * Returns 0 for every field, since no field is supported.
	 */
	@Override
	public int getFieldDataType(int field) {

		return 0;
	}

	@Override
	public String getFieldLabel(int field) {

		return null;
	}

	@Override
	public String getName() {

		return null;
	}

	@Override
	public int[] getSupportedArrayElements(int stringArrayField) {

		return null;
	}

	@Override
	public int[] getSupportedAttributes(int field) {

		return null;
	}

	@Override
	public int[] getSupportedFields() {

		return null;
	}

	@Override
	public Contact importContact(Contact contact) {

		return null;
	}

	@Override
	public boolean isCategory(String category) throws PIMException {

		return false;
	}

	@Override
	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {

		return false;
	}

	@Override
	public boolean isSupportedAttribute(int field, int attribute) {

		return false;
	}

	/**
	 * Returns false for any field, so a caller probing for support finds none.
	 */
	@Override
	public boolean isSupportedField(int field) {

		return false;
	}

	/**
	 * Returns null rather than an empty enumeration, as do the other items variants and
	 * itemsByCategory.
	 */
	@Override
	public Enumeration items() throws PIMException {

		return null;
	}

	@Override
	public Enumeration items(PIMItem matchingItem) throws PIMException {

		return null;
	}

	@Override
	public Enumeration items(String matchingValue) throws PIMException {

		return null;
	}

	@Override
	public Enumeration itemsByCategory(String category) throws PIMException {

		return null;
	}

	/**
	 * No categories can be kept.
	 */
	@Override
	public int maxCategories() {

		return 0;
	}

	@Override
	public int maxValues(int field) {
		return 0;
	}

	/**
	 * Removing is accepted silently, though nothing is stored.
	 */
	@Override
	public void removeContact(Contact contact) throws PIMException {
	}

	@Override
	public void renameCategory(String currentCategory, String newCategory)
			throws PIMException {

	}

	@Override
	public int stringArraySize(int stringArrayField) {

		return 0;
	}

}
