package kd.fi.er.business.trip.service.iservice;

import java.util.List;
import java.util.Map;

/**
 * 商旅标准服务：人员、组织、单据与发票同步到服务商
 */
public interface ITripService {

    /**
     * 同步人员，参数 userList 为人员主键
     */
    void synUserToTrip(Map<String, Object> params);

    /**
     * 同步组织，参数 orgList 为组织主键
     */
    void synOrgToTrip(Map<String, Object> params);

    /**
     * 推送出差申请单，syncstatus 1 提交 2 撤销；返回服务商的结果编码，"200" 为成功
     */
    String synReqbillToTrip(long billId, String syncstatus);

    /**
     * 推送日常用车单
     */
    void synDilyVehicleToTrip(long billId, String syncstatus);

    /**
     * 推送用餐申请单
     */
    void synMealApplicationBillToTrip(long billId, String syncstatus);

    /**
     * 按账户获取发票明细，key 为账户，value 为该账户的发票订单主键
     */
    void getInvoiceDetail(Map<String, List<Object>> accountOrderIds);
}
