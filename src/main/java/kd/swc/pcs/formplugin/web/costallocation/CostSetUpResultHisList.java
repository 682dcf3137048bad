/*
 * Lists the cost allocation structure history newest first, through a custom data provider that
 * fills the costsetupafter column. Of all records in the list, the earliest-created one is
 * labelled as the generated structure, and every other row is labelled as custom.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CostSetUpResultHisList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest first, so the last row of the list is the earliest record.
        e.setOrderBy("createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new CostSetUpResultHisListDataProvider());
    }

    static class CostSetUpResultHisListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The label is decided over the whole list: its last row is the earliest.
            DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page is returned at once, which avoids loading the full list.
            if(rows.isEmpty()){
                return rows;
            }

            // 最早创建的数据id
            DynamicObjectCollection allRows = super.getData(0, Integer.MAX_VALUE);
            DynamicObject dynamicObject = allRows.get(allRows.size()-1);
            long sysId = dynamicObject.getLong("id");

            // Example: records 7, 8 and 9 created in that order show as 9, 8, 7; only 7 gets the
            // generated label, on whichever page it falls.
            for(int i = 0 ;i<rows.size();i++){
                long id = rows.get(i).getLong("id");
                if(sysId == id){
                    // 生成成本分摊结构
                    rows.get(i).set("costsetupafter", ResManager.loadKDString("生成成本分摊结构", "CostSetUpResultHisList_0", "swc-pcs-formplugin",new Object[0]));

                }else{
                    // 自定义
                    rows.get(i).set("costsetupafter", ResManager.loadKDString("自定义", "CostSetUpResultHisList_1", "swc-pcs-formplugin",new Object[0]));
                }
            }

            return rows;
        }
    }
}
