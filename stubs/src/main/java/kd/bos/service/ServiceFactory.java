// Stand-in for the platform's service locator: a registry of service implementations by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.license.api.ILicenseService;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ILicenseService.class, LicenseServiceHelper.SERVICE);
    }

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

    // Host side: registers (or replaces) the implementation of a service interface.
    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type, impl);
    }
}
