package net.solvalia;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

public abstract class Dao<E extends Entity> {

	@SuppressWarnings("unchecked")
	private static class Impl<E extends Entity> extends Dao<E> {

		/**
		 * Inserts one batch of entities of one mapped type and, unless cascade is FALSE, the
		 * entities they reference. Many-to-one targets go in first, then this batch, then
		 * many-to-many and one-to-one targets with their relation rows, then one-to-many children.
		 * Entities without an id are given temporary ids through tempIdMap, and those ids are used
		 * for every key written.
		 */
		private static <T extends Entity, E extends Entity> void addBatch(
				OpenHelper.Orm orm, Set<E> entities, OpenHelper.Orm extraKeyOrm,
				Map.Entry<String, Map<T, Integer>> extraKey,
				Boolean cascade, Set<Entity> asPermanent,
				Map<Entity, Integer> tempIdMap,
				Map<OpenHelper.Orm, Set<Integer>> tempAdd,
				boolean needEdit, Map<OpenHelper.Orm, Set<Integer>> editIgnored, 
				Map<OpenHelper.Orm, Set<Integer>> edIgnRm
				) {
			// Removes a null element from the caller's set, and returns if nothing else is left.
			if ((entities == null || entities.isEmpty())
					|| entities.remove(null) && entities.isEmpty()) {
				return;
			}

			// Only an explicit FALSE turns cascading off. A null cascade is passed on as false to
			// the nested adds, so it reaches one level only, while TRUE keeps going.
			boolean _cascade = (cascade != Boolean.FALSE);
			
			Map<OpenHelper.Orm, Set<T>> m2oToAddNoKey = null;
			Map<OpenHelper.Orm, Set<T>> o2mToAddWithKey = null;
			Map<OpenHelper.Orm, Set<T>> m2mToAddNoKey = null;

			Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> m2mRelationIds = null;
			List<String> m2mSqls = null;

			Map<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>> extraKeys = null;

			if (_cascade) {
				for (E entity : entities) {
					try {
						for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
							Class<? extends Annotation> mt = fm
									.getMappingType();
							
							if (mt == ManyToOne.class) {
								Object value = fm.getGetter().invoke(entity);

								if (value != null) {
									T oppoEntity = (T) value;
									OpenHelper.Orm oppOrm = OpenHelper
											.getOrm(fm.getRelatedEntityClass());

									if (m2oToAddNoKey == null) {
										m2oToAddNoKey = new HashMap<OpenHelper.Orm, Set<T>>();
									}

									Set<T> oppoSet = m2oToAddNoKey.get(oppOrm);
									if (oppoSet == null) {
										oppoSet = new HashSet<T>();
										m2oToAddNoKey.put(oppOrm, oppoSet);
									}

									// A self-reference is not added separately: its own row in
									// this batch covers it.
									if (!oppoEntity.equals(entity)) {
										oppoSet.add(oppoEntity);
									}
								}
							}
						}
					} catch (ReflectiveOperationException e) {
						rollback();
						throw new DaoException(e.getLocalizedMessage());
					}
				}
			}

			// Referenced entities are inserted first, so their ids are known when this batch's
			// foreign-key slots are filled.
			if (m2oToAddNoKey != null) {
				for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : m2oToAddNoKey
						.entrySet()) {
					OpenHelper.Orm oppOrm = toAddEntry.getKey();
					Set<T> oppoEns = toAddEntry.getValue();
					ignoredShrink(oppOrm, oppoEns, editIgnored, null);
					
					add(false, oppOrm,
						oppoEns,
						null, (_cascade && cascade != null), 
						asPermanent, tempIdMap, tempAdd, needEdit,
						editIgnored, edIgnRm);
				}
			}

			// Later steps work on this copy, so removals from it do not reach the caller's set.
			entities = new HashSet<E>(entities);
			ignoredShrink(orm, entities, editIgnored, null);
			if (entities.isEmpty()) {
				return;
			}

			StringBuilder sql = new StringBuilder("insert").append(" into ")
					.append(OpenHelper.dbType.quote(orm.getTableName())).append(" (");

