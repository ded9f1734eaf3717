/*
 * Lists, for each editing menu, the tool keys it offers, as arrays of plain strings held in the
 * companion object. Each array is built once and shared by every reader, so writing an element
 * changes it for all of them.
 */
package com.bravonex.app.release

class ToolMenus {

	companion object {
		/**
		 * 主菜单
		 */
		val mainMenu = arrayOf(
		"switch",
		"layout",  "border",
        "ratio", "crop",
        "rotate", "background",
        "blur", "text",
        "add", "sticker",
        "edit", "color",
        "draw", "watermark")

		/**
		 * 裁切的菜单
		 */
		val cropMenu = arrayOf(
		"layout", "crop",
        "sticker", "color",
        "mosaic","blur",
        "edit","text",
        "background","border",
        "draw")

		/**
		 * 景深的菜单
		 */
		val focusMenu = arrayOf(
			"switch", "layout",
			"rotate", "sticker",
			"crop", "edit",
			"color", "blur",
			"focus", "ratio",
			"text",
			"background","border",
			"draw"
		)

		/**
		 * 美字菜单
		 */
		val textMenu = arrayOf("edit", "text", "size")

		/**
		 * 边框菜单
		 */
		val borderMenu = arrayOf(
		"layout", "border",
        "ratio", "background",
		"text", "add",
        "sticker", "edit",
        "color", "draw", "watermark")

		/**
		 * 贴纸菜单
		 */
		val stickerMenu = arrayOf(
				"sticker", "edit",
				"fx", "color",
				"ratio", "border_on",
				"text", "background",
				"draw", "add",
				"watermark"

		)

		/**
		 * 基础菜单
		 */
		val basicMenu = arrayOf(
		"layout", "ratio",
        "background", "text",
        "edit", "sticker",
        "color", "draw", "watermark")

		/**
		 * Same keys as basicMenu minus watermark, plus border and add.
		 */
		val addMenu = arrayOf(
		"layout", "ratio",
        "sticker", "edit",
        "color", "border",
		"text", "background", "draw",
		"add"
			)

		/**
		 * The only menu offering the music and sequential keys.
		 */
		val musicMenu = arrayOf(
			"layout",  "border",
			"ratio", "blur",
			"text",  "background",
			"sticker", "add",
			"music", "sequential",
			"watermark")

		/**
		 * 拼图菜单
		 */
		val patternMenu = arrayOf(
		"patternlayout","clip",
        "sticker","background")

		/**
		 * 斗图菜单
		 */
		val memeMenu = arrayOf("photo","gifs",
			"meme_layout", "sticker", "background", "switch", "border_meme", "watermark")

		/**
		 * Every key here also appears in mainMenu, which adds crop, rotate, add, color and draw.
		 */
		val layerMenu = arrayOf(
			"layout", "switch",
			"border", "blur",
			"ratio", "background",
			"text", "sticker",
			"edit", "watermark"
		)
	}
}
