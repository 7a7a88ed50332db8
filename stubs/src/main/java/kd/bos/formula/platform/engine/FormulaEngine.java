// Stand-in for the platform's formula engine: hands on to JEXL. Variables by name, data entity
// properties by name, collection rows by index; numbers come back as BigDecimal.
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {
    private static final Map<String, Object> FUNCTIONS = new HashMap<>();

    public static void registerFunctions(Object functions) {
        FUNCTIONS.put(null, functions);
    }

    public static Object runFormula(String formula, Map<String, Object> vars) {
        try {
            JexlEngine jexl = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).namespaces(FUNCTIONS)
                    .strict(true).silent(false).create();
            Object result = jexl.createExpression(formula).evaluate(new MapContext(new HashMap<>(vars)));
            return result instanceof Number ? new BigDecimal(result.toString()) : result;
        } catch (RuntimeException e) {
            throw new RunFormulaException(formula + ": " + e.getMessage(), e);
        }
    }
}
