package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import standin.Host;
import standin.Store;

public class CostSetUpActionsTest {

    private ListView list;

    @Before
    public void load() {
        CostSetUpSupport.load();
        list = CostSetUpSupport.openList();
    }

    @Test
    public void dimensionValuesOpenReadOnlyAndTheTaskOpensItsCalculationList() {
        Host.billListHyperlink(list, "aotucostsetupconstval", 5740L, 57402L);
        JSONObject param = (JSONObject) Host.current().getFormShowParameter().getCustomParam("paramData");
        assertEquals("pcs_showdimension", Host.current().getFormShowParameter().getFormId());
        assertEquals("{\"5601\":\"562\",\"5602\":\"5612\"}", JSONObject.toJSONString(param.get("returnData")));
        assertEquals(Boolean.TRUE, param.get("isShow"));
        Host.step(Host.current()::close);
        Host.billListHyperlink(list, "caltask_name", 5740L, 57401L);
        assertEquals(2, Host.rows((ListView) Host.current()).size());
        assertEquals("hsas_calperson", Host.current().getEntityId());
    }

    @Test
    public void regeneratingRestoresTheGeneratedSplitAndLogsIt() throws Exception {
        Host.invoke(list, "donothing_generatecostsetup");
        FormView scheme = Host.current();
        assertEquals(CostSetUpSupport.TASK, (long) scheme.getFormShowParameter().getCustomParam("calTaskId"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("calTaskFileRlsMap", JSONObject.parseObject("{\"" + CostSetUpSupport.TASK + "\": [5681]}"));
        chosen.put("generatesStrategy", "1");
        scheme.returnDataToParent(chosen);
        Host.step(scheme::close);
        DynamicObject result = Store.load("pcs_costsetuprst", 5742L);
        assertFalse(result.getBoolean("isdefined"));
        assertEquals(5733L, result.getDynamicObjectCollection("entryentity").get(0).getLong("defcostsetupconst.id"));
        Host.invoke(list, "donothing_viewreport");
        DynamicObject record = Host.rows((ListView) Host.current()).get(0);
        assertEquals("CR202611000001-1", record.getString("recordnumber"));
        assertEquals(2L, record.getLong("successnumber"));
    }

    @Test
    public void exportWritesEachRowWithItsDimensionValues() throws Exception {
        Host.invoke(list, "donothing_export");
        String url = list.shown.get(list.shown.size() - 1).substring("download: ".length());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Row header = workbook.getSheetAt(0).getRow(0);
            Row first = workbook.getSheetAt(0).getRow(1);
            assertEquals("Department", header.getCell(4).getStringCellValue());
            assertEquals("SF001|Base salary|60|Sales East team|P001", first.getCell(0).getStringCellValue() + "|"
                + first.getCell(1).getStringCellValue() + "|" + first.getCell(3).getStringCellValue() + "|"
                + first.getCell(4).getStringCellValue() + "|" + first.getCell(5).getStringCellValue());
            assertEquals(5, workbook.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void toolTurnsTheCostLogOnAndOff() {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("pcs_costtool");
        FormView tool = Host.openForm(parameter);
        Host.click(tool, "openrecord");
        assertTrue((Boolean) SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        Host.click(tool, "closerecord");
        assertFalse((Boolean) SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        assertEquals("success: 日志开关设置成功。", tool.shown.get(1));
    }
}
