// Stand-in for the OpenAPI library: builder of a QFilter array.
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {
	public static FilterSet builder() {
		return new FilterSet();
	}

	public static class FilterSet {
		private final List<QFilter> filters = new ArrayList<>();

		public FilterSet put(String field, String op, Object value) {
			return put(new QFilter(field, op, value));
		}

		public FilterSet put(QFilter filter) {
			filters.add(filter);
			return this;
		}

		public QFilter[] build() {
			return filters.toArray(new QFilter[0]);
		}
	}
}
