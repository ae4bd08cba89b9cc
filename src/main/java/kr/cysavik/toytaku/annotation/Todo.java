package kr.cysavik.toytaku.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention: the marker is dropped at compile time and cannot be seen at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(value = { ElementType.METHOD, ElementType.TYPE })
public @interface Todo {
    String value() default "Todo";
}
