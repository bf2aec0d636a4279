package kd.fi.er.business.trip.exception;

/**
 * 商旅同步日志参数：字段映射引擎调用转换函数时一并传入，用于记录同步日志
 */
public class TripSyncLogParam {
}
