// Tax device checks: which seller a device serves, and which invoice types its terminals issue.
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

public class EquipmentHelper {
    /**
     * A cache miss runs the enabled-device query and stores the answer as "1" or "0" for 300
     * seconds, so a device enabled or disabled meanwhile is seen only after expiry. The batch
     * number is part of the key, so each batch queries once per seller and device.
     */
    public static boolean isBatchEnablefromCache(String salerTaxNo, String devNo, String batchNo) {
        String cacheKey = "devEnable" + batchNo + salerTaxNo + devNo;
        String cached = CacheHelper.get(cacheKey);
        if (cached != null) {
            return "1".equals(cached);
        }
        boolean enable = QueryServiceHelper.exists("bdm_device", deviceFilter(devNo, salerTaxNo).toArray());
        CacheHelper.put(cacheKey, enable ? "1" : "0", 300);
        return enable;
    }

    /**
     * Either returns or throws KDBizException. It throws first when no enabled device has that
     * number and tax number, then when none of its terminals has terminalNo and lists invoiceType.
     */
    public static void checkTerminalNo(String deviceNo, String taxNo, String terminalNo, String invoiceType) {
        DynamicObject device = BusinessDataServiceHelper.loadSingle("bdm_device", "number,terminal",
                deviceFilter(deviceNo, taxNo).toArray());
        if (device == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("税控设备%1$s未启用或不属于销方税号%2$s", "EquipmentHelper_0", "imc-bdm-common"), deviceNo, taxNo));
        }
        for (DynamicObject terminal : device.getDynamicObjectCollection("terminal")) {
            String types = terminal.getString("invoicetype");
            // The type list is split on commas without trimming, so "004,007" matches 007 but
            // "004, 007" does not; a null terminalNo never matches.
            if (terminalNo != null && terminalNo.equals(terminal.getString("terminalno")) && types != null && Arrays.asList(types.split(",")).contains(invoiceType)) {
                return;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("税控设备%1$s的终端%2$s不支持发票类型%3$s", "EquipmentHelper_1", "imc-bdm-common"), deviceNo, terminalNo, invoiceType));
    }

    /**
     * Both device lookups share this filter, so only devices with enable "1" count.
     */
    private static QFilter deviceFilter(String devNo, String taxNo) {
        return new QFilter("number", "=", devNo).and("taxno", "=", taxNo).and("enable", "=", "1");
    }
}
