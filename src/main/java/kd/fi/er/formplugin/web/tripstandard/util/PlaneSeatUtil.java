/*
 * Loads the seat grades of one attribute whose names are in a given set, fetching only id, name,
 * number and attribute.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 舱位等级
 */
public class PlaneSeatUtil {

    /**
     * 舱位属性（plane、train…）为 attribute、名称在 seatGradeNames 中的舱位等级（er_seatgrade），一个也没有时为 null
     */
    public static DynamicObject[] findSeatByAttribute(String attribute, Set<String> seatGradeNames) {
        DynamicObject[] seats = BusinessDataServiceHelper.load("er_seatgrade", "id,name,number,attribute",
                new QFilter[] {new QFilter("attribute", "=", attribute), new QFilter("name", "in", seatGradeNames)});
        // An empty result becomes null, so callers have to null-check rather than test the length.
        return seats.length == 0 ? null : seats;
    }
}
