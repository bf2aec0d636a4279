/*
 * Finds administrative-division records by name, for one name or for a collection of names.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行政区划（城市）：bd_admindivision
 */
public class AdminDivisionServiceHelper {

    /**
     * 名称相同的城市，名称为空时没有
     */
    public static List<DynamicObject> getCityByName(String name) {
        if (StringUtils.isBlank(name)) {
            return new ArrayList<>();
        }
        // The name is trimmed before matching, so " Suzhou " matches "Suzhou". Every record with
        // that name is returned, in a mutable list copied from the loaded array.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bd_admindivision", "id,name,number",
                new QFilter[] {new QFilter("name", "=", name.trim())})));
    }

    /**
     * 按名称的顺序找出各城市
     */
    public static List<DynamicObject> getCityByNames(Collection<String> names) {
        List<DynamicObject> cities = new ArrayList<>();
        if (names != null) {
            // Matches are appended in the order of names, with each name's matches together. A
            // blank name adds nothing, and a repeated name adds the same cities again.
            names.forEach(name -> cities.addAll(getCityByName(name)));
        }
        return cities;
    }
}
