/*
 * Joins the toggle, size, factory, editing, style and host contracts into one text item type.
 */
package com.bravonex.app.release.textitem

interface TextItem2 : Toggleable, Sizeable, Factory<TextItem2>, TextEditable, TextStyle, TextItemHost
