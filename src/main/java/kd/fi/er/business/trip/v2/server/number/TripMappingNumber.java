/*
 * Gives each constant the exact field-mapping number string returned by getCode; that string, not
 * the constant name, is what has to match the stored number.
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * 商旅字段映射编码（er_trip_fieldmapping.number）
 */
public enum TripMappingNumber {
    /** 同程人员同步 */
    DTG_SYNC_USER("DTG_SyncUser"),
    /** 阿里商旅人员同步 */
    ALI_SYNC_USER("ALI_SyncUser"),
    /** 企程人员同步 */
    Q_SYNC_USER("Q_SyncUser"),
    /** 美亚人员同步 */
    M_SYNC_USER("M_SyncUser"),
    /** 携程预算推送 */
    C_BUDGET("C_Budget");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
