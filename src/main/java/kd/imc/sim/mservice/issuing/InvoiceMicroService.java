/*
 * Looks up an issued VAT invoice by its code and number, then asks the invoice service over the
 * message channel for the invoice image as Base64. The request is built from the stored seller tax
 * number and order number, not from the code and number. A missing invoice or a non-success reply
 * yields an empty string.
 */
package kd.imc.sim.mservice.issuing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.MessageSendService;
import kd.imc.bdm.common.util.UUID;

/**
 * 发票-获取发票图片
 */
public class InvoiceMicroService {

    /**
     * 获取发票数据图片Base64
     *
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @return 发票图片Base64，未找到发票或请求失败时返回空串
     */
    public static String queryInvoiceImageBase64(String invoiceCode, String invoiceNo) {
        QFilter qFilter = new QFilter("invoicecode","=",invoiceCode);
        qFilter.and("invoiceno","=",invoiceNo);
        // The query loads only the seller tax number and order number, because these two fields
        // are all the request below uses.
        DynamicObject vatInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "salertaxno", "orderno"), qFilter.toArray());
        if(vatInvoice==null){
            return "";
        }

        MsgRequest msgReq = new MsgRequest();
        // Each request gets a fresh message id.
        msgReq.setMsgId(UUID.next());
        msgReq.setMsgType("GetInvoiceImageBase64");

        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("taxNo", vatInvoice.getString("salertaxno"));
        requestMap.put("orderNo", vatInvoice.getString("orderno"));
        msgReq.setReqData(requestMap);

        MsgResponse msgResponse = MessageSendService.send(msgReq);
        // The error code is compared ignoring case, and any code other than the success code falls
        // through to the empty string.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
            // If the JSON reply has no imageStr field, this returns null rather than an empty
            // string.
            return jsonObject.getString("imageStr");
        }
        return "";
    }
}
