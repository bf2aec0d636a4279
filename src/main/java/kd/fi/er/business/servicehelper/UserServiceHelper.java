/*
 * Looks up users whose name is in a given collection and who also match a caller filter.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人员
 */
public class UserServiceHelper {

    /**
     * 姓名在 names 中、且满足 filter 的人员（bos_user）
     */
    public static List<DynamicObject> getUserByNames(Collection<String> names, QFilter filter) {
        // Returning early avoids running an "in" condition on an empty collection.
        if (names == null || names.isEmpty()) {
            return new ArrayList<>();
        }
        // The caller's filter is applied together with the name condition. A name shared by
        // several users returns all of them.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bos_user", "id,name,number",
                new QFilter[] {new QFilter("name", "in", names), filter})));
    }
}
