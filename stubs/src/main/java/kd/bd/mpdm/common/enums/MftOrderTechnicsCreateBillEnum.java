// Stand-in for the master-data app's plan-check switch names (kd.bd.mpdm, outside code): keys of the extension's check map.
package kd.bd.mpdm.common.enums;

/**
 * Keys of the map that MftOrderTechCreateBillServiceExt.manuInBillVal() returns: BFTVAL switches
 * the downstream-bill check on release, BFTUNVAL the one on unrelease.
 */
public enum MftOrderTechnicsCreateBillEnum {
    BFTVAL("bftval"),
    BFTUNVAL("bftunval");

    private final String name;

    MftOrderTechnicsCreateBillEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
