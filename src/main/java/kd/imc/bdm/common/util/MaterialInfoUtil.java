// Unit conversion of materials.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class MaterialInfoUtil {
    // numerator / denominator of a bd_multimeasureunit row as integer text; "1" without a denominator.
    public static String getModelNumRate(DynamicObject multiUnit) {
        BigDecimal denominator = multiUnit.getBigDecimal("denominator");
        if (denominator.signum() == 0) {
            return "1";
        }
        return multiUnit.getBigDecimal("numerator").divide(denominator, 0, RoundingMode.HALF_UP).toPlainString();
    }
}
