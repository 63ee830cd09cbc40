// Stand-in for the host platform: a reference field whose target entity is chosen per row.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
