package com.sd.sota.npc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class npc {
    
    public static npc instance;
    public boolean loaded = false;
    
    /**
     * Get daily token based on date (changes every day)
     * Uses current date (YYYYMMDD) combined with a salt for token generation
     */
    public static String getDailyToken() {
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        
        String dateStr = String.format(Locale.US, "%04d%02d%02d",
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH)
        );
        
        // Generate token using MD5 hash of date + salt
        String salt = "YOUR_TOKEN_SALT";
        String input = dateStr + salt;
        
        String token = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            token = "";
        }
        
        // Take 10 characters of the hash, starting at the date value modulo 23
        int dayValue = (int)(Long.parseLong(dateStr) % 23);
        token = token.substring(dayValue, dayValue + 10);
        return token;
    }
}
