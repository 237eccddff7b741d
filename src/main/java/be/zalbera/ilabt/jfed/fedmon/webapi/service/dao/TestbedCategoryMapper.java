/*
 * Folds the rows of the category join into one builder per category id, collecting each row's
 * testbed into that category's list. State lives in the mapper's fields, and map returns the same
 * helper for every row, so callers read the aggregated result from any returned element. getResult
 * builds fresh TestbedCategory objects from the builders each time it is called.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestbedCategoryMapper implements ResultSetMapper<TestbedCategoryMapper.TestbedCategoryMappingHelper> {
	private static final Logger LOG = LoggerFactory.getLogger(TestbedCategoryMapper.class);

	/**
	 * Both maps are keyed by category id; result keeps the builders in the order their ids first
	 * appear in the rows.
	 */
	private final Map<Integer, TestbedCategoryBuilder> catById = new HashMap<>();
	private final Map<Integer, List<String>> testbedsByCatId = new HashMap<>();
	private final List<TestbedCategoryBuilder> result = new ArrayList<>();

	public static class TestbedCategoryMappingHelper {
		private final List<TestbedCategoryBuilder> result;

		public TestbedCategoryMappingHelper(List<TestbedCategoryBuilder> result) {
			this.result = result;
		}

		public List<TestbedCategoryBuilder> getResultBuilder() {
			return result;
		}

		public List<TestbedCategory> getResult() {
			List<TestbedCategory> res = new ArrayList<>();
			for (TestbedCategoryBuilder b : result) {
				res.add(b.create());
			}
			return res;
		}
	}

	public TestbedCategoryMappingHelper helper = new TestbedCategoryMappingHelper(result);

	@Override
	public TestbedCategoryMappingHelper map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {

		final int id = resultSet.getInt("id");
		final String name = resultSet.getString("name");
		final String testbed = resultSet.getString("testbed");

		TestbedCategoryBuilder cat = catById.get(id);
		List<String> currentTestbeds = testbedsByCatId.get(id);
		if (cat == null) {
			cat = new TestbedCategoryBuilder()
					.setId(id)
					.setName(name)
					.setTestbedIds(Collections.<String>emptyList());
			currentTestbeds = new ArrayList<>();
			catById.put(id, cat);

			testbedsByCatId.put(id, currentTestbeds);

			result.add(cat);
		}

		// A null testbed comes from a category with no mappings and leaves its list empty.
		if (testbed != null) {
			currentTestbeds.add(testbed);
		}
		// The builder holds the same list that later rows append to, so rows (1,a,t1) and (1,a,t2)
		// leave category 1 with [t1, t2].
		cat.setTestbedIds(currentTestbeds);

		return helper;
	}
}
