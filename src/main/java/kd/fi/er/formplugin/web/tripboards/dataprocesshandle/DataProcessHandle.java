/*
 * Abstract base for trip-board data loaders. The constructor widens the beginDate and endDate
 * params to whole months. queryData then splits that range into month pairs and runs one query
 * task per month through ThreadService, limited by a semaphore from ThreadPoolManager. It returns
 * a map with "current" rows and, when getNeedYoY is true, "compare" rows for the same months
 * twelve months earlier. Subclasses supply the form id, the selected fields, the filters and the
 * row filtering in dataFilter. When getNeedCache is true, results also go to CacheManager under
 * getCacheKey(), with "_compare" appended for the prior-year rows.
 */
package kd.fi.er.formplugin.web.tripboards.dataprocesshandle;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.manager.ThreadPoolManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.template.ProcessHandleTemplate;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description :数据获取、处理抽象类
 */
public abstract class DataProcessHandle extends ProcessHandleTemplate {
  private static final Log logger = LogFactory.getLog(DataProcessHandle.class);

  public DataProcessHandle() {
  }

  /**
   * Only java.util.Date values are replaced, so afterwards beginDate and endDate are LocalDate
   * values. The non-isReal branch of queryData casts them to LocalDate. For example, a begin on
   * day 15 of a month becomes day 1, and an end on day 10 of a 30-day month becomes day 30.
   */
  public DataProcessHandle(Map<String, Object> paramMap) {
    setParam(paramMap);
    //参数过来后进行处理，适应getPairs
    Map<String, Object> param = getParam();
    if (paramMap.containsKey("beginDate")) {
      if (param.get("beginDate") instanceof Date) {
        // 开始时间的处理：把起始时间变成 月初日期
        Date startDateObj = (Date) param.get("beginDate");
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
        // 将起始日期转换为月初日期
        startDate = startDate.with(TemporalAdjusters.firstDayOfMonth());
        param.put("beginDate", startDate);
      }
    }
    if (paramMap.containsKey("endDate")) {
      if (param.get("endDate") instanceof Date) {
        // 结束时间的处理：把结束时间变成 月末日期
        Date endDateObj = (Date) param.get("endDate");
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(endDateObj);
        // 将结束日期转换为月末日期
        endDate = endDate.with(TemporalAdjusters.lastDayOfMonth());
        param.put("endDate", endDate);
      }
    }
  }


  /**
   * These getters default to null. A subclass that queries must override them, because
   * endQueryData, querySummaryDBData and the AlgoX builders pass their results straight into the
   * query.
   */
  @Override
  public QFilter[] getFilters(Map<String, Object> filterMap) {
    return null;
  }

  @Override
  public String getFormId() {
    return null;
  }

  @Override
  public String getSelectProps() {
    return null;
  }

  @Override
  public String getCacheKey() {
    return null;
  }

  @Override
  protected String getResultKey() {
    return null;
  }

  /**
   * 单数据具体处理逻辑
   */
  @Override
  public abstract Object dataFilter(Object data);

  /**
   * 数据处理逻辑
   **/
  @Override
  public abstract void dataHandle(Object data);


  /**
   * Runs on a worker thread, so it first installs the caller's RequestContext. It then adds orgIds
   * from the handler params so getFilters can see them. Callers always pass a fresh empty queue,
   * so the list passed to dataFilter holds only this month's query rows.
   */
  private List<DynamicObject> endQueryData(Collection<DynamicObject> queue,
      Map<String, Object> newParam) {
    RequestContext.copyAndSet((RequestContext) newParam.get("context"));
    newParam.put("orgIds", getParam().get("orgIds"));
    String formId = getFormId();
    String selectProps = getSelectProps();
    QFilter[] filters = getFilters(newParam);
    // 使用ORM的查询方法查询数据
    queue.addAll(QueryServiceHelper.query(formId, selectProps, filters));
    return (List<DynamicObject>) dataFilter(new ArrayList<>(queue));
  }

