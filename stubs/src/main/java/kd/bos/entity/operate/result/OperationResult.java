// Stand-in for the platform's operation result: the bills that passed and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        errors.forEach(e -> sb.append(sb.length() > 0 ? "\n" : "").append(e.getMessage()));
        return sb.toString();
    }

    public void addError(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return message;
            }
        });
    }
}
