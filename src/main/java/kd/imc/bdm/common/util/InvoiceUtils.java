// Invoice kinds by invoice type code.
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.List;

public class InvoiceUtils {
    private static final List<String> PAPER_TYPES = Arrays.asList("004", "007", "025");
    private static final List<String> ALL_E_TYPES = Arrays.asList("08xdp", "10xdp");

    /**
     * Membership is exact and case-sensitive; null or an unknown code gives false.
     */
    public static boolean isPaperInvoice(String invoiceType) {
        return PAPER_TYPES.contains(invoiceType);
    }

    /**
     * BillValidaterHelper skips the device number check for the types in this list.
     */
    public static boolean isAllEInvoice(String invoiceType) {
        return ALL_E_TYPES.contains(invoiceType);
    }
}
