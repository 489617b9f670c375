/*
 * Writes issued-invoice callback logs back to their original bills; a log already written back changes nothing.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IssuedInvoiceWriteBackHelper {

    /**
     * These fields are copied by name from the callback log onto a new sim_vatinvoice, so the log
     * must carry each of them.
     */
    private static final String[] INVOICE_FIELDS = {"orderno", "invoicecode", "invoiceno", "invoicedate", "invoicetype",
            "salertaxno", "salername", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount", "jqbh", "terminalno"};

    /**
     * Each log is handled and saved on its own. A log whose billno matches no original bill is
     * skipped silently.
     */
    public static void writeBack2OriginalBill(List<DynamicObject> logs) {
        for (DynamicObject log : logs) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "",
                    new QFilter("billno", "=", log.getString("billno")).toArray());
            if (bill == null) {
                continue;
            }
            // The invoice's own bill number is its code and number.
            String invBillNo = log.getString("invoicecode") + log.getString("invoiceno");
            List<DynamicObject> saves = new ArrayList<>();
            // The invoice is created only if none has this code-plus-number bill number yet, so a
            // repeated log adds no second invoice.
            if (!QueryServiceHelper.exists("sim_vatinvoice", new QFilter("billno", "=", invBillNo).toArray())) {
                DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                for (String field : INVOICE_FIELDS) {
                    invoice.set(field, log.get(field));
                }
                invoice.set("billno", invBillNo);
                // The invoice takes its org reference from the bill, not from the log.
                invoice.set("orgid", bill.getDynamicObject("orgid"));
                saves.add(invoice);
            }
            // Relations marked isdelete Y are ignored, so after such a relation the same invoice
            // is linked and deducted again.
            QFilter relationFilter = new QFilter("tbillid", "=", bill.getPkValue()).and("tbillno", "=", invBillNo).and("isdelete", "!=", "Y");
            if (!QueryServiceHelper.exists("sim_bill_inv_relation", relationFilter.toArray())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("tbillid", bill.getPkValue());
                relation.set("tbillno", invBillNo);
                relation.set("isdelete", "0");
                // Confirmed: billIssuePush takes only confirmstate "0" bills, so the bill is not issued again.
                bill.set("confirmstate", "1");
                // Surpluses are reduced only together with a new relation, so a replayed log does
                // not deduct twice. A surplus of 100 minus an invoice amount of 120 is floored at
                // 0.
                bill.set("surplusamount", bill.getBigDecimal("surplusamount").subtract(log.getBigDecimal("invoiceamount")).max(BigDecimal.ZERO));
                bill.set("surplustax", bill.getBigDecimal("surplustax").subtract(log.getBigDecimal("totaltax")).max(BigDecimal.ZERO));
                saves.add(relation);
                saves.add(bill);
            }
            // The invoice, the relation and the bill go into one save call; when both the invoice
            // and the relation already exist, nothing is saved.
            if (!saves.isEmpty()) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            }
        }
    }
}
