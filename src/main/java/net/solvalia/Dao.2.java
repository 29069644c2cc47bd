package net.solvalia;

import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.solvalia.Cri.Link;
import net.solvalia.Entity.Status;
import net.solvalia.OpenHelper.Orm;
import net.solvalia.OpenHelper.Orm.FieldMapping;
import net.solvalia.ResultList.Row;
import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToOne;

/**
 * Base DAO for entities of type E; it holds the mapping that Impl reads through super.orm.
 */
public abstract class Dao<E extends Entity> {
	
	private Orm orm;
	
	/**
	 * Concrete DAO. Each write operation checks its input, does the database work and commits, and
	 * only then updates entity states and IDs.
	 */
	private static class Impl<E extends Entity> extends Dao<E> {
		
		/**
		 * Wrappers set this for the length of one call and put it back to null afterwards; the
		 * delegated method reads it to decide cascading.
		 */
		private Boolean cascade = null; // token to open cascading operation of subordinate entities. null-normal, true-full, false-simple.
		
		@Override
		public void remove(Collection<E> entities) {
			Logger.info("DAO", "Removing entiti(es) ...");
			
			Set<E> entityCol;
			// Duplicates and nulls are dropped first, and a collection holding only nulls counts
			// as empty. remove(null) is true only if a null was there, so a set still holding
			// entities goes on.
			if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
				Logger.warning("DAO", "No entiti(es) to remove.");
				return;
			}
			
			// Every entity is checked before any database work, and the transaction is rolled back
			// before throwing.
			for (E e : entityCol) {
				if (e.getStatus() != Status.PERMANENT) {
					rollback();
					throw new DaoException("Only permanent entiti(es) can be removed!");
				}
			}
			
			List<Entity> detachedList = new ArrayList<Entity>(entityCol); // list containing entities whose status is changed to DETACHED in the end.
			
			remove(super.orm, entityCol, null, null, null, detachedList, null);
			
			// States are changed only after commit, so a failing commit leaves the entities
			// PERMANENT.
			commit();
			
			// reset states of entities
			for (Entity e : detachedList)
				if (e.getStatus() == Status.PERMANENT)
					e.setStatus(Status.DETACHED);
			
			Logger.info("DAO", "Entiti(es) removed completely.");
		}
		
		@Override
		public void edit(E... entities) {
			Set<E> entityCol = new HashSet<E>();
			if (entities != null)
				Collections.addAll(entityCol, entities);
			entityCol.remove(null);
			edit(entityCol);
		}
		
		@Override
		public void edit(Collection<E> entities) {
			Logger.info("DAO", (cascade == null ? "Normally" : (cascade ? "Full" : "Simply")) + " editing entiti(es) ...");
			
			Set<E> entityCol;
			if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
				Logger.warning("DAO", "No entiti(es) to edit.");
				return;
			}
			
			for (E e : entityCol) {
				if (e.getStatus() != Status.PERMANENT) {
					rollback();
					throw new DaoException("Only permanent entiti(es) can be edited!");
				}
			}
			
			Set<Entity> permanentSet = new HashSet<Entity>();
			Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();
			
			// IDs in the entity set that have matching database data
			Set<Integer> idSet = checkDupIds(super.orm, entityCol, idMap, null, false);
			
			// If some entity IDs have no matching database data, they cannot be edited and an exception is thrown.
			Set<Integer> ids = new HashSet<Integer>();
			for (E e : entityCol)
				ids.add(e.getId());
			ids.removeAll(idSet);
			// Any ID without a database row aborts the whole edit before anything is written.
			if (!ids.isEmpty())
				throw new DaoException("No existence of entiti(es) " + super.orm.getEntityClass().getSimpleName() + " with ID(s): " + ids + "!");
			
			edit(super.orm, entityCol, null, null, null, null, cascade, permanentSet, idMap);
			
			commit();
			
			Logger.info("DAO", "Entiti(es) edited " + (cascade == null ? "normally." : (cascade ? "completely." : "simply.")));
			
			// revise states of entities
			for (Entity e : permanentSet)
				e.setStatus(Status.PERMANENT);
			
