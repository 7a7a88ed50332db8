// Stand-in for the master-data app's operation-result helper (kd.bd.mpdm, outside code): the error text of an operation.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {

    /** The messages of all errors and validation failures of the result, one a line; "" for none. */
    public static String getErrDetail(OperationResult result) {
        StringJoiner detail = new StringJoiner("\n");
        if (result == null) {
            return "";
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info != null && info.getMessage() != null) {
                detail.add(info.getMessage());
            }
        }
        return detail.toString();
    }
}
