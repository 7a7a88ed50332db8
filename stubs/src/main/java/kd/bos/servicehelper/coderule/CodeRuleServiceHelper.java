// Stand-in for the platform's code rules: entities listed in coderule.properties (entity = prefix) get
// numbers of that prefix and a running number.
package kd.bos.servicehelper.coderule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Properties RULES = new Properties();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    static {
        try (InputStream in = CodeRuleServiceHelper.class.getResourceAsStream("/coderule.properties")) {
            if (in != null) {
                RULES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject bill, String orgId) {
        String prefix = RULES.getProperty(entity);
        return prefix == null ? null : new CodeRuleInfo(prefix);
    }

    public static List<String> getNumbers(String entity, List<DynamicObject> bills) {
        CodeRuleInfo rule = getCodeRule(entity, null, null);
        // The counters exist only in this map, so numbering restarts at 000001 on each run, unlike
        // the platform, which keeps serial numbers across runs.
        AtomicLong counter = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            numbers.add(String.format("%s%06d", rule == null ? "" : rule.getPrefix(), counter.incrementAndGet()));
        }
        return numbers;
    }
}
