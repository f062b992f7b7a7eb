/*
 * A named PIM list. It enumerates items, optionally matched by an item, a string or a category,
 * and manages categories. It also reports which fields, attributes and array elements it supports,
 * with their labels, data types and value limits.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	/**
	 * These mode values equal PIM's READ_ONLY, WRITE_ONLY and READ_WRITE.
	 */
	int READ_ONLY = 1;
	int WRITE_ONLY = 2;
	int READ_WRITE = 3;
	/**
	 * UNCATEGORIZED is null, so passing it where a category is expected stands for items with no
	 * category.
	 */
	String UNCATEGORIZED = null;

	String getName();

	void close() throws PIMException;

	Enumeration items() throws PIMException;

	Enumeration items(PIMItem matchingItem) throws PIMException;

	Enumeration items(String matchingValue) throws PIMException;

	Enumeration itemsByCategory(String category) throws PIMException;

	String[] getCategories() throws PIMException;

	boolean isCategory(String category) throws PIMException;

	void addCategory(String category) throws PIMException;

	/**
	 * deleteUnassignedItems decides whether items left without any category are removed as well.
	 */
	void deleteCategory(String category, boolean deleteUnassignedItems) throws PIMException;

	void renameCategory(String currentCategory, String newCategory) throws PIMException;

	int maxCategories();

	boolean isSupportedField(int field);

	int[] getSupportedFields();

	boolean isSupportedAttribute(int field, int attribute);

	int[] getSupportedAttributes(int field);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int[] getSupportedArrayElements(int stringArrayField);

	int getFieldDataType(int field);

	String getFieldLabel(int field);

	String getAttributeLabel(int attribute);

	String getArrayElementLabel(int stringArrayField, int arrayElement);

	int maxValues(int field);

	int stringArraySize(int stringArrayField);
}
