// Stand-in for the host platform's QCP: the comparison operators the callers name (QFilter takes them as text).
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
