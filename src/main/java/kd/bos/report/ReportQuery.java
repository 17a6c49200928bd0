/*
 * Builds a report DataSet from a ReportQueryBuilder. The builder's filters are appended to the
 * query entity type's own filter list, and the entity type then runs the query with the builder's
 * select fields, order-bys and limit, starting at row 0. The other path registers the main entity
 * type and each joined entity type in a new ORM, under their names and aliases, and queries
 * through that ORM.
 */
package kd.bos.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ReportQuery {

	public DataSet queryData(ReportQueryBuilder queryBuilder) {
		QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
		List<QFilter> filters = qet.getQFilter();
		for (QFilter qFilter : queryBuilder.getFilters()) {
			filters.add(qFilter);
		}
		if (qet instanceof QueryEntityType) {
			return qet.getQueryDataSet(queryBuilder.getSelectFields(), filters.toArray(new QFilter[0]),
					queryBuilder.getOrderBys(), 0, queryBuilder.getLimit());
		}
		ORM orm = ORM.create();
		
		MainEntityType mainEt = qet.getMainEntityType();
		orm.setDataEntityType(mainEt.getName(), mainEt);
		for (EntityType et : qet.getAllJoinEntityType()) {
			orm.setDataEntityType(et.getAlias(), et);
		}
		return orm.queryDataSet(getClass().getName(), qet.getName(), queryBuilder.getSelectFields(),filters.toArray(new QFilter[0]),  queryBuilder.getOrderBys(),  queryBuilder.getLimit());
	}

}
