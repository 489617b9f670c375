// Unit price from an amount and a quantity (or a quantity from an amount and a price).
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitPriceHelper {
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor) {
        return amount.divide(divisor, 6, RoundingMode.HALF_UP);
    }
}
