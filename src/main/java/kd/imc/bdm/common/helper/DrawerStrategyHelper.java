// Drawer strategies (drawer, reviewer, payee) of an org.
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DrawerStrategyHelper {
    /**
     * Loads every strategy record of the org with just the drawer, reviewer and payee fields; an
     * org without any yields an empty array.
     */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "drawerstrategy,drawer,reviewer,payee", new QFilter("org", "=", orgId).toArray());
    }
}
