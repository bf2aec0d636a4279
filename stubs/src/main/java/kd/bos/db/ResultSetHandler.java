// Stand-in for the platform's result-set callback.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
	T handle(ResultSet resultSet) throws Exception;
}
