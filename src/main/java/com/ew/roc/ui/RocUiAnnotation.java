/*
 * Injects views into an activity by reflection. init walks the activity's class and its
 * superclasses up to, but not including, Activity. For each RocUi field it finds the view by id,
 * stores it in the field and hands it to wire. wire turns each non-empty handler name into a
 * method and installs a listener that calls that method through invoke. Since views are found with
 * findViewById, init must run after the content view is set. A missing view, a missing method or a
 * failing call all end in a RocException.
 */
package com.ew.roc.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.ew.roc.ui.annotation.view.RocUi;
import com.ew.roc.ui.annotation.view.Select;
import com.ew.roc.ui.exception.RocException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds each field marked with {@link RocUi} to the view of its id and wires the listeners the
 * annotation names to the activity's methods of the signatures RocUi documents.
 */
public class RocUiAnnotation {

	public static void init(final Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				RocUi ui = field.getAnnotation(RocUi.class);
				if (ui == null) {
					continue;
				}
				// A field whose id is not in the current layout stops init with an exception
				// rather than staying null.
				View view = activity.findViewById(ui.id());
				if (view == null) {
					throw new RocException("no view for field " + field.getName());
				}
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (Exception e) {
					throw new RocException("cannot set field " + field.getName(), e);
				}
				wire(activity, view, ui);
			}
		}
	}

	private static void wire(final Activity activity, View view, RocUi ui) {
		// An empty name means no handler, so each listener is installed only when its name is
		// given.
		if (ui.onClick().length() > 0) {
			final Method m = method(activity, ui.onClick(), View.class);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invoke(activity, m, v);
				}
			});
		}
		if (ui.onLongClick().length() > 0) {
			final Method m = method(activity, ui.onLongClick(), View.class);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Object r = invoke(activity, m, v);
					// A handler that returns a Boolean decides whether the long click is consumed;
					// a void or any other return counts as true.
					return r instanceof Boolean ? (Boolean) r : true;
				}
			});
		}
		if (ui.onItemClick().length() > 0) {
			// The item handlers cast the view to AdapterView, so naming one on a plain view fails
			// at init with a ClassCastException.
			final Method m = method(activity, ui.onItemClick(), AdapterView.class, View.class, int.class, long.class);
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					invoke(activity, m, parent, v, position, id);
				}
			});
		}
		if (ui.onItemLongClick().length() > 0) {
			final Method m = method(activity, ui.onItemLongClick(), AdapterView.class, View.class, int.class, long.class);
			((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					Object r = invoke(activity, m, parent, v, position, id);
					return r instanceof Boolean ? (Boolean) r : true;
				}
			});
		}
		Select select = ui.onSelect();
		if (select.onSelected().length() > 0) {
			final Method selected = method(activity, select.onSelected(), AdapterView.class, View.class, int.class, long.class);
			// onNoSelected is optional; without it, a cleared selection calls nothing.
			final Method none = select.onNoSelected().length() > 0 ? method(activity, select.onNoSelected(), AdapterView.class) : null;
			((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					invoke(activity, selected, parent, v, position, id);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (none != null) {
						invoke(activity, none, parent);
					}
				}
			});
		}
	}

	private static Method method(Activity activity, String name, Class<?>... types) {
		// This search, unlike the field search, goes on past Activity up to Object. The first
		// class that declares a method with exactly these parameter types wins.
		for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new RocException("no method " + name + " in " + activity.getClass().getName());
	}

	private static Object invoke(Activity activity, Method m, Object... args) {
		try {
			return m.invoke(activity, args);
		} catch (Exception e) {
			// Wraps reflective access errors and also exceptions thrown by the handler itself,
			// which arrive as InvocationTargetException.
			throw new RocException(e);
		}
	}
}
