// Stand-in for the platform's code rule: the number prefix of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
