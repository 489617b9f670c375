// Tax rules by the goods' tax classification code.
package kd.imc.bdm.common.util;

public class TaxUtils {
    // Tobacco goods codes start with 103.
    public static boolean isTobaccoGoods(String goodsCode) {
        return goodsCode != null && goodsCode.startsWith("103");
    }
}
