// Copy of an original bill for matching; filled by DynamicObjectUtil.dynamicObject2Bean.
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled from a sim_original_bill object through DynamicObjectUtil.dynamicObject2Bean, which
 * always includes entry rows.
 */
public class BillVo {
    /**
     * MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList stores the goods list under this
     * key, so bills with the same number share one entry.
     */
    private String billNo;
    @JSONField(name = "buyertaxno")
    private String buyerTaxpayerId;
    /**
     * Starts as an empty list, so a bill whose map carries no row entries still yields an empty,
     * non-null detail list.
     */
    @JSONField(name = "sim_original_bill_item")
    private List<BillDetailVo> billDetail = new ArrayList<>();

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }
}
