/*
 * Builds the script library tree from `openapi_script` records. `getAllScript()` queries every
 * script ordered by number, and the overload groups those rows by category number in that order.
 * `buildScriptSortTree` makes the root, and `addScriptIntoTree` hangs one category node per group
 * under it, each with one leaf per script. Node ids are root, sort_ plus the category number, and
 * leaf_ plus the script id, so the query order sets the order of both categories and leaves.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 脚本库树：根节点 -> 脚本分类 -> 脚本（叶子节点 leaf_脚本id）
 */
public class TreeNodeUtil {

	/**
	 * 脚本实体
	 */
	private static final String OPENAPI_SCRIPT = "openapi_script";
	/**
	 * `sort.number` and `sort.name` are read through the category reference and drive grouping and
	 * node labels.
	 */
	private static final String FIELDS = "id,number,name,sort.number,sort.name";
	public static final String ROOT_ID = "root";
	public static final String SORT_PREFIX = "sort_";
	public static final String LEAF_PREFIX = "leaf_";

	private TreeNodeUtil() {
	}

	/**
	 * 查询全部脚本（按编码排序）
	 */
	public static DynamicObjectCollection getAllScript() {
		// An empty filter array applies no restriction, so every script is returned.
		return QueryServiceHelper.query(OPENAPI_SCRIPT, FIELDS, new QFilter[0], "number asc");
	}

	/**
	 * 脚本按分类编码分组，保持查询顺序
	 */
	public static Map<String, List<DynamicObject>> getAllScript(DynamicObjectCollection scripts) {
		Map<String, List<DynamicObject>> sorts = new LinkedHashMap<>();
		for (DynamicObject script : scripts) {
			// Scripts without a category share the empty key and end up under one node with id
			// sort_.
			String sort = script.getString("sort.number") == null ? "" : script.getString("sort.number");
			// `LinkedHashMap` keeps categories in the order their first script appears in the
			// number-sorted input.
			sorts.computeIfAbsent(sort, k -> new ArrayList<>()).add(script);
		}
		return sorts;
	}

	/**
	 * 脚本库根节点
	 */
	public static TreeNode buildScriptSortTree() {
		return new TreeNode("", ROOT_ID, ResManager.loadKDString("脚本库", "TreeNodeUtil_0", "bos-open-formplugin"));
	}

	/**
	 * 每个分类一个节点，其下每个脚本一个叶子节点
	 */
	public static void addScriptIntoTree(TreeNode root, Map<String, List<DynamicObject>> sorts) {
		for (Map.Entry<String, List<DynamicObject>> entry : sorts.entrySet()) {
			// A list is created only when a script is added to it, so `get(0)` always exists; that
			// script's category name labels the node.
			String sortName = entry.getValue().get(0).getString("sort.name");
			// A null or empty category name falls back to the localized uncategorized label.
			if (sortName == null || sortName.isEmpty()) {
				sortName = ResManager.loadKDString("未分类", "TreeNodeUtil_1", "bos-open-formplugin");
			}
			TreeNode sortNode = new TreeNode(root.getId(), SORT_PREFIX + entry.getKey(), sortName);
			for (DynamicObject script : entry.getValue()) {
				// Leaf ids look like leaf_123 for script id 123, with the category node's id as
				// parent.
				sortNode.addChild(new TreeNode(sortNode.getId(), LEAF_PREFIX + script.getLong("id"), script.getString("name")));
			}
			root.addChild(sortNode);
		}
	}
}
