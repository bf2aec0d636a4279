/*
 * Holds only static String and int constants for the travel dashboard: cache keys for each
 * category's data and results, control ids for each category's figures, titles, arrows and
 * year-on-year rates, section keys prefixed OVER_, and four encoded style strings. There are no
 * methods or state, so other classes read these values directly. Each one is a compile-time
 * constant that the compiler inlines into callers, so changing a value requires recompiling every
 * class that uses it. A value must match the id it names elsewhere exactly, because a changed
 * string simply stops matching.
 */
package kd.fi.er.formplugin.web.tripboards;

/**
 * 商旅看板常量
 *
 */
public class TripBoardsConst {
    /**
     * Cache keys come in pairs per category, a DATA key and a RESULT key that differ only in that
     * word, so a category's two entries stay apart in any store keyed by these strings.
     */
    public static final String PLANE_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_PLANE";
    public static final String PLANE_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_PLANE";
    public static final String HOTEL_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_HOTEL";
    public static final String HOTEL_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_HOTEL";
    public static final String TRAIN_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_TRAIN";
    public static final String TRAIN_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_TRAIN";
    public static final String VEHICLE_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_VEHICLE";
    public static final String VEHICLE_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_VEHICLE";
    /**
     * Map is the only category here with a data key and no matching result key.
     */
    public static final String MAP_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_MAP";
    /**
     * Unlike the other cache keys, this one starts with _TRIP_PLANE_INDEX rather than
     * _TRIP_FINANCE, so it cannot equal any of them.
     */
    public static final String PLANE_SEPARATE_CACHE_KEY ="_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY";

    ////////////////////////////////////////////////////// Div区域ID ///////////////////////////////////////////////////////////////////////////////////
    public static final String TRIP_EXPENSE_SPREAD_TITLE = "trip_expense_title";
    /**
     * Shared section titles have no category letter, except J_TITLE, which uses the j_ prefix that
     * the journey ids further down also use.
     */
    public final static String TRIP_EXPENSE_RANK_TITLE = "all_rank_title";
    public final static String YOY_TITLE ="yoy_title";
    public static final String J_TITLE = "j_title";



    ////////////////////////////////////////////////////// 机票区域ID ///////////////////////////////////////////////////////////////////////////////////////
    //顶部数据区域
    public static final String PLANE_P_MONTH_AMOUNT       = "p_month_amount";    //近30日消费总金额
    /**
     * Plane figures follow one pattern under the p_ prefix: a base id for the value, a _title id
     * for its label, and an _arrow id and a _rate id for its year-on-year direction and value; the
     * train and hotel blocks repeat it with t_ and h_.
     */
    public static final String PLANE_P_MONTH_TITLE        = "p_month_title";    //近30日消费总金额标题
    public static final String PLANE_P_ORDER_NUMS         = "p_order_nums";    //机票-订单数
    public static final String PLANE_P_CHANGES_FEE        = "p_changes_fee";    //改签费用
    public static final String PLANE_P_CHANGES_TITLE      = "p_changes_title";    //改签费用标题
    public static final String PLANE_P_REFUND_FEE         = "p_refund_fee";    //退票费用
    public static final String PLANE_P_REFUND_TITLE       = "p_refund_title";    //退票费用标题
    public static final String PLANE_P_SERVICE_FEE        = "p_service_fee";    //服务费用
    public static final String PLANE_P_SERVICE_TITLE      = "p_service_title";    //服务费用标题

    /**
     * Average discount has a value id but no title, arrow or rate id in this block.
     */
    public static final String PLANE_P_AVE_DISCOUNT       = "p_ave_discount";    //平均折扣

    public static final String PLANE_P_CHANGES_ARROW    = "p_changes_arrow";    //改签费用箭头
    /**
     * Same string as P_CHANGE_RATE further down, so both constants name one control.
     */
    public static final String PLANE_P_CHANGES_RATE    = "p_changes_rate";    //改签费用同比值

    public static final String PLANE_P_REFUND_ARROW    = "p_refund_arrow";    //退票费用箭头
    /**
     * Same string as P_REFUND_RATE further down, so both constants name one control.
     */
    public static final String PLANE_P_REFUND_RATE    = "p_refund_rate";    //退票费用同比值

    public static final String PLANE_P_SERVICE_ARROW    = "p_service_arrow";    //服务费用箭头
    public static final String PLANE_P_SERVICE_RATE    = "p_service_rate";    //服务费用同比值

