/*
 * Checks that an original bill holds what issuing needs: buyer, seller, invoice type, device and goods rows.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.util.InvoiceUtils;

public class BillValidaterHelper {

    /**
     * Success carries null data. Failure carries only the first failing check's message, so a bill
     * with several problems reports them one at a time.
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean isCheckAmount, BillCheckProcessDto checkProcess) {
        String reason = getFailReason(bill);
        return reason == null ? ApiResult.success(null) : ApiResult.fail(reason);
    }

    private static String getFailReason(DynamicObject bill) {
        // The checks run in this order: buyer name, seller tax number, invoice type, device
        // number, presence of rows, and then each row.
        String invoiceType = bill.getString("invoicetype");
        if (StringUtils.isBlank(bill.getString("buyername"))) {
            return ResManager.loadKDString("购买方名称不能为空", "BillValidaterHelper_0", "imc-sim-common");
        }
        if (StringUtils.isBlank(bill.getString("salertaxno"))) {
            return ResManager.loadKDString("销售方税号不能为空", "BillValidaterHelper_1", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoiceType)) {
            return ResManager.loadKDString("发票类型不能为空", "BillValidaterHelper_2", "imc-sim-common");
        }
        // All-electronic invoices are issued without a tax device.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isBlank(bill.getString("jqbh"))) {
            return ResManager.loadKDString("设备编号不能为空", "BillValidaterHelper_3", "imc-sim-common");
        }
        // A bill without rows fails here; otherwise the per-row loop would have nothing to reject.
        if (bill.getDynamicObjectCollection("sim_original_bill_item").isEmpty()) {
            return ResManager.loadKDString("单据没有明细行", "BillValidaterHelper_4", "imc-sim-common");
        }
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            // Each row needs a non-blank goods code and a non-null tax rate; a zero rate passes.
            if (StringUtils.isBlank(item.getString("goodscode")) || item.get("taxrate") == null) {
                return ResManager.loadKDString("明细行缺少税收分类编码或税率", "BillValidaterHelper_5", "imc-sim-common");
            }
        }
        // null means that every check passed.
        return null;
    }
}
