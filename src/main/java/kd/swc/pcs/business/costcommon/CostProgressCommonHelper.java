package kd.swc.pcs.business.costcommon;

import kd.bos.form.IFormView;
import kd.bos.form.control.Image;

/**
 * The pictures of the cost progress dialogs.
 */
public final class CostProgressCommonHelper {

    /** The progress dialogs' picture. */
    public static final String KEY_IMAGE = "imageap";
    /** The picture of a failed import. */
    public static final String IMAGE_IMPORT_FAIL = "/icons/pc/other/import_fail.png";

    private CostProgressCommonHelper() {
    }

    /** Shows the failure picture on an import progress dialog. */
    public static void updateImportFailImage(IFormView view) {
        Image image = view.getControl(KEY_IMAGE);
        image.setUrl(IMAGE_IMPORT_FAIL);
    }
}
