/*
 * Reads and writes testbed categories and their testbed memberships through JDBI SQL objects. The
 * two helper queries join categories with the mapping table and pass the rows to
 * TestbedCategoryMapper, whose single shared helper ends up first in the returned list. findAll
 * and findById unwrap that helper into TestbedCategory objects. addTestbedToCategory resolves a
 * category name to an id, creating the category when asked, and inserts the mapping row, all in
 * one transaction.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(TestbedCategoryMapper.class)
public abstract class TestbedCategoryDao {
	private static final Logger LOG = LoggerFactory.getLogger(TestbedCategoryDao.class);

	/**
	 * The full join yields one row per category-testbed pair, and a row with a null testbed for a
	 * category that has no testbeds, so the mapper can rebuild each category with its testbed
	 * list.
	 */
	@SqlQuery("SELECT id,name,m.testbed_id AS testbed FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id WHERE id=:id")
	public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findByIdHelper(@NotNull @Bind("id") int id);
	@SqlQuery("SELECT id,name,m.testbed_id AS testbed FROM testbed_category c FULL JOIN testbed_category_mapping m ON c.id=m.category_id")
	public abstract List<TestbedCategoryMapper.TestbedCategoryMappingHelper> findAllHelper();

	@SqlQuery("SELECT id FROM testbed_category c WHERE name=:name")
	public abstract Integer findIdByName(@NotNull @Bind("name") String name);

	@SqlQuery("INSERT INTO testbed_category (id,name) VALUES (DEFAULT,:name) RETURNING id")
	public abstract Integer insertCategory(@Nonnull @Bind("name") String name);

	/**
	 * Setting the name to itself on conflict makes RETURNING yield the existing id as well; with
	 * DO NOTHING, a conflicting insert would return no row.
	 */
	@SqlQuery("INSERT INTO testbed_category (id,name) VALUES (DEFAULT,:name) ON CONFLICT (name) DO UPDATE SET name=EXCLUDED.name RETURNING id")
	public abstract Integer insertCategoryIfMissing(@Nonnull @Bind("name") String name);


	@SqlUpdate("INSERT INTO testbed_category_mapping (testbed_id,category_id) VALUES (:testbedId,:categoryId) ")
	public abstract void addTestbedToCategory(
			@Nonnull @Bind("testbedId") String testbedId,
			@Nonnull @Bind("categoryId") Integer categoryId
	);



	public List<TestbedCategory> findAll() {
		List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findAllHelper();
		if (h.isEmpty()) {
			return Collections.emptyList();
		}
		// Every row maps to the same helper, so the first element alone already holds all
		// categories.
		return h.get(0).getResult();
	}
	public TestbedCategory findById(@NotNull int id) {
		List<TestbedCategoryMapper.TestbedCategoryMappingHelper> h = findByIdHelper(id);
		if (h.isEmpty() || h.get(0).getResult() == null || (h.get(0).getResult().isEmpty())) { // can this be null? I don't think so, but just to be sure
			return null;
		} else {
			if (h.get(0).getResult().size() > 1) {
				throw new RuntimeException("Implementation error: this query should have returned only a single TestbedCategory, but it returned " + h.get(0).getResult().size() + " instead");
			}
			return h.get(0).getResult().get(0);
		}
	}

	@Transaction
	public void addTestbedToCategory(
			@Nonnull String testbedId,
			@Nonnull String categoryName,
			boolean addCategoryIfNotExisting
	) {
		Integer categoryId;
		if(addCategoryIfNotExisting) {
			categoryId = insertCategoryIfMissing(categoryName);
		} else {
			// Without creation, an unknown name gives null, which is turned into an
			// IllegalArgumentException below.
			categoryId = findIdByName(categoryName);
		}
		// The assert only runs when assertions are enabled; the check below always does.
		assert(categoryId!=null);
		if (categoryId == null)
			throw new IllegalArgumentException("There is no testbed category named \"" + categoryName + "\"");
		addTestbedToCategory(testbedId, categoryId);
	}
}
