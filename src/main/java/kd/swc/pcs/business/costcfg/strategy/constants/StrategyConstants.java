/*
 * Maps each dimension value type to the strategy that builds its field, filled once in a static
 * block; a value type with no entry gets null from the map.
 */
package kd.swc.pcs.business.costcfg.strategy.constants;

import java.util.HashMap;
import java.util.Map;

import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.strategy.BaseDataFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.CreateFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.TextFieldApStrategy;

/**
 * The field strategies of the dimension dialog, by the dimension's value type.
 */
public final class StrategyConstants {

    private static final Map<String, CreateFieldApStrategy> CREATE_FIELD_AP_STRATEGIES = new HashMap<>(4);

    static {
        CREATE_FIELD_AP_STRATEGIES.put(CostCfgHelper.VALUE_TYPE_BASEDATA, new BaseDataFieldApStrategy());
        // Assistant data shares the base-data strategy, so its fields also take the "basedata"
        // prefix and a companion id property.
        CREATE_FIELD_AP_STRATEGIES.put(CostCfgHelper.VALUE_TYPE_ASSISTANT, new BaseDataFieldApStrategy());
        CREATE_FIELD_AP_STRATEGIES.put(CostCfgHelper.VALUE_TYPE_TEXT, new TextFieldApStrategy());
    }

    private StrategyConstants() {
    }

    /**
     * Returns the map itself, so every caller shares the same strategy instances.
     */
    public static Map<String, CreateFieldApStrategy> getCreateFieldApStrategyMap() {
        return CREATE_FIELD_AP_STRATEGIES;
    }
}