			// IDs collected in idMap during the edit are set on the entities only after commit.
			for (Entry<Entity, Integer> entry : idMap.entrySet())
				entry.getKey().setId(entry.getValue());
		}
		
		@Override
		public E attachAndRefresh(E entity) {
			if (entity == null) {
				Logger.warning("DAO", "Entity to attach is null!");
				return null;
			}
			
			// The two-argument call goes to the varargs overload, which drops the null, so only
			// the entity is processed.
			List<E> list = attachAndRefresh(entity, null);
			return !list.isEmpty() ? list.get(0) : null;
		}
		
		@Override
		public List<E> attachAndRefresh(E... entities) {
			Set<E> entityCol = new HashSet<E>();
			if (entities != null)
				Collections.addAll(entityCol, entities);
			entityCol.remove(null);
			return attachAndRefresh(entityCol);
		}
		
		@Override
		public List<E> attachAndRefresh(Collection<E> entities) {
			Logger.info("DAO", "Attaching and refreshing entiti(es) ...");
			
			Set<E> entityCol;
			if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
				Logger.warning("DAO", "No entiti(es) to attach.");
				return null;
			}
			
			Set<E> copyList = new HashSet<E>(); // copy set containing entities whose IDs are null(unknown) or whose IDs have not matching database data.
			Set<Integer> dupIds = checkDupIds(super.orm, entityCol, null, null, false);
			// Entities whose ID has no row, including a null ID, move to copyList for insertion;
			// the rest stay in entityCol for refresh. When no ID matched, everything is inserted.
			if (!dupIds.isEmpty()) {
				// Entities whose ID is null or whose ID has no matching database data cannot be refreshed from database.
				for (Iterator<E> it = entityCol.iterator(); it.hasNext();) {
					E e = it.next();
					if (!dupIds.contains(e.getId())) {
						copyList.add(e);
						it.remove();
					}
				}
			} else {
				copyList.addAll(entityCol);
				entityCol.clear();
			}
			
			// attach entities whose ID is null or whose ID has no matching database data.
			Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();
			Set<Entity> permanentSet = new HashSet<Entity>();
			add(true, super.orm, copyList, null, true, permanentSet, idMap, null, false, null, null);
			
			if (!entityCol.isEmpty()) {
				// refresh existing entities
				Orm rootOrm = super.orm.getSuperChain().get(0);
				// The where clause lists the found IDs on the root table; with IDs 3 and 7 the
				// loop yields "3, 7, " and the trailing ", " is cut before ")" is appended.
				StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(rootOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" in (");
				for (Integer id : dupIds)
					where.append(id).append(", ");
				where.delete(where.lastIndexOf(","), where.length()).append(")");
				
				Map<Integer, E> ew = convert(findRows(rootOrm, null, new Stmt(where), true), null, true);
				for (E er : entityCol) {
					E ref = ew.get(er.getId());
					if (er.getClass() != ref.getClass())
						Logger.warning("DAO", "Entity type mismatch with required " + er.getClass().getSimpleName() + " and refreshed " + ref.getClass().getSimpleName() + " of ID [" + er.getId() + "]!");
					entityClone(ref, er);
				}
				// The returned list holds the refreshed instances built from the database, not the
				// caller's objects that were refreshed; inserted entities are returned as given.
				copyList.addAll(ew.values());
			}
			
			commit();
			
			// revise states of entities
			for (Entity e : permanentSet)
				e.setStatus(Status.PERMANENT);
			for (Entry<Entity, Integer> entry : idMap.entrySet())
				entry.getKey().setId(entry.getValue());
			
			Logger.info("DAO", "Entiti(es) attached and refreshed completely.");
			
			// Built from a hash set, so the order does not follow the input.
			return new ArrayList<E>(copyList);
		}
		
		@Override
		public void attachAndOverride(E... entities) {
			Set<E> entityCol = new HashSet<E>();
			if (entities != null)
				Collections.addAll(entityCol, entities);
			entityCol.remove(null);
			attachAndOverride(entityCol);
		}
		
		@Override
		public void attachAndOverride(Collection<E> entities) {
			Logger.info("DAO", "Attaching and overriding entiti(es) ...");
			
			Set<E> entityCol;
			if (entities == null || (entityCol = new HashSet<E>(entities)).isEmpty() || (entityCol.remove(null) && entityCol.isEmpty())) {
				Logger.warning("DAO", "No entiti(es) to attach.");
				return;
			}
			
			Map<Entity, Integer> idMap = new HashMap<Entity, Integer>();
			Set<Entity> permanentSet = new HashSet<Entity>();
			
			override(super.orm, entityCol, null, permanentSet, idMap, null, null);
			
			commit();
			
			// revise states of entities
			for (Entity e : permanentSet)
				e.setStatus(Status.PERMANENT);
			for (Entry<Entity, Integer> entry : idMap.entrySet())
				entry.getKey().setId(entry.getValue());
			
			Logger.info("DAO", "Entiti(es) attached and overridden completely.");
		}
		
		@Override
		public E fullFind(Integer id) {
			cascade = true;
			E result = findById(id);
			cascade = null;
			return result;
		}
		
		@Override
		public List<E> fullFind(Cri cri) {
			cascade = true;
			List<E> result = findByCriteria(cri);
			cascade = null;
			return result;
		}
		
		@Override
		public List<E> fullFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
			cascade = true;
			List<E> result = findSortedInterval(cri, sort, startIndex, count);
			cascade = null;
			return result;
		}
		
		@Override
		public void fullAdd(E... entities) {
			cascade = true;
			add(entities);
			cascade = null;
		}
		
		@Override
		public void fullAdd(Collection<E> entities) {
			cascade = true;
			add(entities);
			cascade = null;
		}
		
		@Override
		public void fullEdit(E... entities) {
			cascade = true;
			edit(entities);
			cascade = null;
		}
		
		@Override
		public void fullEdit(Collection<E> entities) {
			cascade = true;
			edit(entities);
			cascade = null;
		}
		
		@Override
		public E simpleFind(Integer id) {
			cascade = false;
			E result = findById(id);
			cascade = null;
			return result;
		}
		
		@Override
		public List<E> simpleFind(Cri cri) {
			cascade = false;
			List<E> result = findByCriteria(cri);
			cascade = null;
			return result;
		}
		
		@Override
		public List<E> simpleFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
			cascade = false;
			List<E> result = findSortedInterval(cri, sort, startIndex, count);
			cascade = null;
			return result;
		}
		
		@Override
		public void simpleAdd(E... entities) {
			cascade = false;
			add(entities);
			cascade = null;
		}
		
		@Override
		public void simpleAdd(Collection<E> entities) {
			cascade = false;
			add(entities);
			cascade = null;
		}
		
		@Override
		public void simpleEdit(E... entities) {
			cascade = false;
			edit(entities);
			cascade = null;
		}
		
		@Override
		public void simpleEdit(Collection<E> entities) {
			cascade = false;
			edit(entities);
			cascade = null;
		}
		
		/**
		 * Returns the rows of the DAO table joined with its related tables, each paired with the ORM of its actual type.
		 */
		private static List<Entry<Orm, Row>> findRows(Orm orm, String select, Stmt where, boolean show) {
			return findLimitRows(orm, select, where, null, null, null, show);
		}
		
		/**
		 * Returns the rows of the DAO table joined with its related tables, each paired with the ORM of its actual type, ordered and limited as given.
		 */
		private static List<Entry<Orm, Row>> findLimitRows(Orm orm, String select, Stmt where, String order, Integer start, Integer count, boolean show) {
			List<Entry<Orm, Row>> finalRows = new ArrayList<Entry<Orm, Row>>();
			
			List<Orm> longChain = new ArrayList<Orm>();
			// Tables from all root chains are merged without duplicates, keeping the root first,
			// since every other table is left-joined to it by id.
			for (List<Orm> chain : orm.getRootChains())
				for (Orm o : chain)
					if (!longChain.contains(o))
						longChain.add(o);
			
			Orm rootOrm = longChain.get(0);
			Stmt sql = new Stmt("select ").append(select == null ? "*" : select).append(" from ").append(OpenHelper.dbType.quote(rootOrm.getTableName())); // only root ORM table exists in from syntax.
			
			int size = longChain.size();
			for (int i = 1; i < size; i++) {
				Orm _orm = longChain.get(i);
				sql.append(" left join ").append(OpenHelper.dbType.quote(_orm.getTableName())).append(" on ").append(OpenHelper.dbType.quote(rootOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append("=").append(OpenHelper.dbType.quote(_orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id"));
			}
			
			boolean hasWhere = false;
			// With a join, rows that exist only in other tables of the chain are dropped by
			// requiring an id in this DAO's table; the caller's where is then ANDed on.
			if (size > 1) { // keep only the rows that have data in the DAO table
				sql.append(" where ").append(OpenHelper.dbType.quote(orm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" is not null");
				hasWhere = true;
				if (where != null && !where.isEmpty())
					sql.append(" and ").append(where);
			} else if (where != null && !where.isEmpty()) {
				sql.append(" where ").append(where);
				hasWhere = true;
			}
			
			if (order != null && !order.isEmpty())
				sql.append(" order by ").append(order);
			
			ResultList results = reqExe(OpenHelper.dbType.limit(sql, orm.getTableName(), hasWhere, order, start, count), show);
			
			if (!results.rows.isEmpty()) {
				String[] cns = results.getColumnNames();
				for (Row row : results) {
					Orm realOrm = null;
					// Each "id" column is matched to a chain table by scanning from the right, so
					// the columns must come in chain order. With chain [A, B, C] and a row whose C
					// id is null but B id is not, the row maps to B; if every id is null, realOrm
					// stays null.
					int pos = longChain.size();
					for (int i = cns.length - 1; i >= 0; i--) {
						if ("id".equalsIgnoreCase(cns[i])) {
							pos--;
							if (row.getInt(i) != null) { // the last non-null ID tells the actual table of the row
								realOrm = longChain.get(pos);
								break;
							}
						}
					}
					finalRows.add(new SimpleEntry<Orm, Row>(realOrm, row));
				}
				return finalRows;
			}
			
			return finalRows;
		}
		
		private void checkFuzzy(Fuzzy fuzzy) {
			if (fuzzy.getFieldName() == null) {
				rollback();
				throw new DaoException("Field name cannot be null in fuzzy query!");
			}
			
			FieldMapping fm = getFieldMapping(fuzzy.getFieldName());
			// Fuzzy matching is limited to plain columns of the text or big-text type.
			if (fm == null || fm.getMappingType() != Column.class || !(OpenHelper.dbType.text.equals(fm.getColumnType()) || OpenHelper.dbType.bigText.equals(fm.getColumnType()))) {
				rollback();
				throw new DaoException("Fuzzy query is only suitable for text type, field " + super.orm.getEntityClass().getSimpleName() + "." + fuzzy.getFieldName() + " is invalid!");
			}
			
			// The column name is set before the SQL part is built from the criterion.
			fuzzy.setColumnName(fm.getColumnName());
			fuzzy.buildSqlPart();
		}
		
		@SuppressWarnings("unchecked")
		private void checkCri(Cri cri) {
			if (cri instanceof Link) {
				Link link = (Link) cri;
				checkCri(link.getCri1());
				// A link of type 3 has only its first criterion checked.
				if (link.getType() != 3)
					checkCri(link.getCri2());
			} else { // cri is a simple one, but its value can be an entity.
				// Type 12 is the only simple criterion allowed without a field name.
				if (cri.getType() != 12 && cri.getFieldName() == null) {
					rollback();
					throw new DaoException("Field name cannot be null in criteria " + cri.getTypeName() + "!");
				}
				
				FieldMapping fm = getFieldMapping(cri.getFieldName());
				
				switch (cri.getType()) {
					case 1:
					case 2:
					case 10:
					case 11:
						// These types accept the ID, a plain column or a Many-to-One key.
						if (!"id".equalsIgnoreCase(cri.getFieldName()) && (fm == null || (fm.getMappingType() != Column.class && fm.getMappingType() != ManyToOne.class))) {
							rollback();
							throw new DaoException("Query with criteria " + cri.getTypeName() + " is only suitable for simple fields and Many-to-One relations, field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " is invalid!");
						}
						
						Set<? extends Serializable> vs = cri.getValues();
						boolean emptyValues = false;
						if (cri.getValue1() == null) {
							// Values are read only when value1 is null. Nulls are removed from the
							// criterion's own value set, so the caller sees that change.
							emptyValues = vs == null || vs.isEmpty() || (vs.remove(null) && vs.isEmpty());
							// Empty values only draw a warning for types 10 and 11 and are never
							// rejected.
							if (emptyValues && (cri.getType() == 10 || cri.getType() == 11))
								Logger.warning("DAO", "Empty values in criteria " + cri.getTypeName() + ".");
						}
						
						if ("id".equalsIgnoreCase(cri.getFieldName())) {
							// The ID column is qualified with this DAO's table, since every joined
							// table has its own id column.
							cri.setColumnName(super.orm.getTableName() + ".id");
						} else if (fm.getMappingType() == Column.class) { // simple field
							cri.bigText = OpenHelper.dbType.bigText.equals(fm.getColumnType());
							cri.setColumnName(fm.getColumnName());
						} else if (fm.getMappingType() == ManyToOne.class) { // ForeignKey
							cri.setColumnName(fm.getKeyColumn());
							
							if (cri.getValue1() != null) { // only entities of the field's type are allowed here.
								// The class must match exactly, so an instance of a subclass of
								// the field type is rejected. A matching entity is replaced by its
								// ID.
								if (fm.getFieldType() == cri.getValue1().getClass()) {
									Entity v = (Entity) cri.getValue1();
									cri.setValue1(v.getId());
								} else {
									rollback();
									throw new DaoException("The type " + fm.getFieldType().getName() + " of field " + cri.getFieldName() + " is not compatible with its value!");
								}
							} else {
								Set<Serializable> ids = new HashSet<Serializable>();
								if (!emptyValues) {
									for (Serializable v : cri.getValues()) {
										if (fm.getFieldType() == v.getClass()) {
											ids.add(((Entity) v).getId());
										} else {
											rollback();
											throw new DaoException("The type " + fm.getFieldType().getName() + " of field " + cri.getFieldName() + " is not compatible with its value!");
										}
									}
								}
								// The entity values are replaced with their IDs; the set is empty
								// when no values were given.
								cri.setValues(ids);
							}
						}
						
						break;
					
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						// Types 3 to 8 need value1, and types 7 and 8 also need value2; only the
						// ID or a plain column qualifies.
						if (cri.getValue1() == null || ((cri.getType() == 7 || cri.getType() == 8) && (cri.getValue1() == null || cri.getValue2() == null))) {
							rollback();
							throw new DaoException("Value of field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " cannot be null in criteria " + cri.getTypeName() + "!");
						}
						if (!"id".equalsIgnoreCase(cri.getFieldName()) && (fm == null || fm.getMappingType() != Column.class)) {
							rollback();
							throw new DaoException("Query with criteria " + cri.getTypeName() + " is only suitable for simple fields, field " + super.orm.getEntityClass().getSimpleName() + "." + cri.getFieldName() + " is invalid!");
						}
						cri.setColumnName("id".equalsIgnoreCase(cri.getFieldName()) ? (super.orm.getTableName() + ".id") : fm.getColumnName());
					break;
					
					case 9:
						checkFuzzy(cri.getFuzzy());
					break;
				}
			}
		}
		
		private void checkSort(Sort sort) {
			// Walks the chain of sorts through getNext. Each one needs a field that is either the
			// ID or a plain column.
			while (sort != null) {
				if (sort.getFieldName() == null) {
					rollback();
					throw new DaoException("Field name cannot be null in sort!");
				}
				
				FieldMapping fm = getFieldMapping(sort.getFieldName());
				if (!"id".equalsIgnoreCase(sort.getFieldName()) && (fm == null || fm.getMappingType() != Column.class)) {
					rollback();
					throw new DaoException("Query with sort is only suitable for simple fields, field " + super.orm.getEntityClass().getSimpleName() + "." + sort.getFieldName() + " is invalid!");
				}
				
				if ("id".equalsIgnoreCase(sort.getFieldName()))
					sort.setColumnName(super.orm.getTableName() + ".id");
				else if (fm.getMappingType() == Column.class)
					sort.setColumnName(fm.getColumnName());
				
				sort = sort.getNext();
			}
		}
	}
}
