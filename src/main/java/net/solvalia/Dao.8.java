package net.solvalia;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

/**
 * 数据操作对象
 *
 * @param <E> 实体类参数
 */
public abstract class Dao<E extends Entity> {

    private static class Impl<E extends Entity> extends Dao<E> {

        /**
         * 将实体按继承链分组后，逐个表批量覆盖存储（含级联对象）
         *
         * @param orm        实体的orm
         * @param entities   待存储的实体集合
         * @param ignoredMap 已处理实体的集合，可能为null
         */
        private static <T extends Entity, E extends Entity> void override(OpenHelper.Orm orm, Set<E> entities,
                                                                          Map.Entry<String, Map<T, Integer>> extraKey, Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap,
                                                                          Map<OpenHelper.Orm, Set<Integer>> tempAdd, Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            // Removing null changes the caller's set. A set holding only null counts as empty.
            if (entities == null || entities.isEmpty()
                    || (entities.remove(null) && entities.isEmpty())) {
                return;
            }
            // At the top-level call a fresh map is made and shared with every recursive call, so
            // an entity is stored at most once per run.
            if (ignoredMap == null) {
                ignoredMap = new HashMap<>();
                ignoredMap.put(orm, new HashSet<>());
            }

            // =========================== begin =======================================
            // 当有子表的情况下，需要按子表递归存储，每次存完一个子表时，需对ignored 进行重新装配
            // 同时也需要对存储过的进行重新过滤

            List<OpenHelper.Orm> ormChain = new ArrayList<>();
            Map<OpenHelper.Orm, Set<E>> entityMap = new HashMap<>();

            // 将所有当前实体分类，同时记录一个orm链
            entityMapGrouping(ormChain, entityMap, entities);
            // ormChain runs from parent table to child table, so each inherited table gets its own
            // batch and parent rows are written first.
            for (OpenHelper.Orm _orm : ormChain) {

                Set<E> _entities = entityMap.get(_orm);
                // Entities whose ids were already stored in this table during the run are dropped
                // before the batch.
                ignoredShrink(_orm, _entities, null, ignoredMap);

                overrideBatch(_orm, _entities, orm, extraKey, asPermanent, tempIdMap,
                        tempAdd, ignoredMap);
            }
            // ============================ end ========================================
        }

        /**
         * 批量存储实体对象到数据库
         * 将多条记录合为一个批量replace语句以提高执行效率
         *
         * @param orm      实体类的orm
         * @param entities 待存储的entity集合
         */
        private static <T extends Entity, E extends Entity> void overrideBatch(OpenHelper.Orm orm, Set<E> entities,
                                                                               OpenHelper.Orm extraKeyOrm, Map.Entry<String, Map<T, Integer>> extraKey, Set<Entity> asPermanent,
                                                                               Map<Entity, Integer> tempIdMap, Map<OpenHelper.Orm, Set<Integer>> tempOver,
                                                                               Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            if (entities == null || entities.isEmpty()
                    || (entities.remove(null) && entities.isEmpty())) {
                return;
            }

            Map<OpenHelper.Orm, Set<T>> m2oToOverNoKey = null;
            Map<OpenHelper.Orm, Set<T>> o2mToOverWithKey = null;
            Map<OpenHelper.Orm, Set<T>> m2mToOverNoKey = null;
            Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> m2mRelationIds = null;
            List<String> m2mSqls = null;
            Map<OpenHelper.Orm, Map.Entry<String, Map<T, Integer>>> extraKeys = null;

            Set<Entity> ignored = ignoredMap.get(orm);
            if (ignored == null) {
                ignored = new HashSet<>();
                ignoredMap.put(orm, ignored);
            }
            // Entities are added to ignored only after the batch and its relations are collected,
            // so the ignored checks below still see the state from before this call. Recursive
            // saves in between can still mark other entities.
            Set<Entity> toIgnore = new HashSet<>(ignored);

            // 把当前所有非PERMANENT实体记入asPermanent
            for (E entity : entities) {
                toIgnore.add(entity);
                if (entity.getStatus() != Entity.Status.PERMANENT) {
                    asPermanent.add(entity);
                }
            }

            // 级联对象进行预处理
            for (E entity : entities) {

                if (ignored.contains(entity)) {
                    continue;
                }

                try {

                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        // 多对一 ===================================================
                        if (mt == ManyToOne.class) {

                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                T oppoEntity = (T) value;
                                OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                                if (m2oToOverNoKey == null) {
                                    m2oToOverNoKey = new HashMap<>();
                                }
                                Set<T> oppoSet = m2oToOverNoKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2oToOverNoKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.add(oppoEntity);
                            }
                        }
                    }

                } catch (ReflectiveOperationException e) {
                    // Every reflection failure rolls back first and rethrows only the message, so
                    // the cause is not attached.
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }

