/*
 * Loads full, editable records in two steps: a light query for the matching ids, then a full load
 * of those ids.
 */
package kd.fi.er.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用ORM工具
 */
public class ErOrm {

    /**
     * 按条件加载完整数据包（可直接修改后保存）
     */
    public static DynamicObject[] load(String entityName, QFilter[] filters) {
        // distinct drops repeated ids, so a record that the query returns more than once is loaded
        // only once.
        Object[] pks = QueryServiceHelper.query(entityName, "id", filters).stream()
                .map(row -> row.get("id")).distinct().toArray();
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }
}
