/*
 * Switches a cost record flag from two buttons. Each click reads salary parameter group 1010, sets
 * its "enablerecord" flag, writes the group back and stores the whole map in an app cache. A
 * notification reports the outcome.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CostToolPlugin extends AbstractFormPlugin {

    /**
     * Used both as the app cache name and as the key inside it.
     */
    private static final String IS_OPEN_COST_RECORD = "isopencostrecord";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons share this plugin as listener; click dispatches on the control key.
        Button openControl = this.getControl("openrecord");
        openControl.addClickListener(this);
        Button closeControl = this.getControl("closerecord");
        closeControl.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "openrecord":
                setRecordValue(true);
                break;
            case "closerecord":
                setRecordValue(false);
                break;
            default:
                break;
        }
    }

    /**
     * A null parameter map is replaced by an empty one so the flag can still be saved. The cache
     * is written only after the save succeeds. On any failure, the finally block shows the failure
     * notice, and the exception is rethrown as a KDException carrying the original message.
     */
    private void setRecordValue(boolean flag) {
        boolean isSuccess = true;
        try {
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(1010L);
            if (paramMap == null) {
                paramMap = new HashMap<>(16);
            }
            paramMap.put("enablerecord", flag);

            SWCSalaryParameterServiceHelper.setSalaryParam(1010L, paramMap);

            ISWCAppCache appCache = SWCAppCache.get(IS_OPEN_COST_RECORD);
            appCache.put(IS_OPEN_COST_RECORD, paramMap);
        } catch (Exception e) {
            isSuccess = false;
            throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("日志开关设置成功。", "CostToolPlugin_0", "swc-pcs-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("日志开关设置失败。", "CostToolPlugin_1", "swc-pcs-formplugin", new Object[0]));
            }
        }
    }
}
