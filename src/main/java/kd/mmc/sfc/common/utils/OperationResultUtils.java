/*
 * Operation options shared by the services that run platform operations without a user: warnings
 * and interactive confirmations are taken as accepted.
 */
package kd.mmc.sfc.common.utils;

import kd.bos.dataentity.OperateOption;

public class OperationResultUtils {

    /** A new option with ignorewarn and ignoreinteraction set to "true"; callers add their own variables. */
    public static OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        return operateOption;
    }
}
