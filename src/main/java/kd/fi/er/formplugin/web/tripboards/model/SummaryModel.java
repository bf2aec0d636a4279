/*
 * Mutable holder for one summarised record: an amount, organisation and company identifiers, a
 * start/end period or a single point in time, an organisation type, a free-text summary and a
 * numeric id. Each of the three argument constructors fills a different subset of fields and
 * leaves the rest null. A caller must therefore know which constructor built an instance before
 * trusting a getter. Setters can fill the remaining fields afterwards.
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.math.BigDecimal;
import java.util.Date;

public class SummaryModel {

    private BigDecimal summaryAmount;
    private String orgId;
    private String companyId;
    private Date summaryStart;
    private Date summaryEnd;
    private Date time;
    private String orgType;
    private String otherSummary;
    /**
     * Read and written through getId and setId, not through accessors named after the field.
     */
    private Long dataId;

    public SummaryModel() {
    }

    /**
     * Period form without an amount: summaryAmount, companyId and time stay null until a setter
     * fills them.
     */
    public SummaryModel(String otherSummary, Long id, Date summaryStart, Date summaryEnd, String orgType,
                        String orgId) {
        this.otherSummary = otherSummary;
        this.dataId = id;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.orgId = orgId;

    }

    /**
     * Same period fields as the constructor above plus the amount, though in a different parameter
     * order. companyId and time stay null.
     */
    public SummaryModel(Long id, BigDecimal summaryAmount, String orgId, Date summaryStart, Date summaryEnd,
                        String orgType, String otherSummary) {
        this.dataId = id;
        this.summaryAmount = summaryAmount;
        this.orgId = orgId;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.otherSummary = otherSummary;
    }

    /**
     * Point-in-time form: only amount, orgId, companyId and time are set. The period bounds,
     * orgType, otherSummary and id stay null.
     */
    public SummaryModel(BigDecimal summaryAmount, String orgId, String companyId, Date time) {
        this.summaryAmount = summaryAmount;
        this.orgId = orgId;
        this.time = time;
        this.companyId = companyId;
    }


    public BigDecimal getSummaryAmount() {
        return summaryAmount;
    }

    public void setSummaryAmount(BigDecimal summaryAmount) {
        this.summaryAmount = summaryAmount;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getSummaryStart() {
        return summaryStart;
    }

    public void setSummaryStart(Date summaryStart) {
        this.summaryStart = summaryStart;
    }

    public Date getSummaryEnd() {
        return summaryEnd;
    }

    public void setSummaryEnd(Date summaryEnd) {
        this.summaryEnd = summaryEnd;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getOtherSummary() {
        return otherSummary;
    }

    public void setOtherSummary(String otherSummary) {
        this.otherSummary = otherSummary;
    }

    /**
     * Returns dataId, which is null unless a constructor taking an id or setId supplied it.
     */
    public Long getId() {
        return dataId;
    }

    public void setId(Long id) {
        this.dataId = id;
    }
}
