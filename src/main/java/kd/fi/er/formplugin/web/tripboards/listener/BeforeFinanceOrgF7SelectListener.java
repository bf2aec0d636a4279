/*
 * Limits the finance organization F7 picker to the organizations the user holds permission for,
 * together with their child organizations. beforeF7Select takes the permitted org ids from the
 * page cache entry "hasPermOrgs", or from TripBoardsUtil when that entry is absent. buildOrgTree
 * merges the child sets OrgTreeBuilder returns for each id. The merged set is passed to the picker
 * as its "range" custom parameter, sub-organizations are included, and list pickers allow only one
 * selection.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang.StringUtils;

public class BeforeFinanceOrgF7SelectListener implements BeforeF7SelectListener {

    /**
     * Supplied by the constructor and read only for the "hasPermOrgs" entry.
     */
    IPageCache pageCache;

    public BeforeFinanceOrgF7SelectListener(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<Long> hasPermOrgs;
        // isEmpty is true for both null and "", so a missing entry falls back to a fresh
        // permission lookup.
        if (StringUtils.isEmpty(pageCache.get("hasPermOrgs"))) {
            hasPermOrgs = TripBoardsUtil.getHasPermOrgResult();
        } else {
            String permOrgs = pageCache.get("hasPermOrgs");
            String[] split = permOrgs.split("#");
            // The cached value is ids joined by "#", so "101#202" gives [101, 202]; any
            // non-numeric segment, including an empty one, makes parseLong throw.
            hasPermOrgs = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
        }

        Set<Long> rangIds = buildOrgTree(hasPermOrgs);

        // #此部分设置过滤条件
        FormShowParameter formShowParameter = evt.getFormShowParameter();

        // #include sub permission org, 按自己的权限档案范围过滤
        formShowParameter.setCustomParam("range", rangIds);
        formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        // Single selection is only forced when the picker is shown as a list.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.setMultiSelect(Boolean.FALSE);
        }
    }

    /**
     * Unions the child sets of every permitted org into one set, which removes duplicates when the
     * subtrees overlap.
     */
    private Set<Long> buildOrgTree(List<Long> hasPermIds) {
        Set<Long> childIdSet = Sets.newHashSetWithExpectedSize(hasPermIds.size());
        OrgTreeBuilder newOrgTreeBuilder = OrgTreeBuilder.getInstance();
        for (Long hasPermId : hasPermIds) {
            Set<Long> childSet = newOrgTreeBuilder.getChildById(hasPermId, newOrgTreeBuilder);
            // Ids with no entry in the tree are skipped so that addAll is never passed null.
            if (childSet == null) {
                continue;
            }
            childIdSet.addAll(childSet);
        }
        if (CollectionUtils.isEmpty(childIdSet)) {
            // 如果空说明没权限，读不了，只读自己
            childIdSet.add(RequestContext.get().getOrgId());
        }
        return childIdSet;
    }

}
