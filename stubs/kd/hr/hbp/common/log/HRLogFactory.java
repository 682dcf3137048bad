// Stand-in for the vendor library's HRLogFactory: gives the log writer of a log entity.
package kd.hr.hbp.common.log;

public final class HRLogFactory {

    private HRLogFactory() {
    }

    public static HRLog getLog(String logEntity, Class<?> owner) {
        return new HRLog(logEntity);
    }
}
