/*
 * Caches one data access object per entity name. Each object is a lambda that forwards its filters
 * to ErOrm.load.
 */
package kd.fi.er.business.dao.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.impl.ErOrm;

/**
 * 数据访问工厂：每个实体一个数据访问对象
 */
public class ErDaoFactory {

    private static final Map<String, IErDao> DAOS = new ConcurrentHashMap<>();

    public static IErDao getInstance(String entityName) {
        // computeIfAbsent on the concurrent map makes repeated or parallel calls for the same name
        // share one instance.
        return DAOS.computeIfAbsent(entityName, name -> filters -> ErOrm.load(name, filters));
    }
}
