/*
 * Reads reimbursement level names for user–company pairs from the reimburser settings.
 */
package kd.fi.er.business.trip.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅人员数据
 */
public class UserDao {

    /**
     * 人员在公司下的报销级别名称（报销人设置 er_reimburser：user、company、reimburselevel）。
     * 入参每项含人员 id 与公司 companyId；返回人员 id -> 级别名称，未设置的人员不在其中
     */
    public static Map<Long, String> getReimburseLevelNew(List<Map<String, Object>> userCompanys) {
        Map<Long, String> levels = new HashMap<>();
        // One queryOne runs per entry, so n user–company pairs cost n queries.
        for (Map<String, Object> userCompany : userCompanys) {
            QFilter filter = new QFilter("user", "=", userCompany.get("id"));
            filter.and(new QFilter("company", "=", userCompany.get("companyId")));
            DynamicObject row = QueryServiceHelper.queryOne("er_reimburser", "reimburselevel.name level", new QFilter[]{filter});
            // A user is left out when there is no record or when the record has no level.
            if (row != null && row.getString("level") != null) {
                // The id is read through Number, so both Integer and Long ids work. A later entry
                // for the same user overwrites an earlier one.
                levels.put(((Number) userCompany.get("id")).longValue(), row.getString("level"));
            }
        }
        return levels;
    }
}