    public static final String PLANE_P_MONTH_ARROW    = "p_month_arrow";    //近30日消费总金额箭头
    public static final String PLANE_P_MONTH_RATE    = "p_month_rate";    //近30日消费总金额同比值

    /**
     * The arrow and rate ids spell "ordernums" with no underscore, while the value id is
     * p_order_nums; the two forms are not interchangeable.
     */
    public static final String PLANE_P_ORDERNUMS_ARROW    = "p_ordernums_arrow";    //机票-订单数箭头
    public static final String PLANE_P_ORDERNUMS_RATE    = "p_ordernums_rate";    //机票-订单数同比值

    /**
     * Plane expense ranking header; the train and hotel blocks follow with t_expense_title and
     * h_expense_title.
     */
    public static final String PLANE_P_EXPENSE_TITLE = "p_expense_title";//机票-费用排行
    //顶部数据区域

    ////////////////////////////////////////////////////// 机票区域ID ///////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////// 火车票区域ID ///////////////////////////////////////////////////////////////////////////////////////
    public static final String TRAIN_T_MONTH_AMOUNT       = "t_month_amount";    //近30日消费总金额
    /**
     * Train ids mirror the plane ids with t_ in place of p_, but have no change fee ids and add an
     * active-people count.
     */
    public static final String TRAIN_T_MONTH_TITLE        = "t_month_title";    //近30日消费总金额标题
    public static final String TRAIN_T_MONTH_ARROW    = "t_month_arrow";    //近30日消费总金额箭头
    public static final String TRAIN_T_MONTH_RATE    = "t_month_rate";    //近30日消费总金额同比值
    public static final String TRAIN_T_ORDER_NUMS         = "t_order_nums";   //火车票-订单数
    public static final String TRAIN_T_ORDERNUMS_ARROW    = "t_ordernums_arrow";    //火车票-订单数箭头
    public static final String TRAIN_T_ORDERNUMS_RATE    = "t_ordernums_rate";    //火车票-订单数同比值
    /**
     * Active people has only a value id, with no title, arrow or rate id.
     */
    public static final String TRAIN_T_ACTIVE_PEOPLE         = "t_active_people";   //火车票-活跃人员数
    public static final String TRAIN_T_REFUND_FEE         = "t_refund_fee";    //退票费用
    public static final String TRAIN_T_REFUND_TITLE         = "t_refund_title";    //退票费用标题
    public static final String TRAIN_T_REFUND_ARROW    = "t_refund_arrow";    //退票费用箭头
    public static final String TRAIN_T_REFUND_RATE    = "t_refund_rate";    //退票费用同比值
    public static final String TRAIN_T_SERVICE_FEE        = "t_service_fee";    //服务费用
    public static final String TRAIN_T_SERVICE_TITLE      = "t_service_title";    //服务费用标题
    public static final String TRAIN_T_SERVICE_ARROW    = "t_service_arrow";    //服务费用箭头
    public static final String TRAIN_T_SERVICE_RATE    = "t_service_rate";    //服务费用同比值

    public static final String TRAIN_T_EXPENSE_TITLE = "t_expense_title";//火车票-费用排行

    ////////////////////////////////////////////////////// 火车票区域ID ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////// 酒店区域ID ///////////////////////////////////////////////////////////////////////////////////////
    public static final String HOTEL_H_MONTH_AMOUNT       = "h_month_amount";    //近30日消费总金额
    /**
     * Hotel ids mirror the train set with h_, including refund fee ids under the same names.
     */
    public static final String HOTEL_H_MONTH_TITLE        = "h_month_title";   //近30日消费总金额标题
    public static final String HOTEL_H_MONTH_ARROW    = "h_month_arrow";    //近30日消费总金额箭头
    public static final String HOTEL_H_MONTH_RATE    = "h_month_rate";    //近30日消费总金额同比值
    public static final String HOTEL_H_ORDER_NUMS         = "h_order_nums";   //酒店-订单数
    public static final String HOTEL_H_ORDERNUMS_ARROW    = "h_ordernums_arrow";    //酒店-订单数箭头
    public static final String HOTEL_H_ORDERNUMS_RATE    = "h_ordernums_rate";    //酒店-订单数同比值
    public static final String HOTEL_H_ACTIVE_PEOPLE         = "h_active_people";   //酒店-活跃人员数
    public static final String HOTEL_H_REFUND_FEE         = "h_refund_fee";    //退票费用
    public static final String HOTEL_H_REFUND_TITLE       = "h_refund_title";    //退票费用标题
    public static final String HOTEL_H_REFUND_ARROW    = "h_refund_arrow";    //退票费用箭头
    public static final String HOTEL_H_REFUND_RATE    = "h_refund_rate";    //退票费用同比值
    public static final String HOTEL_H_SERVICE_FEE        = "h_service_fee";    //服务费用
    public static final String HOTEL_H_SERVICE_TITLE      = "h_service_title";    //服务费用标题
    public static final String HOTEL_H_SERVICE_ARROW    = "h_service_arrow";    //服务费用箭头
    public static final String HOTEL_H_SERVICE_RATE    = "h_service_rate";    //服务费用同比值

