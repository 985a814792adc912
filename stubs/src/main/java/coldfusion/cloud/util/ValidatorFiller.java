/* Stand-in for the host server's config filler: not the host's code, only what the bundle calls. */
package coldfusion.cloud.util;

import java.util.Map;

/**
 * Fills a config object from a map of values.
 */
public enum ValidatorFiller {
    INSTANCE;

    /**
     * Applies the setter of each key that the consumer map holds, keys matched whatever their
     * case; keys it lacks are skipped.
     */
    public <T> void fillObject(T target, Map<String, ?> values, ConsumerMap<T> consumerMap) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            ConsumerValidator<T> setter = consumerMap.get(entry.getKey().toLowerCase());
            if (setter != null) {
                setter.apply(target, entry.getKey(), entry.getValue());
            }
        }
    }
}
