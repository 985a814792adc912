/* Stand-in for the host server's config setter: not the host's code, only what the bundle calls. */
package coldfusion.cloud.util;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Applies one config value to a target object, after an optional check of the value.
 */
public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> consumer;
    private final Predicate<Object> validator;

    public ConsumerValidator(BiConsumer<T, Object> consumer, Predicate<Object> validator) {
        this.consumer = consumer;
        this.validator = validator;
    }

    void apply(T target, String key, Object value) {
        if (validator != null && !validator.test(value)) {
            throw new IllegalArgumentException("Invalid value for " + key);
        }
        consumer.accept(target, value);
    }
}
