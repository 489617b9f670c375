// Filters for the org-owned base data.
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

public class ImcBaseDataHelper {
    public static QFilter getInvTitleFilter(Long orgId) {
        return new QFilter("org", "=", orgId);
    }
}
