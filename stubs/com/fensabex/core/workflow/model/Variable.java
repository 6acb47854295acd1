package com.fensabex.core.workflow.model;

/**
 * Stand-in for the workflow model's variable: a value held as text. Its name is the key it is
 * stored under.
 */
public class Variable<T> {
    private String value;

    public Variable(String value) {
        this.value = value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
