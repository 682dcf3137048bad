// Stand-in for the host platform's form data model: holds the form's DynamicObject, converts ids
// set on base-data fields into their objects, and tells the listeners of each change.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import standin.Meta;
import standin.Store;

public class AbstractFormDataModel implements IDataModel {

    private final String entity;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initDepth;
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    public AbstractFormDataModel(String entity) {
        this.entity = entity;
    }

    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(getDataEntityType()));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType != null) {
            return entityType;
        }
        return new MainEntityType(entity, Meta.entity(entity));
    }

    /** A header field's value, or an entry field's on the focused row (where setValue writes it). */
    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key);
        return entryKey == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    public Object getValue(String key, int row) {
        DynamicObject target = entryRow(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryOf(key);
        setValue(key, value, entryKey == null ? -1 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row < 0 ? dataEntity : entryRow(key, row);
        value = toMulti(target, key, value);
        String ref = target.getDataEntityType().refEntity(key);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            value = Store.toLong(value) == 0L ? null : Store.reference(ref, value);
        }
        // a text field keeps its value as text
        if (value != null && target.getDataEntityType().isText(key)) {
            value = value.toString();
        }
        Object old = target.get(key);
        target.set(key, value);
        if (!Objects.equals(id(old), id(value))) {
            dataChanged = true;
            if (initDepth == 0) {
                PropertyChangedArgs args = new PropertyChangedArgs(ref == null ? new FieldProp(key) : new BasedataProp(key, ref),
                    new ChangeData[] {new ChangeData(Math.max(row, 0), target, old, value)});
                for (Consumer<PropertyChangedArgs> listener : new ArrayList<>(listeners)) {
                    listener.accept(args);
                }
            }
        }
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The entry a field belongs to, from the metadata, or null for a header field. */
    private String entryOf(String key) {
        com.alibaba.fastjson.JSONObject entries = Meta.entity(entity).getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                if (getDataEntityType().collectionType(entryKey).getProperties().containsKey(key)) {
                    return entryKey;
                }
            }
        }
        return null;
    }

    private DynamicObject entryRow(String key, int row) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /**
     * No added-row event reaches any listener here. The platform's model raises before-add-row and
     * after-add-row events to its change listeners.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    /** The entity type a plug-in gave in getEntityType (with fields built at run time). */
    public void setDataEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** Creates one entry row per row of the setter, with its values, and makes the last current. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = getEntryEntity(entryKey).addNew();
            for (int f = 0; f < setter.getFields().size() && f < setter.getRows().get(i).length; f++) {
                row.set(setter.getFields().get(f), setter.getRows().get(i)[f]);
            }
            created[i] = getEntryRowCount(entryKey) - 1;
            currentRows.put(entryKey, created[i]);
        }
        dataChanged = true;
        return created;
    }

    /** What has changed, for a confirmation's detail; empty when nothing has. */
    @Override
    public String getChangeDesc() {
        return dataChanged ? "The data has been changed." : "";
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Ids (an array or a collection) set on a multi-base-data field become its rows. */
    private static Object toMulti(DynamicObject target, String key, Object value) {
        if (!target.getDataEntityType().isMultiBasedata(key) || value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = target.getDataEntityType().newCollection(key, target);
        Iterable<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
            : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.emptyList();
        String ref = rows.getDynamicObjectType().refEntity("fbasedataid");
        for (Object id : ids) {
            Object pk = id instanceof DynamicObject ? ((DynamicObject) id).get("fbasedataid_id") : id;
            if (pk == null && id instanceof DynamicObject && ((DynamicObject) id).get("fbasedataid") instanceof DynamicObject) {
                pk = ((DynamicObject) ((DynamicObject) id).get("fbasedataid")).getPkValue();
            }
            if (pk != null && Store.toLong(pk) != 0L) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", Store.reference(ref, pk));
                row.set("fbasedataid_id", Store.toLong(pk));
            }
        }
        return rows;
    }

    @Override
    public DynamicObject loadReferenceData(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object pk) {
        return Store.load(type.getName(), pk);
    }

    @Override
    public java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            Object[] pks) {
        java.util.Map<Object, DynamicObject> found = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                found.put(pk, obj);
            }
        }
        return found;
    }

    /** Removes all rows of the entry. */
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }
}
