package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单个实体的数据访问
 */
public interface IErDao {

    /**
     * 按条件加载完整数据包
     */
    DynamicObject[] query(QFilter... filters);
}
