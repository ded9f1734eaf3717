/*
 * Plain holder for one template's layout: lists of text items, offset points, widths, heights,
 * layers, attribute maps, colors, fonts and line groups, plus shadow values and effect flags.
 * Fields are public and every getter returns the field itself. A list fetched through a getter is
 * therefore the live list, and edits to it change this object. Lists stay null, and numbers zero
 * or false, until something assigns them.
 */
package com.bravonex.cloudlib.template;

import java.util.List;
import java.util.Map;

public class TemplateDetail
{

	/**
	 * 排版文字列表
	 */
	public List<TemplateTextItem> texts;

	/**
	 * 排版位置列表
	 */
	public List<TemplateOffsetItem> points;

	/**
	 * 宽度
	 */
	public List<Float> widths;

	/**
	 * 高度
	 */
	public List<Float> heights;

	public List<TextTemplateItem> layers;

	/**
	 * Each map pairs a string key with a float; nothing here fixes which keys appear.
	 */
	public List<Map<String, Float>> attributes;

	public List<String> colors;

	public List<String> fonts;

	public List<List<String>> lineGroups;

	/**
	 * 不透明度
	 */
	public float shadowAlpha;

	/**
	 * X轴偏移量
	 */
	public float shadowDx;

	/**
	 * y轴偏移量
	 */
	public float shadowDy;

	/**
	 * 扩散程度
	 */
	public float shadowRadius;

	/**
	 * hasBorder is read only as a field; the other six flags also have same-named accessors.
	 */
	public boolean hasBorder;

	public boolean hasTexture;

	public boolean hasBlur;

	public boolean hasGlow;

	public boolean hasStroke;

	public boolean hasOutline;

	public boolean hasShadow;

	public int count;

	public String subtitle;

	public String title;

	public int layout;

	/** Per cell: the rotation and the scale of the photo (null where the template gives none). */
	public List<Float> rotates;

	public List<Float> scales;

	/** The template's photo scale and its border widths and corner radius. */
	public float scale;

	public float innerBorder;

	public float outerBorder;

	public float cornerRadius;

	/**
	 * Title is the one field with a setter; the rest are written directly.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}


	public String getSubtitle()
	{
		return subtitle;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Starts false and has no accessor; callers set and read it directly.
	 */
	public boolean selected = false;

	public boolean hasShadow()
	{
		return hasShadow;
	}

	public boolean hasOutline()
	{
		return hasOutline;
	}

	public boolean hasStroke()
	{
		return hasStroke;
	}

	public boolean hasGlow()
	{
		return hasGlow;
	}

	public boolean hasBlur()
	{
		return hasBlur;
	}

	public boolean hasTexture()
	{
		return hasTexture;
	}

	public float getShadowRadius()
	{
		return shadowRadius;
	}

	public float getShadowDx()
	{
		return shadowDx;
	}

	public float getShadowDy()
	{
		return shadowDy;
	}

	public float getShadowAlpha()
	{
		return shadowAlpha;
	}

	public List<List<String>> getLineGroups()
	{
		return lineGroups;
	}

	public List<String> getFonts()
	{
		return fonts;
	}

	public List<String> getColors()
	{
		return colors;
	}

	public List<Map<String, Float>> getAttributes()
	{
		return attributes;
	}

	public List<TextTemplateItem> getLayers()
	{
		return layers;
	}

	public List<Float> getWidths()
	{
		return widths;
	}

	public List<Float> getHeights()
	{
		return heights;
	}

	public List<TemplateOffsetItem> getPoints()
	{
		return points;
	}

	public List<TemplateTextItem> getTexts()
	{
		return texts;
	}

	public int getLayout()
	{
		return layout;
	}

	/**
	 * One start position, offsetX and offsetY, both zero until assigned.
	 */
	public static class TemplateOffsetItem
	{
		/**
		 * x轴起始位置
		 */
		public float offsetX;

		/**
		 * y轴起始位置
		 */
		public float offsetY;
	}

	/**
	 * Every field is a raw string; any parsing of colour, alignment or paths falls to the caller.
	 */
	public static class TemplateTextItem
	{
		public String text;
		public String fontName;
		public String colorHex;
		public String alignment;

		/** The cell's filter: its name and the curve, material and screen files it reads. */
		public String filterName;

		public String acvPath;

		public String materialPath;

		public String screenPath;
	}
}
