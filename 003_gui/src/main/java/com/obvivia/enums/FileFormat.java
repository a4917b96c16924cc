package com.obvivia.enums;

/**
 * CSV through JSON are readable formats; BAD is a marker, not a format.
 */
public enum FileFormat {
	CSV, // Comma-Separated Values
	XLS, // Excel 97-2003
	XLSX,// Excel 2007+
	XML, // Extensible Markup Language
	JSON,// JavaScript Object Notation
	BAD;// Parameters of file are bad or not support
}
