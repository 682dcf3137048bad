/*
 * Exercises the detail list opened from a generated allotment task: its edit lock, its generation
 * strategies, its amount precision, its filter lookups and its links to dimension values and
 * bills. setUp generates details for task 7001, closes the progress view, waits for the run and
 * keeps the resulting allotment task id. openDetails uses that id to open the list through the
 * task list's name link.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAllotDetailListTest extends AllotTestSupport {

    /**
     * Id of the allotment task that setUp creates for calculation task 7001.
     */
    private long allotTask;

    @Before
    public void setUp() {
        // The progress view is closed at once; awaitIdle then waits for the generation to finish
        // before the task id is read.
        Host.step(AllotTestSupport.generateFromTaskList(taskList, 7001L)::close);
        Background.awaitIdle();
        allotTask = AllotTestSupport.allotTaskOf(7001L);
    }

    private ListView openDetails() {
        Host.hyperlink(taskList, "caltask_name", allotTask, null);
        return (ListView) Host.current();
    }

    /**
     * True while the data mutex holds a lock on the allotment task under the donothing group of
     * pcs_allottask.
     */
    private static boolean locked(long allotTask) {
        return !DataMutex.create().getLockInfo(String.valueOf(allotTask), kd.bos.form.operate.MutexHelper.getMutexGroupId("pcs_allottask", "donothing"), "pcs_allottask").isEmpty();
    }

    /**
     * User 1 opens the list and holds the lock; the caption is the task name cut short with an
     * ellipsis. User 2 then gets an error naming the holder and a list with generation disabled.
     * Closing user 2's list keeps the lock; closing user 1's list releases it.
     */
    @Test
    public void taskListOpensTheTaskDetailsUnderItsLock() {
        ListView details = openDetails();
        assertEquals("成本分摊明细 - 2026-11 South p...", details.getFormShowParameter().getCaption());
        assertEquals(4, Host.grid(details).size());
        assertTrue(details.visible.get("tblgeneratecostdetail"));
        assertFalse(Host.grid(details).get(0).containsKey("caltask.name"));
        assertFalse(Host.grid(details).get(0).containsKey("caltask.name"));

        RequestContext.get().setCurrUserId(2L);
        ListView second = openDetails();
        assertEquals("error: Alice正在编辑此成本分摊明细，仅允许查看，不允许修改。", AllotTestSupport.last(second));
        assertFalse(second.enabled.get("tblgeneratecostdetail"));
        Host.step(second::close);
        assertTrue(locked(allotTask));
        RequestContext.get().setCurrUserId(1L);
        Host.step(details::close);
        assertFalse(locked(allotTask));
    }

    /**
     * Strategy 2 offers files 51 and 52 and generates for file 52 alone, one record. After the
     * third detail is deleted, strategy 3 confirms one record, and the four lines read as they did
     * after setUp.
     */
    @Test
    public void generatesForChosenFilesOrFilesWithoutDetails() {
        ListView details = openDetails();
        Host.invoke(details, "generatecostdetail");
        FormView scheme = Host.current();
        Host.setValue(scheme, "generatestrategy", "2");
        assertEquals(Arrays.asList(51L, 52L), ids(Host.f7(scheme, "salaryfile")));
        Host.setValue(scheme, "salaryfile", Collections.singletonList(52L));
        Host.click(scheme, "btnok");
        assertEquals("confirm: 当前操作将处理1条数据，是否确认？", AllotTestSupport.last(scheme));
        Host.answer(scheme, MessageBoxResult.Yes);
        Host.tick(Host.current(), "costallocationprogress");
        assertEquals("100%: 生成成本分摊明细：1/1，100%", AllotTestSupport.progress(Host.current()));
        Host.step(Host.current()::close);

        // selectedIds takes primary key values; here the third detail of task 7001 is marked for
        // deletion.
        details.selectedIds.addAll(Arrays.asList(AllotTestSupport.details(7001L).get(2).getPkValue()));
        Host.invoke(details, "delete");
        Host.invoke(details, "generatecostdetail");
        scheme = Host.current();
        Host.setValue(scheme, "generatestrategy", "3");
        Host.click(scheme, "btnok");
        assertEquals("confirm: 当前操作将处理1条数据，是否确认？", AllotTestSupport.last(scheme));
        Host.answer(scheme, MessageBoxResult.Yes);
        Background.awaitIdle();
        assertEquals(Arrays.asList("SF001|Sales.Project A|Salary cost=6000.00/6000.00", "SF001|Sales.Project A|Bonus cost=2000.00/2000.00",
            "SF001|Research.Project B|Salary cost=4000.00/4000.00", "SF002|Research.Project B|Salary cost=8000.00/8000.00"),
            AllotTestSupport.lines(7001L));
    }

    /**
     * Currency 1 is reloaded with precision 0, so both amounts come back as 6000. BigDecimal
     * equals also compares scale, so 6000.00 would fail these checks.
     */
    @Test
    public void amountsShowAtTheirCurrenciesPrecision() {
        Store.load(JSON.parseObject("{\"bd_currency\": [{\"id\": 1, \"number\": \"JPY\", \"name\": \"Yen\", \"amtprecision\": 0}]}"));
        java.util.Map<String, Object> row = Host.grid(openDetails()).get(0);
        assertEquals(new BigDecimal("6000"), row.get("pcs_allotdetailentry.calamount"));
        assertEquals(new BigDecimal("6000"), row.get("pcs_allotdetailentry.assuamount"));
    }

    /**
     * User 1's permitted orgs and companies leave one scene, 7601, and one company, 20, in the
     * filter lookups.
     */
    @Test
    public void filterPanelOffersScenesOfPermittedOrgsAndCompaniesOnly() {
        ListView details = openDetails();
        assertEquals(Collections.singletonList(7601L), ids(Host.filterF7(details, "caltask.payrollscene.id")));
        assertEquals(Collections.singletonList(20L), ids(Host.filterF7(details, "company.name")));
    }

    /**
     * The dimension link of the first detail opens its values in show mode, 601 to 11 and 602 to
     * 701. A TreeMap sorts the keys so the JSON text compares in a fixed order.
     */
    @Test
    public void rowsOpenTheirDimensionValuesAndBills() {
        ListView details = openDetails();
        kd.bos.dataentity.entity.DynamicObject billed = AllotTestSupport.details(7001L).get(0);
        Host.hyperlink(details, "costsetupconstval", billed.getLong("id"), null);
        com.alibaba.fastjson.JSONObject param = Host.current().getFormShowParameter().getCustomParam("paramData");
        assertEquals("{\"601\":\"11\",\"602\":\"701\"}", com.alibaba.fastjson.JSON.toJSONString(new java.util.TreeMap<>(param.getJSONObject("returnData"))));
        assertEquals(Boolean.TRUE, param.get("isShow"));
        Host.step(Host.current()::close);

        // With no bill linked, both the view-bill action and the bill-number link end in errors.
        details.selectedIds.add(billed.getLong("id"));
        Host.invoke(details, "donothing_viewallotbill");
        assertEquals("error: 没有记录生成分配单，无法查看。", AllotTestSupport.last(details));
        Host.hyperlink(details, "allotbillno", billed.getLong("id"), null);
        assertEquals("error: 数据已不存在。", AllotTestSupport.last(details));

        // Bill AB001 is saved and linked to the detail by both id and number. The link then opens
        // that bill, and the view action lists only that bill.
        kd.bos.dataentity.entity.DynamicObject bill = new kd.bos.dataentity.entity.DynamicObject(standin.Meta.type("pcs_allotbill"));
        bill.set("billno", "AB001");
        bill.set("org", 100L);
        long billId = standin.Store.save(bill);
        billed.set("allotbill", billId);
        billed.set("allotbillno", "AB001");
        standin.Store.save(billed);
        Host.hyperlink(details, "allotbillno", billed.getLong("id"), null);
        assertEquals(billId, Host.current().getFormShowParameter().getPkId());
        assertEquals("AB001", Host.current().getModel().getDataEntity().getString("billno"));
        Host.step(Host.current()::close);
        Host.invoke(details, "donothing_viewallotbill");
        ListView bills = (ListView) Host.current();
        assertEquals("pcs_allotbill", bills.getBillFormId());
        assertEquals(Collections.singletonList(billId), ids(Host.rows(bills)));
    }
}
