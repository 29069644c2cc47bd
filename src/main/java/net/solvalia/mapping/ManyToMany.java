package net.solvalia.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ManyToMany.
 * 
 * ManyToMany的注解
 */
@Target( { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToMany {

    /**
     * 关系表名称.
     * 由本表不带表前缀的表名称加上对应表不带表前缀的表名称组合而成.
     * 
     * @return 关系表名称
     */
    public String relationTableName() default "";

    /**
     * 本表的键名.
     * 默认命名为"主键字段名+小写本表表名称"，例如，本表的表名称为book，主键字段名为id，那么本表中外键字段的名称为"idbook"
     * @return 本表的键名
     */
    public String keyName() default "";

    /**
     * 对应表的键名.
     * 默认命名为"主键字段名+小写对应表表名称"，例如，对应表的表名称为category，主键字段名为id，那么本表中外键字段的名称为"idcategory"
     * @return 对应表的键名
     */
    public String referencedKeyName() default "";

}
