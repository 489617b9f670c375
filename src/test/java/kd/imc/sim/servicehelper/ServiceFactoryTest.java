/*
 * Checks that a service fetched by class and by name is the same shared instance, and that an
 * unknown name throws with the name in its message.
 */
package kd.imc.sim.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.imc.sim.mservice.bill.service.OriginalBillServiceImpl;

class ServiceFactoryTest {
    @Test
    void servicesByNameOrClassAreOneSharedInstance() {
        OriginalBillServiceImpl byClass = ServiceFactory.getService(OriginalBillServiceImpl.class);
        assertSame(byClass, ServiceFactory.getService("OriginalBillServiceImpl"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
    }
}
