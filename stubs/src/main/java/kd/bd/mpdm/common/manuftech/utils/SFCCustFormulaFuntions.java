// Stand-in for the master-data app's custom formula functions (kd.bd.mpdm, outside code): registered with the formula engine, it adds no function.
package kd.bd.mpdm.common.manuftech.utils;

/** The shop-floor formula functions; the formulas the services run use none of them. */
public class SFCCustFormulaFuntions {
}
