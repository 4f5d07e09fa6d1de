/*
 * Copies six server fields out of a JSON wrapper into final fields once, at construction, and the
 * getters return those copies. A key holding JSON null also gives null, and an id that is not a
 * number gives 0, because JSON.getInt uses optInt.
 */
package net.garnetix.model;

import net.garnetix.http.json.JSON;

/**
 * The signed-in user as the server describes it. Absent keys give null, and 0 for the id.
 */
public class AppUser {

    private final String token;
    private final String name;
    private final String phone;
    private final String number;
    private final int id;
    private final String email;

    public AppUser(JSON user) {
        token = user.getString("token");
        name = user.getString("name");
        phone = user.getString("phone");
        number = user.getString("number");
        id = user.getInt("id");
        email = user.getString("email");
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getNumber() {
        return number;
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
