/*
 * Reads a key-value settings file into a per-instance map, while keys ending in "_default" go into
 * a static defaults map shared by every instance and preloaded with password, phone1 and phone2.
 * The static cols and transform maps tie column names to Validation checks and normalizers.
 * getOrDefault picks a map by the key's suffix, and isMustParameter treats any key that has a
 * default as required.
 */
package com.obvivia.util;

import com.util.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Settings {

    private final Map<String, String> map = new HashMap<>();
    public static final Map<String, Function<String, Boolean>> cols = Map.of(
            "ips", Validation::isIP,
            "ports", Validation::isPort,
            "description", Validation::isString,
            "password", Validation::isPassword,
            "delivery", Validation::isBoolean,
            "callback", Validation::isBoolean,
            "phone1", Validation::isPhone,
            "phone2", Validation::isPhone
    );
    public static final Map<String, Function<String, String>> transform = Map.of(
            "phone1", Validation::transformPhone,
            "phone2", Validation::transformPhone,
            "delivery", Validation::transformBoolean,
            "callback", Validation::transformBoolean
    );
    public static final List<String> historyCols = new ArrayList<>(List.of("phone1", "phone2"));
    private static final Map<String, String> defaults = new HashMap<>(Map.of("password", "5492",
                                                                                "phone1", "",
                                                                                "phone2", ""));


    public Settings(File file) {

        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = br.readLine()) != null) {
                if(line.startsWith("#")) continue; // comments are not processed
                // Splits at the first run of characters other than letters, digits, underscore and
                // dot, so "port_default = 8080" gives "port_default" and "8080"; a line with no
                // separator yields one part and is skipped.
                String[] kv = line.split("[^\\w\\.]+",2);
                if(kv.length >= 2) {
                    if(kv[0].endsWith("_default")) {
                        defaults.put(
                                kv[0].substring(0, kv[0].length()-8)
                                     .replaceAll("^ip$", "ips")
                                     .replaceAll("^port$", "ports"),
                                kv[1]
                        );
                    }else{
                        map.put(kv[0], kv[1]);
                    }
                }
            }
            System.out.println("Map: " + map);
            System.out.println(defaults);
        }catch (IOException e){
            // An unreadable file only prints a message, leaving this instance's map empty.
            System.out.println("Файл " + file.getName() + " не доступен: " + e.getMessage());
        }
    }

    public String getOrDefault(String key, String _default){
        if(key.endsWith("_default"))
            return defaults.getOrDefault(key.substring(0, key.length()-8), _default);
        return map.getOrDefault(key, _default);
    }

    public boolean isMustParameter(String key){
        return defaults.containsKey(key);
    }
}
