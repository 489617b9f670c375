// BOTP push settings (bdm_config group "botp_config") and push-field defaults.
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class BotpHelper {
    private static final String BOTP_CONFIG = "botp_config";

    /**
     * Recalculation is on unless recalamount is exactly "0", so a missing key or group counts as
     * on. Each call queries bdm_config again.
     */
    public static boolean needReCalAmount() {
        return !"0".equals(ImcConfigUtil.getValue(BOTP_CONFIG).get("recalamount"));
    }

    /**
     * The default here is the opposite: goods matching is forced only when forcegoodsmatch is "1".
     */
    public static boolean isForceGoodsMatch() {
        return "1".equals(ImcConfigUtil.getValue(BOTP_CONFIG).get("forcegoodsmatch"));
    }

    public static boolean isFromArFiOrArInv(String systemSource) {
        return "ar_finarbill".equals(systemSource) || "ar_invoice".equals(systemSource);
    }

    /**
     * Applies only to bills pushed from AR: a blank buyername is filled from customname, and a
     * filled one is kept.
     */
    public static void dealBillPushFields(DynamicObject bill, boolean isFromAr) {
        if (isFromAr && StringUtils.isBlank(bill.getString("buyername"))) {
            bill.set("buyername", bill.getString("customname"));
        }
    }
}
