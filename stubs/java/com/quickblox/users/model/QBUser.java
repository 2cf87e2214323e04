// Stand-in for the QuickBlox SDK: a backend user.
package com.quickblox.users.model;

import java.io.Serializable;

/**
 * Only these six fields exist; the SDK user also has tags, custom data and timestamps, which are
 * absent here.
 */
public class QBUser implements Serializable {
    private Integer id;
    private String login;
    private String password;
    private String email;
    private String fullName;
    private String phone;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
