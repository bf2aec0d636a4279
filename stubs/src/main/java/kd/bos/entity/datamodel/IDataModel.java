// Stand-in for the platform's form data model: one data entity with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	Object getValue(String key, int rowIndex, int parentRowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	void setValue(String key, Object value, int rowIndex, int parentRowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	int createNewEntryRow(String entryKey);

	/** The field's definition, or null where the form has no such field. */
	Object getProperty(String key);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);
}
