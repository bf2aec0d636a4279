/*
 * Controller for the trip board form. At registration it wires the "jumpplane" label click and
 * picks an organisation picker filter from the "type" custom parameter. After new data is created
 * it defaults the period to the previous calendar month and the organisation to the "root" value
 * stored in the page cache. That page cache is also handed to the Finance filter. Clicking the
 * label opens the plane board in a new tab, carrying the current organisation and period.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeFinanceOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeManageOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeNormalOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripBoardPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    private static Log logger = LogFactory.getLog(TripBoardPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("jumpplane");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // An absent key falls back to "Finance". Any value other than the three switch cases
        // registers no picker filter at all.
        String type = customParams.getOrDefault("type", "Finance").toString();

        OrgEdit orgF7 = getControl("org");

        try{
            if (orgF7 != null) {
                switch (type) {
                    case "Normal":
                        orgF7.addBeforeF7SelectListener(new BeforeNormalOrgF7SelectListener());
                        break;
                    case "Manage":
                        orgF7.addBeforeF7SelectListener(new BeforeManageOrgF7SelectListener());
                        break;
                    case "Finance":
                        // The Finance filter shares this form's page cache, the same cache
                        // afterCreateNewData fills with "root".
                        orgF7.addBeforeF7SelectListener(new BeforeFinanceOrgF7SelectListener(this.getPageCache()));
                        break;
                }
            }
        }catch (Exception ex){
            logger.error("设置权限组织错误,默认显示当前组织数据:",ex);

            // Read once at registration and captured by the anonymous listener, so later pickers
            // use this value.
            long orgId = RequestContext.get().getOrgId();
            orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    FormShowParameter formShowParameter = evt.getFormShowParameter();
                    formShowParameter.setCustomParam("range", orgId);
                    formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                    // Multi-select can only be set on list-style pickers; other show parameters
                    // just get the range.
                    if(formShowParameter instanceof ListShowParameter){
                        ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
                        listShowParameter.setMultiSelect(Boolean.TRUE);
                    }
                }
            });
        }



    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Control control = this.getControl("dataperiod_enddate");
        // Does nothing unless the control is a DateEdit.
        setDate(control);
        IPageCache pageCache = this.getPageCache();
        // Must run first: the next lines parse the cached "root" value as a long. A missing or
        // non-numeric entry makes Long.parseLong throw.
        TripBoardsUtil.setKeyFiguresToPageCache(pageCache);
        IDataModel model = this.getModel();
        model.setValue("org", Long.parseLong(pageCache.get("root")));
    }

    /**
     * Defaults the period to the whole previous calendar month and caps both pickers at today. One
     * Calendar is reused: it moves back a month, is set to the month's last day for the end date,
     * then to its first day for the start date. Both values keep the current time of day.
     */
    protected void setDate(Control dateControl) {
        if (dateControl instanceof DateEdit) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // add clamps the day of month. Run on the 31st with a 30-day previous month, it lands
            // on the 30th, still inside the right month.
            cal.add(Calendar.MONTH, -1);
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, days);
            this.getModel().setValue("dataperiod_enddate", cal.getTime());
            // Same calendar as the end date, so the start falls in the same month; the actual
            // minimum is day 1.
            days = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, days);
            LocalDate now = LocalDate.now();
            DateEdit tripDate = this.getControl("dataperiod_enddate");
            // Both bounds are capped at today, so neither picker offers a future day.
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
            DateEdit startDate = this.getControl("dataperiod_startdate");
            startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
            this.getModel().setValue("dataperiod_startdate", cal.getTime());
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Only Label sources are handled; clicks from other controls are ignored.
        if (source instanceof Label) {
            Label clickLabel = (Label) source;
            String key = clickLabel.getKey();
            if ("jumpplane".equals(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("er_trip_boards_plane");
                IDataModel model = getModel();
                // Always "Finance", whatever type this form was opened with.
                showParameter.setCustomParam("type", "Finance");
                // Passing the selected organisation and both period dates makes the plane board
                // open on the same selection.
                showParameter.setCustomParam("rootOrg", ErCommonUtils.getPk(model.getValue("org")));
                showParameter.setCustomParam("dataperiod_enddate", model.getValue("dataperiod_enddate"));
                showParameter.setCustomParam("dataperiod_startdate", model.getValue("dataperiod_startdate"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }
}
