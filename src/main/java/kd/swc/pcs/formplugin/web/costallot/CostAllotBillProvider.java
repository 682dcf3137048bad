/*
 * Fills the list's finaccountstatus column from voucher status. The base provider loads a page of
 * rows and their ids are collected; when the finance switch is on, each row's status is then set
 * from CostAllotBillHelper's voucher status lookup.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostAllotBillProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // 表格实体行可能为空
        List<Long> idList = new ArrayList<>(rows.size());
        Iterator<DynamicObject> rowsIterator = rows.iterator();
        while (rowsIterator.hasNext()) {
            DynamicObject row = rowsIterator.next();
            // 引入其他包里的实体前，先判一下有没有该字段
            DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
            // The loop stops at the first row whose entity has no finaccountstatus property,
            // keeping only the ids collected before it; if the first row lacks the property, the
            // page is returned untouched.
            if (!properties.containsKey("finaccountstatus")) {
                break;
            }
            idList.add(Long.valueOf(row.getPkValue().toString()));
        }
        if(idList.isEmpty() ) {
            return rows;
        }
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        if(financeFlag){
            showFinaccountstatus(idList, rows);
        }
        return rows;
    }

    private void showFinaccountstatus(List<Long> idList, DynamicObjectCollection rows) {
        Map<String, String> voucherStatusMap = CostAllotBillHelper.getVoucherStatus(idList);
        // A null or empty status map leaves the rows as loaded. Otherwise every row on the page is
        // set, and a row whose id is missing from the map passes null to getStatusVal.
        if(voucherStatusMap!=null&&voucherStatusMap.size()>0) {
            Iterator<DynamicObject> iterator = rows.iterator();
            while (iterator.hasNext()) {
                DynamicObject obj = iterator.next();
                obj.set("finaccountstatus",
                    CostAllotBillHelper.getStatusVal(voucherStatusMap.get(obj.getPkValue().toString())));
            }
        }

    }

}
