package net.solvalia.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标识列在数据库中的相关信息.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * 列名称.
     * 
     * @return 用户配置的列名称.
     */
    public String name() default "";

    /**
     * 是否设置为非空.
     * 
     * @return true设置非空，false可为空.
     */
    public boolean notNull() default false;

    /**
     * 是否为较大的文本.
     * 
     * @return 是否为较大的文本
     */
    public boolean bigText() default false;

    /**
     * 排序
     */
    public int sort() default 0;

}
