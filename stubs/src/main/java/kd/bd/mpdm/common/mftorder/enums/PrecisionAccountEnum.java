// Stand-in for the master-data app's unit precision-account enum (kd.bd.mpdm, outside code): a unit's rounding code as a RoundingMode.
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * The precision-account code of a measurement unit: 1 round half up, 2 round up, 3 round down.
 */
public enum PrecisionAccountEnum {
    HALF_UP(1, RoundingMode.HALF_UP),
    UP(2, RoundingMode.UP),
    DOWN(3, RoundingMode.DOWN);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /** The rounding mode of the code; an unknown code rounds half up. */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
