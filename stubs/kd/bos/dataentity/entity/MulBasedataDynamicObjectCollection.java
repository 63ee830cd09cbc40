// Stand-in for the host platform: value of a multi-basedata field; rows hold `fbasedataid` (and `fbasedataid_id`).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
		super(rowType);
	}
}
