/*
 * Loads one callback log record by primary key, with all of its properties, and passes it to the
 * shared write-back helper, which updates the original bill. A key that matches nothing does
 * nothing.
 */
package kd.imc.sim.mservice.issuing;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

public class InvoiceWriteBack2OriginalBillServiceImpl{

    public void writeBack(Object pk){
        DynamicObject[] logs = BusinessDataServiceHelper.load("invsm_callback_log", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_log", true),
                new QFilter("id", "=", pk).toArray());
        if(logs.length > 0){
            ArrayList<DynamicObject> invoiceList = new ArrayList<DynamicObject>();
            // The helper takes a list, so the single log is wrapped in one.
            invoiceList.add(logs[0]);

            IssuedInvoiceWriteBackHelper.writeBack2OriginalBill(invoiceList);
        }
    }
}
