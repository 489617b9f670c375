/*
 * Resolves service implementations by a short name. A fixed table maps each name to a fully
 * qualified class name, and the platform's type container supplies a single shared instance of
 * that class. Callers may pass either a class, whose simple name becomes the key, or the key
 * string directly.
 */
package kd.imc.sim.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * This map is filled once in the static block and is only read afterwards.
     */
    private static Map<String, String> serviceMap;

    static {
        serviceMap = new HashMap<>();
        serviceMap.put("FiInvoiceCancelServiceImpl", "kd.imc.sim.mservice.fiapi.FiInvoiceCancelServiceImpl");
        serviceMap.put("FiInvoiceQueryServiceImpl", "kd.imc.sim.mservice.fiapi.FiInvoiceQueryServiceImpl");
        serviceMap.put("FiBillPushServiceImpl", "kd.imc.sim.mservice.fiapi.FiBillPushServiceImpl");
        serviceMap.put("OriginalBillServiceImpl", "kd.imc.sim.mservice.bill.service.OriginalBillServiceImpl");
        serviceMap.put("CheckBillDealService", "kd.imc.sim.formplugin.bill.botp.service.CheckBillDealService");
        serviceMap.put("InvoiceMicroService", "kd.imc.sim.mservice.issuing.InvoiceMicroService");
        serviceMap.put("IssuedInvoiceQueryServiceImpl", "kd.imc.sim.mservice.issuing.IssuedInvoiceQueryServiceImpl");
        // This key differs from the implementing class's simple name, so a lookup by that class
        // would miss, and callers must use the string key instead.
        serviceMap.put("InvoiceAddServiceImpl", "kd.imc.sim.mservice.issuing.InvoiceAddFromInputInvoiceServiceImpl");
        serviceMap.put("OBBotpConvertServiceImpl", "kd.imc.sim.mservice.bill.botp.OBBotpConvertServiceImpl");
        serviceMap.put("TitleServiceImpl", "kd.imc.sim.mservice.bill.botp.TitleServiceImpl");
        serviceMap.put("DeviceServiceImpl", "kd.imc.sim.mservice.bill.botp.DeviceServiceImpl");
        serviceMap.put("InvoiceWriteBack2OriginalBillServiceImpl", "kd.imc.sim.mservice.issuing.InvoiceWriteBack2OriginalBillServiceImpl");
        serviceMap.put("IsmcCallBackServiceImpl", "kd.imc.sim.mservice.ismc.IsmcCallBackServiceImpl");
        serviceMap.put("BillUpdateServiceImpl", "kd.imc.sim.mservice.bill.service.BillUpdateServiceImpl");
        serviceMap.put("BillCenterCallBackServiceImpl", "kd.imc.sim.billcenter.issuecallback.BillCenterCallBackServiceImpl");
    }

    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used as the key. The cast is unchecked, so if a name maps to an
        // unrelated type, the failure surfaces as a ClassCastException at the caller.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // An unknown name fails at once with a localized message that includes the requested
            // name.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_1", "imc-sim-mservice"), serviceName));
        }
        // The container registers one instance per class name on the first request and hands back
        // that same instance on later requests.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
