package com.elsatec.timetable.objects;

/**
 * A friend-code handshake entry under addfriend/<code>: the sender's uid, the six-digit code and
 * the status ("OK").
 */
public class AddFriend {
    public String id;
    public String number;
    public String status;

    public AddFriend() {
    }

    public AddFriend(String id, String number, String status) {
        this.id = id;
        this.number = number;
        this.status = status;
    }
}
