package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostSetUpListTest {

    private static final long SHENZHEN = 2000000000001L;

    private ListView allocations;
    private ListView setUp;

    @Before
    public void generateAndOpen() throws Exception {
        Host.reset();
        for (String file : new String[] {"cost-data.json", "costallocation-data.json"}) {
            Store.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", file)), StandardCharsets.UTF_8)));
        }
        RequestContext.get().setCurrUserId(1L);
        allocations = Host.openList("pcs_costallocation");
        Host.invoke(allocations, "generatecostallocation");
        FormView scheme = Host.current();
        Host.setValue(scheme, "caltask", new Long[] {SHENZHEN});
        Host.setValue(scheme, "generatestrategy", "1");
        Host.click(scheme, "btnok");
        Host.answer(scheme, MessageBoxResult.Yes);
        Background.awaitIdle();
        Host.step(Host.current()::close);
        setUp = openSetUp();
    }

    private ListView openSetUp() {
        Host.hyperlink(allocations, "caltask_name", Host.rows(allocations).get(0).getPkValue());
        return (ListView) Host.current();
    }

    private static String last(FormView view) {
        return view.shown.get(view.shown.size() - 1);
    }

    private DynamicObject result(String file, String item) {
        for (DynamicObject row : Host.rows(setUp)) {
            if (file.equals(row.getString("salaryfile.name")) && item.equals(row.getString("salaryitem.name"))) {
                return row;
            }
        }
        throw new AssertionError(file + " " + item);
    }

    private static List<String> split(DynamicObject result) {
        List<String> parts = new ArrayList<>();
        result.getDynamicObjectCollection("entryentity")
            .forEach(e -> parts.add(e.getString("aotucostsetupconstval") + " " + e.getBigDecimal("percentage").toPlainString()));
        return parts;
    }

    private boolean locked(ListView list, String operationKey) {
        for (OperationColItem item : Host.operationItems(list, Host.rows(list).get(0))) {
            if (operationKey.equals(item.getOperationKey())) {
                return item.isLocked() || !item.isVisible();
            }
        }
        throw new AssertionError(operationKey);
    }

    @Test
    public void onlyTheFirstUserEditsAndOnlyTheHolderReleases() {
        assertFalse(locked(setUp, "costsetupcustomize"));
        RequestContext.get().setCurrUserId(2L);
        ListView second = openSetUp();
        assertEquals("error: Lin Wei正在编辑此成本分摊结构，仅允许查看，不允许修改。", last(second));
        assertFalse(second.enabled.get("generatecostsetup"));
        assertTrue(locked(second, "costsetupcustomize"));
        Host.step(second::close);
        assertTrue(openSetUp().shown.contains("error: Lin Wei正在编辑此成本分摊结构，仅允许查看，不允许修改。"));

        RequestContext.get().setCurrUserId(1L);
        Host.step(setUp::close);
        RequestContext.get().setCurrUserId(2L);
        assertTrue(openSetUp().shown.isEmpty());
    }

    @Test
    public void customisingReplacesTheRowsWritesHistoryAndDeleteAllRestores() {
        DynamicObject result = result("Chen Jie", "Base salary");
        setUp.focusRowPkId = result.getPkValue();
        Host.invoke(setUp, "costsetupmodify");
        assertEquals("tip: 该成本分摊结构暂无修改历史记录。", last(setUp));

        Host.invoke(setUp, "costsetupcustomize");
        FormView dialog = Host.current();
        assertEquals(String.valueOf(result.getPkValue()), dialog.getFormShowParameter().getCustomParam("costsetupid"));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("basedata10001", "801");
        row.put("basedata601", "13");
        row.put("basedata602", "904");
        row.put("decimal10002", "100");
        row.put("defcostsetupconstvalueresult", "Finance.CC-G");
        Map<String, Object> returned = new HashMap<>();
        returned.put("costsetupcustomizevalue", Arrays.asList(row));
        returned.put("costsetupid", String.valueOf(result.getPkValue()));
        returned.put("costitemid", 0L);
        dialog.returnDataToParent(returned);
        Host.step(dialog::close);

        DynamicObject customised = result("Chen Jie", "Base salary");
        assertTrue(customised.getBoolean("isdefined"));
        assertEquals(Arrays.asList("Finance.CC-G 100"), split(customised));
        DynamicObject setUpConst = customised.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("defcostsetupconst");
        assertEquals("13||Finance", setUpConst.getString("segment1"));
        assertEquals("904||CC-G", setUpConst.getString("segment2"));

        Host.invoke(setUp, "costsetupcustomize");
        Map<String, Object> deleteAll = new HashMap<>();
        deleteAll.put("costsetupid", String.valueOf(result.getPkValue()));
        Host.current().returnDataToParent(deleteAll);
        Host.step(Host.current()::close);
        DynamicObject restored = result("Chen Jie", "Base salary");
        assertFalse(restored.getBoolean("isdefined"));
        assertEquals(Arrays.asList("Research.CC-A 60.00", "Research.CC-B 40.00"), split(restored));

        Host.invoke(setUp, "costsetupmodify");
        ListView history = (ListView) Host.current();
        List<String> labels = new ArrayList<>();
        Host.rows(history).forEach(his -> labels.add(his.getString("costsetupafter") + ": " + his.getString("costsetupvalue")));
        assertEquals(Arrays.asList("自定义: Research.CC-A 60%; Research.CC-B 40%", "自定义: Finance.CC-G 100%",
            "生成成本分摊结构: Research.CC-A 60%; Research.CC-B 40%"), labels);
    }

    @Test
    public void linksOpenTheDimensionsOrTheCalculationListOrSayTheRowIsGone() {
        DynamicObject result = result("Wang Fang", "Base salary");
        Object entryPk = result.getDynamicObjectCollection("entryentity").get(1).getPkValue();
        Host.hyperlink(setUp, "aotucostsetupconstval", result.getPkValue(), entryPk);
        JSONObject paramData = Host.current().getFormShowParameter().getCustomParam("paramData");
        assertEquals("{\"601\":\"13\",\"602\":\"904\"}", JSON.toJSONString(new java.util.TreeMap<>(paramData.getJSONObject("returnData"))));
        assertEquals(511L, paramData.getLongValue("costStruId"));

        Host.hyperlink(setUp, "caltask_name", result.getPkValue());
        assertEquals(3, Host.rows((ListView) Host.current()).size());

        Store.delete("pcs_costsetuprst", Arrays.asList(new QFilter("id", "=", result.getPkValue())));
        Host.hyperlink(setUp, "caltask_name", result.getPkValue());
        assertEquals("error: 数据已不存在，请刷新页面。", last(setUp));
    }

    @Test
    public void exportWritesALinePerResultRowWithTheDimensions() throws Exception {
        Host.invoke(setUp, "donothing_export");
        String file = last(setUp).substring("download: ".length());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals(9, sheet.getLastRowNum());
            assertEquals("Department", sheet.getRow(0).getCell(4).getStringCellValue());
            assertEquals(Arrays.asList("SF1002", "Wang Fang", "Base salary", "Payroll cost adaption", "Sales", "CC-G", "50.00"),
                Arrays.asList(sheet.getRow(4).getCell(0).getStringCellValue(), sheet.getRow(4).getCell(1).getStringCellValue(),
                    sheet.getRow(4).getCell(2).getStringCellValue(), sheet.getRow(4).getCell(3).getStringCellValue(),
                    sheet.getRow(4).getCell(4).getStringCellValue(), sheet.getRow(4).getCell(5).getStringCellValue(),
                    sheet.getRow(4).getCell(6).getStringCellValue()));
        }
    }

    @Test
    public void regeneratingTheTaskShowsOnlyTheNewReport() {
        Host.invoke(setUp, "donothing_generatecostsetup");
        FormView scheme = Host.current();
        assertFalse(scheme.visible.get("caltask"));
        Host.setValue(scheme, "generatestrategy", "1");
        Host.click(scheme, "btnok");
        Host.answer(scheme, MessageBoxResult.Yes);
        Background.awaitIdle();
        FormView progress = Host.current();
        Host.tick(progress, "costallocationprogress");
        Host.invoke(progress, "viewrecord");
        ListView records = (ListView) Host.current();
        List<DynamicObject> shown = Host.rows(records);
        assertEquals(1, shown.size());
        assertEquals("FTJG0002", shown.get(0).getString("recordnumber"));
    }

    @Test
    public void theToolTurnsTheCostLogOnAndOff() {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("pcs_costtool");
        FormView tool = Host.openForm(parameter);
        Host.click(tool, "openrecord");
        assertEquals(Boolean.TRUE, SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        Host.click(tool, "closerecord");
        assertEquals(Boolean.FALSE, SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        assertEquals("success: 日志开关设置成功。", last(tool));
    }
}
