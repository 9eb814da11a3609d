package com.ew.roc.ui.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps the annotation readable by reflection while the app runs. It applies to
 * fields only. An empty method name means no listener is bound.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RocUi {

	/** view id */
	int id();

	/**
	 * click listener
	 * parent must have a method like: public void onClick(View v)
	 */
	String onClick() default "";

	/**
	 * long click listener
	 * parent must have a method like: public void onLongClick(View v)
	 */
	String onLongClick() default "";

	/**
	 * select listener
	 */
	Select onSelect() default @Select(onSelected = "");

	/**
	 * itemclick listener
	 * must have a method like: public void onItemClick(AdapterView parent, View
	 * view, int position, long id)
	 */
	String onItemClick() default "";

	/**
	 * itemlongclick listener
	 * must have a method like: public boolean onItemLongClick (AdapterView
	 * parent, View view, int position, long id)
	 */
	String onItemLongClick() default "";
}
