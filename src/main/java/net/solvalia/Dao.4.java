package net.solvalia;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.solvalia.mapping.OneToOne;

public abstract class Dao<E extends Entity> {
    private static class Impl<E extends Entity> extends Dao<E> {

        private static <T extends Entity> Map<Integer, Set<T>> convertM2M(OpenHelper.Orm oppOrm,
                                                                          OpenHelper.Orm.FieldMapping m2mFm, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore,
                                                                          Set<Integer> hostIds, boolean cascade) {
            // Null or empty input returns null, not an empty map.
            if (hostIds == null || hostIds.isEmpty()) {
                return null;
            }

            // Every host id gets a set up front, so the lookup in the final loop always finds one
            // and hosts without relations map to an empty set.
            final Map<Integer, Set<T>> oppoEntityMap = new HashMap<>();
            for (final Integer id : hostIds) {
                Set<T> oppoEns = oppoEntityMap.get(id);
                if (oppoEns == null) {
                    oppoEns = new HashSet<>();
                    oppoEntityMap.put(id, oppoEns);
                }
            }

            StringBuilder rsql = new StringBuilder("select * from ");
            rsql.append(OpenHelper.dbType.quote(m2mFm.getRelationTable())).append(" where ")
                    .append(OpenHelper.dbType.quote(m2mFm.getKeyColumn())).append(" in (");
            for (Integer id : hostIds) {
                rsql.append(id).append(", ");
            }
            // hostIds is non-empty here, so the trailing ", " always exists and is cut off; ids 3
            // and 5 give "in (3, 5, " and then "in (3, 5)".
            rsql.delete(rsql.lastIndexOf(","), rsql.length());
            rsql.append(")");
            final ResultList relationRows = Dao.reqExe(new Stmt(rsql), true);

            // Pairs are kept in a set, so duplicate relation rows collapse to one.
            final Set<Map.Entry<Integer, Integer>> relationIds = new HashSet<>();
            for (final ResultList.Row rrow : relationRows) {
                final Integer hostId = rrow.getInt(m2mFm.getKeyColumn());
                final Integer oppoId = rrow.getInt(m2mFm.getRelationKeyColumn());
                relationIds.add(new AbstractMap.SimpleEntry<>(hostId, oppoId));
            }

            boolean needConvert = false;
            // For OneToOne, if every opposite entity is already in toIgnore, no query is run. If
            // even one is missing, all related ids are queried below, not only the missing ones.
            if (m2mFm.getMappingType() == OneToOne.class) {
                // Reuse entities already present in the ignore set; only load the rest.
                for (final Map.Entry<Integer, Integer> ridPare : relationIds) {
                    final Integer id = ridPare.getKey();
                    final Integer opid = ridPare.getValue();
                    Entity found = null;
                    for (final Map.Entry<OpenHelper.Orm, Entity> ignPare : toIgnore) {
                        final OpenHelper.Orm ignOrm = ignPare.getKey();
                        final Entity ignEn = ignPare.getValue();
                        if (ignOrm.equals(oppOrm) && ignEn.getId().equals(opid)) {
                            found = ignEn;
                            break;
                        }
                    }
                    if (found == null) {
                        needConvert = true;
                        continue;
                    }
                    final Set<T> oppoEns = new HashSet<>();
                    oppoEns.add((T) found);
                    oppoEntityMap.put(id, oppoEns);
                }
                if (!needConvert) {
                    return oppoEntityMap;
                }
            }

            final StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName()) + "."
                    + OpenHelper.dbType.quote("id") + " in (");
            final Set<Integer> rIds = new HashSet<>();
            // Without this return, the id list below would have no comma, lastIndexOf would give
            // -1 and delete would throw; each host keeps its empty set instead.
            if (relationIds.isEmpty()) {
                return oppoEntityMap;
            }

            for (final Map.Entry<Integer, Integer> rIdEntry : relationIds) {
                rIds.add(rIdEntry.getValue());
            }

            for (final Integer _rId : rIds) {
                where.append(_rId).append(", ");
            }
            where.delete(where.lastIndexOf(","), where.length());
            where.append(")");
            final List<Map.Entry<OpenHelper.Orm, ResultList.Row>> oppoRows = findRows(oppOrm, null, new Stmt(where), true);
            final Map<Integer, T> oppoEntities = convert(oppoRows, toIgnore, cascade);

            for (final Integer id : hostIds) {
                final Set<T> oppoEns = oppoEntityMap.get(id);
                final Iterator<Map.Entry<Integer, Integer>> it = relationIds.iterator();
                while (it.hasNext()) {
                    final Map.Entry<Integer, Integer> rIdEntry = it.next();
                    if (id.equals(rIdEntry.getKey())) {
                        oppoEns.add(oppoEntities.get(rIdEntry.getValue()));
                        // Matched pairs are removed, so later hosts scan fewer entries.
                        it.remove();
                    }

                }
            }
            return oppoEntityMap;
        }

        private static <T extends Entity, E extends Entity> void add(boolean dupChecked, OpenHelper.Orm orm, Set<E> entities,
                                                                     Map.Entry<String, Map<T, Integer>> extraKey,
                                                                     Boolean cascade, Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap,
                                                                     Map<OpenHelper.Orm, Set<Integer>> tempAdd, boolean needEdit,
                                                                     Map<OpenHelper.Orm, Set<Integer>> editIgnored, Map<OpenHelper.Orm, Set<Integer>> edIgnRm) {

            // This removes null from the caller's set; a set that held only null is treated as
            // empty.
            if (entities == null || entities.isEmpty() || (entities.remove(null) && entities.isEmpty())) {
                return;
            }

            Set<E> toEdit = null;
            // Entities whose id, or temp id when unsaved, is a duplicate are taken out of the
            // insert set. With needEdit they are edited afterwards; otherwise they are dropped.
            if (!dupChecked) {
                final Set<Integer> dupIds = checkDupIds(orm, entities, tempIdMap, tempAdd, false);
                for (final Iterator<E> it = entities.iterator(); it.hasNext(); ) {
                    final E next = it.next();
                    final Integer _id = next.getId() == null ? tempIdMap.get(next) : next.getId();
                    if (dupIds.contains(_id)) {
                        if (needEdit) {
                            if (toEdit == null) {
                                toEdit = new HashSet<>();
                            }
                            toEdit.add(next);
                        }
                        it.remove();
                    }
                }
            }

            // Everything left is marked permanent before any batch runs.
            asPermanent.addAll(entities);
            final List<OpenHelper.Orm> ormChain = new ArrayList<>();
            final Map<OpenHelper.Orm, Set<E>> entityMap = new HashMap<>();
            entityMapGrouping(ormChain, entityMap, entities);
            // Batches run in the order entityMapGrouping puts into ormChain.
            for (final OpenHelper.Orm _orm : ormChain) {
                final Set<E> ens = entityMap.get(_orm);
                addBatch(_orm, ens, orm, extraKey, cascade, asPermanent, tempIdMap, tempAdd, needEdit, editIgnored, edIgnRm);
            }

            if (toEdit != null) {
                entityMapGrouping(ormChain, entityMap, toEdit);
                for (final OpenHelper.Orm _orm : ormChain) {
                    ignoredShrink(_orm, toEdit, editIgnored, null);
                    edit(_orm, toEdit, editIgnored, edIgnRm, orm, extraKey, cascade, asPermanent, tempIdMap);
                }
            }
        }
    }
}
