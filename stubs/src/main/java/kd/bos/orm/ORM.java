// Stand-in for the platform's ORM: only the id generator is called.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return NEXT_ID.incrementAndGet();
    }
}
