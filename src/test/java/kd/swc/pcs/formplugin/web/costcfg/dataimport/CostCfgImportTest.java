/*
 * Tests the import of department cost settings, from the list's import action through to the saved
 * settings. Each test opens a start page. uploadFilled picks an adaption, downloads its template,
 * appends lines with POI, uploads the workbook through the attachment file service and hands the
 * URL to btnupload. runImport then starts the job and ticks its progress page. Pages report
 * through shown messages prefixed download:, tip:, error: or success:, and file results are read
 * back by following a download URL.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** Importing department cost settings from a filled template. */
public class CostCfgImportTest {

    private ListView list;
    private FormView start;

    @Before
    public void openStartPage() throws Exception {
        TestRun.start("cost-data.json", "costcfg-data.json");
        list = Host.openList("pcs_costdeptcfg");
        Host.invoke(list, "donothing_import");
        start = Host.current();
    }

    /**
     * Returns the newest shown message; get(-1) throws if nothing has been shown yet.
     */
    private static String last(FormView view) {
        return view.shown.get(view.shown.size() - 1);
    }

    /**
     * Reads the first sheet of the file at url as text, one list per row, with DataFormatter
     * giving each cell as it is displayed. Row iteration yields only cells that exist, so a row
     * missing a cell comes back shorter, with later cells shifted left.
     */
    private static List<List<String>> rows(String url) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            DataFormatter f = new DataFormatter();
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(f.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /** Downloads the template of the adaption on the import's start page, fills the lines in and uploads it. */
    public static void uploadFilled(FormView start, long costAdaptionId, String[]... lines) throws Exception {
        Host.setValue(start, "costadaption", costAdaptionId);
        Host.click(start, "btndownload");
        // btndownload answers with download: followed by the template URL; the prefix is cut off
        // so the file can be fetched.
        String template = last(start).substring("download: ".length());
        try (Workbook wb = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(template))) {
            Sheet sheet = wb.getSheetAt(0);
            for (String[] line : lines) {
                // Lines go below whatever the template already holds. With its two header rows
                // (labels, then field keys), getLastRowNum is 1, so the first line lands in row 2.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int c = 0; c < line.length; c++) {
                    row.createCell(c).setCellValue(line[c]);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            // The filled workbook is stored as a new attachment, and its URL, not its bytes, is
            // given to the start page.
            String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("filled.xlsx", "/upload/test/filled.xlsx", new ByteArrayInputStream(out.toByteArray())));
            Host.upload(start, "btnupload", url);
        }
    }

    /** Starts the import and follows its progress to the end. */
    public static FormView runImport(FormView start) {
        Host.click(start, "btnok");
        FormView progress = Host.current();
        Host.tick(progress, "progressbarap");
        Host.tick(progress, "progressbarap");
        return progress;
    }

    @Test
    public void theTemplateHoldsTheBillsColumnsWithTheMustInputOnesMarked() throws Exception {
        Host.click(start, "btndownload");
        assertEquals("tip: 请先选择“人力成本维度方案”，再下载模板。", last(start));
        Host.setValue(start, "costadaption", 301L);
        Host.click(start, "btndownload");
        List<List<String>> rows = rows(last(start).substring("download: ".length()));
        // Row 0 holds the column labels, with * marking must-input ones; row 1 holds the matching
        // field keys. Department, Project and Remark are the segment columns of adaption 301's
        // template.
        assertEquals("[*成本对象编码, 成本对象名称, *成本类型, Department, Project, Remark, *百分比(%)]", rows.get(0).toString());
        assertEquals("[source.number, source.name, costtype, segment1, segment2, segment3, proportion]", rows.get(1).toString());
    }

