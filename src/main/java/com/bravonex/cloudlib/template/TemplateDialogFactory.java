/*
 * Builds a template detail dialog by class name. It passes the template and a source byte in the
 * fragment's arguments and wires a selection listener through reflection.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;

import java.lang.reflect.Method;

public class TemplateDialogFactory
{
	/**
	 * 打开模板详情页
	 */
	public static DialogFragment createDetailDialog(Context c, TemplateInfo resourceInfo, byte type, TemplateBundleFragment.OnTemplateSelectedListener listener) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("resourceInfo", resourceInfo);
		//打开模板详情
		bundle.putByte("source", type);
		// Fragment.instantiate runs outside the try, so a failure to create the fragment reaches
		// the caller.
		Fragment fragment = Fragment.instantiate(c, "com.bravonex.app.store.ui.PostGroupDetaildialog", bundle);
		//通过反射调用setBundleItemListener，失败时回调不生效，但仍返回对话框。
		final Class<?> clazz;
		try {
			clazz = Class.forName("com.bravonex.app.store.ui.PostGroupDetaildialog");
			final Method method = clazz.getMethod("setBundleItemListener", TemplateBundleFragment.OnTemplateSelectedListener.class);
			method.invoke(fragment,listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when the created fragment is not a DialogFragment.
		if (fragment instanceof DialogFragment) {
			return (DialogFragment)fragment;
		}
		return null;
	}


}
