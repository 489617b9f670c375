// Converts bills pushed from other systems into original invoice-request bills.
package kd.imc.sim.mservice.bill.botp;

import kd.bos.dataentity.entity.DynamicObject;

public interface BotpConvertService {
    void setConstantData(DynamicObject originalBill);
}
