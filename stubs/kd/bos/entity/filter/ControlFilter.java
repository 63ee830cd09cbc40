// Stand-in for the host platform: a list filter the user set on one field.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
