package net.solvalia;

import java.lang.annotation.Annotation;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solvalia.OpenHelper.Orm;
import net.solvalia.OpenHelper.Orm.FieldMapping;
import net.solvalia.mapping.Column;
import net.solvalia.mapping.ManyToMany;
import net.solvalia.mapping.ManyToOne;
import net.solvalia.mapping.OneToMany;
import net.solvalia.mapping.OneToOne;

public abstract class Dao<E extends Entity> {

    private static class Impl<E extends Entity> extends Dao<E> {
        private static <E extends Entity> void remove(Orm orm, Set<E> entities, String keyName, Set<Integer> keyValues,
                        Set<FieldMapping> ignored, List<Entity> toDetach, Map<Orm, Set<Integer>> editIgnored){
            // entities.remove(null) strips a null element from the caller's set. With no keyName,
            // work goes on only if a non-null entity remains. With a keyName, it always goes on.
            if(entities != null && !entities.isEmpty() && (!entities.remove(null) || !entities.isEmpty()) || keyName != null){
                //长链上按辈分排序，对孩子倒序才可能删干净
                List<Orm> longChain = new ArrayList<>();
                List<Orm> tempChain = new ArrayList<>();

                if(keyName == null){
                    for(E en : entities){
                        Orm realOrm = OpenHelper.getOrm(en.getClass());
                        List<Orm> superChain = realOrm.getSuperChain();
                        tempChain.clear();
                        tempChain.addAll(superChain);
                        tempChain.removeAll(longChain);
                        longChain.addAll(tempChain);
                    }
                    for(int i = longChain.size() - 1; i >= 0; i--){
                        Orm _orm = longChain.get(i);
                        // Every table in the chain gets the whole entity set. Ids without a row in
                        // a given table just match nothing there. Walking the merged chain from
                        // its end deletes the deepest tables before the ones they extend.
                        removeBatch(_orm, entities, null, null, null, ignored, toDetach, editIgnored);
                    }
                    return;
                }

                List<Map.Entry<Orm, ResultList.Row>> idRows = null;
                // The id lookup runs only for tables inside an inheritance hierarchy, and only
                // when there is a key value to search for. An empty keyValues falls through to the
                // single-table delete below.
                if((orm.getSuperOrm() != null || orm.getSubOrms() != null) && !keyValues.isEmpty()){
                    //找所有相关的id
                    List<List<Orm>> rootChains = orm.getRootChains();
                    List<Orm> allChain = new ArrayList<>();
                    for(List<Orm> rootChain : rootChains){
                        tempChain.clear();
                        tempChain.addAll(rootChain);
                        tempChain.removeAll(allChain);
                        allChain.addAll(tempChain);
                    }
                    // Example: keyValues {3, 5} gives the condition "T"."k" in (3, 5). The
                    // trailing ", " is cut before ")" is appended.
                    StringBuilder selectIds = new StringBuilder(),
                            where = new StringBuilder(OpenHelper.dbType.quote(orm.getTableName())).append(".")
                                    .append(OpenHelper.dbType.quote(keyName)).append(" in (");

                    for(Orm _orm : allChain){
                        selectIds.append(OpenHelper.dbType.quote(_orm.getTableName())).append(".")
                                .append(OpenHelper.dbType.quote("id")).append(", ");
                    }
                    selectIds.delete(selectIds.lastIndexOf(","), selectIds.length());
                    for(Integer kv : keyValues){
                        where.append(kv).append(", ");
                    }
                    where.delete(where.lastIndexOf(","), where.length()).append(")");
                    idRows = findRows(orm, selectIds.toString(), new Stmt(where), false);
                }
                if(idRows != null){
                    Map<Orm, Set<Integer>> idMap = new HashMap<>();
                    for(Map.Entry<Orm, ResultList.Row> ormEntry : idRows){
                        Orm realOrm = ormEntry.getKey();
                        List<Orm> superChain = realOrm.getSuperChain();
                        tempChain.clear();
                        tempChain.addAll(superChain);
                        tempChain.removeAll(longChain);
                        longChain.addAll(tempChain);

                        // One id is filed under every table in the row's super chain, because rows
                        // of one entity share the same id across the hierarchy tables.
                        for(Orm _super : superChain){
                            Set<Integer> ormIds = idMap.get(_super);
                            if(ormIds == null){
                                ormIds = new HashSet<>();
                                idMap.put(_super, ormIds);
                            }
                            ResultList.Row ormRow = ormEntry.getValue();
                            ormIds.add(ormRow.getInt("id"));
                        }
                    }

                    for(int i = longChain.size() - 1; i >= 0; i--){
                        Orm _orm = longChain.get(i);
                        // Only the table first asked for is still filtered by keyName and
                        // keyValues. Every other table in the hierarchy is reached through the ids
                        // that were looked up.
                        if(orm.equals(_orm)) removeBatch(_orm, entities, keyName, keyValues,
                                idMap.get(_orm), ignored, toDetach, editIgnored);
                        else removeBatch(_orm, entities, "id", null,
                                idMap.get(_orm), ignored, toDetach, editIgnored);
                    }
                    return;
                }

                // With no hierarchy, a key on "id" is passed as the id set, so removeBatch needs
                // no lookup query.
                if("id".equalsIgnoreCase(keyName))
                    removeBatch(orm, entities, keyName, null,
                            keyValues, ignored, toDetach, editIgnored);
                else removeBatch(orm, entities, keyName, keyValues, null, ignored, toDetach, editIgnored);
            }
        }