    /**
     * Hotel expense ranking header, in the same form as the plane and train ones.
     */
    public static final String HOTEL_H_EXPENSE_TITLE = "h_expense_title";//酒店-费用排行
    ////////////////////////////////////////////////////// 酒店区域ID ///////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////// 网约车区域ID ///////////////////////////////////////////////////////////////////////////////////////
    public static final String VEHICLE_V_AVMILE_PRICE = "v_avmile_price";    //里程单价
    /**
     * Vehicle ids use v_ and track a per-mileage unit price instead of a monthly amount; they have
     * no fee, refund or service ids.
     */
    public static final String VEHICLE_V_AVMILE_ARROW = "v_avmile_arrow";    //里程单价箭头
    public static final String VEHICLE_V_AVMILE_RATE = "v_avmile_rate";    //里程单价同比值
    public static final String VEHICLE_V_ORDER_NUMS   = "v_order_nums";    //网约车-订单数
    public static final String VEHICLE_V_ORDERNUMS_ARROW    = "v_ordernums_arrow";    //网约车-订单数箭头
    public static final String VEHICLE_V_ORDERNUMS_RATE    = "v_ordernums_rate";    //网约车-订单数同比值
    public static final String VEHICLE_V_ACTIVE_PEOPLE         = "v_active_people";   //网约车-活跃人员
    /**
     * v_title is the only vehicle id that does not name a figure.
     */
    public static final String VEHICLE_V_TITLE         = "v_title";   //项目title
    ////////////////////////////////////////////////////// 网约车区域ID ///////////////////////////////////////////////////////////////////////////////////////

    public static final String JOURNEY_J_PEOPLE_NUMBERS       = "j_people_numbers";    //商旅-出差人数
    /**
     * Journey ids use j_ and pair each count with arrow and rate ids in the same pattern as the
     * category blocks.
     */
    public static final String JOURNEY_J_PEOPLENUMS_ARROW       = "j_peoplenums_arrow";    //商旅-出差人数箭头
    public static final String JOURNEY_J_PEOPLENUMS_RATE       = "j_peoplenums_rate";    //商旅-出差人数同比值

    public static final String JOURNEY_J_CITY_NUMBERS       = "j_city_numbers";    //商旅-城市数
    public static final String JOURNEY_J_CITY_ARROW       = "j_city_arrow";    //商旅-城市数箭头
    public static final String JOURNEY_J_CITY_RATE       = "j_city_rate";    //商旅-城市数同比值

    ////////////////////////////////////////////////////// 机票飞行里程规划区域ID ///////////////////////////////////////////////////////////////////////////////////////
    public static final String JOURNEY_CITY  = "city";
    /**
     * These ids have no prefix letter; ordernums, orderrate and monthamount each have a second id
     * with a _line suffix, while city and flightline stand alone.
     */
    public static final String JOURNEY_ORDERNUMS  = "ordernums";
    public static final String JOURNEY_ORDERRATE  = "orderrate";
    public static final String JOURNEY_MONTHAMOUNT  = "monthamount";
    public static final String JOURNEY_FLIGHTLINE  = "flightline";
    public static final String JOURNEY_ORDERNUMS_LINE  = "ordernums_line";
    public static final String JOURNEY_ORDERRATE_LINE  = "orderrate_line";
    public static final String JOURNEY_MONTHAMOUNT_LINE  = "monthamount_line";
    ////////////////////////////////////////////////////// 机票飞行里程规划区域ID ///////////////////////////////////////////////////////////////////////////////////////

    //预定提前天数
    public static final String P_BOOKINADVANCED_DAY       = "p_bookinadvanced_day";

