// Stand-in for the master-data app's distributed-transaction helper (kd.bd.mpdm, outside code): rethrows a business failure for the transaction runner.
package kd.bd.mpdm.common.dtx;

import kd.bos.exception.KDBizException;

/**
 * The real helper flags the exception so that the transaction runner stops retrying the step; the
 * stand-in's runner knows no flag, so the business exception itself is the signal.
 */
public class KDTXUtils {

    /** Throws a KDBizException with the message of the given one. */
    public static void throwExceptionWithFlag(KDBizException e) {
        throw new KDBizException(e == null ? null : e.getMessage());
    }

    /** Throws a KDBizException with the given message. */
    public static void throwExceptionWithFlag(String message) {
        throw new KDBizException(message);
    }
}