			List<String> colNames = new ArrayList<String>();

			// The id is always column 0. The column order built here must match the per-row loop
			// below: same mapping order, same conditions.
			sql.append(OpenHelper.dbType.quote("id"));
			colNames.add("id");
			//需要注意的匹配顺序
			for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
				Class<? extends Annotation> mt = fm.getMappingType();

				if (mt == Column.class) {
					sql.append(", ").append(OpenHelper.dbType.quote(fm.getColumnName()));
					colNames.add(fm.getColumnName());
				} else if (mt == ManyToOne.class) {
					// The same test appears again when rows are built. It reduces to "extraKey is
					// set and names this key column". That column is left out here and appended at
					// the end, taking its value from extraKey's map.
					if (!(extraKey != null
							&& (extraKey == null ? true : extraKey.getKey()
									.equals(fm.getKeyColumn())))) {
						sql.append(", ").append(OpenHelper.dbType.quote(fm.getKeyColumn()));
						colNames.add(fm.getKeyColumn());
					}
				}
			}

			if (extraKey != null && orm.equals(extraKeyOrm)) {
				sql.append(", ").append(OpenHelper.dbType.quote(extraKey.getKey()));
				colNames.add(extraKey.getKey());
			}

			sql.append(") ");

			// Row 0 holds the column names and rows 1..n the values, so 3 entities give 4 rows.
			Serializable[][] values = new Serializable[entities.size() + 1][];
			values[0] = colNames.toArray(new String[0]);

			boolean needNewId = false;
			// maxId is the largest real or temporary id in the batch. New temporary ids count up
			// by one from what getNewId returns.
			int maxId = 0;
			for (E entity : entities) {
				Integer _id = (entity.getId() != null) ? entity.getId() : tempIdMap.get(entity);

				if (_id == null) {
					needNewId = true;
				} else {
					maxId = (_id > maxId ? _id : maxId);
				}
			}
			int newId = needNewId ? getNewId(orm, maxId) : 0;

			List<T> m2oToSetId = new ArrayList<T>();
			List<int[]> m2oIdPos = new ArrayList<int[]>();
			int m2oIdIndex = 0;

			List<T> m2mToSetId = new ArrayList<T>();
			int m2mIdPos = 0;

			// When null, a fresh map is used for this call and the cascades after it, and the
			// caller does not see it.
			if (tempAdd == null) {
				tempAdd = new HashMap<OpenHelper.Orm, Set<Integer>>();
			}

			int row = 1;
			for (E entity : entities) {
				values[row] = new Serializable[values[0].length];

				int col = 0;

				// A row's id is the real id when present, otherwise the temporary one.
				if (needNewId && entity.getId() == null) {
					tempIdMap.put(entity, newId++);
				}
				Integer tempId = entity.getId() == null ? tempIdMap.get(entity) : entity.getId();
				values[row][col++] = tempId;
				
				Set<Integer> tempAddIds = tempAdd.get(orm);
				if (tempAddIds == null) {
					tempAddIds = new HashSet<Integer>();
					tempAdd.put(orm, tempAddIds);
				}
				
				tempAddIds.add(tempId);

				try {
					//需要注意的匹配顺序
					for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
						Class<? extends Annotation> mt = fm.getMappingType();

						if (mt == Column.class) {
							Object value = fm.getGetter().invoke(entity);
							if (value != null) {
								values[row][col++] = (Serializable) value;
							} else {
								if (!fm.isNotNull()) {
									values[row][col++] = null;
								} else {
									// A null in a not-null column rolls back and aborts the whole
									// batch.
									rollback();
									throw new DaoException("Field "
											+ orm.getEntityClass()
													.getSimpleName() + "."
											+ fm.getFieldName()
											+ " cannot be null!");

								}
							}
						} else if (mt == ManyToOne.class) {
							Object value = fm.getGetter().invoke(entity);
							if (value != null) {
								T oppoEntity = (T) value;
								if (!(extraKey != null
										&& (extraKey == null ? true : extraKey.getKey()
												.equals(fm.getKeyColumn())))) {

									// The slot is only reserved here and filled after all rows
									// exist. A self-referenced entity gets its temporary id only
									// when its own row is built, which may come later in this
									// loop.
									m2oToSetId.add(oppoEntity);
									m2oIdPos.add(new int[] { row, col++ });
									m2oIdIndex++;
								}
							} else {
								if (!fm.isNotNull()) {
									if (!(extraKey != null
											&& (extraKey == null ? true : extraKey
													.getKey().equals(
															fm.getKeyColumn())))) {
										values[row][col++] = null;
									}
								} else {
									rollback();
									throw new DaoException("Field "
											+ orm.getEntityClass()
													.getSimpleName() + "."
											+ fm.getFieldName()
											+ " cannot be null!");
								}
							}
						}
					}

					if (extraKey != null && orm.equals(extraKeyOrm)) {
						// The value is the parent's id recorded for this child, or null if the map
						// has no entry for it.
						values[row][col++] = extraKey.getValue().get(entity);
					}
				} catch (ReflectiveOperationException e) {
					rollback();
					throw new DaoException(e.getLocalizedMessage());
				}
				
				row++;
			}
			
			// m2oIdPos and m2oToSetId are filled in step, so index i links a slot to its target.
			for (int i = 0; i < m2oIdIndex; i++) {
				int[] pos = m2oIdPos.get(i);
				T oppoEn = m2oToSetId.get(i);
				Integer tempId = oppoEn.getId() == null ? tempIdMap.get(oppoEn) : oppoEn.getId();
				values[pos[0]][pos[1]] = tempId;
			}
			
			dmlExe(OpenHelper.dbType.insertBatch(sql, values, (OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings())));

			if (_cascade) {
				for (E entity : entities) {
					try {
						Integer tempId = entity.getId() == null ? tempIdMap.get(entity)
								: entity.getId();

						//需要注意的匹配顺序
						for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
							Class<? extends Annotation> mt = fm
									.getMappingType();
							if (mt == OneToMany.class) {
								OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm
										.getFromEntityClass());
								// An empty key column falls back to the key column of the related
								// field.
								String key = fm.getKeyColumn().isEmpty() ? fm
										.getRelated().getKeyColumn() : fm
										.getKeyColumn();

								Object value = fm.getGetter().invoke(entity);

								if (value != null) {
									Set<T> oppoValue = (Set<T>) value;
									// Entities in asPermanent are dropped from the set the getter
									// returned and are not cascaded.
									oppoValue.removeAll(asPermanent);
									
									if (o2mToAddWithKey == null) {
										o2mToAddWithKey = new HashMap<OpenHelper.Orm, Set<T>>();
									}

									Set<T> oppoSet = o2mToAddWithKey
											.get(oppOrm);
									if (oppoSet == null) {
										oppoSet = new HashSet<T>();
										o2mToAddWithKey.put(oppOrm, oppoSet);
									}

									oppoSet.addAll(oppoValue);

									OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
									if (rfm != null) {
										Method setter = rfm.getSetter();

										for (T oe : oppoValue) {
											setter.invoke(oe, entity);
										}
									}

									if (extraKeys == null) {
										extraKeys = new HashMap<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>>();
									}

									Map.Entry<String, Map<T, Integer>> ek = extraKeys
											.get(oppOrm);

									// One extra-key entry per child type. Its column comes from
									// the first one-to-many mapping seen for that type. A child
									// listed under several parents keeps the last parent's id.
									if (ek == null) {
										extraKeyOrm = oppOrm;
										Map<T, Integer> ekMap = new HashMap<T, Integer>();
										ek = new AbstractMap.SimpleEntry<String, Map<T, Integer>>(
												key, ekMap);
										extraKeys.put(oppOrm, ek);
									}
									Map<T, Integer> ekMap = ek.getValue();

									for (T oe : oppoValue) {
										ekMap.put(oe, tempId);
									}
								}
							} else if (mt == ManyToMany.class || mt == OneToOne.class) {
								OpenHelper.Orm oppOrm = OpenHelper.getOrm(
										fm.getRelatedEntityClass());
								
								Object value = fm.getGetter().invoke(entity);
								if (value != null) {
									Set<T> oppoValue;
									// A one-to-one value is wrapped in a set and then handled like
									// many-to-many.
									if (value instanceof Set) {
										oppoValue = (Set<T>) value;
									} else {
										oppoValue = new HashSet<T>();
										oppoValue.add((T) value);
									}
									oppoValue.removeAll(asPermanent);
									
									if (m2mToAddNoKey == null) {
										m2mToAddNoKey = new HashMap<OpenHelper.Orm, Set<T>>();
									}
									
									Set<T> oppoSet = m2mToAddNoKey
											.get(oppOrm);
									if (oppoSet == null) {
										oppoSet = new HashSet<T>();
										m2mToAddNoKey.put(oppOrm, oppoSet);
									}

									oppoSet.addAll(oppoValue);
									
									if (m2mRelationIds == null) {
										m2mRelationIds = new HashMap<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>>();
									}
									Set<Map.Entry<Integer, Integer>> rIds = m2mRelationIds
											.get(fm);
									if (rIds == null) {
										rIds = new HashSet<Map.Entry<Integer, Integer>>();
										m2mRelationIds.put(fm, rIds);
									}
									
									if (!oppoValue.isEmpty()) {
										for (T oppoEntity : oppoValue) {
											if (!asPermanent.contains(oppoEntity)) {
												// The child's id may not exist yet, so the pair
												// stores the parent id and an index into m2mToSetId,
												// resolved once the children are inserted.
												rIds.add(new AbstractMap.SimpleEntry<Integer, Integer>(
														tempId, m2mIdPos)
														);
												m2mToSetId.add(oppoEntity);
												m2mIdPos++;
											}
										}
									}
									
									if (mt == OneToOne.class) {
										OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
										if (rfm != null) {
											java.lang.reflect.Method setter = rfm
													.getSetter();

											for (T oe : oppoValue) {
												setter.invoke(oe, entity);
											}
										}
									}
								} else {
									// A missing not-null one-to-one aborts after this batch was
									// already inserted, relying on rollback.
									if (mt == OneToOne.class && fm.isNotNull()) {
										rollback();
										throw new DaoException("Field "
												+ orm.getEntityClass()
														.getSimpleName() + "."
												+ fm.getFieldName()
												+ " cannot be null!");
									}
								}
							}
						}
					} catch (ReflectiveOperationException e) {
						rollback();
						throw new DaoException(e.getLocalizedMessage());
					}
				}
			}
			
			// The ids are recorded before the cascades below, so the nested adds already see them.
			if (editIgnored != null) {
				Set<Integer> ignoredIds = editIgnored.get(orm);
				if (ignoredIds == null) {
					ignoredIds = new HashSet<Integer>();
					editIgnored.put(orm, ignoredIds);
				}
				
				for (E en : entities) {
					ignoredIds.add(en.getId() == null ? tempIdMap.get(en) : en.getId());
				}
			}
			
			if (_cascade) {
				
				// Targets are inserted before the relation rows that point to them.
				if (m2mToAddNoKey != null) {
					for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : m2mToAddNoKey
							.entrySet()) {
						OpenHelper.Orm oppOrm = toAddEntry.getKey();
						Set<T> oppoEns = toAddEntry.getValue();
						
						add(false, oppOrm,
							oppoEns,
							null, (_cascade && cascade != null), 
							asPermanent, tempIdMap, tempAdd, needEdit,
							editIgnored, edIgnRm);
					}
				}

				// m2mRelationIds is created in the same branch as m2mToAddNoKey, so it is non-null
				// here.
				if (m2mToAddNoKey != null) {
					for (Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> rIdEntry : m2mRelationIds
							.entrySet()) {
						OpenHelper.Orm.FieldMapping fm = rIdEntry.getKey();
						
						Set<Map.Entry<Integer, Integer>> idPares = rIdEntry
								.getValue();
						
						Set<Map.Entry<Integer, Integer>> _realPares = new HashSet<Map.Entry<Integer,Integer>>();
						for (Map.Entry<Integer, Integer> pareEntry : idPares) {
							T oppo = m2mToSetId.get(pareEntry.getValue());
							
							Integer _key = pareEntry.getKey();
							Integer _value = oppo.getId() == null ? tempIdMap.get(oppo) : oppo.getId();
							Map.Entry<Integer, Integer> _realPare = new AbstractMap.SimpleEntry<Integer, Integer>(_key, _value);
							_realPares.add(_realPare);
						}
						
						// One-to-one links are always cleared first. Many-to-many links are
						// cleared only when needEdit is set.
						if (fm.getMappingType() == OneToOne.class && !_realPares.isEmpty() || needEdit && !_realPares.isEmpty()) {
							
							StringBuilder o2oClean;
							
							if (fm.getMappingType() == OneToOne.class) {
								// This removes any earlier link of either side. For pairs
								// (1,10),(2,20) it builds: delete from rel where key in (1, 2) or
								// relKey in (10, 20).
								o2oClean =  new StringBuilder("delete");
								o2oClean.append(" from ").append(OpenHelper.dbType.quote(fm.getRelationTable())).append(" where ").append(OpenHelper.dbType.quote(fm.getKeyColumn()))
										.append(" in (");
								for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
									o2oClean.append(pareEntry.getKey()).append(", ");
								}
								// This strips the trailing ", " before closing the list.
								o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(") or ").append(OpenHelper.dbType.quote(fm.getRelationKeyColumn()))
										.append(" in (");

								for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
									o2oClean.append(pareEntry.getValue()).append(", ");
								}
								o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
							} else {
								// Only the exact pairs are removed, for example key=1 and
								// relKey=10 or key=2 and relKey=20. SQL binds "and" tighter than
								// "or".
								o2oClean =  new StringBuilder("delete");
								o2oClean.append(" from ").append(OpenHelper.dbType.quote(fm.getRelationTable())).append(" where ");
								for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
									o2oClean.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append("=").append(pareEntry.getKey())
											.append(" and ").append(OpenHelper.dbType.quote(fm.getRelationKeyColumn()))
											.append("=").append(pareEntry.getValue()).append(" or ");
								}
								o2oClean.delete(o2oClean.lastIndexOf(" or"), o2oClean.length());
							}
							
							dmlExe(new Stmt(o2oClean));
						}
							
						if (m2mSqls == null) {
							m2mSqls = new ArrayList<String>();
						}
						if (!_realPares.isEmpty()) {
							String[] cols = new String[] {fm.getKeyColumn(), fm.getRelationKeyColumn()};
							Integer[][] _values = new Integer[_realPares.size()][2];
							int _row = 0;
							for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
								_values[_row][0] = pareEntry.getKey();
								_values[_row++][1] = pareEntry.getValue();
							}
						
							String m2mSql = OpenHelper.dbType
									.insertBatch(fm.getRelationTable(), cols, _values);
							m2mSqls.add(m2mSql);
						}
					}
				}

				// Relation rows are inserted only after every delete above has run.
				if (m2mSqls != null) {
					for (String m2mSql : m2mSqls) {
						dmlExe(new Stmt(m2mSql));
					}
				}

				// One-to-many children go in last. The extra-key entry passes the parent's id into
				// their foreign-key column.
				if (o2mToAddWithKey != null) {
					for (Map.Entry<OpenHelper.Orm, Set<T>> toAddEntry : o2mToAddWithKey
							.entrySet()) {
						OpenHelper.Orm oppOrm = toAddEntry.getKey();
						Set<T> oppoEns = toAddEntry.getValue();
						ignoredShrink(oppOrm, oppoEns, editIgnored, null);
						
						// extraKeys is created in the same branch as o2mToAddWithKey, so it is
						// non-null here.
						Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);
						
						add(false, oppOrm,
							oppoEns,
							ek, (_cascade && cascade != null), 
							asPermanent, tempIdMap, tempAdd, needEdit,
							editIgnored, edIgnRm);
					}
				}
			}
		}

	}

}