    @Test
    public void aGoodFileBecomesCostSettingsAndTheListSaysSo() throws Exception {
        // All three lines are for D12: two lines of the first cost type at 60 and 40, summing to
        // 100, and one line of the second type at 100.
        uploadFilled(start, 301L, new String[] {"D12", "Research", "成本设置", "Research", "P001", "Lab", "60"},
            new String[] {"D12", "Research", "成本设置", "Sales", "P002", "", "40"},
            new String[] {"D12", "Research", "兜底成本设置", "Research", "", "", "100"});
        assertEquals(Boolean.TRUE, start.visible.get("filepanel"));
        FormView progress = runImport(start);
        assertTrue(progress.closed && start.closed);
        assertEquals("success: 导入成功。", last(list));

        // D12 resolves to source 12. The first cost line's value joins its three segments with
        // dots, while costsegstore keeps 12 and 811 for Research and P001 and stores the remark
        // text as it is.
        DynamicObject costCfg = Store.query("pcs_costdeptcfg", java.util.Collections.singletonList(new QFilter("source", "=", 12L))).get(0);
        assertEquals(1010L, costCfg.getLong("sourcetype.id"));
        assertEquals(301L, costCfg.getLong("costadapter.id"));
        assertEquals(100L, costCfg.getLong("createorg.id"));
        DynamicObject first = costCfg.getDynamicObjectCollection("costcfgentryentity").get(0);
        assertEquals("Research.P001.Lab", first.getString("coststrucfgvalue"));
        assertEquals(60L, first.getLong("calcostproportion"));
        assertEquals("12|811|Lab", String.join("|", first.getString("costsegstore.segment1"),
            first.getString("costsegstore.segment2"), first.getString("costsegstore.segment3")));
        // The line of the second cost type is stored in costcfgtypeentryentity, not in
        // costcfgentryentity.
        assertEquals("Research. ", costCfg.getDynamicObjectCollection("costcfgtypeentryentity").get(0).getString("coststrutypecfgvalue"));
    }

    @Test
    public void badLinesAreReportedAndTheGoodOnesSaved() throws Exception {
        // Of the five lines only D14 is good. D99 is unknown, D15's cost lines sum to 60, D16 has
        // no percentage, and D11's line of the second type lacks Department. The error file lists
        // these four in that order under a header row.
        uploadFilled(start, 301L, new String[] {"D14", "Marketing", "成本设置", "Marketing", "P001", "", "100"},
            new String[] {"D99", "Unknown", "成本设置", "Sales", "", "", "100"},
            new String[] {"D15", "Logistics", "成本设置", "Logistics", "", "", "60"},
            new String[] {"D16", "Legal", "成本设置", "Legal", "", "", ""},
            new String[] {"D11", "Sales", "兜底成本设置", "", "P001", "", "100"});
        FormView progress = runImport(start);
        assertEquals("共5条数据，成功1条，失败4条。", ((Label) progress.getControl("numcontentlabel")).getText());
        assertEquals("error: 导入失败", last(progress));
        Host.click(progress, "btndetails");
        List<List<String>> errors = rows(last(progress).substring("download: ".length()));
        assertEquals("错误信息", errors.get(0).get(0));
        assertEquals("成本对象“D99”不存在。", errors.get(1).get(0));
        assertEquals("成本设置的百分比合计为60%，须为100%。", errors.get(2).get(0));
        assertEquals("“百分比(%)”不能为空。", errors.get(3).get(0));
        assertEquals("“Department”不能为空。", errors.get(4).get(0));
        assertTrue(progress.closed);
        assertTrue(!start.closed);
        // Of these three sources, only D14's setting was stored.
        assertEquals(1, Store.query("pcs_costdeptcfg", java.util.Collections.singletonList(new QFilter("source", "in",
            java.util.Arrays.asList(14L, 15L, 16L)))).size());

        // Resetting the file brings the upload panel back and clears filepath to an empty string.
        Host.click(start, "btnresetfile");
        assertEquals(Boolean.TRUE, start.visible.get("uploadpanel"));
        assertEquals("", start.getModel().getValue("filepath"));
    }

    @Test
    public void importRefusesWithoutPermissionFileSchemeOrMatchingColumns() throws Exception {
        // The refusals come in this order: permission (user 2 has none, user 1 has it), then an
        // uploaded file, then a chosen adaption, then columns that match the adaption's template.
        RequestContext.get().setCurrUserId(2L);
        Host.click(start, "btnok");
        assertEquals("error: 没有操作权限。", last(start));
        RequestContext.get().setCurrUserId(1L);
        Host.click(start, "btnok");
        assertEquals("error: 请上传数据文件后操作。", last(start));
        uploadFilled(start, 301L, new String[] {"D14", "Marketing", "成本设置", "Marketing", "", "", "100"});
        Host.setValue(start, "costadaption", null);
        Host.click(start, "btnok");
        assertEquals("error: 请先填写“人力成本维度方案”，再开始导入。", last(start));
        // Adaption 303 has a structure without dimensions: the file's columns do not match it.
        Host.setValue(start, "costadaption", 303L);
        Host.click(start, "btnok");
        assertEquals("error: 导入文件的列与所选人力成本维度方案的模板不一致，请重新下载模板。", last(start));
    }
}
