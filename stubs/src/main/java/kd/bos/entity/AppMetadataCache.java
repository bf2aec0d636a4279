// Stand-in for the platform's application metadata: apps from the store entity bos_app (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
	/** The app with that number, or null when the store has none. */
	public static AppInfo getAppInfo(String appNumber) {
		DynamicObject row = QueryServiceHelper.queryOne("bos_app", "id", new QFilter[] {new QFilter("number", "=", appNumber)});
		return row == null ? null : new AppInfo(row.getString("id"));
	}
}
