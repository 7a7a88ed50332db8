// Stand-in for the platform's formula failure (unchecked).
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
