package com.lanvino.common.util.annotations;

import android.view.View;

import java.lang.reflect.Field;

/** Binds the @ViewId fields of an object, its superclasses' included, to views of a layout. */
public class AnnotationParser {

	/**
	 * @param mandatory true to fail on an id the layout lacks; false leaves such a field null
	 */
	public static void parse(Object target, View layout, boolean mandatory) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewId viewId = field.getAnnotation(ViewId.class);
				if (viewId == null)
					continue;
				View view = layout.findViewById(viewId.value());
				if (view == null && mandatory)
					throw new IllegalStateException("no view for field " + field.getName());
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
