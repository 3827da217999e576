// Stand-in for the platform's service locator: the services these plug-ins ask for, by interface.
package kd.bos.service;

import java.util.Map;

import kd.bos.license.api.ILicenseService;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(ILicenseService.class, LicenseServiceHelper.SERVICE);

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return (T) s;
    }
}
