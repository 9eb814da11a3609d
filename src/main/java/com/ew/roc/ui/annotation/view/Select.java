package com.ew.roc.ui.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used as RocUi.onSelect. onSelected has no default, so RocUi supplies "" to mean no select
 * listener.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {
	/**
	 * must have a method like:
	 * protected void onSelected(AdapterView<?> parent, View v,int position, long id)
	 */
	String onSelected();

	/**
	 * must have a method like: protected void onNoSelected(AdapterView<?> parent)
	 */
	String onNoSelected() default "";
}
