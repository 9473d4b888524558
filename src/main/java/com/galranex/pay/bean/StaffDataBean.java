/*
 * One staff account as StaffAdapter shows it, which reads nickname, username and phone; upid and
 * email can be set but have no getters, and every field is null until set.
 */
package com.galranex.pay.bean;

/**
 * 员工
 */
public class StaffDataBean {
    private String id;
    private String upid;
    private String username;
    private String nickname;
    private String phone;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
