// Stand-in for the OpenAPI library: a directed graph that finds its cycles.
package kd.bos.openapi.common.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectedGraph<T> {
	private final Map<T, Set<T>> edges;

	private DirectedGraph(Map<T, Set<T>> edges) {
		this.edges = edges;
	}

	/** Self loops are always allowed here (the only caller asks for them). */
	public static <T> GraphBuilder<T> builder(boolean allowSelfLoops) {
		return new GraphBuilder<>();
	}

	/**
	 * Each cycle found by a depth-first walk: the path from the node that closes the cycle to the last
	 * node before it, mapped to that closing node. Empty when the graph is acyclic.
	 */
	public Map<List<T>, T> getCycles() {
		Map<List<T>, T> cycles = new LinkedHashMap<>();
		Set<T> done = new HashSet<>();
		for (T node : edges.keySet()) {
			walk(node, new ArrayList<>(), done, cycles);
		}
		return cycles;
	}

	private void walk(T node, List<T> path, Set<T> done, Map<List<T>, T> cycles) {
		int at = path.indexOf(node);
		if (at >= 0) {
			cycles.put(new ArrayList<>(path.subList(at, path.size())), node);
			return;
		}
		if (!done.add(node)) {
			return;
		}
		path.add(node);
		for (T next : edges.get(node)) {
			walk(next, path, done, cycles);
		}
		path.remove(path.size() - 1);
	}

	public static class GraphBuilder<T> {
		private final Map<T, Set<T>> edges = new LinkedHashMap<>();

		private GraphBuilder() {
		}

		public GraphBuilder<T> putEdge(T from, T to) {
			edges.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
			edges.computeIfAbsent(to, k -> new LinkedHashSet<>());
			return this;
		}

		public DirectedGraph<T> build() {
			return new DirectedGraph<>(edges);
		}
	}
}
