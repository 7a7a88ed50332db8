// Stand-in for the master-data app's transfer-card business types (kd.bd.mpdm, outside code): the code of a changed-sequence transfer.
package kd.bd.mpdm.common.enums;

/**
 * Business type (biztype) of a transfer card's out-entry. "1" is the normal transfer, which the
 * callers compare as a literal; SEQUENCE (变序, the operations run in a changed order) is "2".
 */
public enum ProtransferBiztypeEnum {
    SEQUENCE("2");

    private final String value;

    ProtransferBiztypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
