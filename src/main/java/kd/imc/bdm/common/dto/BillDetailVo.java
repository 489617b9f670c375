// Copy of an original bill row: goods name and code as pushed, and the material group number.
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

public class BillDetailVo {
    @JSONField(name = "origoodsname")
    private String goodsName;
    @JSONField(name = "spbm")
    private String goodsCode;
    @JSONField(deserialize = false)
    private String materialType;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }
}
