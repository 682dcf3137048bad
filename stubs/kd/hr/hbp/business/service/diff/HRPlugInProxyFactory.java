// Stand-in for the vendor library's HRPlugInProxyFactory: the proxy of an extension point.
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
