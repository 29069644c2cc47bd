package net.solvalia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Dao<E extends Entity> {

    private OpenHelper.Orm orm;

    /**
     * Concrete Dao nested inside Dao, so it can reach Dao's private orm through super.
     */
    private static class Impl<E extends Entity> extends Dao<E> {
        /**
         * 检查是否存在重复ID
         *
         * @param orm       Dao对应的Orm
         * @param entities  需检验的Entity
         * @param tempIdMap 为id为null的Entity临时指定的id
         * @param tempAdd   已记录的重复主键，会并入返回结果
         * @param needOrm   为true时查询orm自身的表，否则查询继承链根的表
         * @return 存在重复主键的Entity id
         */
        private static <T extends Entity> Set<Integer> checkDupIds
        (final OpenHelper.Orm orm, Set<T> entities, Map<Entity, Integer> tempIdMap
                , Map<OpenHelper.Orm, Set<Integer>> tempAdd, boolean needOrm) {
            // Always returns a fresh, non-null set. It is empty when no entity carries an id.
            Set<Integer> dupIds = new HashSet<>();

            if (entities == null || entities.isEmpty()) {
                return dupIds;
            }

            Set<Integer> ids = new HashSet<>();
            for (T e : entities) {
                // An entity's own id wins. An entity without one falls back to its entry in
                // tempIdMap, and to null when the map is absent or has no entry.
                ids.add(e.getId() == null ? tempIdMap == null ? null : tempIdMap.get(e) : e.getId());
            }
            // Entities with no id at all cannot clash with a stored row, so they are left out of
            // the query.
            ids.remove(null);
            // Stops before building an empty "in ()" list. The database is not queried in this
            // case.
            if (ids.isEmpty()) {
                return dupIds;
            }

            StringBuilder sb3 = new StringBuilder();
            // Index 0 of the super chain is the table checked when needOrm is false. It is read
            // even when needOrm is true, so the chain must not be empty.
            OpenHelper.Orm superOrm = orm.getSuperChain().get(0);
            if (needOrm) {
                sb3.append("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(orm.getTableName()));
            } else {
                sb3.append("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(superOrm.getTableName()));
            }
            sb3.append(" where ").append(OpenHelper.dbType.quote("id")).append(" in (");

            // Ids are Integers and go into the statement as unquoted numeric literals.
            for (Integer id : ids) {
                sb3.append(id).append(", ");
            }
            // Strips the trailing ", " left by the loop: ids 3 and 7 give "in (3, 7, ", which
            // becomes "in (3, 7)". The set is non-empty here, so a comma is always found.
            sb3.delete(sb3.lastIndexOf(","), sb3.length()).append(")");

            ResultList result = reqExe(new Stmt(sb3), false);
            for (ResultList.Row row : result) {
                // Only the id column is selected, so column 0 is the id.
                dupIds.add(row.getInt(0));
            }

            // Earlier duplicates are looked up by the orm argument, not by the chain root. They
            // are merged even when the query found none.
            if (tempAdd != null) {
                Set<Integer> tempAddIds = tempAdd.get(orm);
                if (tempAddIds != null) {
                    dupIds.addAll(tempAddIds);
                }
            }
            return dupIds;
        }

        /**
         * 沿继承链查找字段名对应的FieldMapping，找不到时返回null
         */
        private OpenHelper.Orm.FieldMapping getFieldMapping(String fieldName) {
            // super.orm reaches Dao's private field, which Impl does not inherit. The chain is
            // searched in its own order and the first mapping with the name wins, so a name
            // repeated in the chain resolves to its earliest entry.
            for (OpenHelper.Orm orm : super.orm.getSuperChain()) {
                for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                    if (fm.getFieldName().equals(fieldName)) {
                        return fm;
                    }
                }
            }
            return null;
        }

        /**
         * Copies every mapped field that both runtime classes share, walking the whole super chain
         * of each, then marks the target PERMANENT.
         */
        private void entityClone(E from, E to) {
            // Orms come from the runtime classes, which may be subclasses of E with more mappings
            // than this Dao's own.
            OpenHelper.Orm toOrm = OpenHelper.getOrm(to.getClass());
            OpenHelper.Orm fromOrm = OpenHelper.getOrm(from.getClass());
            List<OpenHelper.Orm.FieldMapping> fromFieldMappings = new ArrayList<>();
            for (OpenHelper.Orm orm : fromOrm.getSuperChain()) {
                fromFieldMappings.addAll(orm.getFieldMappings());
            }

            try {
                for (OpenHelper.Orm orm : toOrm.getSuperChain()) {
                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                        // Matching relies on FieldMapping equality. Fields mapped on only one side
                        // are left untouched on the target.
                        if (fromFieldMappings.contains(fm)) {
                            Object obj = fm.getGetter().invoke(from);
                            fm.getSetter().invoke(to, obj);
                        }
                    }
                }
                // Reached only after every field is copied. A reflection failure leaves the status
                // unchanged.
                to.setStatus(Entity.Status.PERMANENT);
            } catch (ReflectiveOperationException e) {
                // rollback() runs before the DaoException is thrown. Only the message of the
                // reflection error is carried over.
                rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
        }

        /**
         * 线程安全的实现：每个操作都在同一把锁内执行
         */
        private static class SafeImpl<E extends Entity> extends Impl<E> {
            private SafeImpl(Class<E> entityClass) {
                super(entityClass);
            }

            /**
             * A string literal is interned, so every SafeImpl instance, whatever its entity type,
             * locks the same object. So does any other code in the JVM that synchronizes on the
             * literal "mutex". Operations across all safe DAOs therefore run one at a time.
             */
            private static final String mutex = "mutex";

            @Override
            public E findById(Integer id) {
                // synchronized is reentrant. If the delegated Impl method calls another overridden
                // method on this object, that call comes back here under the lock already held and
                // logs again instead of blocking.
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findById(id);
                }
            }

            @Override
            public List<E> findAll() {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findAll();
                }
            }

            @Override
            public List<E> findByFields(Map<String, Serializable> fieldMap) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findByFields(fieldMap);
                }
            }

            @Override
            public List<E> fuzzyFind(Fuzzy... fuzzies) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fuzzyFind(fuzzies);
                }
            }

            @Override
            public List<E> findByCriteria(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findByCriteria(cri);
                }
            }

            @Override
            public List<E> findSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.findSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public <T extends Comparable<T>> T getAggr(Aggr<T> aggr, Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.getAggr(aggr, cri);
                }
            }

            @Override
            public E fullFind(Integer id) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fullFind(id);
                }
            }

            @Override
            public List<E> fullFind(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fullFind(cri);
                }
            }

            @Override
            public List<E> fullFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.fullFindSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public E simpleFind(Integer id) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFind(id);
                }
            }

            @Override
            public List<E> simpleFind(Cri cri) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFind(cri);
                }
            }

            @Override
            public List<E> simpleFindSortedInterval(Cri cri, Sort sort, int startIndex, int count) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.simpleFindSortedInterval(cri, sort, startIndex, count);
                }
            }

            @Override
            public void add(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.add(entities);
                }
            }

            @Override
            public void add(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.add(entities);
                }
            }

            @Override
            public void remove(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.remove(entities);
                }
            }

            @Override
            public void remove(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.remove(entities);
                }
            }

            @Override
            public void edit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.edit(entities);
                }
            }

            @Override
            public void edit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.edit(entities);
                }
            }

            @Override
            public void fullAdd(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullAdd(entities);
                }
            }

            @Override
            public void fullAdd(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullAdd(entities);
                }
            }

            @Override
            public void fullEdit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullEdit(entities);
                }
            }

            @Override
            public void fullEdit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.fullEdit(entities);
                }
            }

            @Override
            public void simpleAdd(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleAdd(entities);
                }
            }

            @Override
            public void simpleAdd(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleAdd(entities);
                }
            }

            @Override
            public void simpleEdit(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleEdit(entities);
                }
            }

            @Override
            public void simpleEdit(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.simpleEdit(entities);
                }
            }

            @Override
            public E attachAndRefresh(E entity) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.attachAndRefresh(entity);
                }
            }

            @Override
            public List<E> attachAndRefresh(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.attachAndRefresh(entities);
                }
            }

            @Override
            public List<E> attachAndRefresh(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    return super.attachAndRefresh(entities);
                }
            }

            @Override
            public void attachAndOverride(E... entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.attachAndOverride(entities);
                }
            }

            @Override
            public void attachAndOverride(Collection<E> entities) {
                synchronized (mutex) {
                    Logger.info("DAO", "In safe mode:");
                    super.attachAndOverride(entities);
                }
            }
        }
    }
}
