// Stand-in for the host platform's IDataModel: a form's data over one DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Values set until endInit fire no property changes. */
    void beginInit();

    void endInit();

    String getChangeDesc();

    DynamicObject getEntryRowEntity(String entryKey, int row);


    kd.bos.dataentity.entity.DynamicObject loadReferenceData(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object pk);

    java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadReferenceDataBatch(
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks);
}