    /**
     * This second plane group uses a _loss suffix for fees and a _num suffix for counts, so its
     * fee and count ids differ from p_refund_fee and p_changes_fee above.
     */
    public static final String P_REFUND_LOSS_FEE     = "p_refund_loss";    //机票-退票损失费
    public static final String P_REFUND_ORDER_COUNT  = "p_refund_num";    //机票-退票退改数
    /**
     * Resolves to "p_refund_rate", the same as PLANE_P_REFUND_RATE, so code using either constant
     * reaches the same control.
     */
    public static final String P_REFUND_RATE  = "p_refund_rate";    //机票-退票退改占比
    public static final String P_REFUND_LOSS_TITLE  = "p_refund_loss_title";    //机票-退票费用标题
    public static final String P_CHANGES_LOSS_TITLE  = "p_changes_loss_title";    //机票-改签费用标题
    public static final String P_CHANGE_LOSS_FEE     = "p_changes_loss";    //机票-改签损失费
    public static final String P_CHANGE_ORDER_COUNT  = "p_changes_num";    //机票-改签退改数
    /**
     * Resolves to "p_changes_rate", the same as PLANE_P_CHANGES_RATE, so the two constants cannot
     * name different controls.
     */
    public static final String P_CHANGE_RATE  = "p_changes_rate";    //机票-改签退改占比

    /**
     * The only int constant in the class; nothing in this file gives it a unit.
     */
    public static final int TIME_DAYS = 32;

    /**
     * Each OVER_ value repeats its own constant name in upper case, which keeps the section keys
     * distinct from each other and from the lower-case control ids.
     */
    public static final String OVER_PLANE = "OVER_PLANE";//机票
    public static final String OVER_HOTEL = "OVER_HOTEL";//酒店
    public static final String OVER_TRAIN = "OVER_TRAIN";//火车票
    public static final String OVER_VEHICLE = "OVER_VEHICLE";//网约车
    public static final String OVER_YOY = "OVER_YOY";//同比分析
    public static final String OVER_ALL_EXPENSE = "OVER_ALL_EXPENSE";//人员排名
    public static final String OVER_EXPENSE_SPREAD = "OVER_EXPENSE_SPREAD";//费用排行
    public static final String OVER_MAP = "OVER_MAP";//地图
    /**
     * The OVER_TRIP_PLANE_ keys cover the plane analysis sections listed in the trailing comments,
     * apart from the general OVER_PLANE key above.
     */
    public static final String OVER_TRIP_PLANE_EXPENSE = "OVER_TRIP_PLANE_EXPENSE";//机票费用分析
    public static final String OVER_TRIP_PLANE_REVERSAL = "OVER_TRIP_PLANE_REVERSAL";//机票退改签费用分析
    public static final String OVER_TRIP_PLANE_AMOUNT = "OVER_TRIP_PLANE_AMOUNT";//总消费分析
    public static final String OVER_TRIP_PLANE_TAKEOFFTIME = "OVER_TRIP_PLANE_TAKEOFFTIME";//机票起飞星期分析
    public static final String OVER_TRIP_PLANE_AVERAGE_DISCOUNT = "OVER_TRIP_PLANE_AVERAGE_DISCOUNT";//机票平均折扣
    public static final String OVER_TRIP_PLANE_BOOKINADVANCED = "OVER_TRIP_PLANE_BOOKINADVANCED";//机票预定提前天数
    /**
     * The value ends with a space after POPULARAIR, so any comparison must use this constant, not
     * a retyped literal without the space.
     */
    public static final String OVER_TRIP_PLANE_POPULARAIR = "OVER_TRIP_PLANE_POPULARAIR ";//机票受欢迎的航空公司
    public static final String OVER_TRIP_PLANE_FULLTICKET = "OVER_TRIP_PLANE_FULLTICKET";//机票全价票
    public static final String OVER_TRIP_PLANE_DEPTRANK = "OVER_TRIP_PLANE_DEPTRANK";//机票费用排行

    /**
     * The style constants are opaque encoded strings; replace a value as a whole, since editing
     * single characters would change the encoded content.
     */
    public static final String FONT_GREEN = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
    /**
     * ARROW_GREEN is the only ARROW_ style; the other three carry the FONT_ prefix.
     */
    public static final String ARROW_GREEN = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqAgdHJhbnNmb3JtOiByb3RhdGUoMS4wNGRlZyk7XG4gIGJhY2tncm91bmQtaW1hZ2U6IGxpbmVhci1ncmFkaWVudCgxODBkZWcsICMwMEI5MjggNTAlLCByZ2JhKDAsMTg1LDQwLDAuMDApIDEwMCUpO1xuwqB9XG5cbsKgIn0=";
    public static final String FONT_RED = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
    public static final String FONT_BLACK = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
}
