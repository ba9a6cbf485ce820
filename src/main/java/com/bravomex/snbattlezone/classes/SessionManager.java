/*
 * Keeps the logged-in user's id, names, email, token and balances in a private SharedPreferences
 * file so they survive restarts. saveSession writes them all and sets is_logged_in, the getters
 * read them back with defaults, and logout empties the file. Writes use apply(), so reads see them
 * at once while the disk write happens in the background.
 */
package com.bravomex.snbattlezone.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String PREF_NAME = "esports_session";
    private final SharedPreferences prefs;

    public SessionManager(Context context){
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveSession(int userId,
                            String username,
                            String fullName,
                            String email,
                            String token,
                            double wallet,
                            double diamonds){

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("user_id", userId);
        editor.putString("username", username);
        editor.putString("full_name", fullName);
        editor.putString("email", email);
        editor.putString("remember_token", token);

        // Balances are stored as float, which keeps only about seven significant digits: 100000.05
        // is read back as 100000.046875.
        editor.putFloat("wallet_balance",(float) wallet);
        editor.putFloat("diamonds",(float) diamonds);

        editor.putBoolean("is_logged_in", true);

        editor.apply();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("is_logged_in", false);
    }

    public String getToken(){
        return prefs.getString("remember_token", null);
    }

    public String getUsername(){
        return prefs.getString("username","");
    }

    public int getUserId(){
        return prefs.getInt("user_id",-1);
    }
    public double getWalletBalance(){
        return prefs.getFloat("wallet_balance",0f);
    }

    public void updateWalletBalance(double newBalance){
        prefs.edit().putFloat("wallet_balance",(float) newBalance).apply();
    }

    public double getDiamonds(){
        return prefs.getFloat("diamonds",0f);
    }

    public void updateDiamonds(double newDiamonds){
        prefs.edit().putFloat("diamonds",(float) newDiamonds).apply();
    }

    /**
     * Clearing every key makes isLoggedIn false, getToken null and getUserId -1.
     */
    public void logout(){
        prefs.edit().clear().apply();
    }
}
