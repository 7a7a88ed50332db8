// Stand-in for the platform's extension point proxy: no extensions are installed, so the default
// plug-in answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extKey, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        R r = call.apply(defaultPlugin);
        if (r != null) {
            results.add(r);
        }
        return results;
    }
}
