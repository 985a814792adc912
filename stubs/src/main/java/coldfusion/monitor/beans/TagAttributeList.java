/* Stand-in for the host server's monitoring tags: not the host's code, only what the bundle calls. */
package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named tags reported with one monitored call.
 */
public class TagAttributeList {

    private final Map<String, Object> tagAttributes = new LinkedHashMap<>();

    /**
     * A new list holding a copy of the base list's tags.
     */
    public static TagAttributeList getInstance(TagAttributeList base) {
        TagAttributeList copy = new TagAttributeList();
        copy.tagAttributes.putAll(base.tagAttributes);
        return copy;
    }

    public TagAttributeList addTagAttribute(String name, Object value) {
        tagAttributes.put(name, value);
        return this;
    }

    public Map<String, Object> getTagAttributes() {
        return tagAttributes;
    }
}
