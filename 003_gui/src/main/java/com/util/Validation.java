/*
 * Static checks and normalizers for values entered into settings fields; Settings maps column
 * names to these validators and transforms. validate wraps a check so a case-insensitive "null"
 * becomes the marker "#null" and a failed check becomes an empty string.
 */
package com.util;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Validation {

    /**
     * ASCII letters and digits plus a fixed set of whitespace and punctuation; isValidCharacter
     * also admits any Cyrillic character.
     */
    private static final Set<Character> validChars = getValidChars();

    private static Set<Character> getValidChars(){
        Set<Character> set = new HashSet<>();
        for(char c='a'; c<='z'; c++) {
            set.add(c);
        }
        for(char c='A'; c<='Z'; c++) {
            set.add(c);
        }
        for(char c='0'; c<='9'; c++) {
            set.add(c);
        }
        set.addAll(Set.of(' ','\r','\n','\t','_','|','.','+','-','{','}','[',']','(',')'));
        return set;
    }

    public static boolean isValidCharacter(char c) {
        return Character.UnicodeBlock.CYRILLIC.equals(Character.UnicodeBlock.of(c)) ||
                validChars.contains(c);
    }

    public static boolean isIP(String ip) {
        if(ip == null || ip.trim().isEmpty() || ip.length() < 5) return false;
        String[] s = ip.split("\\.");
        if(s.length == 4){
            try{
                for(String str : s){
                    int k = Integer.parseInt(str);
                    if(k < 0 || k > 255)
                        return false;
                }
            }catch (NumberFormatException e){
                return false;
            }
            return true;
        }else if(ip.charAt(0) == '['&& ip.charAt(ip.length()-1) == ']') {
            // The bracketed form is read as colon-separated hex groups, and the -1 limit keeps
            // empty groups so they can be counted, e.g. "[1::2]" splits into "1", "" and "2", one
            // empty group, and passes.
            s =  ip.substring(1, ip.length()-1).split(":", -1);
            int emptyCount = 0;
            for(String value : s){
                if(value == null || value.isEmpty()){
                    emptyCount++;
                    continue;
                }
                try{
                    int k = Integer.parseInt(value, 16);
                    if(k < 0 || k > 65535)
                        return false;
                }catch (NumberFormatException e){
                    return false;
                }
            }
            return emptyCount <= 1;
        }
        return false;
    }

    public static boolean isPort(String port) {
        try{
            int p = Integer.parseInt(port);
            if(!(-1 < p && p < 65536)) return false;
        }catch(NumberFormatException ex){
            return false;
        }
        return true;
    }

    public static boolean isPassword(String pass) {
        // \w covers letters, digits and underscore, so with underscore excluded a password is 4 to
        // 20 ASCII letters or digits.
        Pattern p = Pattern.compile("[\\w]{4,20}");
        boolean b = pass.matches(p.pattern());
        b = b && !pass.contains("_");
        return b;
    }

    public static boolean isPhone(String number){
        if(!number.startsWith("+"))
            number = "+".concat(number);
        if(number.startsWith("+") && 12 <= number.length() && number.length() <= 15){
            String numberCut = number.substring(1);
            try {
                Long.parseLong(numberCut);
                return true;
            }catch (NumberFormatException ex){
                return false;
            }
        }
        return false;
    }

    public static boolean isBoolean(String value){
        return value.equals("1") || value.equals("0");
    }

    public static boolean isString(String value){
        if(value.isEmpty() || value.length() > 100)
            return false;
        for(char c : value.toCharArray()){
            if(!isValidCharacter(c))
                return false;
        }
        return true;
    }

    public static boolean isIMEI(String value) {
        return value.matches("[0-9]{15,16}");
    }

    public static String validate(Function<String, Boolean> validator, String value){
        if(value.equalsIgnoreCase("null")) return "#null";
        return validator.apply(value) ? value : "";
    }

    public static String transformPhone(String value){
        if(value.equals("null") || value.isEmpty()) return value;
        return value.startsWith("+") ? value : "+".concat(value);
    }

    public static String transformBoolean(String value){
        if(value.equals("null") || value.isEmpty()) return value;
        // "+", "true" in any case and "1" give "1"; any other non-empty value, such as "yes",
        // gives "0", while exact "null" and empty pass through unchanged.
        return (value.equals("+") || value.equalsIgnoreCase("true") || value.equals("1")) ? "1" : "0";
    }
}
