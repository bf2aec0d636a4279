/*
 * Resolves a supplier's standard trip service by its name.
 */
package kd.fi.er.business.trip.service.factory;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.trip.service.iservice.ITripService;
import standin.Suppliers;

/**
 * 商旅标准服务工厂：按服务名取服务商的标准服务
 */
public class TripServiceFactory {

    /**
     * 服务名为空时没有服务，返回 null
     */
    public static ITripService getTripService(String serviceName) {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(serviceName)) {
            return null;
        }
        // 与服务商服务器的交互由商旅集成引擎完成（此处交给替身）
        return Suppliers.service(serviceName);
    }
}
