package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * Builds the entry of the customisation dialog (pcs_costcustomizescheme) at run time: one column
 * per dimension of the cost structure (key = field kind + dimension id, e.g. "basedata601",
 * "text603") and the fixed columns of a set-up row (salary item, percentage, show detail,
 * headcount, currency).
 */
public final class CostCustomCreateEntryHelper {

    /** The entry of the dimension columns. */
    public static final String ENTRY = "entryentity";
    /** The entry of the calculation result (calculation chain). */
    public static final String CAL_RESULT_ENTRY = "calresultentity";

    /**
     * These keys are what getFieldKey gives for the fixed columns of addNewFixColumn: the field
     * kind plus the id, e.g. "basedata" + 10001.
     */
    public static final String SALARY_ITEM_FIELD = "basedata10001";
    public static final String PERCENTAGE_FIELD = "decimal10002";
    public static final String REVEAL_DETAIL_FIELD = "checkbox10006";
    public static final String HEADCOUNT_FIELD = "decimal10007";
    public static final String CURRENCY_FIELD = "basedata10008";

    private static final String PROJECT = "swc-pcs-business";

    private CostCustomCreateEntryHelper() {
    }

    public static EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY);
        return entryAp;
    }

    public static EntryAp createCalDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(CAL_RESULT_ENTRY);
        return entryAp;
    }

    /** The columns: the salary item first, then the dimensions, then the other fixed columns. */
    public static List<DynamicObject> addNewFixColumn(List<DynamicObject> dimensions) {
        // Room for the dimensions plus the five fixed columns.
        List<DynamicObject> columns = new ArrayList<>(dimensions.size() + 5);
        columns.add(fixColumn(10001L, "basedata", "hsbs_salaryitem",
            ResManager.loadKDString("薪酬项目", "CostCustomCreateEntryHelper_0", PROJECT)));
        // The dimensions sit right after the salary item and keep the order they are given in.
        columns.addAll(dimensions);
        columns.add(fixColumn(10002L, "decimal", null,
            ResManager.loadKDString("分摊比例(%)", "CostCustomCreateEntryHelper_1", PROJECT)));
        columns.add(fixColumn(10006L, "checkbox", null,
            ResManager.loadKDString("页面显示中展示明细", "CostCustomCreateEntryHelper_2", PROJECT)));
        columns.add(fixColumn(10007L, "decimal", null,
            ResManager.loadKDString("人数", "CostCustomCreateEntryHelper_3", PROJECT)));
        columns.add(fixColumn(10008L, "basedata", "bd_currency",
            ResManager.loadKDString("币种", "CostCustomCreateEntryHelper_4", PROJECT)));
        return columns;
    }

    /** A fixed column, described as a dimension that names its field kind and entity. */
    private static DynamicObject fixColumn(long id, String fieldType, String entity, String name) {
        // A fixed column is built as a dimension so that getFieldKey, getFieldType and getEntity
        // can treat it like any other column.
        DynamicObject column = new DynamicObject(EntityMetadataCache.getDataEntityType("lcs_costdimension"));
        column.set("id", id);
        column.set("name", name);
        column.set("fieldtype", fieldType);
        column.set("entity", entity);
        return column;
    }

    /** The field key of a column: its field kind and id, e.g. "basedata601". */
    public static String getFieldKey(DynamicObject column) {
        return getFieldType(column) + column.getPkValue();
    }

    /** basedata (base or assistant data), text, or a fixed column's own kind. */
    private static String getFieldType(DynamicObject column) {
        // A fieldtype set on the column, as fixColumn sets it, wins over the base-data check.
        if (column.getString("fieldtype") != null) {
            return column.getString("fieldtype");
        }
        return CostCfgHelper.isBaseDataDimension(column) ? "basedata" : "text";
    }

    private static String getEntity(DynamicObject column) {
        // A fixed column names its own entity; a dimension's entity comes from its form number.
        return column.getString("entity") != null ? column.getString("entity") : CostCfgHelper.getFormNumber(column);
    }

    /** Adds the column's property to the entry of the (cloned) entity type. */
    public static void createPropByType(MainEntityType mainType, DynamicObject column) {
        DynamicObjectType entryType = mainType.collectionType(ENTRY);
        String key = getFieldKey(column);
        // A key the entry already has is left as it is, so the call may repeat for the same column
        // without registering it twice.
        if (entryType.getProperties().containsKey(key)) {
            return;
        }
        if ("basedata".equals(getFieldType(column))) {
            BasedataProp prop = new BasedataProp(key, getEntity(column));
            // A display property of "1" shows the base data by its number.
            if ("1".equals(column.getString("displayproperty"))) {
                prop.setDisplayProp("number");
            }
            entryType.registerComplexProperty(prop);
        } else {
            entryType.registerSimpleProperty(new FieldProp(key));
        }
    }

    /** The column layouts of the structure's entry, as loadCustomControlMetas builds them. */
    public static void dynamicCreateEntryApItem(EntryAp entryAp, EntityMetadata entityMetadata, Long costStruId) {
        // The columns come in the order addNewFixColumn gives: the salary item, then the sorted
        // dimensions, then the other fixed columns.
        List<DynamicObject> columns = addNewFixColumn(CostCfgHelper.getSortedDimensionList(costStruId, null, ""));
        Map<String, String> mustInput = CostAllocationHelper.queryCostStruMustInputField(costStruId);
        for (DynamicObject column : columns) {
            EntryFieldAp fieldAp = createEntryFieldByType(entityMetadata, column, mustInput);
            if (fieldAp != null) {
                entryAp.getItems().add(fieldAp);
            }
        }
    }

    /** The layout of a column: locked salary item, hidden currency, required dimensions. */
    public static EntryFieldAp createEntryFieldByType(EntityMetadata entityMetadata, DynamicObject column,
            Map<String, String> mustInputFieldMap) {
        String fieldType = getFieldType(column);
        EntryFieldAp fieldAp = new EntryFieldAp();
        String key = getFieldKey(column);
        fieldAp.setKey(key);
        fieldAp.setName(column.getString("name"));
        fieldAp.setType(editType(fieldType));
        // Required only when the structure's map marks the key "1"; with a null map nothing is
        // required.
        fieldAp.setMustInput(mustInputFieldMap != null && "1".equals(mustInputFieldMap.get(key)));
        // The salary item and the currency cannot be edited, and the currency is hidden as well.
        fieldAp.setLock(SALARY_ITEM_FIELD.equals(key) || CURRENCY_FIELD.equals(key));
        fieldAp.setHidden(CURRENCY_FIELD.equals(key));
        return fieldAp;
    }

    private static String editType(String fieldType) {
        // Any other kind, text included, falls back to a text edit.
        switch (fieldType) {
            case "basedata":
                return "BasedataEdit";
            case "checkbox":
                return "CheckBoxEdit";
            case "decimal":
                return "DecimalEdit";
            case "amount":
                return "AmountEdit";
            case "integer":
                return "IntegerEdit";
            default:
                return "TextEdit";
        }
    }

    public static void setBaseDataControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new BasedataEdit(), key, view);
    }

    public static void setTextControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new FieldEdit(), key, view);
    }

    public static void setCheckBoxControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new FieldEdit(), key, view);
    }

    public static void setAmountControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new FieldEdit(), key, view);
    }

    public static void setIntegerControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new FieldEdit(), key, view);
    }

    public static void setDecimalControl(OnGetControlArgs e, String key, IFormView view) {
        setControl(e, new FieldEdit(), key, view);
    }

    /** Gives the control of a dynamic field, when the field is one of the entry's. */
    private static void setControl(OnGetControlArgs e, FieldEdit edit, String key, IFormView view) {
        // A key the entry does not have gets no control, and the event is left as it was.
        if (!view.getModel().getDataEntityType().collectionType(ENTRY).getProperties().containsKey(key)) {
            return;
        }
        edit.setKey(key);
        edit.setView(view);
        e.setControl((Control) edit);
    }

    /** The values of a new row as the grid shows them, in the order of the entry's fields. */
    public static List<Object> getRowBindValue(BindingContext bindingContext, IFormView view) {
        List<Object> values = new ArrayList<>(16);
        DynamicObject row = bindingContext.getDataEntity();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            // Base-data values go to the grid as their primary keys; other values go as they are.
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }
}