        private static <T extends Entity, E extends Entity> void removeBatch(Orm orm, Set<E> entities,
                            String keyName, Set<Integer> keyValues, Set<Integer> ids,
                            Set<FieldMapping> ignored, List<Entity> toDetach, Map<Orm, Set<Integer>> editIgnored){
            List<Map.Entry<Orm, String>> o2mToRemoveKey = null;
            Set<T> o2mToRemoveOppoValues = null;
            List<Map.Entry<Orm, String>> o2mToSetNullKey = null;
            List<Map.Entry<String, String>> m2mToRemoveKey = null;
            Set<Integer> oppoKeys = null;
            StringBuilder keySql = null;
            // The ids removed from this table are recorded under its orm. edit copies them into
            // its ignored map, so rows already deleted are not edited again.
            if(ids != null && editIgnored != null){
                Set<Integer> ignIds = editIgnored.get(orm);
                if(ignIds == null) {
                    ignIds = new HashSet<>();
                    editIgnored.put(orm, ignIds);
                }
                ignIds.addAll(ids);
            }

            // The id lookup is only built for a non-id key with unknown ids. It runs later, and
            // only if a relation needs the ids.
            if(keyName != null && !"id".equalsIgnoreCase(keyName) && ids == null){
                keySql = new StringBuilder("select ").append(OpenHelper.dbType.quote("id")).append(" from ")
                        .append(OpenHelper.dbType.quote(orm.getTableName()));
                keySql.append(" where ").append(OpenHelper.dbType.quote(keyName)).append(" in (");
                for(Integer kv : keyValues){
                    keySql.append(kv).append(", ");
                }
                keySql.delete(keySql.lastIndexOf(","), keySql.length()).append(")");
            }

            try {
                for(FieldMapping fm : orm.getFieldMappings()){
                    if(ignored != null && ignored.contains(fm))
                        continue;
                    Class<? extends Annotation> mt = fm.getMappingType();
                    // Column and ManyToOne values live in this row itself, so deleting the row
                    // clears them.
                    if(mt == Column.class || mt == ManyToOne.class)
                        continue;
                    // An empty key column on this mapping means the column named on the related
                    // mapping is used.
                    String oppoKeyName = fm.getKeyColumn().isEmpty() ? fm.getRelated().getKeyColumn() : fm.getKeyColumn();

                    if(mt == OneToMany.class){
                        @SuppressWarnings("unchecked")
                        Orm oppOrm = OpenHelper.getOrm((Class<T>) fm.getFromEntityClass());
                        FieldMapping rfm = fm.getRelated();
                        //一次一对多只会指向一个对象列表
                        Set<T> oppoValues = new HashSet<>();
                        if(entities != null){
                            for(E en : entities){
                                // Only entities of this orm's class or a subclass carry the getter
                                // for this field.
                                if(orm.getEntityClass().isAssignableFrom(en.getClass())){
                                    @SuppressWarnings("unchecked")
                                    Object oppoValue = fm.getGetter().invoke(en);
                                    if(oppoValue != null)
                                        oppoValues.addAll((Set<T>)oppoValue);
                                }
                            }
                        }
                        if(o2mToRemoveOppoValues == null)
                            o2mToRemoveOppoValues = new HashSet<>();
                        o2mToRemoveOppoValues.addAll(oppoValues);
                        Map.Entry<Orm, String> key = new AbstractMap.SimpleEntry<>(oppOrm, oppoKeyName);
                        // Without a back mapping, or with a not-null back reference, the children
                        // are deleted and queued for detaching. Otherwise their foreign key is set
                        // to null.
                        if(rfm == null || (rfm != null && rfm.isNotNull())){
                            if(o2mToRemoveKey == null)
                                o2mToRemoveKey = new ArrayList<>();
                            if(toDetach == null)
                                toDetach = new ArrayList<>();
                            @SuppressWarnings("unchecked")
                            Set<Entity> osmvs = (Set<Entity>)oppoValues;
                            toDetach.addAll(osmvs);
                            o2mToRemoveKey.add(key);
                        }
                        else{
                            if(o2mToSetNullKey == null)
                                o2mToSetNullKey = new ArrayList<>();
                            o2mToSetNullKey.add(key);
                        }

                        // oppoKeys is filled once and shared by every relation of this table. It
                        // comes from the entity ids, the known ids, or the key lookup query.
                        if(oppoKeys == null){
                            oppoKeys = new HashSet<>();
                            if(keyName == null){
                                for(E en : entities)
                                    oppoKeys.add(en.getId());
                            }
                            else if(ids != null) oppoKeys.addAll(ids);
                            else{
                                ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                                for(ResultList.Row row : keyRows){
                                    oppoKeys.add(row.getInt(0));
                                }
                            }
                        }
                    }
                    else if(mt == ManyToMany.class || mt == OneToOne.class){
                        if(m2mToRemoveKey == null)
                            m2mToRemoveKey = new ArrayList<>();
                        m2mToRemoveKey.add(new AbstractMap.SimpleEntry<>(fm.getRelationTable(), fm.getKeyColumn()));

                        if(oppoKeys == null){
                            oppoKeys = new HashSet<>();
                            if(keyName == null){
                                for(E entity : entities)
                                    oppoKeys.add(entity.getId());
                            }
                            else if(ids != null) oppoKeys.addAll(ids);
                            else{
                                ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                                for(ResultList.Row row : keyRows){
                                    oppoKeys.add(row.getInt(0));
                                }
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure undoes the transaction before it is rethrown as
                // DaoException.
                Dao.rollback();
                throw new DaoException(e.getLocalizedMessage());
            }
            //处理一对多关联删除
            if(o2mToRemoveKey != null){
                for(Map.Entry<Orm, String> keyEntry : o2mToRemoveKey){
                    Orm oppOrm = keyEntry.getKey();
                    String oppoKeyName = keyEntry.getValue();
                    remove(oppOrm, o2mToRemoveOppoValues, oppoKeyName, oppoKeys, ignored, toDetach, editIgnored);
                }
            }

            //处理一对多设null
            if(o2mToSetNullKey != null && !oppoKeys.isEmpty()){
                for(Map.Entry<Orm, String> keyEntry : o2mToSetNullKey) {
                    Orm oppOrm = keyEntry.getKey();
                    String oppoKeyName = keyEntry.getValue();
                    StringBuilder sql = new StringBuilder("update ")
                        .append(OpenHelper.dbType.quote(oppOrm.getTableName()))
                        .append(" set ")
                        .append(OpenHelper.dbType.quote(oppoKeyName)).append("=null where ")
                        .append(OpenHelper.dbType.quote(oppoKeyName))
                        .append(" in (");
                    for (Integer id : oppoKeys)
                        sql.append(id).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length()).append(")");
                    Dao.dmlExe(new Stmt(sql));
                }
            }

            //处理多对多
            if(m2mToRemoveKey != null && !oppoKeys.isEmpty()){
                for(Map.Entry<String, String> keyEntry : m2mToRemoveKey){
                    String refTable = keyEntry.getKey();
                    String refKeyName = keyEntry.getValue();
                    StringBuilder sql = new StringBuilder("delete from ")
                        .append(OpenHelper.dbType.quote(refTable)).append(" where ")
                        .append(OpenHelper.dbType.quote(refKeyName)).append(" in (");
                    for(Integer id : oppoKeys)
                        sql.append(id).append(", ");
                    sql.delete(sql.lastIndexOf(","), sql.length()).append(")");
                    Dao.dmlExe(new Stmt(sql));
                }
            }

            // The row itself is deleted last, after every relation that refers to it has been
            // handled.
            StringBuilder sql = new StringBuilder("delete from ")
                    .append(OpenHelper.dbType.quote(orm.getTableName())).append(" where ");
            boolean needSql = true;
            if(keyName == null){
                sql.append(OpenHelper.dbType.quote("id"));
                // One value uses "=", and several use "in (...)". An empty set sends no statement.
                if(entities.size() == 1)
                    sql.append("=").append(entities.iterator().next().getId());
                else {
                    needSql = !entities.isEmpty();
                    if(needSql) {
                        sql.append(" in (");
                        for (E en : entities)
                            sql.append(en.getId()).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(")");
                    }
                }
            }
            else{
                Set<Integer> keyOrIds;
                if("id".equalsIgnoreCase(keyName)) {
                    if(ids == null){
                        ResultList keyRows = Dao.reqExe(new Stmt(keySql), false);
                        ids = new HashSet<>();
                        for(ResultList.Row row : keyRows){
                            ids.add(row.getInt(0));
                        }
                    }
                    keyOrIds = ids;
                }
                else keyOrIds = keyValues;

                sql.append(OpenHelper.dbType.quote(keyName));
                if(keyOrIds.size() == 1)
                    sql.append("=").append(keyOrIds.iterator().next());
                else {
                    needSql = !keyOrIds.isEmpty();
                    if(needSql) {
                        sql.append(" in (");
                        for (Integer kv : keyOrIds)
                            sql.append(kv).append(", ");
                        sql.delete(sql.lastIndexOf(","), sql.length());
                        sql.append(")");
                    }
                }
            }

            if(needSql) Dao.dmlExe(new Stmt(sql));
        }
        //效果：给定orm所对应的实体需要编辑。
        @SuppressWarnings("unchecked")
        private static <T extends Entity, E extends Entity> void edit(Orm orm, Set<E> entities,
                        Map<Orm, Set<Integer>> ignoredMap, Map<Orm, Set<Integer>> ignRmMap,
                        Orm extraKeyOrm, Map.Entry<String, Map<T, Integer>> extraKey, Boolean cascade,
                        Set<Entity> asPermanent, Map<Entity, Integer> tempIdMap){
            // With nothing to edit, nothing is done. A missing ignoredMap starts with an empty
            // entry for orm.
            if(entities.isEmpty()) return;
            if(ignoredMap == null) {
                ignoredMap = new HashMap<>();
                ignoredMap.put(orm, new HashSet<>());
            }

            // Entities without an id are dropped from the caller's set, since no stored row can
            // match them.
            Iterator<E> it = entities.iterator();
            while(it.hasNext()){
                Entity en = it.next();
                if(en.getId() == null) it.remove();
            }

            List<Orm> ormChain = new ArrayList<>();
            Map<Orm, Set<E>> entityMap = new HashMap<>();
            entityMapGrouping(ormChain, entityMap, entities);

            // The root chains are merged without duplicates in first-seen order. Index 0 is the
            // root table, which every other table joins to.
            List<Orm> rootLongChain = new ArrayList<>();
            List<Orm> temp;
            for(List<Orm> rootChain : orm.getRootChains()){
                temp = new ArrayList<>(rootChain);
                temp.removeAll(rootLongChain);
                rootLongChain.addAll(temp);
            }

            if(orm.getSuperOrm() != null || orm.getSubOrms() != null){
                Map<Orm, Set<E>> toSupplement = null;
                Map<Orm, Set<E>> toClean = null;
                // Each table's id is selected as "id_" plus its table name. A null value in a
                // column means the entity has no row in that table.
                StringBuilder select = new StringBuilder("select ");
                for(Orm _orm : rootLongChain){
                    select.append(OpenHelper.dbType.quote(_orm.getTableName())).append(".")
                            .append(OpenHelper.dbType.quote("id")).append(" as ")
                            .append(OpenHelper.dbType.quote("id_", _orm.getTableName())).append(", ");
                }
                select.delete(select.lastIndexOf(","), select.length()).append(" from ")
                        .append(OpenHelper.dbType.quote(rootLongChain.get(0).getTableName()));
                for(int i = 1; i < rootLongChain.size(); i++){
                    Orm _orm = rootLongChain.get(i);
                    select.append(" left join ")
                            .append(OpenHelper.dbType.quote(_orm.getTableName())).append(" on ")
                            .append(OpenHelper.dbType.quote(rootLongChain.get(0).getTableName())).append(".")
                            .append(OpenHelper.dbType.quote("id")).append("=").append(OpenHelper.dbType.quote(_orm.getTableName()))
                            .append(".").append(OpenHelper.dbType.quote("id"));
                }
                select.append(" where ").append(OpenHelper.dbType.quote(orm.getTableName())).append(".")
                        .append(OpenHelper.dbType.quote("id")).append(" in (");
                boolean needSelect = false;
                // Entities already ignored under their own orm are left out. If none remain, the
                // query is skipped.
                for(E entity : entities){
                    Set<Integer> _ids = ignoredMap.get(OpenHelper.getOrm(entity.getClass()));
                    if(_ids != null && _ids.contains(entity.getId()))
                        continue;
                    select.append(entity.getId()).append(", ");
                    needSelect = true;
                }
                if(needSelect){
                    select.delete(select.lastIndexOf(","), select.length()).append(")");
                    ResultList rows = Dao.reqExe(new Stmt(select), false);
                    for(ResultList.Row row : rows){
                        for(int i = 1; i < rootLongChain.size(); i++){
                            Orm curOrm = rootLongChain.get(i);
                            // rootId is read from the edited orm's column, because entities are
                            // matched on that id.
                            Integer rootId = row.getInt("id_" + orm.getTableName());
                            Integer oldId = row.getInt("id_" + curOrm.getTableName());
                            E newEn = null;
                            E enToClean = null;
                            Set<E> newEns = entityMap.get(curOrm);
                            if(newEns != null){
                                for (E en : newEns){
                                    if(en.getId().equals(rootId)){
                                        newEn = en;
                                        break;
                                    }
                                }
                            }
                            for(E en : entities){
                                if(en.getId().equals(rootId)){
                                    enToClean = en;
                                    break;
                                }
                            }
                            // A stored row in a table the entity no longer belongs to is cleaned.
                            // A table the entity now belongs to that has no row gets one
                            // supplemented.
                            if(oldId != null && newEn == null) {
                                if(toClean == null)
                                    toClean = new HashMap<Orm, Set<E>>();
                                Set<E> toClns = toClean.get(curOrm);
                                if(toClns == null) {
                                    toClns = new HashSet<>();
                                    toClean.put(curOrm, toClns);
                                }
                                toClns.add(enToClean);
                            }
                            else if(oldId == null && newEn != null){
                                if(toSupplement == null)
                                    toSupplement = new HashMap<Orm, Set<E>>();
                                Set<E> toSups = toSupplement.get(curOrm);
                                if(toSups == null) {
                                    toSups = new HashSet<>();
                                    toSupplement.put(curOrm, toSups);
                                }
                                toSups.add(newEn);
                            }
                        }
                    }
                }

                if(toClean != null){
                    //从最底层的子表开始倒序清理
                    for(int i = rootLongChain.size() - 1; i > 0; i--){
                        Orm ormToClean = rootLongChain.get(i);
                        Set<E> toClns = toClean.get(ormToClean);
                        if(toClns != null){
                            if(ignRmMap == null) ignRmMap = new HashMap<>();
                            removeBatch(ormToClean, toClns, null, null, null, null, null, ignRmMap);
                            for(Map.Entry<Orm, Set<Integer>> ignRmEntry : ignRmMap.entrySet()){
                                Orm _oppOrm = ignRmEntry.getKey();
                                Set<Integer> ignRmIds = ignRmEntry.getValue();
                                Set<Integer> ignIds = ignoredMap.get(_oppOrm);
                                if(ignIds == null){
                                    ignIds = new HashSet<>();
                                    ignoredMap.put(_oppOrm, ignIds);
                                }
                                ignIds.addAll(ignRmIds);
                            }
                        }
                    }
                }
                if(toSupplement != null){
                    // Supplementing runs from the top down, so a parent table's row exists before
                    // its subclass row.
                    for(int i = 1; i < rootLongChain.size(); i++){
                        Orm ormToSup = rootLongChain.get(i);
                        Set<E> toSups = toSupplement.get(ormToSup);
                        if(toSups != null){
                            ignoredShrink(ormToSup, toSups, ignoredMap, null);
                            addBatch(ormToSup, toSups, null, null, cascade, new HashSet<>(toSups),
                                    new HashMap<>(), ignoredMap, true, ignoredMap, ignRmMap);
                        }
                    }
                }
            }

            // After the hierarchy rows are aligned, each orm group is edited. Without extraKeyOrm,
            // orm itself is passed.
            for(Orm _orm : ormChain){
                Set<E> ens = (Set<E>)entityMap.get(_orm);
                ignoredShrink(_orm, ens, ignoredMap, null);
                editBatch(_orm, ens, ignoredMap, ignRmMap, extraKeyOrm == null ? orm : extraKeyOrm,
                        extraKey, cascade, asPermanent, tempIdMap);
            }
        }

    }
}
