/*
 * Turns organisation-structure rows into an in-memory tree and answers which org ids sit under a
 * given org. createTreeNode queries the rows and feeds each one to addOrg. It then calls buildTree
 * to link the nodes from the root, and serialises every node's subtree into a per-org JSON map.
 * That map is held both in the builder and in the distributed cache, and the root tree is cached
 * separately. getInstance returns a builder backed by the cached map, rebuilding it when the map
 * is absent, and getChildById parses one org's cached subtree JSON back into nodes to collect ids.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang.StringUtils;

public class OrgTreeBuilder {

    /**
     * One node per org id; buildTreeIterative fills the children lists in place, so after a build
     * each entry here is the root of its own subtree.
     */
    private final Map<Long, TreeNode> nodeMap = new HashMap<>();

    /**
     * Raw (id, parent id, name) row per org id, scanned by getChildren to find each node's
     * children.
     */
    private final Map<Long, ThreeTuple<Long, Long, String>> orgMap = new HashMap<>();

    /**
     * Org id to the JSON of that org's subtree; read by getChildById and filled by createTreeNode.
     */
    private final Map<Long, String> childrenCacheMap;

    public OrgTreeBuilder() {
        // 初始化空
        this.childrenCacheMap = new HashMap<>();
    }

    public OrgTreeBuilder(Map<Long, String> cacheMap) {
        this.childrenCacheMap = cacheMap;
    }

    /**
     * A later row with the same id replaces both the node and the row, so the last row's parent
     * and name win.
     */
    public void addOrg(ThreeTuple<Long, Long, String> org) {
        nodeMap.put(org.item1, new TreeNode(org.item1, org.item3));
        orgMap.put(org.item1, org);
    }

    public TreeNode buildTree(List<ThreeTuple<Long, Long, String>> orgs) {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        // The row list must contain the root org id, otherwise a RuntimeException is thrown; the
        // node itself comes from nodeMap, so addOrg must have been called for these rows first.
        ThreeTuple<Long, Long, String> rootOrg = orgs.stream()
                .filter(org -> org.item1 == rootOrgId)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Root organization not found"));

        return buildTreeIterative(rootOrg);
    }

    /**
     * Depth-first with an explicit stack instead of recursion, so deep hierarchies do not grow the
     * call stack; each popped node gets its children attached once, and rows not reachable from
     * the root stay unlinked.
     */
    private TreeNode buildTreeIterative(ThreeTuple<Long, Long, String> rootOrg) {
        Stack<TreeNode> stack = new Stack<>();
        TreeNode rootNode = nodeMap.get(rootOrg.item1);
        stack.push(rootNode);

        while (!stack.isEmpty()) {
            TreeNode currentNode = stack.pop();
            List<TreeNode> children = getChildren(currentNode.id);
            currentNode.children.addAll(children);

            stack.addAll(children);
        }

        return rootNode;
    }

    /**
     * Scans every stored row on each call, so building the whole tree costs about rows-squared
     * comparisons.
     */
    private List<TreeNode> getChildren(Long parentId) {
        List<TreeNode> children = new ArrayList<>();
        for (ThreeTuple<Long, Long, String> org : orgMap.values()) {
            if (org.item2.equals(parentId)) {
                TreeNode childNode = nodeMap.get(org.item1);
                children.add(childNode);
            }
        }
        return children;
    }

    public Set<Long> getChildById(Long orgId, OrgTreeBuilder treeBuilder) {
        return this.getChildById(orgId, treeBuilder, false);
    }

    /**
     * Reads the JSON from the given builder's map, not this instance's. The result always holds
     * orgId itself, and an id with no cached entry yields only that id. With A over B and C, and B
     * over D, onlyNext on A gives {A, B, C}, while the recursive form gives {A, B, C, D}. onlyNext
     * is unboxed, so null throws NullPointerException.
     */
    public Set<Long> getChildById(Long orgId, OrgTreeBuilder treeBuilder, Boolean onlyNext) {
        String parentNodeStr = treeBuilder.childrenCacheMap.get(orgId);
        Set<Long> orgIdSet = new HashSet<>();
        orgIdSet.add(orgId);
        if (StringUtils.isNotEmpty(parentNodeStr)) {
        	JSONObject jsonObject = JSONObject.parseObject(parentNodeStr);
            TreeNode treeNode = buildTreeNode(jsonObject);

           if (onlyNext) { // 仅下一级
               getNextLevelChildId(treeNode.children, orgIdSet);
           } else { // 递归
               getAllChildId(treeNode.children, orgIdSet);
           }
        }
        return orgIdSet;
    }


    /**
     * Recursion depth follows the depth of the subtree.
     */
    private void getAllChildId(List<TreeNode> childrenNodeList, Set<Long> orgIdSet) {
        for (TreeNode treeNode : childrenNodeList) {
            orgIdSet.add(treeNode.id);
            if (!treeNode.children.isEmpty()) {
                getAllChildId(treeNode.children, orgIdSet);
            }
        }
    }


    /**
     * Adds only the direct children; their own children are ignored.
     */
    private void getNextLevelChildId(List<TreeNode> childrenNodeList, Set<Long> orgIdSet) {
        for (TreeNode treeNode : childrenNodeList) {
            orgIdSet.add(treeNode.id);
        }
    }

    /**
     * Rebuilds only when either cache key is missing or empty; when both hold text, it returns
     * without filling treeBuilder's maps.
     */
    public static void createTreeNode(OrgTreeBuilder treeBuilder) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        if (!cache.contains("org_tree") || StringUtils.isEmpty((String) cache.get("org_tree")) || !cache.contains("org_map")
                || StringUtils.isEmpty((String) cache.get("org_map"))) {
            // 查询组织架构
            List<Integer> viewType = Arrays.asList(Integer.parseInt("01"), Integer.parseInt("12"), Integer.parseInt("10"));
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org,parent,fullname",
                    new QFilter[]{new QFilter("view", "in", viewType)});
            List<ThreeTuple<Long, Long, String>> orgDataList = new ArrayList<>(orgs.size());
            for (DynamicObject orgObject : orgs) {
                Object parent = orgObject.get("parent");
                // Rows with no parent are left out of both the row list and the builder.
                if (parent == null) {
                    continue;
                }
                ThreeTuple<Long, Long, String> threeTuple = new ThreeTuple<>(orgObject.getLong("org"), Long.parseLong(parent.toString()), orgObject.getString("fullname"));
                orgDataList.add(threeTuple);
                treeBuilder.addOrg(threeTuple);
            }

            // 构建树结构
            TreeNode treeNode = treeBuilder.buildTree(orgDataList);
            // 组织架构树放入缓存, 默认缓存7天
            cache.put("org_tree", treeNode.toJsonString(), 60 * 60 * 24 * 7);
            // 每个组织的信息放入缓存, 默认缓存7天
            Map<Long, String> cacheMap = new HashMap<>(16);
            // Each value is that org's subtree JSON, taken after buildTree has linked the
            // children, so it nests every descendant.
            for (Map.Entry<Long, TreeNode> orgEntry : treeBuilder.nodeMap.entrySet()) {
                cacheMap.put(orgEntry.getKey(), orgEntry.getValue().toJsonString());
            }
            // Fills the caller's builder so getChildById works on it at once, without reading the
            // cache again.
            treeBuilder.childrenCacheMap.putAll(cacheMap);
            cache.put("org_map", JSON.toJSONString(cacheMap), 60 * 60 * 24 * 7);
        }
    }

    /**
     * 根据缓存中的json对象构建树节点
     *
     * @param jsonObject 缓存中的json对象
     * @return 构建后的树节点
     */
    private static TreeNode buildTreeNode(JSONObject jsonObject) {
        // Reverses TreeNode.toJsonString: a missing "children" array, which is how leaves are
        // written, yields an empty children list.
        TreeNode node = new TreeNode(jsonObject.getLong("id"),
                jsonObject.getString("name"));

        JSONArray childrenArray = jsonObject.getJSONArray("children");
        if (childrenArray != null) {
            for (int i = 0; i < childrenArray.size(); i++) {
                JSONObject childObject = childrenArray.getJSONObject(i);
                node.children.add(buildTreeNode(childObject));
            }
        }
        return node;
    }

    public static OrgTreeBuilder getInstance() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // org_map is stored as a single JSON object, so the whole map is parsed on every call.
        Map<Long, String> childrenMap = (Map<Long, String>) JSON.parse((String) cache.get("org_map"));
        OrgTreeBuilder orgTreeBuilder;
        // A null or empty map triggers a full rebuild through createTreeNode.
        if (childrenMap != null && !childrenMap.isEmpty()) {
            orgTreeBuilder = new OrgTreeBuilder(childrenMap);
        } else {
            // The rebuild fills this builder's children map as well as org_map.
            orgTreeBuilder = new OrgTreeBuilder();
            OrgTreeBuilder.createTreeNode(orgTreeBuilder);
        }
        return orgTreeBuilder;
    }
}
