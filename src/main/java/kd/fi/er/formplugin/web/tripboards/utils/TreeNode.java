/*
 * Holds one org id, its name and its child nodes, and writes the subtree as nested JSON with "id",
 * "name" and, when non-empty, "children". This is the layout that OrgTreeBuilder.buildTreeNode
 * reads back.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

// 树节点类
class TreeNode {
    long id;
    String name;
    List<TreeNode> children;

    public TreeNode(long id, String name) {
        this.id = id;
        this.name = name;
        this.children = new ArrayList<>();
    }

    /**
     * Returns a string for the top node while toJsonObject builds the nested objects, so each
     * descendant is visited once and recursion goes as deep as the tree.
     */
    public String toJsonString() {
        JSONObject rootNode = new JSONObject();
        rootNode.put("id", this.id);
        rootNode.put("name", this.name);
        // Leaves omit the key entirely rather than writing an empty array.
        if (!this.children.isEmpty()) {
            JSONArray childrenArray = new JSONArray();
            for (TreeNode child : this.children) {
                childrenArray.add(child.toJsonObject());
            }
            rootNode.put("children", childrenArray);
        }

        return rootNode.toJSONString();
    }

    private JSONObject toJsonObject() {
        JSONObject node = new JSONObject();
        node.put("id", this.id);
        node.put("name", this.name);
        if (!this.children.isEmpty()) {
            JSONArray childrenArray = new JSONArray();
            for (TreeNode child : this.children) {
                childrenArray.add(child.toJsonObject());
            }
            node.put("children", childrenArray);
        }
        return node;
    }
}
