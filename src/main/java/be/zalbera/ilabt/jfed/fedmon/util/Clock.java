/*
 * Holds one process-wide, replaceable source of the current time. The static methods at the bottom
 * pass each call to the provider in impl. That provider is the system clock by default, or a test
 * provider that returns a fixed base plus an offset which changes only when a setter is called.
 * Instant, Date and Timestamp values are all built from currentTimeMillis, so a provider needs to
 * supply only milliseconds.
 */
package be.zalbera.ilabt.jfed.fedmon.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

/**
 * Provides a CurrentTimeProvider that can change during testing. (so that we have the sun stand still for test purposes)
 */
@Deprecated
public class Clock {
    @Deprecated
    public interface CurrentTimeProvider {
        long currentTimeMillis();
        Instant nowInstant();
        Date nowDate();
        Timestamp nowTimestamp();
    }

    @Deprecated
    public static abstract class AbstractCurrentTimeProvider implements CurrentTimeProvider {
        @Override
        public Instant nowInstant() {
            // Each of these three conversions reads currentTimeMillis again, so a subclass that
            // overrides only that method gets consistent Instant, Date and Timestamp views.
            return Instant.ofEpochMilli(currentTimeMillis());
        }

        @Override
        public Date nowDate() {
            return new Date(currentTimeMillis());
        }

        @Override
        public Timestamp nowTimestamp() {
            return new Timestamp(currentTimeMillis());
        }
    }

    @Deprecated
    public static class DefaultCurrentTimeProvider extends AbstractCurrentTimeProvider {

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }


    // beware: the test now gets fixed when it starts....
    @Deprecated
    public static class DefaultTestTimeProvider extends AbstractCurrentTimeProvider {
        /**
         * Starting point in epoch milliseconds; the reported time is always base plus offset and
         * never advances by itself.
         */
        private final long base;
        private long offset = 0;
        public DefaultTestTimeProvider() {
            // Uses a fixed built-in base, so every test made with this constructor sees the same
            // starting time.
            this(1448885400000L);
        }

        public DefaultTestTimeProvider(long base) {
            this.base = base;
        }

        @Override
        public long currentTimeMillis() {
            return base + offset;
        }

        public void setNowOffsetMillis(long offset) {
            this.offset = offset;
        }
        public void setNowOffsetMinutes(long offset) {
            // Replaces the offset rather than adding to it, for example 5 minutes becomes 5 * 60 *
            // 1000 = 300000 ms.
            this.offset = offset * 60L * 1000L;
        }
        public void setNowOffset(Timestamp target) {
            // Both branches give target minus base, for example base 1000 and target 400 gives
            // offset -600, which moves the clock back.
            if (this.base > target.getTime()) {
                offset = -(this.base - target.getTime());
            } else {
                offset = target.getTime() - this.base;
            }
        }
        public void relativeNowOffsetMillis(long offset) {
            // Adds to the offset already set, so repeated calls accumulate.
            this.offset += offset;
        }
        public void relativeNowOffsetMinutes(long offset) {
            this.offset += offset * 60L * 1000L;
        }
    }

    private static CurrentTimeProvider impl = new DefaultCurrentTimeProvider();
    public static CurrentTimeProvider get() {
        return impl;
    }
    public static void set(CurrentTimeProvider impl) {
        // This check runs only when assertions are enabled; without them a locked provider is
        // replaced anyway.
        assert(!locked);
        Clock.impl = impl;
    }

    private static boolean locked = false;
    public static void lockProvider() {
        locked = true;
    }
    public static void unlockProvider() {
        locked = false;
    }
    public static void reset() {
        // The lock is cleared first so that the assertion inside set cannot fail during reset.
        locked = false;
        set(new Clock.DefaultCurrentTimeProvider());
    }

    public static long currentTimeMillis() {
        return impl.currentTimeMillis();
    }
    public static Instant nowInstant() {
        return impl.nowInstant();
    }
    public static Date nowDate() {
        return impl.nowDate();
    }
    public static Timestamp nowTimestamp() {
        return impl.nowTimestamp();
    }
}
