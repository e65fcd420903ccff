package com.mivanix.tickets.state;

/**
 * A state (city) tickets can be filtered by. The server's first row is the "all states" row.
 */
public class State {
    private int id;
    private String name;

    public State(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
