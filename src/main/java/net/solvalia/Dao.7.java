package net.solvalia;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.sql.rowset.serial.SerialClob;

import net.solvalia.OpenHelper.Orm;
import net.solvalia.OpenHelper.Orm.FieldMapping;
import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

public abstract class Dao<E extends Entity> {

    private static class Impl<E extends Entity> extends Dao<E> {

        /**
         * Updates a set of entities of one mapped class and cascades the change to their related
         * rows. All calls in one cascade share ignoredMap, ignRmMap, asPermanent and tempIdMap.
         * cascade is three-valued: FALSE writes only this class. null cascades one level, because
         * nested calls receive false. TRUE keeps cascading through nested calls.
         */
        private static <T extends Entity, E extends Entity> void editBatch(final Orm orm, final Set<E> entities,
                final Map<Orm, Set<Integer>> ignoredMap, Map<Orm, Set<Integer>> ignRmMap,
                Orm extraKeyOrm, Entry<String, Map<T, Integer>> extraKey, final Boolean cascade,
                final Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap) {
            // Returns on a null set, an empty set, or a set holding only null. A null element is
            // removed from the caller's set itself.
            if (entities == null || entities.isEmpty() || (entities.remove(null) && entities.isEmpty())) {
                return;
            }
            final boolean _cascade = cascade != Boolean.FALSE;
            Map<Orm, Set<T>> m2oToEdit = null;
            Map<Orm, Set<T>> m2oToAdd = null;
            Map<Orm, Set<T>> o2mToEdit = null;
            Map<Orm, Set<T>> o2mToAdd = null;
            Map<Orm, String> o2mToRemove = null;
            Map<Orm, String> o2mToSetNullKey = null;
            Map<Orm, Entry<String, Set<Integer>>> o2mWithoutKey = null;
            Map<Orm, Set<T>> m2mToEdit = null;
            Map<Orm, Set<T>> m2mToAdd = null;
            Map<FieldMapping, Set<Integer>> m2mKeyIds = null;
            Map<FieldMapping, Set<Entry<E, T>>> m2mRelationPares = null;
            Map<Orm, Entry<String, Map<T, Integer>>> extraKeys = null;
            Set<Integer> ignored;
            // The ignored set is stored in ignoredMap at once, so nested calls in the same cascade
            // add to the same set.
            ignored = ignoredMap.get(orm);
            if (ignored == null) {
                ignoredMap.put(orm, (ignored = new HashSet<>()));
            }
            // The ids of this batch are merged into the shared ignored set only after this class's
            // UPDATE and the cascade collection. Until then the ignored checks in this call still
            // see these rows as unhandled. After the merge, the nested one-to-many, many-to-many
            // and one-to-one edits treat them as done and do not loop back.
            final Set<Integer> toIgnore = new HashSet<Integer>(ignored);
            for (E entity : entities) {
                // An entity without an id is tracked by its temporary id from tempIdMap.
                toIgnore.add(entity.getId() != null ? entity.getId() : tempIdMap.get(entity));
                // Every entity that is not yet PERMANENT is collected in the shared asPermanent
                // set.
                if (entity.getStatus() != Entity.Status.PERMANENT) {
                    asPermanent.add(entity);
                }
            }

            // Many-to-one targets are collected and written before this class's own UPDATE. Any
            // target inserted there gets its id or temporary id before the foreign key
            // placeholders are resolved.
            if (_cascade) {
                for (FieldMapping fm : orm.getFieldMappings()) {
                    try {
                        Class<? extends Annotation> mt = fm.getMappingType();
                        if (mt == ManyToOne.class) {
                            Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                            for (E entity : entities) {
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                T oppoEntity = (T) value; //can be null
                                if (oppoEntity != null) {
                                    if (m2oToEdit == null) {
                                        m2oToEdit = new HashMap<>();
                                    }
                                    Set<T> oppoEns = m2oToEdit.get(oppOrm);
                                    if (oppoEns == null) {
                                        m2oToEdit.put(oppOrm, (oppoEns = new HashSet<>()));
                                    }
                                    oppoEns.add(oppoEntity);
                                }
                            }
                        }
                    } catch (ReflectiveOperationException e) {
                        // Reflection failures roll back and are rethrown as DaoException.
                        rollback();
                        throw new DaoException(e.getLocalizedMessage());
                    }
                }
            }
            // Targets whose ids checkDupIds reports stay in the edit set. All others move to the
            // insert set and are removed from the edit set, so no entity is both inserted and
            // updated.
            if (m2oToEdit != null) {
                for (Entry<Orm, Set<T>> m2oEntry : m2oToEdit.entrySet()) {
                    Orm oppOrm = m2oEntry.getKey();
                    Set<T> oppoEns = m2oEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (m2oToAdd == null) {
                                m2oToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = m2oToAdd.get(oppOrm);
                            if (toAdd == null) {
                                m2oToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                if (m2oToAdd != null) {
                    for (Entry<Orm, Set<T>> m2oEntry : m2oToAdd.entrySet()) {
                        Orm oppOrm = m2oEntry.getKey();
                        Set<T> oppoEns = m2oEntry.getValue();
                        add(true, oppOrm, oppoEns, null, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                for (Entry<Orm, Set<T>> m2oEntry : m2oToEdit.entrySet()) {
                    Orm oppOrm = m2oEntry.getKey();
                    Set<T> oppoEns = m2oEntry.getValue();
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, null, _cascade && cascade != null, asPermanent, tempIdMap);
                }
            }
            // ignoredShrink works on a copy, so the caller's set is not shrunk.
            Set<E> _entities = new HashSet<>(entities);
            ignoredShrink(orm, _entities, ignoredMap, null);
            if (_entities.isEmpty()) {
                return;
            }
            Stmt sql = new Stmt("update ").append(OpenHelper.dbType.quote(orm.getTableName())).append(" set ");
            boolean hasField = false;
            final List<T> m2oToSetId = new ArrayList<>();
            int m2oIdIndex = 0;
            for (FieldMapping fm : orm.getFieldMappings()) {
                try {
                    Class<? extends Annotation> mt = fm.getMappingType();
                    if (mt == Column.class) {
                        sql.append(OpenHelper.dbType.quote(fm.getColumnName())).append("=");
                        // One entity is written as "col=?". Several are written as "col=case id
                        // when 3 then ? when 5 then ? else col end". The else branch keeps the
                        // column unchanged for any row matched by the WHERE clause but not listed.
                        if (_entities.size() == 1) {
                            E entity = _entities.iterator().next();
                            if (ignored.contains(entity.getId())) {
                                continue;
                            }
                            Object value = fm.getGetter().invoke(entity);
                            hasField = true;
                            if (value != null) {
                                // On Oracle, dates are wrapped in to_date with the fixed format,
                                // booleans in to_char, and big text is bound as a SerialClob.
                                if (OpenHelper.dbType == DbType.ORACLE) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType.date.equals(type)) {
                                        sql.append("to_date(").set((Serializable) value).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                        sql.append("to_char(").set((Serializable) value).append(")");
                                    } else if (OpenHelper.dbType.bigText.equals(type)) {
                                        try {
                                            sql.set(new SerialClob(((String) value).toCharArray()));
                                        } catch (SQLException e) {
                                        }
                                    } else {
                                        sql.set((Serializable) value);
                                    }
                                } else {
                                    sql.set((Serializable) value);
                                }
                                sql.append(", ");
                            } else if (!fm.isNotNull()) {
                                if (OpenHelper.dbType == DbType.ORACLE) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType.date.equals(type)) {
                                        sql.append("to_date(").set(null).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                        sql.append("to_char(").set(null).append(")");
                                    } else if (OpenHelper.dbType.bigText.equals(type)) {
                                        // A null big text column on Oracle is written as
                                        // empty_clob() rather than a bound null.
                                        sql.append("empty_clob()");
                                    } else {
                                        sql.set(null);
                                    }
                                } else {
                                    sql.set(null);
                                }
                                sql.append(", ");
                            } else {
                                rollback();
                                throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                            }
                        } else {
                            sql.append("case ").append(OpenHelper.dbType.quote("id"));
                            for (E entity : _entities) {
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                hasField = true;
                                sql.append(" when ").append(entity.getId().toString()).append(" then ");
                                if (value != null) {
                                    String type = fm.getColumnType();
                                    if (OpenHelper.dbType == DbType.ORACLE) {
                                        if (OpenHelper.dbType.date.equals(type)) {
                                            sql.append("to_date(").set((Serializable) value).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                        } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                            sql.append("to_char(").set((Serializable) value).append(")");
                                        } else if (OpenHelper.dbType.bigText.equals(type)) {
                                            try {
                                                sql.set(new SerialClob(((String) value).toCharArray()));
                                            } catch (SQLException e) {
                                            }
                                        } else {
                                            sql.set((Serializable) value);
                                        }
                                    } else {
                                        sql.set((Serializable) value);
                                    }
                                } else if (!fm.isNotNull()) {
                                    if (OpenHelper.dbType == DbType.ORACLE) {
                                        String type = fm.getColumnType();
                                        if (OpenHelper.dbType.date.equals(type)) {
                                            sql.append("to_date(").set(null).append(", 'yyyy-mm-dd hh24:mi:ss')");
                                        } else if (OpenHelper.dbType.bool.endsWith(type)) {
                                            sql.append("to_char(").set(null).append(")");
                                        } else if (OpenHelper.dbType.bigText.equals(type)) {
                                            sql.append("empty_clob()");
                                        } else {
                                            sql.set(null);
                                        }
                                    } else {
                                        sql.set(null);
                                    }
                                } else {
                                    rollback();
                                    throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                }
                            }
                            sql.append(" else ").append(OpenHelper.dbType.quote(fm.getColumnName())).append(" end, ");
                        }
                    } else if (mt == ManyToOne.class) {
                        sql.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append("=");
                        // A many-to-one field already writes the extra key column, so the extra
                        // key is dropped and the column is not assigned twice.
                        if (extraKey != null && fm.getKeyColumn().equals(extraKey.getKey())) {
                            extraKey = null;
                        }
                        if (_entities.size() == 1) {
                            E entity = _entities.iterator().next();
                            if (ignored.contains(entity.getId())) {
                                continue;
                            }
                            Object value = fm.getGetter().invoke(entity);
                            T oppoEntity = (T) value;
                            hasField = true;
                            if (oppoEntity != null) {
                                if (oppoEntity.getId() == null) {
                                    // This target has no id yet, so a ".i." placeholder is
                                    // written, for example ".0." then ".1.". The target is stored
                                    // at index i of m2oToSetId so its id can be filled in once it
                                    // exists.
                                    sql.append(".").append(String.valueOf(m2oIdIndex)).append(".").append(", ");
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdIndex++;
                                } else {
                                    sql.append(oppoEntity.getId().toString()).append(", ");
                                }
                            } else if (!fm.isNotNull()) {
                                sql.append("null, ");
                            } else if (_cascade) {
                                rollback();
                                throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                            } else {
                                sql.append(OpenHelper.dbType.quote(fm.getKeyColumn())).append(", ");
                            }
                        } else {
                            sql.append("case ").append(OpenHelper.dbType.quote("id"));
                            for (E entity : _entities) {
                                if (ignored.contains(entity.getId())) {
                                    continue;
                                }
                                Object value = fm.getGetter().invoke(entity);
                                T oppoEntity = (T) value;
                                hasField = true;
                                sql.append(" when ").append(entity.getId().toString()).append(" then ");
                                if (oppoEntity != null) {
                                    // In the CASE form every non-null target gets a placeholder,
                                    // even one that already has an id. The placeholder step
                                    // resolves each to its id or its temporary id.
                                    sql.append(".").append(String.valueOf(m2oIdIndex)).append(".");
                                    m2oToSetId.add(oppoEntity);
                                    m2oIdIndex++;
                                } else if (!fm.isNotNull()) {
                                    sql.append("null");
                                } else if (_cascade) {
                                    rollback();
                                    throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                } else {
                                    sql.append(OpenHelper.dbType.quote(fm.getKeyColumn()));
                                }
                            }
                            sql.append(" else ").append(OpenHelper.dbType.quote(fm.getKeyColumn())).append(" end, ");
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    rollback();
                    throw new DaoException(e.getLocalizedMessage());
                }
            }
            // The extra key column is written only for the class it was meant for. ekMap must hold
            // an entry for every entity written here, because its value is appended directly.
            if (extraKey != null && orm.equals(extraKeyOrm)) {
                sql.append(OpenHelper.dbType.quote(extraKey.getKey())).append("=");
                Map<T, Integer> ekMap = extraKey.getValue();
                hasField = true;
                if (_entities.size() != 1) {
                    sql.append("case ").append(OpenHelper.dbType.quote("id"));
                    for (E entity : _entities) {
                        if (ignored.contains(entity.getId())) {
                            continue;
                        }
                        sql.append(" when ").append(entity.getId().toString()).append(" then ").append(ekMap.get(entity).toString());
                    }
                    sql.append(" else ").append(OpenHelper.dbType.quote(extraKey.getKey())).append(" end, ");
                } else {
                    E entity = _entities.iterator().next();
                    if (!ignored.contains(entity.getId())) {
                        sql.append(ekMap.get(entity).toString());
                    }
                }
            }
            if (hasField) {
                // delLast drops the trailing comma before the WHERE clause, which is "id=n" for
                // one entity or "id in (...)" for several.
                sql.delLast(",").append(" where ").append(OpenHelper.dbType.quote("id"));
                if (_entities.size() != 1) {
                    sql.append(" in (");
                    for (E entity : _entities) {
                        if (ignored.contains(entity.getId())) {
                            continue;
                        }
                        sql.append(entity.getId().toString()).append(", ");
                    }
                    sql.delLast(",").append(")");
                } else {
                    E entity = _entities.iterator().next();
                    if (!ignored.contains(entity.getId())) {
                        sql.append("=").append(entity.getId().toString());
                    }
                }
            }
            // Fills the ".i." placeholders in order with the real or temporary id of
            // m2oToSetId.get(i). sub starts as "..". Inserting i at index 1 gives ".0." or ".12.",
            // and deleting from index 1 to the last dot turns it back into "..". This runs only
            // after the many-to-one targets have been added, so any temporary ids they were given
            // are already in tempIdMap.
            if (hasField) {
                // replace the ".i." placeholders with the ids of the many-to-one entities
                StringBuilder sub = new StringBuilder("..");
                for (int i = 0; i < m2oIdIndex; i++) {
                    int start = sql.toPsql().indexOf(sub.insert(1, i).toString());
                    T oppoEn = m2oToSetId.get(i);
                    Integer tempId = oppoEn.getId() == null ? tempIdMap.get(oppoEn) : oppoEn.getId();
                    sql.replace(start, start + sub.length(), String.valueOf(tempId));
                    sub.delete(1, sub.length() - 1);
                }
                dmlExe(sql);
            }
            if (_cascade) {
                for (E entity : _entities) {
                    if (ignored.contains(entity.getId())) {
                        continue;
                    }
                    fieldLoop:
                    for (FieldMapping fm : orm.getFieldMappings()) {
                        try {
                            Class<? extends Annotation> mt = fm.getMappingType();
                            if (mt == OneToMany.class) {
                                FieldMapping rfm = fm.getRelated();
                                Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                                String key = fm.getKeyColumn();
                                // An empty key column on the one-to-many side falls back to the
                                // key column of the related many-to-one.
                                if (key.isEmpty() && rfm != null) {
                                    key = rfm.getKeyColumn();
                                }
                                Object value = fm.getGetter().invoke(entity);
                                // The owner's collection is null, so its current children are left
                                // untouched. The owner's id is recorded so that later delete and
                                // set-null statements skip it.
                                if (value == null) { //the related one-to-many won't be affected.
                                    if (o2mWithoutKey == null) {
                                        o2mWithoutKey = new HashMap<>();
                                    }
                                    Entry<String, Set<Integer>> withoutKey = o2mWithoutKey.get(oppOrm);
                                    if (withoutKey == null) {
                                        Set<Integer> wKeys = new HashSet<>();
                                        withoutKey = new SimpleEntry<>(key, wKeys);
                                        o2mWithoutKey.put(oppOrm, withoutKey);
                                    }
                                    withoutKey.getValue().add(entity.getId() == null ? tempIdMap.get(entity) : entity.getId());
                                } else {
                                    if (o2mToEdit == null) {
                                        o2mToEdit = new HashMap<>();
                                    }
                                    Set<T> oppoSet = o2mToEdit.get(oppOrm);
                                    if (oppoSet == null) {
                                        oppoSet = new HashSet<>();
                                        o2mToEdit.put(oppOrm, oppoSet);
                                    }
                                    oppoSet.addAll((Set<T>) value);
                                    // With no back reference on the child side, the child's
                                    // foreign key is written through an extra key that maps each
                                    // child to its owner's id. extraKeyOrm marks the class whose
                                    // nested edit must write that column.
                                    if (rfm == null) { //ManyToOne is absent, would add it as ExtraKey.
                                        if (extraKeys == null) {
                                            extraKeys = new HashMap<>();
                                        }
                                        Entry<String, Map<T, Integer>> ek = extraKeys.get(oppOrm);
                                        if (ek == null) {
                                            extraKeys.put(oppOrm, (ek = new SimpleEntry<>(key, new HashMap<T, Integer>())));
                                            extraKeyOrm = oppOrm; //has a present non-null o2m.
                                        }
                                        Map<T, Integer> ekMap = ek.getValue();
                                        for (T oe : (Set<T>) value) {
                                            ekMap.put(oe, entity.getId());
                                        }
                                    }
                                    // This holds only when a back reference exists and may be
                                    // null. Such children are detached by setting their key to
                                    // null. Otherwise, when there is no back reference or it is
                                    // not-null, children that leave the collection are deleted.
                                    if (rfm != null && (rfm == null || !rfm.isNotNull())) { //need to set null
                                        if (o2mToSetNullKey == null) {
                                            o2mToSetNullKey = new HashMap<>();
                                        }
                                        // Only the first key column seen for each child class is
                                        // kept.
                                        if (o2mToSetNullKey.get(oppOrm) == null) {
                                            o2mToSetNullKey.put(oppOrm, key);
                                        }
                                    } else { //may need to remove them all
                                        if (o2mToRemove == null) {
                                            o2mToRemove = new HashMap<>();
                                        }
                                        if (o2mToRemove.get(oppOrm) == null) {
                                            o2mToRemove.put(oppOrm, key);
                                        }
                                    }
                                }
                            } else if (mt == ManyToMany.class || mt == OneToOne.class) {
                                Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                                Object value = fm.getGetter().invoke(entity);
                                // A null many-to-many is skipped entirely. A null one-to-one is
                                // rejected when the field is not-null. Otherwise the owner is
                                // still registered, so its old relation row gets cleared.
                                if (value == null) {
                                    if (mt == ManyToMany.class) {
                                        continue fieldLoop;
                                    }
                                    if (fm.isNotNull()) {
                                        rollback();
                                        throw new DaoException("Field " + orm.getEntityClass().getSimpleName() + "." + fm.getFieldName() + " cannot be null!");
                                    }
                                }
                                if (m2mToEdit == null) {
                                    m2mToEdit = new HashMap<>();
                                }
                                Set<T> oppoSet = m2mToEdit.get(oppOrm);
                                if (oppoSet == null) {
                                    oppoSet = new HashSet<>();
                                    m2mToEdit.put(oppOrm, oppoSet);
                                }
                                if (value != null) {
                                    if (value instanceof Set) {
                                        oppoSet.addAll((Set<T>) value);
                                    } else {
                                        oppoSet.add((T) value);
                                        // Points the reverse one-to-one field of the target back
                                        // at this entity.
                                        if (mt == OneToOne.class) {
                                            FieldMapping rfm = fm.getRelated();
                                            if (rfm != null) {
                                                Method setter = rfm.getSetter();
                                                setter.invoke((T) value, entity);
                                            }
                                        }
                                    }
                                }
                                // Both maps are created together and keyed by field mapping.
                                // keyIds lists the owners whose relation rows are rewritten, and
                                // idPares lists the owner and target pairs to insert.
                                if (m2mRelationPares == null) {
                                    m2mKeyIds = new HashMap<>();
                                    m2mRelationPares = new HashMap<>();
                                }
                                Set<Integer> keyIds = m2mKeyIds.get(fm);
                                Set<Entry<E, T>> idPares = m2mRelationPares.get(fm);
                                if (keyIds == null) {
                                    keyIds = new HashSet<>();
                                    m2mKeyIds.put(fm, keyIds);
                                }
                                if (idPares == null) {
                                    idPares = new HashSet<>();
                                    m2mRelationPares.put(fm, idPares);
                                }
                                keyIds.add(entity.getId());
                                if (value != null) {
                                    if (value instanceof Set) {
                                        for (T oe : (Set<T>) value) {
                                            idPares.add(new SimpleEntry<>(entity, oe));
                                        }
                                    } else {
                                        idPares.add(new SimpleEntry<>(entity, (T) value));
                                    }
                                }
                            }
                        } catch (ReflectiveOperationException e) {
                            rollback();
                            throw new DaoException(e.getLocalizedMessage());
                        }
                    }
                }
            }
            ignored.addAll(toIgnore);
            if (o2mToEdit != null) {
                for (Entry<Orm, Set<T>> o2mEntry : o2mToEdit.entrySet()) {
                    Orm oppOrm = o2mEntry.getKey();
                    Set<T> oppoEns = o2mEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (o2mToAdd == null) {
                                o2mToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = o2mToAdd.get(oppOrm);
                            if (toAdd == null) {
                                o2mToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                // Existing children are updated before new ones are inserted, and both receive the
                // extra key entry so their foreign key column is written.
                for (Entry<Orm, Set<T>> o2mEntry : o2mToEdit.entrySet()) {
                    Orm oppOrm = o2mEntry.getKey();
                    Set<T> oppoEns = o2mEntry.getValue();
                    Entry<String, Map<T, Integer>> ek = extraKeys == null ? null : extraKeys.get(oppOrm);
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, ek, _cascade && cascade != null, asPermanent, tempIdMap);
                }
                if (o2mToAdd != null) {
                    // Created when absent so the nested add can record temporary ids. Only this
                    // call's reference sees the new map.
                    if (tempIdMap == null) {
                        tempIdMap = new HashMap<>();
                    }
                    for (Entry<Orm, Set<T>> o2mEntry : o2mToAdd.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> oppoEns = o2mEntry.getValue();
                        ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                        Entry<String, Map<T, Integer>> ek = extraKeys == null ? null : extraKeys.get(oppOrm);
                        add(false, oppOrm, oppoEns, ek, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                // Children added just now count as kept. The query selects children that still
                // point at these owners but are neither kept nor already handled, for example
                // "select id from child where owner_id in (3, 5) and id not in (10, 11)". The
                // matching rows are deleted.
                if (o2mToRemove != null) {
                    for (Entry<Orm, String> o2mEntry : o2mToRemove.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> _ids;
                        Set<T> oppoSet = o2mToEdit.get(oppOrm);
                        if (o2mToAdd != null && ((_ids = o2mToAdd.get(oppOrm)) != null)) {
                            oppoSet.addAll(_ids);
                        }
                        String key = o2mEntry.getValue();
                        Set<Integer> leftIds = new HashSet<>();
                        StringBuilder chkLeftSql = new StringBuilder("select ").append(OpenHelper.dbType.quote("id")).append(" from ").append(OpenHelper.dbType.quote(oppOrm.getTableName()))
                                .append(" where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                        Set<Integer> withoutKeys = null;
                        if (o2mWithoutKey != null) {
                            Entry<String, Set<Integer>> _keyEntry = o2mWithoutKey.get(oppOrm);
                            if (_keyEntry != null) {
                                withoutKeys = _keyEntry.getValue();
                            }
                        }
                        for (E en : _entities) {
                            Integer tempId = en.getId() == null ? tempIdMap.get(en) : en.getId();
                            if (withoutKeys != null && withoutKeys.contains(tempId)) {
                                continue;
                            }
                            chkLeftSql.append(tempId).append(", ");
                        }
                        // Strips the trailing ", " before closing the list. The same pattern is
                        // used for every id list built here.
                        chkLeftSql.delete(chkLeftSql.lastIndexOf(","), chkLeftSql.length()).append(")");
                        Set<Integer> without = new HashSet<>();
                        Set<Integer> oppoIds = ignoredMap.get(oppOrm);
                        if (oppoIds != null) {
                            without.addAll(oppoIds);
                        }
                        for (T _op : oppoSet) {
                            without.add(_op.getId() == null ? tempIdMap.get(_op) : _op.getId());
                        }
                        if (!without.isEmpty()) {
                            chkLeftSql.append(" and ").append(OpenHelper.dbType.quote("id")).append(" not in (");
                            for (Integer _wid : without) {
                                chkLeftSql.append(_wid).append(", ");
                            }
                            chkLeftSql.delete(chkLeftSql.lastIndexOf(","), chkLeftSql.length()).append(")");
                        }
                        ResultList leftRows = reqExe(new Stmt(chkLeftSql), false);
                        for (ResultList.Row leftRow : leftRows) {
                            leftIds.add(leftRow.getInt(0));
                        }
                        if (!leftIds.isEmpty()) {
                            if (ignRmMap == null) {
                                ignRmMap = new HashMap<>();
                            }
                            remove(oppOrm, null, "id", leftIds, null, null, ignRmMap);
                            // Ids deleted by the cascading remove are merged into ignoredMap, so
                            // later steps in this cascade skip those rows.
                            for (Entry<Orm, Set<Integer>> ignRmEntry : ignRmMap.entrySet()) {
                                Orm _oppOrm = ignRmEntry.getKey();
                                Set<Integer> ignRmIds = ignRmEntry.getValue();
                                Set<Integer> ignIds = ignoredMap.get(_oppOrm);
                                if (ignIds == null) {
                                    ignoredMap.put(_oppOrm, (ignIds = new HashSet<>()));
                                }
                                ignIds.addAll(ignRmIds);
                            }
                        }
                    }
                }
                // Same selection as the delete step, but matching children are detached with
                // "update child set key=null where key in (owners) and id not in (kept)".
                if (o2mToSetNullKey != null) {
                    for (Entry<Orm, String> o2mEntry : o2mToSetNullKey.entrySet()) {
                        Orm oppOrm = o2mEntry.getKey();
                        Set<T> _ids;
                        Set<T> oppoSet = o2mToEdit.get(oppOrm);
                        if (o2mToAdd != null && ((_ids = o2mToAdd.get(oppOrm)) != null)) {
                            oppoSet.addAll(_ids);
                        }
                        String key = o2mEntry.getValue();
                        StringBuilder setToNullSql = new StringBuilder("update ").append(OpenHelper.dbType.quote(oppOrm.getTableName())).append(" set ").append(OpenHelper.dbType.quote(key))
                                .append("=null where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                        Set<Integer> withoutKeys = null;
                        if (o2mWithoutKey != null) {
                            Entry<String, Set<Integer>> _keyEntry = o2mWithoutKey.get(oppOrm);
                            if (_keyEntry != null) {
                                withoutKeys = _keyEntry.getValue();
                            }
                        }
                        for (E en : _entities) {
                            Integer tempId = en.getId() == null ? tempIdMap.get(en) : en.getId();
                            if (withoutKeys != null && withoutKeys.contains(tempId)) {
                                continue;
                            }
                            setToNullSql.append(tempId).append(", ");
                        }
                        setToNullSql.delete(setToNullSql.lastIndexOf(","), setToNullSql.length()).append(")");
                        Set<Integer> without = new HashSet<>();
                        Set<Integer> oppoIds = ignoredMap.get(oppOrm);
                        if (oppoIds != null) {
                            without.addAll(oppoIds);
                        }
                        for (T _op : oppoSet) {
                            without.add(_op.getId() == null ? tempIdMap.get(_op) : _op.getId());
                        }
                        if (!without.isEmpty()) {
                            setToNullSql.append(" and ").append(OpenHelper.dbType.quote("id")).append(" not in (");
                            for (Integer _wid : without) {
                                setToNullSql.append(_wid).append(", ");
                            }
                            setToNullSql.delete(setToNullSql.lastIndexOf(","), setToNullSql.length()).append(")");
                        }
                        dmlExe(new Stmt(setToNullSql));
                    }
                }
            }
            if (m2mToEdit != null) {
                for (Entry<Orm, Set<T>> m2mEntry : m2mToEdit.entrySet()) {
                    Orm oppOrm = m2mEntry.getKey();
                    Set<T> oppoEns = m2mEntry.getValue();
                    ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                    Set<Integer> dupIds = checkDupIds(oppOrm, oppoEns, null, null, true);
                    for (Iterator<T> it = oppoEns.iterator(); it.hasNext();) {
                        T oe = it.next();
                        if (!dupIds.contains(oe.getId())) {
                            if (m2mToAdd == null) {
                                m2mToAdd = new HashMap<>();
                            }
                            Set<T> toAdd = m2mToAdd.get(oppOrm);
                            if (toAdd == null) {
                                m2mToAdd.put(oppOrm, (toAdd = new HashSet<>()));
                            }
                            toAdd.add(oe);
                            it.remove();
                        }
                    }
                }
                for (Entry<Orm, Set<T>> m2mEntry : m2mToEdit.entrySet()) {
                    Orm oppOrm = m2mEntry.getKey();
                    Set<T> oppoEns = m2mEntry.getValue();
                    edit(oppOrm, oppoEns, ignoredMap, ignRmMap, null, null, _cascade && cascade != null, asPermanent, tempIdMap);
                }
                if (m2mToAdd != null) {
                    if (tempIdMap == null) {
                        tempIdMap = new HashMap<>();
                    }
                    for (Entry<Orm, Set<T>> m2mEntry : m2mToAdd.entrySet()) {
                        Orm oppOrm = m2mEntry.getKey();
                        Set<T> oppoEns = m2mEntry.getValue();
                        ignoredShrink(oppOrm, oppoEns, ignoredMap, null);
                        add(false, oppOrm, oppoEns, null, _cascade && cascade != null, asPermanent, tempIdMap, null, true, ignoredMap, ignRmMap);
                    }
                }
                if (m2mRelationPares != null) { //have relationPares, has key ids and relation values.
                    for (Entry<FieldMapping, Set<Entry<E, T>>> m2mKeyEntry : m2mRelationPares.entrySet()) {
                        FieldMapping m2mFm = m2mKeyEntry.getKey();
                        String rTable = m2mFm.getRelationTable();
                        String key = m2mFm.getKeyColumn();
                        String rKey = m2mFm.getRelationKeyColumn();
                        Set<Integer> kIds = m2mKeyIds.get(m2mFm);
                        Set<Entry<E, T>> entPares = m2mKeyEntry.getValue();
                        Orm oppOrm = OpenHelper.getOrm(m2mFm.getRelatedEntityClass());
                        // For many-to-many, every relation row of these owners is deleted and then
                        // rewritten from the current pairs. For one-to-one, rows are deleted when
                        // either the owner or the target appears. After the rewrite, each side is
                        // linked at most once.
                        if (m2mFm.getMappingType() == ManyToMany.class) {
                            StringBuilder m2mClean = new StringBuilder("delete from ").append(OpenHelper.dbType.quote(rTable))
                                    .append(" where ").append(OpenHelper.dbType.quote(key)).append(" in (");
                            if (!kIds.isEmpty()) {
                                for (Integer kId : kIds) {
                                    m2mClean.append(kId).append(", ");
                                }
                                m2mClean.delete(m2mClean.lastIndexOf(","), m2mClean.length()).append(")");
                                dmlExe(new Stmt(m2mClean));
                            }
                        } else { //OneToOne
                            StringBuilder o2oClean = new StringBuilder("delete from ").append(OpenHelper.dbType.quote(rTable)).append(" where ");
                            boolean needClean = false;
                            if (!kIds.isEmpty()) {
                                needClean = true;
                                o2oClean.append(OpenHelper.dbType.quote(key)).append(" in (");
                                for (Integer kId : kIds) {
                                    o2oClean.append(kId).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
                            }
                            if (!entPares.isEmpty()) {
                                needClean = true;
                                if (!kIds.isEmpty()) {
                                    o2oClean.append(" or ");
                                }
                                o2oClean.append(OpenHelper.dbType.quote(rKey)).append(" in (");
                                for (Entry<E, T> pare : entPares) {
                                    Integer vid = pare.getValue().getId();
                                    vid = vid == null ? tempIdMap.get(pare.getValue()) : vid;
                                    o2oClean.append(vid).append(", ");
                                }
                                o2oClean.delete(o2oClean.lastIndexOf(","), o2oClean.length()).append(")");
                            }
                            if (needClean) {
                                dmlExe(new Stmt(o2oClean));
                            }
                        }

                        StringBuilder rsql_i = new StringBuilder("insert into ").append(OpenHelper.dbType.quote(rTable))
                                .append(" (")
                                .append(OpenHelper.dbType.quote(key)).append(", ").append(OpenHelper.dbType.quote(rKey))
                                .append(") ");
                        List<Serializable[]> values = new ArrayList<>();
                        // The first row holds the column names and serves as the header for
                        // insertBatch. Each later row holds an owner id and a target id.
                        values.add(new Serializable[]{key, rKey});

                        // Pairs whose target was deleted earlier in this cascade are dropped, so
                        // no relation row refers to a removed row.
                        Set<Integer> ignIds = ignRmMap == null ? null : ignRmMap.get(oppOrm);

                        for (Iterator<Entry<E, T>> it = entPares.iterator(); it.hasNext();) {
                            Entry<E, T> pare = it.next();
                            Integer vid = pare.getValue().getId();
                            vid = vid == null ? tempIdMap.get(pare.getValue()) : vid;
                            if (ignIds != null && ignIds.contains(vid)) {
                                it.remove();
                            } else {
                                values.add(new Serializable[]{pare.getKey().getId(), vid});
                            }

                        }
                        // An owner whose collection was empty still had its relation rows deleted
                        // above. Only the insert is skipped when no pair remains.
                        if (!entPares.isEmpty()) {
                            dmlExe(new Stmt(OpenHelper.dbType.insertBatch(rsql_i, values.toArray(new Serializable[0][]), OpenHelper.dbType == DbType.MYSQL ? null : orm.getFieldMappings()).toSql()));
                        }
                    }
                }
            }
        }

    }
}