  /**
   * The isReal branch runs only when isNeedDB is also true; its month pairs come from getPairs and
   * its tasks run endQueryData. The other branch reads beginDate and endDate as LocalDate and runs
   * querySummaryDBData per month. In the other branch, if isNeedDB returns false, the returned map
   * is empty.
   */
  @Override
  public Object queryData(RequestContext context) {
    // 获取限制并发查询数量的信号量
    Semaphore semaphore = ThreadPoolManager.getSemaphore();
    Map<String, Object> param = getParam();
    //分页查询，按日期分月份切分查询
    if (param.containsKey("isReal") && isNeedDB()) {
      // 获取时间对，时间对都为每月的起始和结束日期，且能以月为依据取数据
      List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getPairs(param);
      Map<String, Object> dataMap = new HashMap<>(16);
      long start = System.currentTimeMillis();
      List<Callable<List<DynamicObject>>> currentTasks = new ArrayList<>(16);
      for (OrderSummaryTask.DateRange pair : pairs) {
        // Each lambda captures its own pair, so each task queries exactly one month. Nothing runs
        // here; executeTasks runs the tasks later.
        currentTasks.add(() -> {
          Map<String, Object> newParam = TripBoardsUtil.createParamMap(pair.getStart(),
              pair.getEnd(), context);
          return endQueryData(new ConcurrentLinkedQueue<>(), newParam);
        });
      }
      // 获取上一年的数据
      if (getNeedYoY()) {
        List<Callable<List<DynamicObject>>> compareTasks = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange pair : pairs) {
          compareTasks.add(() -> {
            // minusMonths keeps a valid day of month. For example, an end on the 29th of a
            // leap-year February moves to the 28th.
            Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(
                pair.getStart().minusMonths(12), pair.getEnd().minusMonths(12), context);
            return endQueryData(new ConcurrentLinkedQueue<>(), compareParamMap);
          });
        }
        List<DynamicObject> compareList = executeTasks(compareTasks, semaphore,
            TaskType.ER_LOG_TASK);
        dataMap.put("compare", compareList);
        if (getNeedCache()) {
          // Both cache entries use the same page query map built from the handler params and
          // differ only by the "_compare" key suffix.
          CacheManager.put(getCacheKey() + "_compare", compareList, getPageQueryMap(getParam()));
        }
      }
      List<DynamicObject> currentList = executeTasks(currentTasks, semaphore, TaskType.ER_LOG_TASK);
      dataMap.put("current", currentList);
      long end = System.currentTimeMillis();
      logger.info("查询使用时间: {}", (end - start));
      if (getNeedCache()) {
        CacheManager.put(getCacheKey(), currentList, getPageQueryMap(getParam()));
      }
      return dataMap;
    } else {
      RequestContext.copyAndSet(context);
      // 存储查询结果
      Map<String, Object> dataMap = new HashMap<>();
      // 多线程查询数据
      if (isNeedDB()) {
        // 获取开始日期和结束日期
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        // 获取时间对，时间对都为每月的起始和结束日期，且能以月为依据取数据
        List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate,
            localEndDate);
        // 获取所有数据
        long start = System.currentTimeMillis();
        // 这个结果是所有的数据
        List<DynamicObject> combinedResults = executeTasks(getCurrentTasks(context, pairs),
            semaphore, TaskType.ER_TRIP_TASK);
        dataMap.put("current", combinedResults);
        // 查询条件
        Map<String, Object> pageQueryMap = getPageQueryMap(param);
        // 当前年数据同步缓存
        if (getNeedCache()) {
          // The cache holds SummaryModel objects built from six fields of each row, with an empty
          // string as the last argument. dataMap keeps the full rows.
          List<SummaryModel> summaryModels = combinedResults.parallelStream()
              .map(dynamicObject -> {
                return new SummaryModel(dynamicObject.getLong("id"),
                    dynamicObject.getBigDecimal("summaryamount"), dynamicObject.getString("orgid"),
                    dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"),
                    dynamicObject.getString("orgtype"), "");
              }).collect(Collectors.toList());
          CacheManager.put(getCacheKey(), summaryModels, pageQueryMap);
        }
        // 上一年数据
        if (getNeedYoY()) {
          // Returns the first days of current-range months that also fall inside the range shifted
          // back a year. The list is empty when the range spans twelve months or fewer.
          List<LocalDate> months = getOverlapDates(localBeginDate, localEndDate);
          // The prior-year tasks query the same month pairs, each shifted back twelve months.
          List<DynamicObject> compareCombinedResults = executeTasks(
              getCompareTasks(context, pairs, months),
              semaphore, TaskType.ER_LOG_TASK);
          dataMap.put("compare", compareCombinedResults);
          // 比较数据同步缓存
          if (getNeedCache()) {
            List<SummaryModel> summaryModels = compareCombinedResults.parallelStream()
                .map(dynamicObject -> {
                  return new SummaryModel(dynamicObject.getLong("id"),
                      dynamicObject.getBigDecimal("summaryamount"), dynamicObject.getString("orgid"),
                      dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"),
                      dynamicObject.getString("orgtype"), "");
                }).collect(Collectors.toList());
            CacheManager.put(getCacheKey() + "_compare", summaryModels, pageQueryMap);
          }
        }
        // The logged time covers the current query, its cache write and, when enabled, the
        // prior-year query and its cache write.
        long end = System.currentTimeMillis();
        logger.info("查询使用时间: {}", (end - start));
      }
      return dataMap;
    }
  }

  /**
   * The shifted begin is always earlier than the real begin, so overlapStart is always
   * localBeginDate, and overlapEnd is the shifted end whenever that is earlier. Example: a range
   * from the first day of a month to the last day fifteen months later gives a shifted end in the
   * third month. The result is the first days of months one to three.
   */
  protected static List<LocalDate> getOverlapDates(LocalDate localBeginDate,
      LocalDate localEndDate) {
    // 获取比较数据的时间跨度 - 当前数据年份减一
    LocalDate compareBeginDate = localBeginDate.minusMonths(12);
    LocalDate compareEndDate = localEndDate.minusMonths(12);
    // 计算重叠的年份范围
    LocalDate overlapStart =
        localBeginDate.isAfter(compareBeginDate) ? localBeginDate : compareBeginDate;
    LocalDate overlapEnd = localEndDate.isBefore(compareEndDate) ? localEndDate : compareEndDate;
    // 生成重叠部分的月份列表
    List<LocalDate> months = new ArrayList<>();
    if (overlapStart.isBefore(overlapEnd) || overlapStart.equals(overlapEnd)) {
      // Starting from day 1 lets each entry match the month starts that getCompareAlgox looks up
      // with contains.
      for (LocalDate current = overlapStart.withDayOfMonth(1); !current.isAfter(
          overlapEnd); current = current.plusMonths(1)) {
        months.add(current);
      }
    }
    return months;
  }

  // algox进行查询
  protected List<DynamicObject> getCurrentAlgox(RequestContext context,
      List<OrderSummaryTask.DateRange> pairs) {
    // 创建session
    JobSession tripBoards = AlgoX.createSession("TripBoards_current");
    // Builds one OrmInput per month pair, each with its own filters, and reads them all as one
    // AlgoX data set.
    List<DynamicObject> result = new ArrayList<>();
    List<Input> inputs = Lists.newArrayListWithCapacity(16);
    for (OrderSummaryTask.DateRange pair : pairs) {
      Map<String, Object> currentParamMap = TripBoardsUtil.createParamMap(pair.getStart(),
          pair.getEnd(), context);
      currentParamMap.put("orgIds", getParam().get("orgIds"));
      OrmInput ormInput = new OrmInput(getClass().getName(), getFormId(), getSelectProps(),
          getFilters(currentParamMap));
      inputs.add(ormInput);
    }
    // 通过out获取DataSetXandRowMeta
    DataSetX dataSetX = tripBoards.fromInput(inputs.toArray(new Input[0]));
    RowMeta rowMeta = dataSetX.getRowMeta();
    DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
    try {
      long start = System.currentTimeMillis();
      dataSetX.output(dataSetOutput);
      // commit is given a 600-second limit. The output is read by its id only after commit
      // returns.
      tripBoards.commit(600, TimeUnit.SECONDS);
      DataSet rows = tripBoards.readDataSet(dataSetOutput.getId());
      DynamicObjectCollection plainDynamicObjectCollection = ORM.create()
          .toPlainDynamicObjectCollection(rows);
      // dataFilter receives the whole combined collection at once, not one month at a time.
      result = (List<DynamicObject>) dataFilter(plainDynamicObjectCollection);
      logger.info("algox used {},algox size {}", (System.currentTimeMillis() - start),
          result.size());
    } catch (Exception ex) {
      logger.error("algox error", ex);
    }
    return result;
  }

  // algox进行查询
  protected List<DynamicObject> getCompareAlgox(RequestContext context,
      List<OrderSummaryTask.DateRange> pairs, List<LocalDate> months) {
    // 创建session
    JobSession tripBoards = AlgoX.createSession("TripBoards_compare");
    List<DynamicObject> result = new ArrayList<>();
    List<Input> inputs = new ArrayList<>();
    for (OrderSummaryTask.DateRange pair : pairs) {
      LocalDate beginDate = pair.getStart().minusMonths(12);
      LocalDate endDate = pair.getEnd().minusMonths(12);
      // Skips prior-year months whose first day is in months, meaning months that are already
      // inside the current range. combineData can copy those rows from the current list. The match
      // depends on pair starts being first days of months.
      if (!months.contains(beginDate)) {
        Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(beginDate, endDate,
            context);
        compareParamMap.put("orgIds", getParam().get("orgIds"));
        OrmInput ormInput = new OrmInput(getClass().getName(), getFormId(), getSelectProps(),
            getFilters(compareParamMap));
        inputs.add(ormInput);
      }
    }
    // 通过out获取DataSetXandRowMeta
    DataSetX dataSetX = tripBoards.fromInput(inputs.toArray(new Input[0]));
    RowMeta rowMeta = dataSetX.getRowMeta();
    DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
    try {
      long start = System.currentTimeMillis();
      dataSetX.output(dataSetOutput);
      tripBoards.commit(600, TimeUnit.SECONDS);
      DataSet rows = tripBoards.readDataSet(dataSetOutput.getId());
      DynamicObjectCollection plainDynamicObjectCollection = ORM.create()
          .toPlainDynamicObjectCollection(rows);
      result = (List<DynamicObject>) dataFilter(plainDynamicObjectCollection);
      logger.info("algox used{},algox size{}", (System.currentTimeMillis() - start),
          result.size());
    } catch (Exception ex) {
      logger.error("algox error", ex);
    }
    return result;
  }

  /**
   * Copies beginDate, endDate and rootOrg under the cache's own key names. isReal is added only
   * when present, so the map differs between the two branches of queryData.
   */
  protected static Map<String, Object> getPageQueryMap(Map<String, Object> param) {
    Map<String, Object> queryMap = new HashMap<>(16);
    queryMap.put("starttime", param.get("beginDate"));
    queryMap.put("endtime", param.get("endDate"));
    queryMap.put("orgid", param.get("rootOrg"));
    if (param.containsKey("isReal")) {
      queryMap.put("isReal", param.get("isReal"));
    }
    return queryMap;
  }

  /**
   * Runs every task through ThreadService, and the semaphore limits how many run at once. Rows
   * from all tasks are merged in completion order, so the result has no date order. A task that
   * throws or yields null fails the whole call, so a partial list is never returned.
   */
  private static List<DynamicObject> executeTasks(
      List<Callable<List<DynamicObject>>> tasks,
      Semaphore semaphore, TaskType taskType) {
    ConcurrentLinkedQueue<DynamicObject> combinedResults = new ConcurrentLinkedQueue<>();
    long start = System.currentTimeMillis();
    // 使用parallelStream并行化任务提交和处理
    tasks.parallelStream().forEach(task -> {
      try {
        semaphore.acquire(); // 获取许可证
        // get() blocks the parallel-stream worker until the submitted task completes, so each
        // permit is held for the whole run of one task.
        combinedResults.addAll(ThreadService.submit(task, taskType).get());
      } catch (Exception e) {
        logger.error("executeTasks error", e);
        throw new RuntimeException(e);
      } finally {
        semaphore.release(); // 释放许可证
      }
    });

    // The concurrent queue lets parallel workers add rows without extra locking. It is copied into
    // a plain list for the caller.
    return new ArrayList<>(combinedResults);
  }

  /**
   * Only the first and last entries of months are read, so months must be in ascending order.
   * compareList must be mutable, because matching rows are appended to it.
   */
  protected void combineData(List<LocalDate> months, List<DynamicObject> currentList,
      List<DynamicObject> compareList) {
    // 计算months列表中起始和结束日期
    if (months.isEmpty()) {
      return; // 如果months列表为空，则不执行后续操作
    }
    LocalDate startDate = months.get(0); // 获取第一个月份第一天
    // 获取最后一个月份并转换为该月的最后一天
    LocalDate endDate = months.get(months.size() - 1).with(TemporalAdjusters.lastDayOfMonth());
    // 使用parallelStream进行过滤操作
    compareList.addAll(currentList.parallelStream().filter(obj -> {
      if (obj == null) {
        return false; // 忽略空对象
      }
      LocalDate summaryStart = TripBoardsUtil.convertDateToLocalDate(obj.getDate("summarystart"));
      LocalDate summaryEnd = TripBoardsUtil.convertDateToLocalDate(obj.getDate("summaryend"));
      // 检查summaryStart和summaryEnd是否在有效范围内
      return !summaryStart.isBefore(startDate) && !summaryEnd.isAfter(endDate);
    }).collect(Collectors.toList()));
  }

  private List<Callable<List<DynamicObject>>> getCurrentTasks(RequestContext context,
      List<OrderSummaryTask.DateRange> pairs) {
    // Creates one task per month pair, each querying the current period through
    // querySummaryDBData.
    return pairs.stream()
        .map(pair -> (Callable<List<DynamicObject>>) () -> querySummaryDBData(context,
            pair.getStart(), pair.getEnd()))
        .collect(Collectors.toList());
  }

  private List<Callable<List<DynamicObject>>> getCompareTasks(RequestContext context,
      List<OrderSummaryTask.DateRange> pairs, List<LocalDate> months) {
    // The months argument is not read. Every pair is shifted back twelve months and queried.
    return pairs.stream()
        .map(pair -> (Callable<List<DynamicObject>>) () -> querySummaryDBData(context,
            pair.getStart().minusMonths(12),
            pair.getEnd().minusMonths(12)))
        .collect(Collectors.toList());
  }

  /**
   * Builds this month's param map with orgIds, installs the caller's context for this thread,
   * queries, and returns the dataFilter result. Any exception is logged and the method returns
   * null instead of a list.
   */
  public List<DynamicObject> querySummaryDBData(RequestContext context, LocalDate start,
      LocalDate end) {
    List<DynamicObject> resultList = null;
    try {
      Map<String, Object> periodParamMap = TripBoardsUtil.createParamMap(start, end,
          context);
      periodParamMap.put("orgIds", getParam().get("orgIds"));
      RequestContext.copyAndSet(context);
      // 使用ORM的查询方法查询数据
      String formId = getFormId();
      String selectProps = getSelectProps();
      QFilter[] filters = getFilters(periodParamMap);
      DynamicObjectCollection query = QueryServiceHelper.query(formId, selectProps, filters);
      // Presized to the query row count, which is an upper bound only if dataFilter never adds
      // rows.
      resultList = new ArrayList<>(query.size());
      resultList.addAll((List<DynamicObject>) dataFilter(new ArrayList<>(query)));
    } catch (Exception e) {
      logger.error("时间段查询失败", e);
    }
    return resultList;
  }

  /**
   * Subclasses return false to skip every query. The non-isReal path of queryData then returns an
   * empty map, and the isReal path falls through to it as well.
   */
  @Override
  public Boolean isNeedDB() {
    return Boolean.TRUE;
  }

}
