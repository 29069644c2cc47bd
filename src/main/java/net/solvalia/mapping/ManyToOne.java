package net.solvalia.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ManyToOne
 */
@Target( { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {

    /**
     * 外键字段名称.
     * 默认命名为"主键字段名+小写外键表表名称"，例如，外键的表名为category，主键字段名为id，那么外键字段的名称则为"idcategory"
     * @return 外键字段名称
     */
    public String keyName() default "";
    
    /**
     * 是否设置为非空.
     * 
     * @return true设置非空，false可为空.
     */
    public boolean notNull() default false;
    
    /**
     * 在数据库表中的排序.
     * 这个排序值只有在创建数据库表时起作用，业务上的排序或数据初始化的排序不在这里设置
     * @return 在数据库表中的排序
     */
    public int sort() default 0;
}
