// Whether a seller issues its paper invoices as electronic-paper ones (bdm_config group "elePaperInvoice").
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

public class AllEleAuthHelper {
    public static boolean elePaperSetValue(String salerTaxNo, String invoiceType) {
        return InvoiceUtils.isPaperInvoice(invoiceType) && "1".equals(ImcConfigUtil.getValue("elePaperInvoice").get(salerTaxNo));
    }
}
