package be.zalbera.ilabt.jfed.fedmon.spring_helpers;

import java.util.Date;
import java.util.TimeZone;

/**
 * Spring's cron sequence generator (six fields: second minute hour day-of-month month day-of-week),
 * except that an expression without a next date, such as February 31, gives IllegalStateException
 * instead of Spring's IllegalArgumentException.
 */
public class CronSequenceGenerator extends org.springframework.scheduling.support.CronSequenceGenerator {
    public CronSequenceGenerator(String expression, TimeZone timeZone) {
        super(expression, timeZone);
    }

    @Override
    public Date next(Date date) {
        // Only next() is converted. A malformed expression still throws IllegalArgumentException
        // from the constructor. Any IllegalArgumentException from Spring's next() becomes
        // IllegalStateException, not just the no-next-date case.
        try {
            return super.next(date);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
