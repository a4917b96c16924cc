/*
 * Loads a language file of UI strings, one per line, and serves each by the ordinal of a
 * LanguageConstant, so line order must match the enum's order. An unreadable file falls back once
 * to English.
 */
package com.obvivia.util;

import com.obvivia.enums.LanguageConstant;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LanguageParser {
	private final List<String> list = new ArrayList<>();
	
	public LanguageParser() {
		parse("en");
	}

	// lang - abbreviation of language, like "en" for English or "ru" for Russian
	public LanguageParser(String lang) {
		parse(lang);
	}

	private void parse(String lang) {
		// Only the first two characters survive trimming and lowercasing, so "English" becomes
		// "lang/en"; input shorter than two characters throws StringIndexOutOfBoundsException.
		lang = "lang/" + lang.trim().toLowerCase().substring(0, 2);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lang + ".txt")))){
			String line;
			while ((line = br.readLine()) != null)
            	list.add(line);
		}catch(IOException e) {
			System.out.println("Language " + lang + " is not allowed. " + e.getMessage());
			// The check runs on the whole path, so a failing English file ends the retry instead
			// of looping.
			if(lang.contains("en"))
				return;
			System.out.println("Set default language: English.");
			parse("en");
		}
	}

	public String get(LanguageConstant lc) {
		return list.size() > lc.ordinal() ? list.get(lc.ordinal()) 
				                          : "Error in reading language file.";
	}
}
