// Stand-in for the host platform: a field or entry property, known by its name.
package kd.bos.entity.datamodel.events;

public class EntityProperty {
    private final String name;

    public EntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
