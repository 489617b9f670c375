// Currency checks for invoicing.
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {
    /**
     * True for any currency other than CNY, compared ignoring case; a null currency counts as CNY.
     */
    public static boolean isFrom(DynamicObject currency) {
        return currency != null && !"CNY".equalsIgnoreCase(currency.getString("number"));
    }
}
