/*
 * Implements pool data access over BusinessDataServiceHelper for the entity named at construction.
 * Write-off history is read from a fixed record entity.
 */
package kd.fi.er.business.dao.billing.imp;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.billing.IBillingPoolDao;

/**
 * 报销池数据访问实现
 */
public class BillingPoolDaoImpl implements IBillingPoolDao {

    private static final String WRITEOFF_REC = "er_billing_writeoff_rec";

    private final String entityName;

    public BillingPoolDaoImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter filter) {
        // Wraps the single filter in the array that the load call takes.
        return BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Long pk) {
        // Reuses query with an id filter. An empty result gives null; otherwise the first element
        // is returned.
        DynamicObject[] billings = query(selectProperties, new QFilter("id", "=", pk));
        return billings.length == 0 ? null : billings[0];
    }

    @Override
    public List<DynamicObject> queryHistoryWriteOffRecord(Long billingid, Long tentryid) {
        QFilter filter = new QFilter("billingid", "=", billingid);
        // Both conditions must hold, so the history covers one pool record on one bill entry.
        filter.and("tEntryid", "=", tentryid);
        // Loads only id and the three exec amounts. Arrays.asList gives a fixed-size list, so
        // callers cannot add or remove items.
        return Arrays.asList(BusinessDataServiceHelper.load(WRITEOFF_REC,
                "id,execAmount,execinoutamount,execoffsetamount", new QFilter[]{filter}));
    }
}
