/*
 * Narrows an org picker before it opens: it takes the current org's id set from OrgTreeBuilder,
 * passes it as the range custom parameter with isIncludeAllSub set to true, and turns off
 * multi-select when the picker is a list.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;

/**
 * 普通看板的组织F7：只能选择当前组织及其所有下级组织，且只能单选。
 */
public class BeforeNormalOrgF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 当前组织及其所有下级，组织树中没有该组织时只有它自己
        long orgId = RequestContext.get().getOrgId();
        OrgTreeBuilder orgTreeBuilder = OrgTreeBuilder.getInstance();
        Set<Long> rangIds = orgTreeBuilder.getChildById(orgId, orgTreeBuilder);

        FormShowParameter formShowParameter = evt.getFormShowParameter();
        formShowParameter.setCustomParam("range", rangIds);
        formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        // Other show-parameter types keep whatever selection mode they already had.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.setMultiSelect(Boolean.FALSE);
        }
    }
}
