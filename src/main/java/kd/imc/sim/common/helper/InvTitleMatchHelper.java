// Buyer checks and lookups on the org's invoice titles.
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

public class InvTitleMatchHelper {
    public static boolean checkBuyerInfoByPerson(DynamicObject bill) {
        return StringUtils.isNotBlank(bill.getString("buyername")) && StringUtils.isNotBlank(bill.getString("buyertaxno"));
    }

    // The tax number (or id number) of the org's invoice title with that name; null when there is none.
    public static String matchBuyerPerson(long orgId, String buyerName) {
        DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", "taxno", ImcBaseDataHelper.getInvTitleFilter(orgId).and("name", "=", buyerName).toArray());
        return title == null ? null : title.getString("taxno");
    }
}
