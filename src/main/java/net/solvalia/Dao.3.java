package net.solvalia;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

public abstract class Dao<E extends Entity> {

    private OpenHelper.Orm orm;

    private static class Impl<E extends Entity> extends Dao<E> {

        /**
         * Checks that the aggregate's field suits its function type and result type, then stores
         * the matching column name. Any mismatch rolls back the current transaction before
         * throwing, so callers need no cleanup of their own.
         */
        private String checkAggr(Aggr<?> aggr) {
            DaoException de1 = new DaoException(new StringBuilder("Field name of entity ").append(super.orm.getEntityClass().getSimpleName())
                    .append(" cannot be null for ").append(aggr.getTypeName())
                    .append(" function with result of type ").append(aggr.getResultType().getSimpleName()).append("!").toString());
            DaoException de2 = new DaoException(new StringBuilder("Field ").append(super.orm.getEntityClass().getSimpleName())
                    .append(".").append(aggr.getFieldName()).append(" is invalid for ").append(aggr.getTypeName())
                    .append(" function with result of type ").append(aggr.getResultType().getSimpleName()).append("!").toString());

            // A null field name is allowed to reach the switch, because type 0 accepts it with no
            // column.
            OpenHelper.Orm.FieldMapping fm = aggr.getFieldName() != null ? super.getFieldMapping(aggr.getFieldName()) : null;
            switch(aggr.getType()) {
                case 0:
                    // Id is not a field mapping, so it is matched by name, ignoring case, and
                    // qualified with the table name.
                    if("id".equalsIgnoreCase(aggr.getFieldName())) aggr.setColumnName(new StringBuilder(String.valueOf(super.orm.getTableName())).append(".id").toString());
                    else if(fm != null) {
                        // A ManyToOne field is aggregated over its foreign key column, not over
                        // the related entity.
                        if(fm.getMappingType() == Column.class) aggr.setColumnName(fm.getColumnName());
                        else if(fm.getMappingType() == ManyToOne.class)  aggr.setColumnName(fm.getKeyColumn());
                        else {rollback(); throw de2;}
                    } else if(aggr.getFieldName() != null) {rollback(); throw de2;}

                    break;
                case 1:
                case 2:
                    // Types 1 and 2 need a field, and only numeric columns (integer or real) are
                    // accepted.
                    if(aggr.getFieldName() == null) {rollback(); throw de1;}
                    else if(fm != null && fm.getMappingType() == Column.class && (OpenHelper.dbType.integer.equals(fm.getColumnType()) || OpenHelper.dbType.real.equals(fm.getColumnType())))
                        aggr.setColumnName(fm.getColumnName());
                    else {rollback(); throw de2;}
                    break;
                case 3:
                case 4:
                    if(aggr.getFieldName() == null) {rollback(); throw de1;}
                    else if(aggr.getResultType() == Integer.class) {
                        // An Integer result accepts id or an integer column whose Java field is
                        // not long, so the result cannot overflow an int.
                        if(!"id".equalsIgnoreCase(aggr.getFieldName()) && (fm == null || fm.getMappingType() != Column.class
                            || !OpenHelper.dbType.integer.equals(fm.getColumnType()) || fm.getFieldType() == Long.TYPE || fm.getFieldType() == Long.class)) {
                            rollback();
                            throw de2;
                        } else {
                            if("id".equalsIgnoreCase(aggr.getFieldName()))
                                aggr.setColumnName(new StringBuilder(String.valueOf(super.orm.getTableName())).append(".id").toString());
                            else aggr.setColumnName(fm.getColumnName());
                        }
                    } else if(aggr.getResultType() == Long.class) {
                        // A Long result accepts any integer column, whatever the Java field type.
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.integer.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw de2;}
                    } else if(aggr.getResultType() == Double.class) {
                        if(fm != null && fm.getMappingType() == Column.class && (OpenHelper.dbType.integer.equals(fm.getColumnType()) || OpenHelper.dbType.real.equals(fm.getColumnType())))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw de2;}
                    } else if(aggr.getResultType() == String.class) {
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.text.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw de2;}
                    } else if(aggr.getResultType() == SimpleDate.class) {
                        if(fm != null && fm.getMappingType() == Column.class && OpenHelper.dbType.date.equals(fm.getColumnType()))
                            aggr.setColumnName(fm.getColumnName());
                        else {rollback(); throw de2;}
                    }
            }

            // This runs only after the column name has been set by one of the accepted branches
            // above.
            aggr.buildSqlPart();
            return aggr.getSqlPart().toString();
        }

        /**
         * Builds entities from rows keyed by their id, in row order. The cascade flag has three
         * states. FALSE loads no relations. TRUE loads relations recursively. null loads relations
         * one level deep, since nested calls receive _cascade && cascade != null, which is false.
         */
        private static <E extends Entity> Map<Integer, E> convert(List<Map.Entry<OpenHelper.Orm, ResultList.Row>> rowEntries, Set<Map.Entry<OpenHelper.Orm, Entity>> ignored, Boolean cascade) {
            boolean _cascade = cascade != Boolean.FALSE;
            Map<Integer, E> entityMap = new LinkedHashMap<>();
            // The ignored set pairs each mapping with an entity already built. It is shared across
            // the recursive calls, so every (mapping, id) pair gets a single instance and relation
            // cycles end.
            if(ignored == null) ignored = new HashSet<>();

            try {
                Map<OpenHelper.Orm.FieldMapping, Set<Map.Entry<E, Integer>>> m2oCasMap = null; //cascade rows of many to one
                Map<OpenHelper.Orm.FieldMapping, Set<E>> o2mCasMap = null, m2mCasMap = null;

                for(Map.Entry<OpenHelper.Orm, ResultList.Row> rowEntry : rowEntries) {
                    OpenHelper.Orm realOrm = rowEntry.getKey();
                    ResultList.Row row = rowEntry.getValue();
                    // Column 0 of every row is the id.
                    Integer id = row.getInt(0);
                    boolean isNew = true;
                    E en = null;

                    // If an instance already exists for this mapping and id, it is reused as it
                    // is. It is not refilled from the row and not cascaded again.
                    for(Map.Entry<OpenHelper.Orm, Entity> ignPare : ignored) {
                        OpenHelper.Orm ignOrm = ignPare.getKey();
                        Entity ignEn = ignPare.getValue();
                        if(ignOrm.equals(realOrm) && ignEn.getId().equals(id)) {
                            isNew = false;
                            en = (E) ignEn;
                            break;
                        }
                    }

                    if(isNew) {
                        Class<? extends Entity> realType = realOrm.getEntityClass();
                        // Needs an accessible no-arg constructor. It uses the row's actual
                        // mapping, which may be a subclass of E.
                        en = (E) realType.newInstance();
                        en.setId(id);

                        // Registered before its fields are filled, so a back reference met during
                        // cascading resolves to this same object.
                        ignored.add(new AbstractMap.SimpleEntry(realOrm, en));

                        // Walks every mapping in the hierarchy, so inherited columns and relations
                        // are filled as well.
                        List<OpenHelper.Orm> chain = realOrm.getSuperChain();
                        for(OpenHelper.Orm orm : chain) {
                            for(OpenHelper.Orm.FieldMapping fm : orm.getFieldMappings()) {
                                Class<? extends Annotation> mt = fm.getMappingType();
                                Class<?> ft = fm.getFieldType();
                                Method setter = fm.getSetter();
                                String stringValue;
                                Object objValue;

                                if (mt == Column.class) {
                                    if (ft == String.class) {
                                        stringValue = row.getString(fm.getColumnName());
                                        setter.invoke(en, stringValue);
                                    } else if (ft == Character.TYPE || ft == Character.class) {
                                        stringValue = row.getString(fm.getColumnName());
                                        // An empty string becomes char 0, and so does null for a
                                        // primitive char. null for a Character field stays null.
                                        if ((stringValue == null && ft.isPrimitive()) || (stringValue != null && stringValue.isEmpty()))
                                            stringValue = String.valueOf((char) 0);
                                        setter.invoke(en, stringValue != null ? stringValue.charAt(0) : null);
                                    } else if (ft == Boolean.TYPE || ft == Boolean.class) {
                                        Boolean value = row.getBoolean(fm.getColumnName());
                                        // Primitive fields get their zero value for SQL NULL,
                                        // because invoking a primitive setter with null would
                                        // fail.
                                        if (value == null && ft.isPrimitive()) value = false;
                                        setter.invoke(en, value);
                                    } else if (ft == Integer.TYPE || ft == Integer.class) {
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value);
                                    } else if (ft == Byte.TYPE || ft == Byte.class) {
                                        // Byte and short are read as int and narrowed. Float is
                                        // read as double and narrowed in the same way.
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value != null ? value.byteValue() : null);
                                    } else if (ft == Short.TYPE || ft == Short.class) {
                                        Integer value = row.getInt(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0;
                                        setter.invoke(en, value != null ? value.shortValue() : null);
                                    } else if (ft == Long.TYPE || ft == Long.class) {
                                        Long value = row.getLong(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0L;
                                        setter.invoke(en, value);
                                    } else if (ft == Double.TYPE || ft == Double.class) {
                                        Double value = row.getDouble(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0d;
                                        setter.invoke(en, value);
                                    } else if (ft == Float.TYPE || ft == Float.class) {
                                        Double value = row.getDouble(fm.getColumnName());
                                        if (value == null && ft.isPrimitive()) value = 0d;
                                        setter.invoke(en, value != null ? value.floatValue() : null);
                                    } else if (Date.class.isAssignableFrom(ft)) {
                                        if (ft == SimpleDate.class) setter.invoke(en, row.getDateTime(fm.getColumnName()));
                                        else {
                                            // Date types other than SimpleDate need a public
                                            // constructor that takes epoch milliseconds.
                                            SimpleDate d = row.getDateTime(fm.getColumnName());
                                            if (d != null) {
                                                long time = d.getTime();
                                                setter.invoke(en, ft.getConstructor(long.class).newInstance(time));
                                            } else setter.invoke(en, new Object[]{null});
                                        }
                                    } else if (ft.isEnum()) {
                                        // Looked up reflectively so the field's runtime class can
                                        // be passed as the target type.
                                        Method m = ResultList.Row.class.getMethod("getEnum", Class.class, String.class);
                                        objValue = m.invoke(row, ft, fm.getColumnName());
                                        setter.invoke(en, objValue);
                                    } else if (CustomFieldType.class.isAssignableFrom(ft)) {
                                        Method m = ResultList.Row.class.getMethod("getCustomTypeValue", Class.class, String.class);
                                        objValue = m.invoke(row, ft, fm.getColumnName());
                                        setter.invoke(en, objValue);
                                    }
                                }

                                // Relations are only collected here. They are resolved after all
                                // rows are read, with one query per mapping instead of one per
                                // row.
                                if(_cascade) {
                                    if (mt == ManyToOne.class) {
                                        // A NULL foreign key sets the field to null right away.
                                        // Only non-null keys are batched.
                                        Integer value = row.getInt(fm.getKeyColumn());
                                        if(value != null) {
                                            if(m2oCasMap == null) m2oCasMap = new HashMap<>();
                                            Set<Map.Entry<E, Integer>> m2oEntries = m2oCasMap.get(fm);
                                            if(m2oEntries == null) {
                                                m2oEntries = new HashSet<>();
                                                m2oCasMap.put(fm, m2oEntries);
                                            }
                                            m2oEntries.add(new AbstractMap.SimpleEntry<>(en, value));
                                        } else setter.invoke(en, new Object[]{null});
                                    } else if (mt == OneToMany.class) {
                                        if(o2mCasMap == null) o2mCasMap = new HashMap<>();
                                        Set<E> o2mEntries = o2mCasMap.get(fm);
                                        if(o2mEntries == null) {
                                            o2mEntries = new HashSet<>();
                                            o2mCasMap.put(fm, o2mEntries);
                                        }
                                        o2mEntries.add(en);
                                    } else if (mt == ManyToMany.class || mt == OneToOne.class) {
                                        if(m2mCasMap == null) m2mCasMap = new HashMap<>();
                                        Set<E> m2mEntries = m2mCasMap.get(fm);
                                        if(m2mEntries == null) {
                                            m2mEntries = new HashSet<>();
                                            m2mCasMap.put(fm, m2mEntries);
                                        }
                                        m2mEntries.add(en);
                                    }
                                }
                            }
                        }

                        // Only newly built entities are marked. Reused ones keep their current
                        // status.
                        en.setStatus(Entity.Status.PERMANENT);
                    }

                    // A repeated id replaces the value but keeps the map position of its first
                    // occurrence.
                    entityMap.put(id, en);
                }

                //many to one
                if(m2oCasMap != null) {
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<Map.Entry<E, Integer>>> entry : m2oCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<Map.Entry<E, Integer>> casEntries = entry.getValue();
                        Set<Integer> oppoIds = new HashSet<>();
                        for(Map.Entry<E, Integer> casEntry : casEntries) oppoIds.add(casEntry.getValue());

                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                        // Each target is loaded once per mapping, however many rows point to it.
                        Map<Integer, Entity> entityMapM2O = convertM2O(oppOrm, oppoIds, ignored, _cascade && cascade != null);
                        for(Map.Entry<E, Integer> casEntry : casEntries) {
                            E en = casEntry.getKey();
                            Entity oppoEn = entityMapM2O.get(casEntry.getValue());
                            fm.getSetter().invoke(en, oppoEn);
                        }
                    }
                }

                //one to many
                if(o2mCasMap != null) {
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<E>> entry : o2mCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<E> casEntities = entry.getValue();
                        Set<Integer> oppoKeys = new HashSet<>();
                        for(E en : casEntities) oppoKeys.add(en.getId());

                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getFromEntityClass());
                        Map<Integer, Set<Entity>> entityMapO2M = convertO2M(oppOrm, fm, ignored, oppoKeys, _cascade && cascade != null);
                        for(E en : casEntities) {
                            // convertO2M gives every host id a set, so this is never null here.
                            // Hosts with no children get an empty set.
                            Set<Entity> oppoEntities = entityMapO2M.get(en.getId());
                            fm.getSetter().invoke(en, oppoEntities);

                            //set bidirectional relationship
                            OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                            if(rfm != null) {
                                // Each child's inverse field is pointed back at this parent.
                                for(Entity oe : oppoEntities) rfm.getSetter().invoke(oe, en);
                            }
                        }
                    }
                }

                //many to many or one to one
                if(m2mCasMap != null) {
                    for(Map.Entry<OpenHelper.Orm.FieldMapping, Set<E>> entry : m2mCasMap.entrySet()) {
                        OpenHelper.Orm.FieldMapping fm = entry.getKey();
                        Set<E> casEntities = entry.getValue();
                        Set<Integer> oppoKeys = new HashSet<>();
                        for(E en : casEntities) oppoKeys.add(en.getId());

                        OpenHelper.Orm oppOrm = OpenHelper.getOrm(fm.getRelatedEntityClass());
                        Map<Integer, Set<Entity>> entityMapM2M = convertM2M(oppOrm, fm, ignored, oppoKeys, _cascade && cascade != null);
                        if(entityMapM2M != null) {
                            for (E en : casEntities) {
                                Set<Entity> oppoEntities = entityMapM2M.get(en.getId());
                                if (fm.getMappingType() == ManyToMany.class)
                                    fm.getSetter().invoke(en, oppoEntities);
                                else {
                                    // One-to-one reuses the many-to-many loader and takes the
                                    // first related entity, or null when there is none.
                                    if (oppoEntities.isEmpty()) fm.getSetter().invoke(en, new Object[]{null});
                                    else {
                                        fm.getSetter().invoke(en, oppoEntities.iterator().next());
                                        OpenHelper.Orm.FieldMapping rfm = fm.getRelated();
                                        if(rfm != null) rfm.getSetter().invoke(oppoEntities.iterator().next(), en);
                                    }
                                }
                            }
                        }
                    }
                }

                return entityMap;
            } catch (ReflectiveOperationException e) {
                rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
        }

        /**
         * Returns related entities by id. Ones already built are taken from toIgnore, and the rest
         * are fetched in one IN query. Returns null for null or empty ids.
         */
        private static <T extends Entity> Map<Integer, T> convertM2O(OpenHelper.Orm oppOrm, Set<Integer> hostIds, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore, boolean cascade) {
            if(hostIds == null || hostIds.isEmpty()) return null;

            Map<Integer, T> oppoEntities = new HashMap<>();
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName())).append(".").append(OpenHelper.dbType.quote("id")).append(" in (");
            boolean needSql = false;

            // The label lets a cached id skip the append, so it is never queried.
            loop: for(Integer id : hostIds) {
                for(Map.Entry<OpenHelper.Orm, Entity> ignPare : toIgnore) {
                    OpenHelper.Orm ignOrm = ignPare.getKey();
                    Entity ignEn = ignPare.getValue();
                    if(ignOrm.equals(oppOrm) && ignEn.getId().equals(id)) {
                        oppoEntities.put(id, (T)ignEn);
                        continue loop;
                    }
                }

                where.append(id).append(", ");
                needSql = true;
            }

            // Skipped when every id was cached. An empty IN () clause is never emitted. For ids 3
            // and 7 the clause ends as "id" in (3, 7), after the trailing ", " is cut at the last
            // comma.
            if(needSql) {
                where.delete(where.lastIndexOf(","), where.length());
                where.append(")");

                Map<Integer, T> m2oNewEntities = (Map<Integer, T>)convert(findRows(oppOrm, null, new Stmt(where), true), toIgnore, cascade);
                oppoEntities.putAll(m2oNewEntities);
            }

            return oppoEntities;
        }

        /**
         * Returns, for each host id, the set of child entities whose key column holds that id.
         * Every host id gets an entry. Returns null for null or empty ids.
         */
        private static <T extends Entity> Map<Integer, Set<T>> convertO2M(OpenHelper.Orm oppOrm, OpenHelper.Orm.FieldMapping o2mFm, Set<Map.Entry<OpenHelper.Orm, Entity>> toIgnore, Set<Integer> hostIds, boolean cascade) {
            if(hostIds == null || hostIds.isEmpty()) return null;

            Map<Integer, Set<T>> oppoEntityMap = new HashMap<>();
            String keyColumn = o2mFm.getKeyColumn();
            StringBuilder where = new StringBuilder(OpenHelper.dbType.quote(oppOrm.getTableName())).append(".").append(OpenHelper.dbType.quote(keyColumn)).append(" in (");

            for(Integer id : hostIds) where.append(id).append(", ");
            where.delete(where.lastIndexOf(","), where.length());
            where.append(")");
            List<Map.Entry<OpenHelper.Orm, ResultList.Row>> oppoRows = findRows(oppOrm, null, new Stmt(where), true);

            // Maps each host id to its child ids. This is read from the raw rows because convert
            // returns entities by child id only. For example, rows (child 5, key 2) and (child 6,
            // key 2) give 2 → {5, 6}.
            Map<Integer, Set<Integer>> extraKeys = new HashMap<>();
            for(Map.Entry<OpenHelper.Orm, ResultList.Row> rowEntry : oppoRows) {
                ResultList.Row row = rowEntry.getValue();
                Integer oppoId = row.getInt(0), key = row.getInt(keyColumn);
                Set<Integer> ids = extraKeys.get(key);
                if(ids == null) {
                    ids = new HashSet<>();
                    extraKeys.put(key, ids);
                }
                ids.add(oppoId);
            }

            Map<Integer, T> oppoEntities = (Map<Integer, T>)convert(oppoRows, toIgnore, cascade);
            for(Integer hostId : hostIds) {
                Set<T> oppoEns = oppoEntityMap.get(hostId);
                if(oppoEns == null) {
                    oppoEns = new HashSet<>();
                    oppoEntityMap.put(hostId, oppoEns);
                }

                Set<Integer> oppoIds = extraKeys.get(hostId);
                if(oppoIds != null) {
                    for(Integer oppoId : oppoIds) {
                        T oppoEn = oppoEntities.get(oppoId);
                        // Skips ids that convert did not return. Such a host's set then lacks that
                        // child.
                        if(oppoEn != null) oppoEns.add(oppoEn);
                    }
                }
            }

            return oppoEntityMap;
        }
    }
}
