package net.solvalia.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OneToMany.
 * 
 * OneToMany的注解
 */
@Target( { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {

    /**
     * 外键字段名称.
     * 默认命名为"主键字段名+小写本表表名称"，例如，本表的表名为book，主键字段名为id，那么外键字段的名称则为"idbook"
     * @return 外键字段名称
     */
    public String keyName() default "";

}
