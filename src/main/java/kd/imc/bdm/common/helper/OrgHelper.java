// Org lookups: id filters and the org's default tax device.
package kd.imc.bdm.common.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

public class OrgHelper {
    public static QFilter getIdFilter(Collection<?> ids) {
        return new QFilter("id", "in", ids);
    }

    // Number of the org's default device ("" when none), kept per batch.
    public static String getDefaultDevFromCache(Long orgId, String batchNo) {
        String cacheKey = "defaultDev" + batchNo + orgId;
        String devNo = CacheHelper.get(cacheKey);
        if (devNo == null) {
            DynamicObject device = BusinessDataServiceHelper.loadSingle("bdm_device", "number",
                    new QFilter("org", "=", orgId).and("isdefault", "=", "1").toArray());
            devNo = device == null ? "" : device.getString("number");
            CacheHelper.put(cacheKey, devNo, 300);
        }
        return devNo;
    }
}
