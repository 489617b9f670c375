/*
 * Serves two operations on original invoice-request bills. getInvsByOriginalBillNo follows
 * original bill numbers through bill-invoice relation rows to the VAT invoices and returns them as
 * maps. billIssuePush loads bills by number and org and checks each device/terminal combination
 * once. It then drops bills that are already confirmed or fail validation. The rest are grouped
 * into batches per invoice type, org, device and terminal, and each batch is issued through
 * IssueInvoiceControlHelper. All per-bill failures are collected in a shared JSON array that
 * becomes part of the returned summary.
 */
package kd.imc.sim.mservice.bill.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

public class OriginalBillServiceImpl {
    private static Log LOGGER = LogFactory.getLog(OriginalBillServiceImpl.class);

    /**
     * The localized failure template is loaded once at class initialization and filled with each
     * failure reason in issueInvoice.
     */
    private static String failedMessage = failedMessage();

    private static String failedMessage() {
        return ResManager.loadKDString("失败原因：%s", "OriginalBillServiceImpl_0", "imc-sim-mservice");
    }

    /**
     * Returns an empty list when no original bill matches or when no live relation (isdelete not
     * "Y") links to an invoice.
     */
    public List<Map<String, Object>> getInvsByOriginalBillNo(Object[] originalBillNos) {
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "",
                new QFilter("billno", "in", originalBillNos).toArray());
        if (originalBills.length == 0) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("tbillid", "in", Stream.of(originalBills)
                .map(originalBill -> Long.valueOf(String.valueOf(originalBill.getPkValue()))).toArray(Long[]::new))
                .and("isdelete", "!=", "Y");
        DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"),
                qFilter.toArray());
        // Relation rows carry the invoice bill number in tbillno, which is the key for the final
        // VAT invoice lookup.
        Object[] vatInvoiceBillNos = Stream.of(billInvRelations).map(relation -> relation.getString("tbillno")).toArray();
        if (vatInvoiceBillNos.length == 0) {
            return new ArrayList<>();
        }
        DynamicObject[] vatInvoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                new QFilter("billno", "in", vatInvoiceBillNos).toArray());
        return DynamicObjectUtil.dynamicObjects2ListMap(vatInvoices, false);
    }

    public JSONObject billIssuePush(List<String> billNos, Long orgId) {
        LOGGER.info(String.format("OriginalBillServiceImpl billIssuePush billNos:%s orgId:%s", billNos, orgId));
        JSONObject result = new JSONObject();
        DynamicObject[] bills = loadBill(billNos, orgId);
        LOGGER.info(String.format("OriginalBillServiceImpl billIssuePush bills.size:%s", bills.length));
        if (bills.length == 0) {
            result.put("message", ResManager.loadKDString("开票失败，没有获取到单据信息", "OriginalBillServiceImpl_1", "imc-sim-mservice"));
            return result;
        }
        List<DynamicObject> verificationBills = Lists.newArrayList();
        JSONArray failedList = new JSONArray();
        // Holds device+terminal+tax number+invoice type strings, so checkTerminalNo runs once per
        // combination and not once per bill. All-electronic invoice types skip the check entirely.
        HashSet<String> taxNoDevNoSet = new HashSet<>();
        for (DynamicObject bill : bills) {
            String invoiceType = bill.getString("invoicetype");
            if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
                String deviceNo = bill.getString("jqbh");
                String terminalNo = bill.getString("terminalno");
                String taxNo = bill.getString("salertaxno");
                String divideNo = deviceNo + terminalNo + taxNo + invoiceType;
                if (!taxNoDevNoSet.contains(divideNo)) {
                    EquipmentHelper.checkTerminalNo(deviceNo, taxNo, terminalNo, invoiceType);
                    taxNoDevNoSet.add(divideNo);
                }
            }

        }
        int error = 0;
        for (DynamicObject bill : bills) {
            JSONObject temp = new JSONObject();
            // Only bills in confirmstate "0" (the value setConstantData writes) go on to
            // validation; others are reported as failed without validation.
            if (!"0".equals(bill.getString("confirmstate"))) {
                temp.put("billno", bill.getString("billno"));
                temp.put("message", ResManager.loadKDString("失败原因：只能提交未申请单据", "OriginalBillServiceImpl_2", "imc-sim-mservice"));
                failedList.add(temp);
            } else {
                ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(Boolean.TRUE));
                if (!apiResult.getSuccess()) {
                    temp.put("billno", bill.getString("billno"));
                    temp.put("message", apiResult.getMessage());
                    failedList.add(temp);
                } else {
                    verificationBills.add(bill);
                }
            }
        }
        LOGGER.info(String.format("billIssuePush verificationBills %s", SerializationUtils.toJsonString(verificationBills)));
        if (verificationBills.size() > 0) {
            DynamicObject[] billArr = verificationBills.toArray(new DynamicObject[0]);
            List<List<DynamicObject>> divideList = divideGroup(billArr);
            // The first exception from any batch stops the remaining batches and is rethrown as a
            // KDBizException, so no result object is returned in that case.
            try {
                for (List<DynamicObject> list : divideList) {
                    DynamicObject[] billArray = list.toArray(new DynamicObject[0]);
                    DynamicObject bill = list.get(0);
                    String deviceNo = bill.getString("jqbh");
                    String terminalNo = bill.getString("terminalno");
                    issueInvoice(failedList, deviceNo, terminalNo, error, billArray);
                }
            } catch (MsgException e) {
                LOGGER.info(String.format("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。：%s", e));
                throw new KDBizException(String.format(ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。：%S", "OriginalBillServiceImpl_3", "imc-sim-mservice"), e));
            } catch (Exception e) {
                LOGGER.info(String.format("提交失败：%s", e));
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败,%s", "OriginalBillServiceImpl_4", "imc-sim-mservice"), e.getMessage()));
            }
        }
        // The error count is taken from the failed list, which holds both pre-issue rejections and
        // issue failures.
        if (!CollectionUtils.isEmpty(failedList)) {
            error = failedList.size();
            LOGGER.info(SerializationUtils.toJsonString(failedList));
        }
        // Success is the loaded count minus failures, and a requested number that loaded no bill
        // counts as failed, e.g. 10 bill numbers of which 9 load, with 3 failed entries, report 6
        // successes and 4 failures.
        int success = bills.length - error;
        error = billNos.size() - success;
        String message = String.format(ResManager.loadKDString("本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。", "OriginalBillServiceImpl_5", "imc-sim-mservice"), billNos.size(), success, error);
        result.put("message", message);
        result.put("failedList", failedList);
        LOGGER.info(SerializationUtils.toJsonString(SerializationUtils.toJsonString(result)));
        return result;
    }


    /**
     * Batch size comes from max_mq_message_size in issue_speed_config, defaulting to 5 when blank.
     * Paper-invoice bills are always added to the current batch. Other bills open a new batch only
     * once the current one holds the limit. With a limit of 5, eight electronic bills in one group
     * split into batches of 5 and 3.
     */
    private List<List<DynamicObject>> divideGroup(DynamicObject[] billArr) {
        ArrayList<List<DynamicObject>> result = new ArrayList<>();
        Map<String, String> map = ImcConfigUtil.getValue("issue_speed_config");
        String size = map.get("max_mq_message_size");
        int consumeSize;
        if (StringUtils.isEmpty(size)) {
            consumeSize = 5;
        } else {
            consumeSize = Integer.parseInt(size);
        }
        Map<String, List<DynamicObject>> batchDynamicObjectMap = Stream.of(billArr)
                .collect(Collectors.groupingBy(this::getIssueInvoiceLockKey));
        for (Map.Entry<String, List<DynamicObject>> entry : batchDynamicObjectMap.entrySet()) {
            List<DynamicObject> billList = entry.getValue();
            ArrayList<DynamicObject> container = new ArrayList<>();
            result.add(container);
            for (DynamicObject bill : billList) {
                if (InvoiceUtils.isPaperInvoice(bill.getString("invoicetype"))) {
                    container.add(bill);
                } else {
                    if (container.size() >= consumeSize) {
                        container = new ArrayList<>();
                        result.add(container);
                    }
                    container.add(bill);
                }
            }
        }
        return result;
    }

    /**
     * The parts are joined without separators; bills in the same group share a batch and so the
     * same device and terminal.
     */
    private String getIssueInvoiceLockKey(DynamicObject bill) {
        return bill.getString("invoicetype") +
                bill.getDynamicObject("orgid").getPkValue() +
                bill.getString("jqbh") + bill.getString("terminalno");
    }

    /**
     * 开票
     */
    private int issueInvoice(JSONArray failedList, String deviceNo, String terminalNo, int error, DynamicObject[] billArr) {
        Map<String, Object> resultMap = IssueInvoiceControlHelper.issueInvoice(billArr, deviceNo, terminalNo, "", 1, false, false);
        Map failedInfo = (Map) resultMap.get("failedInfo");
        error = error + failedInfo.size();
        for (DynamicObject bill : billArr) {
            JSONObject temp = new JSONObject();
            Object message = failedInfo.get(bill.getPkValue().toString());
            if (null == message) {
                message = failedInfo.get(bill.getString("billno"));
            }
            String billNo = bill.getString("billno");
            if (failedInfo.containsKey(bill.getPkValue().toString())) {
                temp.put("billno", billNo);
                temp.put("message", String.format(failedMessage, message));
                failedList.add(temp);
            } else if (failedInfo.containsKey(bill.getString("billno"))) {
                temp.put("billno", billNo);
                temp.put("message", String.format(failedMessage, message));
                failedList.add(temp);
            }
        }
        return error;
    }

    /**
     * Restricting to the org means bill numbers belonging to other orgs are not loaded. Results
     * come back in descending originbillseq order, and divideGroup keeps that order within each
     * group.
     */
    private DynamicObject[] loadBill(List<String> billNos, Long orgId) {
        QFilter qFilter = new QFilter("billno", "in", billNos);
        qFilter.and("orgid", "=", orgId);
        return BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), qFilter.toArray(), "originbillseq desc");
    }
}