            // Many-to-one targets are saved before this table, so their real or temporary ids
            // exist when the foreign-key cells are filled after the row loop.
            if (m2oToOverNoKey != null) {
                // 多对一 递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : m2oToOverNoKey.entrySet()) {
                    OpenHelper.Orm _orm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    ignoredShrink(_orm, ens, null, ignoredMap);
                    override(_orm, ens, null, asPermanent, tempIdMap, tempOver, ignoredMap);
                }
            }

            // 做一个副本，以便从中删除已持久化实体
            Set<E> _entities = new HashSet<>(entities);
            // Filtering again after the many-to-one recursion drops entities that the recursion
            // already stored through a cycle.
            ignoredShrink(orm, _entities, null, ignoredMap);
            if (_entities.isEmpty()) {
                return;
            }
            // Row 0 holds the column names and rows 1 to n hold the values, hence the extra row.
            Serializable[][] values = new Serializable[_entities.size() + 1][];

            List<String> colNames = new ArrayList<>();
            colNames.add("id");
            for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                Class<? extends Annotation> mt = fm.getMappingType();

                if (mt == Column.class) {

                    colNames.add(fm.getColumnName());

                } else if (mt == ManyToOne.class) {

                    // A many-to-one key column equal to the extra key column is left out here,
                    // since that column is appended once at the end with the parent's id.
                    if (extraKey == null
                            || (extraKey != null && !extraKey.getKey().equals(fm.getKeyColumn()))) {
                        colNames.add(fm.getKeyColumn());
                    }
                }
            }
            // The extra key column is added only for the table whose orm equals extraKeyOrm. From
            // override that is the orm passed to it, not its subclass tables.
            if (extraKey != null && orm.equals(extraKeyOrm)) {
                colNames.add(extraKey.getKey());
            }

            values[0] = colNames.toArray(new String[0]);
            boolean needNewId = false;
            boolean needReplace = false;
            int maxId = 0;
            // The highest known id, real or temporary, is a lower bound for new ids. For example,
            // with a table maximum of 7 and batch ids 3 and 10, the new ids start at 11.
            for (E entity : _entities) {
                Integer _id = entity.getId() != null ? entity.getId() : tempIdMap.get(entity);
                if (_id != null) {
                    maxId = _id > maxId ? _id : maxId;
                } else {
                    needNewId = true;
                }
            }
            int newId = needNewId ? getNewId(orm, maxId) : 0;

            int m2oIdIndex = 0;
            List<T> m2oToSetId = new ArrayList<>();
            List<int[]> m2oIdPos = new ArrayList<>();

            int m2mIdPos = 0;
            List<T> m2mToSetId = new ArrayList<>();

            String tableName = orm.getTableName();
            // When tempOver comes in null, a local map is used and handed to recursive calls, but
            // the caller never sees it.
            if (tempOver == null) {
                tempOver = new HashMap<>();
            }
            int row = 1;
            for (E entity : _entities) {
                // Every entity gets a row, even an ignored one, whose row stays all null.
                values[row] = new Serializable[values[0].length];
                int col = 0;
                if (ignored.contains(entity)) {
                    row++;
                    continue;
                }
                if (needNewId && entity.getId() == null) {
                    // Temporary ids live only in tempIdMap and the entity's own id stays null, so
                    // every later lookup falls back to tempIdMap.
                    tempIdMap.put(entity, newId++);
                }
                Integer tempId;
                values[row][col++] = tempId = (entity.getId() == null ? tempIdMap.get(entity) : entity.getId());

                // If every entity was ignored, no statement is run.
                needReplace = true;
                // Records, per table, every id written during this run.
                Set<Integer> tempOverIds = tempOver.get(orm);
                if (tempOverIds == null) {
                    tempOverIds = new HashSet<>();
                    tempOver.put(orm, tempOverIds);
                }
                tempOverIds.add(tempId);
                try {

                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        if (mt == Column.class) {

                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                // A non-Serializable value fails here with a ClassCastException.
                                values[row][col++] = (Serializable) value;
                            } else if (!fm.isNotNull()) {
                                values[row][col++] = null;
                            } else {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }

                            // 多对一 =======================================
                        } else if (mt == ManyToOne.class) {

                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                T oppoEntity = (T) value;
                                if (extraKey == null || (extraKey != null
                                        && !extraKey.getKey().equals(fm.getKeyColumn()))) {
                                    // Only the cell position is reserved here. It is filled after
                                    // the loop with the target's real or temporary id.
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdPos.add(new int[]{row, col++});
                                    m2oIdIndex++;
                                }
                                // 多对一 key值为空
                            } else if (!fm.isNotNull()) {
                                // When the key column is the one supplied by extraKey, no cell is
                                // written because the appended extra key column covers it.
                                // Otherwise the string "null" goes into the cell, unlike plain
                                // columns, which get a Java null.
                                if (extraKey != null && (extraKey == null
                                        || extraKey.getKey().equals(fm.getKeyColumn()))) {
                                    // 多对一为空时，不进行操作
                                } else {
                                    values[row][col++] = "null";
                                }
                            } else {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }
                        }
                    }

                    if (extraKey != null && orm.equals(extraKeyOrm)) {
                        // This is the parent's id taken from the one-to-many map, and it is null
                        // for an entity not in that map.
                        values[row][col++] = extraKey.getValue().get(entity);
                    }

                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }

                row++;
            }

            if (needReplace) {

                // 多对一处理
                for (int i = 0; i < m2oIdIndex; i++) {
                    int[] pos = m2oIdPos.get(i);
                    T oppoEn = m2oToSetId.get(i);
                    Integer tempId = oppoEn.getId() != null ? oppoEn.getId() : tempIdMap.get(oppoEn);
                    values[pos[0]][pos[1]] = tempId;
                }

                // 真正执行批量保存
                dmlExe(OpenHelper.dbType.replaceBatch(tableName, values
                        , OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings()));
            }

            // 先存当前实体的期他关联
            for (E entity : _entities) {

                if (ignored.contains(entity)) {
                    continue;
                }

                try {

                    Integer tempId = entity.getId() != null ? entity.getId() : tempIdMap.get(entity);
                    for (OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {

                        Class<? extends Annotation> mt = fm.getMappingType();

                        // 一对多 ======================================================
                        if (mt == OneToMany.class) {

                            OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                            extraKeyOrm = oppOrm;
                            // An empty key column on this side falls back to the key column of the
                            // related field.
                            String key = fm.getKeyColumn().isEmpty() ? fm.getRelated().getKeyColumn()
                                    : fm.getKeyColumn();
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                Set<T> oppoValue = (Set<T>) value;
                                if (o2mToOverWithKey == null) {
                                    o2mToOverWithKey = new HashMap<>();
                                }
                                Set<T> oppoSet = o2mToOverWithKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    o2mToOverWithKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.addAll(oppoValue);

                                // The back reference is set on each child before the child is
                                // saved, so its many-to-one side points at this entity.
                                OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                if (rfm != null) {
                                    Method setter = rfm.getSetter();
                                    for (T oe : oppoValue) {
                                        setter.invoke(oe, entity);
                                    }
                                }

                                if (extraKeys == null) {
                                    extraKeys = new HashMap<>();
                                }
                                Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);

                                // Each child maps to this entity's id so its key column can be
                                // written when the child table is saved. A child reached from
                                // several parents keeps the last parent's id, and the key column
                                // comes from the first one-to-many field that reached that table.
                                if (ek == null) {
                                    Map<T, Integer> ekMap = new HashMap<>();
                                    for (T oe : oppoValue) {
                                        ekMap.put(oe, tempId);
                                    }
                                    // An empty collection adds no entry here. Its table still
                                    // appears in o2mToOverWithKey, but override returns at once
                                    // for an empty set.
                                    if (!ekMap.isEmpty()) {
                                        ek = new AbstractMap.SimpleEntry<>(key, ekMap);
                                        extraKeys.put(oppOrm, ek);
                                    }
                                } else {
                                    Map<T, Integer> ekMap = ek.getValue();
                                    for (T oe : oppoValue) {
                                        ekMap.put(oe, tempId);
                                    }
                                }
                            }

                            // 多对多及一对一 =================================================
                        } else if (mt == ManyToMany.class || mt == OneToOne.class) {

                            OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                            Object value = fm.getGetter().invoke(entity);
                            if (value != null) {
                                Set<T> oppoValue;
                                // A one-to-one value is wrapped in a one-element set so both
                                // mapping kinds share the same path.
                                if (value instanceof Set) {
                                    oppoValue = (Set<T>) value;
                                } else {
                                    oppoValue = new HashSet<>();
                                    oppoValue.add((T) value);
                                }
                                if (m2mToOverNoKey == null) {
                                    m2mToOverNoKey = new HashMap<>();
                                }
                                Set<T> oppoSet = m2mToOverNoKey.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2mToOverNoKey.put(oppOrm, oppoSet);
                                }
                                oppoSet.addAll(oppoValue);

                                if (m2mRelationIds == null) {
                                    m2mRelationIds = new HashMap<>();
                                }
                                Set<Map.Entry<Integer, Integer>> rIds = m2mRelationIds.get(fm);
                                if (rIds == null) {
                                    rIds = new HashSet<>();
                                    m2mRelationIds.put(fm, rIds);
                                }
                                if (!oppoValue.isEmpty()) {
                                    for (T oppoEntity : oppoValue) {
                                        // The pair holds the owner's id and an index into
                                        // m2mToSetId rather than the target's id, because the
                                        // target may only get a temporary id during the recursive
                                        // save further down.
                                        rIds.add(new AbstractMap.SimpleEntry<>(tempId, m2mIdPos));
                                        m2mToSetId.add(oppoEntity);
                                        m2mIdPos++;
                                    }
                                }
                                if (mt == OneToOne.class) {
                                    OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                    if (rfm != null) {
                                        Method setter = rfm.getSetter();
                                        for (T oe : oppoValue) {
                                            setter.invoke(oe, entity);
                                        }
                                    }
                                }

                            } else if (mt == OneToOne.class && fm.isNotNull()) {
                                rollback();
                                throw new DaoException("Field "
                                        + orm.getEntityClass().getSimpleName() + "."
                                        + fm.getFieldName() + " cannot be null!");
                            }
                        }
                    }

                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }
            // Only now are this batch's entities recorded as processed for this table.
            ignored.addAll(toIgnore);

            // Many-to-many and one-to-one targets are saved before the relation rows, so their ids
            // can be resolved from m2mToSetId.
            if (m2mToOverNoKey != null) {
                // 一对一各多对多递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : m2mToOverNoKey.entrySet()) {
                    OpenHelper.Orm _orm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    ignoredShrink(_orm, ens, null, ignoredMap);
                    override(_orm, ens, null, asPermanent, tempIdMap, tempOver, ignoredMap);
                }

                // m:m关系保存
                for (Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<Integer, Integer>>> rIdEntry
                        : m2mRelationIds.entrySet()) {
                    OpenHelper.Orm.FieldMapping fm = rIdEntry.getKey();
                    Set<Map.Entry<Integer, Integer>> idPares = rIdEntry.getValue();
                    Set<Map.Entry<Integer, Integer>> _realPares = new HashSet<>();
                    for (Map.Entry<Integer, Integer> pareEntry : idPares) {
                        T oppo = m2mToSetId.get(pareEntry.getValue());
                        Integer _key = pareEntry.getKey();
                        Integer _value = oppo.getId() != null ? oppo.getId() : tempIdMap.get(oppo);
                        Map.Entry<Integer, Integer> _realPare = new AbstractMap.SimpleEntry<>(_key, _value);
                        _realPares.add(_realPare);
                    }

                    // The relation table row pairs the owner key column with the relation key
                    // column.
                    String[] cols = new String[]{fm.getKeyColumn(), fm.getRelationKeyColumn()};
                    Integer[][] ids = new Integer[_realPares.size()][2];
                    row = 0;
                    if (!_realPares.isEmpty()) {
                        for (Map.Entry<Integer, Integer> pareEntry : _realPares) {
                            ids[row][0] = pareEntry.getKey();
                            ids[row++][1] = pareEntry.getValue();
                        }
                        if (m2mSqls == null) {
                            m2mSqls = new ArrayList<>();
                        }
                        m2mSqls.add(OpenHelper.dbType.replaceBatch(fm.getRelationTable(), cols, ids,
                                fm.getMappingType()));
                    }
                }
            }

            if (m2mSqls != null) {
                for (String m2mSql : m2mSqls) {
                    dmlExe(new Stmt(m2mSql));
                }
            }

            // One-to-many children are saved last, after this table's rows exist, and the extra
            // key passes the parent ids into their key column.
            if (o2mToOverWithKey != null) {
                // 一对多各级联递归处理
                for (Map.Entry<OpenHelper.Orm, Set<T>> toOverEntry : o2mToOverWithKey.entrySet()) {
                    OpenHelper.Orm oppOrm = toOverEntry.getKey();
                    Set<T> ens = toOverEntry.getValue();
                    // extraKeys is non-null here, because it is created whenever o2mToOverWithKey
                    // gets an entry.
                    Map.Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);
                    ignoredShrink(oppOrm, ens, null, ignoredMap);
                    override(oppOrm, ens, ek, asPermanent, tempIdMap, tempOver, ignoredMap);
                }
            }

        }

        // ============================= 工具方程 =========================================

        /**
         * 按表结构将属性分类，同时取得orm链
         * 按getSuperChain方法返回的父类 -》 子类 --》 子子类  ...... 的 链
         * 将实体集合按父类 子类进行分类存入entityMap，
         * 同时记录这些类的链，根据子表对象的entries存在与否来进行存储
         *
         * @param ormChain  存取一个orm链，按继承存取
         * @param entityMap 分别取得相应的entries，key按父类 子类 子子类   ...... 方式存入
         * @param entities  存取主实体
         */
        private static <E extends Entity> void entityMapGrouping(List<OpenHelper.Orm> ormChain,
                                                                 Map<OpenHelper.Orm, Set<E>> entityMap, Set<E> entities) {

            for (E entity : entities) {
                OpenHelper.Orm realOrm = OpenHelper.getOrm(entity.getClass());
                // 将实体按父类 到子类分类
                List<OpenHelper.Orm> superChain = realOrm.getSuperChain();
                for (OpenHelper.Orm _orm : superChain) {
                    Set<E> ens = entityMap.get(_orm);
                    if (ens == null) {
                        ens = new HashSet<>();
                        entityMap.put(_orm, ens);
                    }
                    ens.add(entity);
                    // The chain keeps the order in which tables are first seen, without
                    // duplicates.
                    if (!ormChain.contains(_orm)) {
                        ormChain.add(_orm);
                    }
                }
            }
        }

        /**
         * 根据忽略id集合对实体进行过滤
         *
         * @param orm           当前实体的orm
         * @param entities      实体集合
         * @param ignoredIdMap  已经存储过的实体id集合，可能为null
         * @param ignoredMap    已经处理过的实体集合
         * @param <E>           具体实体类
         */
        private static <E extends Entity> void ignoredShrink(OpenHelper.Orm orm, Set<E> entities,
                                                             Map<OpenHelper.Orm, Set<Integer>> ignoredIdMap, Map<OpenHelper.Orm, Set<Entity>> ignoredMap) {

            // With both maps null, nothing is filtered.
            if (ignoredIdMap == null && ignoredMap == null) {
                return;
            }
            Set<Integer> ignIds;
            // An id map, when given, takes priority over the processed-entity map.
            if (ignoredIdMap != null) {
                ignIds = ignoredIdMap.get(orm);
            } else {
                ignIds = new HashSet<>();
                Set<Entity> ens = ignoredMap.get(orm);
                if (ens != null) {
                    for (Entity en : ens) {
                        ignIds.add(en.getId());
                    }
                }
            }

            if (ignIds != null && !ignIds.isEmpty()) {
                Iterator<E> it = entities.iterator();
                while (it.hasNext()) {
                    E en = it.next();
                    // Matching is by id only, so distinct entities with equal ids count as the
                    // same, and a null id matches whenever a processed entity has a null id.
                    if (ignIds.contains(en.getId())) {
                        it.remove();
                    }
                }
            }
        }

        /**
         * 取得表下一个可插入的id
         *
         * @param orm 当前表的orm
         * @param max 已知的最大id
         * @return 一个可用的插入id
         */
        private static int getNewId(OpenHelper.Orm orm, int max) {
            int maxId = 0;
            StringBuilder sql = new StringBuilder("select max(").append(OpenHelper.dbType.quote("id")).append(") from ")
                    .append(OpenHelper.dbType.quote(orm.getTableName()));

            ResultList result = reqExe(new Stmt(sql), true);
            // On an empty table max() returns one row holding null, which counts as 0, so the
            // first new id is max + 1, for example 1.
            if (!result.rows.isEmpty()) {
                ResultList.Row row = result.rows.get(0);
                maxId = row.getInt(0) != null ? row.getInt(0) : 0;
            }
            // The larger of the table maximum and the known maximum plus one is returned, so a new
            // id does not collide with ids already in the table or in the batch.
            return (maxId > max ? maxId : max) + 1;
        }
    }

}
