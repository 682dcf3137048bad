// Stand-in for the vendor library's SWCNumberGenerater: numbers made of a prefix, the date and a
// running sequence.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public final class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();
    private final AtomicInteger sequence = new AtomicInteger();

    private SWCNumberGenerater() {
    }

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd").format(date) + String.format("%04d", sequence.incrementAndGet());
    }
}
