/*
 * Issues original bills through the message channel and writes each issued invoice back through a callback log.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.MessageSendService;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

/**
 * For each bill, builds a request from its header and rows and sends it as an IssueInvoice
 * message. On success it copies the bill's fields, the device and terminal, and the returned
 * invoice numbers into a new invsm_callback_log record. That record is saved and then handed to
 * the write-back for the original bill. A failure reply or a MsgException records the bill's pk
 * and reason and moves on to the next bill.
 */
public class IssueInvoiceControlHelper {
    private static Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);

    /**
     * Copied into the callback log under the same names, so invsm_callback_log needs each of these
     * properties.
     */
    private static final String[] BILL_FIELDS = {"billno", "invoicetype", "salertaxno", "salername", "buyername", "buyertaxno",
            "invoiceamount", "totaltax", "totalamount"};

    /**
     * Returns "failedInfo": bill pk -> failure reason. The trailing options of the caller are not used here.
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String deviceNo, String terminalNo, String lockKey,
                                                   int issueSource, boolean isAsync, boolean isRetry) {
        // Keyed by the pk as text; a bill that is issued gets no entry, so an empty map means
        // every bill went through.
        Map<String, String> failedInfo = new HashMap<>();
        for (DynamicObject bill : bills) {
            String pk = String.valueOf(bill.getPkValue());
            try {
                MsgRequest request = new MsgRequest();
                // Each bill's message gets a new id.
                request.setMsgId(UUID.next());
                request.setMsgType("IssueInvoice");
                request.setReqData(buildReqData(bill, deviceNo, terminalNo));
                // Only MsgException is caught below; any other exception from here to the
                // write-back ends the loop for the bills still left.
                MsgResponse response = MessageSendService.send(request);
                // The error code is compared without regard to case; a null code does not equal
                // the success code and counts as a failure.
                if (!ErrorType.SUCCESS.getCode().equalsIgnoreCase(response.getErrorCode())) {
                    failedInfo.put(pk, response.getErrorMsg());
                    continue;
                }
                // The reply data must be a JSON object holding the invoice's code, number, date
                // and order number.
                JSONObject invoice = JSON.parseObject(response.getRespData());
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_callback_log");
                for (String field : BILL_FIELDS) {
                    log.set(field, bill.get(field));
                }
                // jqbh holds the device number.
                log.set("jqbh", deviceNo);
                log.set("terminalno", terminalNo);
                for (String key : new String[]{"invoiceCode", "invoiceNo", "invoiceDate", "orderNo"}) {
                    // Each key, lower-cased, names the log field, so invoiceCode goes to
                    // invoicecode; a missing key gives null.
                    log.set(key.toLowerCase(), invoice.getString(key));
                }
                // The log is saved first and then passed, as a one-element list, to the
                // write-back.
                SaveServiceHelper.save(new DynamicObject[]{log});
                IssuedInvoiceWriteBackHelper.writeBack2OriginalBill(Collections.singletonList(log));
            } catch (MsgException e) {
                LOGGER.error("issueInvoice " + bill.getString("billno"), e);
                failedInfo.put(pk, e.getMessage());
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("failedInfo", failedInfo);
        return result;
    }

    /**
     * Maps bill fields to the request's keys and turns each sim_original_bill_item row, in order,
     * into one entry of items.
     */
    private static JSONObject buildReqData(DynamicObject bill, String deviceNo, String terminalNo) {
        JSONObject data = new JSONObject();
        data.put("taxNo", bill.getString("salertaxno"));
        data.put("orderNo", bill.getString("billno"));
        data.put("invoiceType", bill.getString("invoicetype"));
        data.put("deviceNo", deviceNo);
        data.put("terminalNo", terminalNo);
        data.put("salerName", bill.getString("salername"));
        data.put("buyerName", bill.getString("buyername"));
        data.put("buyerTaxNo", bill.getString("buyertaxno"));
        // Amounts are sent as BigDecimal, not as text.
        data.put("invoiceAmount", bill.getBigDecimal("invoiceamount"));
        data.put("totalTax", bill.getBigDecimal("totaltax"));
        data.put("totalAmount", bill.getBigDecimal("totalamount"));
        JSONArray items = new JSONArray();
        for (DynamicObject row : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            JSONObject item = new JSONObject();
            item.put("goodsName", row.getString("goodsname"));
            item.put("goodsCode", row.getString("goodscode"));
            item.put("taxRate", row.getBigDecimal("taxrate"));
            item.put("amount", row.getBigDecimal("amount"));
            item.put("tax", row.getBigDecimal("tax"));
            items.add(item);
        }
        data.put("items", items);
        return data;
    }
}
