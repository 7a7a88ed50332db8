// Stand-in for the master-data app's order/plan type mapping (kd.bd.mpdm, outside code): an order entity names its plan entity and back.
package kd.bd.mpdm.common.mftorder.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an order entity to the process plan entity generated from it, and a plan entity back to
 * its order entity: pom_mftorder <-> sfc_manftech; pom_mroorder and its kinds (pom_mrosupportcrad,
 * pom_mrosupplementarywork, pom_mropartcard, pom_mronrc) -> sfc_mromanuftech -> pom_mroorder;
 * prop_mftorder <-> prop_manftech. Any other name is taken for a standard production order and
 * gives sfc_manftech.
 */
public class OrderManuftechTypeInfo {

    private static final Map<String, String> TARGETS = new HashMap<>();

    static {
        TARGETS.put("pom_mftorder", "sfc_manftech");
        TARGETS.put("sfc_manftech", "pom_mftorder");
        TARGETS.put("pom_mroorder", "sfc_mromanuftech");
        TARGETS.put("pom_mrosupportcrad", "sfc_mromanuftech");
        TARGETS.put("pom_mrosupplementarywork", "sfc_mromanuftech");
        TARGETS.put("pom_mropartcard", "sfc_mromanuftech");
        TARGETS.put("pom_mronrc", "sfc_mromanuftech");
        TARGETS.put("sfc_mromanuftech", "pom_mroorder");
        TARGETS.put("prop_mftorder", "prop_manftech");
        TARGETS.put("prop_manftech", "prop_mftorder");
    }

    private final String name;

    public OrderManuftechTypeInfo(String name) {
        this.name = name;
    }

    /** The entity on the other side of the mapping. */
    public String getTarname() {
        return TARGETS.getOrDefault(name, "sfc_manftech");
    }
}
